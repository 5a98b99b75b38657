package com.dortevex.life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ble.ble.BleService;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.dortevex.life.bluetooth.BluetoothService;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app from process start as the device would, under Robolectric (which runs no started
 * service and opens no started activity by itself): the Application comes from the manifest;
 * started services are created and started here (an IntentService handles its intent on this
 * thread), stopped ones destroyed; started activities are created and resumed on one back stack,
 * finished ones destroyed (their result goes back to the caller), the one below resumed.
 */
public final class Start {
	private static final List<Screen> stack = new ArrayList<Screen>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		boolean resumed;
	}

	/** A new process with the given stored account (or none): the app's services, then the launcher until it gives way. */
	public static Activity launch(String user, String password) throws Exception {
		// The previous process (an earlier test in this JVM) ends: its services are destroyed, and
		// what it left in the app's static state is gone.
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		stack.clear();
		services.clear();
		LifeKit.disconnect();
		// the main-thread work the closing connection left (the device rows' delayed offline check, 300 ms) ends with that
		// process, before the new one logs in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		field(User.class, "mUser").set(null, null);
		field(LifeKit.class, "isInit").set(null, false);
		((Map<?, ?>) field(com.dortevex.life.core.DeviceServiceProvider.class, "sModels").get(null)).clear();
		field(com.dortevex.life.activity.MyApplication.class, "mUser").set(app(), User.get(app()));
		field(com.rallaria.linkbell.sdk.LinkBellSdk.class, "binder").set(com.rallaria.linkbell.sdk.LinkBellSdk.getInstance(), null);
		com.rallaria.linkbell.sdk.LinkBellApplication.isInCallPage = com.rallaria.linkbell.sdk.LinkBellApplication.isInVideoPage = false;
		com.rallaria.linkbell.sdk.GlobalConfig.currentDomain = com.rallaria.linkbell.sdk.GlobalConfig.DOMAIN_DEFAULT;
		// the phone lists the app's process, in front
		android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(app().getApplicationInfo().processName, 1, null);
		process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
		// earlier tests' processes left their providers' receivers and listeners in static registries
		android.support.v4.content.LocalBroadcastManager local = android.support.v4.content.LocalBroadcastManager.getInstance(app());
		for (android.content.BroadcastReceiver r : new ArrayList<android.content.BroadcastReceiver>(((Map<android.content.BroadcastReceiver, ?>) field(android.support.v4.content.LocalBroadcastManager.class, "mReceivers").get(local)).keySet())) {
			if (stale(r)) {
				local.unregisterReceiver(r);
			}
		}
		((java.util.Set<?>) field(org.jivesoftware.smack.XMPPConnectionRegistry.class, "connectionEstablishedListeners").get(null)).removeIf(Start::stale);
		// a process creates all its content providers before anything else runs; Robolectric only on first use
		for (android.content.pm.ProviderInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
			app().getContentResolver().acquireContentProviderClient(info.authority).release();
		}
		NavigationBarActivity.stopApp();
		shadowOf(app()).checkActivities(true);
		bindable(BluetoothService.class);
		bindable(BleService.class);
		bindable(LinkBellService.class);
		User.get(app()).setUsername(user);
		User.get(app()).setPassword(password);
		step();
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()), null);
		until(() -> !top().getClass().getSimpleName().equals("SplashActivity"));
		return top();
	}

	/** A service the app binds: Robolectric hands a connection only a binder given in advance. */
	private static void bindable(Class<? extends Service> type) {
		Intent intent = new Intent(app(), type);
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		services.put(type.getName(), controller);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
	}

	/** A new phone-number account on the cloud stand-in, as if registered earlier. */
	public static String account(String password) throws Exception {
		String user = "13" + (100000000 + new java.util.Random().nextInt(899999999));
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("http://localhost/jdsmart/user/register").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("username=" + user + "&password=" + password + "&type=normal").getBytes("UTF-8"));
		if (!new java.util.Scanner(http.getInputStream()).nextLine().contains("200")) {
			throw new AssertionError("no account " + user);
		}
		return user;
	}

	/** The running service of that class, or null. */
	public static Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : controller.get();
	}

	/** The app's text of a string resource, formatted with args. */
	public static String text(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the app until the top screen is a type, at most 20 s. */
	public static <T extends Activity> T await(final Class<T> type) throws Exception {
		until(() -> type.isInstance(top()));
		return type.cast(top());
	}

	/** Runs the app, background work included, until done holds, at most 20 s. */
	public static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.call(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + texts());
			}
			run(20);
		}
	}

	/** Runs the app for about ms milliseconds of real and main-looper time. */
	public static void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			step();
		}
	}

	/** The texts the top screen and a showing dialog show, one a line: [button], (hint), [x] checked. */
	public static String texts() {
		StringBuilder out = new StringBuilder();
		if (top() != null) {
			out.append("== ").append(top().getClass().getSimpleName()).append('\n');
			collect(top().getWindow().getDecorView(), out);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("== dialog\n");
			collect(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** Clicks the view showing exactly that text in a showing dialog, else on the top screen. */
	public static void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		(view != null ? view : find(top().getWindow().getDecorView(), text)).performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence s = text.getText().length() > 0 ? text.getText() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (view instanceof CompoundButton) {
				s = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + s;
			} else if (view.isClickable() && !(view instanceof android.widget.EditText)) {
				s = "[" + s + "]";
			}
			if (s.length() > 0) {
				out.append(s).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Whether a listener belongs to a provider of an earlier test's process. */
	private static boolean stale(Object listener) {
		try {
			for (Field f : listener.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				if (f.get(listener) instanceof android.content.ContentProvider && ((android.content.ContentProvider) f.get(listener)).getContext() != app()) {
					return true;
				}
			}
			return false;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static String component(Intent intent, boolean service) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo info = service ? app().getPackageManager().resolveService(intent, 0) : app().getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : service ? info.serviceInfo.name : info.activityInfo.name;
	}

	private static void step() throws Exception {
		ShadowApplication shadow = shadowOf(app());
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			String name = component(intent, true);
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, controller);
			}
			if (controller.get() instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				controller.get().stopSelf();
			} else {
				controller.withIntent(intent).startCommand(0, 1);
			}
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> controller = services.remove(component(intent, true));
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
			Activity caller = top();
			ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent.filterEquals(intent)) {
				shadowOf(caller).getNextStartedActivityForResult();
			} else {
				caller = null;
			}
			open(intent, caller);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (activity.isFinishing()) {
				stack.remove(i);
				if (screen.resumed) {
					screen.controller.pause();
				}
				screen.controller.stop().destroy();
				if (screen.caller != null) {
					shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
			}
		}
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).resumed) {
			stack.get(stack.size() - 1).controller.resume();
			stack.get(stack.size() - 1).resumed = true;
		}
	}

	private static void open(Intent intent, Activity caller) throws Exception {
		if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
			stack.get(stack.size() - 1).controller.pause();
			stack.get(stack.size() - 1).resumed = false;
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.intent = intent;
		// the screen gets a copy: building it sets the component, and the caller's result must match the intent it sent
		screen.controller = Robolectric.buildActivity(Class.forName(component(intent, false)).asSubclass(Activity.class), new Intent(intent)).setup();
		screen.resumed = true;
		stack.add(screen);
	}
}

/*
 * Exercises the after-sales screens for ordinary users ("normal") and installers ("setter")
 * against a cloud server reached over HTTP on localhost. The static helpers put the server into a
 * wanted state directly, in the same order the flow itself needs. account registers a user, order
 * fills a profile and applies for a repair, claim lets an installer take the order and optionally
 * enter a cost, and the "/stub/pay" path marks it paid. Each test then logs in through Start,
 * walks the screens with text-based taps and waits, and finally checks both the screen text and
 * the record the server stored. Screen lookup goes through Start.top(), so helpers act on
 * whichever Activity is in front.
 */
package com.dortevex.life.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.CustomerServiceActivity;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.user.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** After-sales service for both roles against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
	/**
	 * The ID card value the app accepts. The test that fills a profile shows a value differing in
	 * its last digit being refused with a toast and nothing stored.
	 */
	static final String ID = "110101199003071233";

	/** The cloud stand-in's answer to a form POST. */
	static JSONObject cloud(String path, String... form) throws Exception {
		// path is appended to the host as is, so it must start with "/".
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
		http.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// Each pair adds '&' key '=' value, so the body begins with '&'. Only values are
		// URL-encoded, so the Chinese text and spaces survive, while keys must already be
		// form-safe. An empty form posts an empty body.
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		http.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = http.getInputStream()) {
			// The "\A" delimiter makes next() return the whole stream as one token. A non-JSON
			// answer makes the JSONObject constructor throw.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	static JSONObject profile(String user) throws Exception {
		// optJSONObject yields null when the user has no stored profile, which the profile test
		// relies on before a valid submit.
		return cloud("/afterservice/userbaseinfo/load", "username", user).optJSONObject("userbaseinfo");
	}

	/** The after-sales overview, from the home screen's menu. */
	static CustomerServiceActivity service(Activity home) throws Exception {
		((HomeActivity) home).getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		// Start.click picks the popup menu entry by its label.
		Start.click("Customer service");
		return Start.await(CustomerServiceActivity.class);
	}

	/** A new account of that type ("normal" or "setter"), password secret1. */
	static String account(String type) throws Exception {
		// nextInt(899999999) gives 0..899999998, so the suffix runs from 100000000 to 999999998
		// and the user name is always 11 digits starting "13"; e.g. 0 gives "13100000000".
		String user = "13" + (100000000 + new java.util.Random().nextInt(899999999));
		assertEquals(200, cloud("/jdsmart/user/register", "username", user, "password", "secret1", "type", type).getInt("code"));
		return user;
	}

	/** A new normal user with a filled profile who asks for a repair: {user, processinstanceid}. */
	static String[] order(String question) throws Exception {
		String user = account("normal");
		// The profile is stored server-side before applying. This gives every order the address
		// "北京市Room1" and the coordinates 39.9/116.4 that the installer tests look for.
		cloud("/afterservice/userbaseinfo/supply", "username", user, "name", "韩梅", "mobile", user, "province", "北京市", "city", "北京市",
				"district", "东城区", "address", "Room1", "longitude", "116.4", "latitude", "39.9", "idcard", ID, "type", "normal");
		cloud("/afterservice/normal/apply", "username", user, "type", "Lock", "name", "韩梅", "address", "北京市Room1", "question", question, "mobile", user);
		// The open order of the user is read back to learn its processinstanceid, which claim and
		// payment need.
		return new String[] { user, cloud("/afterservice/normal/applying", "username", user).getJSONObject("afterservice").getString("processinstanceid") };
	}

	/** The order claimed by that installer and, with a cost, dealt with. */
	static void claim(String[] order, String setter, String cost) throws Exception {
		// A null cost leaves the order claimed but not dealt with, so the installer can still
		// submit the cost from the app.
		assertEquals(200, cloud("/afterservice/setter/claim", "setterUsername", setter, "processInstanceId", order[1]).getInt("code"));
		if (cost != null) {
			assertEquals(200, cloud("/afterservice/setter/deal", "processInstanceId", order[1], "dealprocess", "New lock", "cost", cost).getInt("code"));
		}
	}

	/** An installer's overview, logged in through the login screen that stores his user type. */
	static CustomerServiceActivity setter(String user) throws Exception {
		// Launching without credentials returns the login screen, letting the test go through the
		// real login path that saves the user type.
		LoginActivity login = (LoginActivity) Start.launch(null, null);
		((TextView) login.findViewById(R.id.usernameTextView)).setText(user);
		((TextView) login.findViewById(R.id.passwordTextView)).setText("secret1");
		login.onLoginClick(null);
		HomeActivity home = Start.await(HomeActivity.class);
		// The service overview is opened only once the stored type reads "setter", so it renders
		// the installer's view.
		Start.until(() -> "setter".equals(User.get(home).getUsertype()));
		return service(home);
	}

	/** In a list of orders: taps the one with that question. */
	static void open(Activity screen, String question) throws Exception {
		// The list screens put their AdapterView as the single child of the content frame.
		AdapterView<?> list = (AdapterView<?>) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The list fills asynchronously, so the tap waits until the order's row exists. position
		// is recomputed at tap time.
		Start.until(() -> position(screen, question) >= 0);
		list.performItemClick(null, position(screen, question), 0);
	}

	/** Row of the order with that question in a list screen (shown or scrolled away), or -1. */
	static int position(Activity screen, String question) throws Exception {
		AdapterView<?> list = (AdapterView<?>) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// Scans adapter items, not child views, so rows scrolled off screen still count. Every
		// item must be a JSONObject with a "question" key, or getString throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((JSONObject) list.getAdapter().getItem(i)).getString("question").equals(question)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Presses the action bar's right-hand text button, which these screens use as Done.
	 */
	static void done() {
		((NavigationBarActivity) Start.top()).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).performClick();
	}

	static void untilShown(String text) throws Exception {
		Start.until(() -> Start.texts().contains(text));
	}

	static void untilToast(int text) throws Exception {
		// The latest toast must equal the resource text exactly; an older toast with the same text
		// also satisfies the wait.
		Start.until(() -> Start.top().getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(int field, String text) {
		((TextView) Start.top().findViewById(field)).setText(text);
	}

	/** Taps the row or button showing that text on the top screen. */
	static void tap(String text) {
		// Finds the first TextView, depth first, whose whole text equals text, then climbs to the
		// nearest clickable ancestor. Labels inside list rows or compound buttons thus trigger the
		// row or button. A missing text yields null and fails with an exception.
		View view = find(Start.top().getWindow().getDecorView(), text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static View find(View view, String text) {
		// Matching is on the full text, not a substring.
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

	/** The profile form both roles share: name, ID card, detailed address, region from the dialog; then Done. */
	static void submitProfile(String id) throws Exception {
		type(R.id.nameEditText, "李雷");
		type(R.id.IDCardEditText, id);
		type(R.id.addressEditText, "Room 1");
		// Opens the region dialog; OK accepts its preselected province, city and district, which
		// the test later expects as 北京市 / 东城区.
		Start.top().findViewById(R.id.myAddressTextView).performClick();
		Start.click(Start.top().getString(android.R.string.ok));
		done();
	}

	@Test
	public void normalUserFillsHisProfileWithRegionAndCoordinates() throws Exception {
		// Start.account appears to create a fresh normal user with that password, so the profile
		// starts empty.
		String user = Start.account("secret1");
		CustomerServiceActivity service = service(Start.launch(user, "secret1"));
		untilShown(service.getString(R.string.customer_not_filled));
		untilShown(service.getString(R.string.customer_pending_application));
		// customer_item with 0 is the formatted count of past orders for a new account.
		untilShown(service.getString(R.string.customer_item, 0));
		tap("My details");
		CustomerInfoActivity info = Start.await(CustomerInfoActivity.class);
		// Tapping the coordinate field leads to the map screen. The fix simulated next is what the
		// map screen receives before Done returns to the form.
		info.findViewById(R.id.coordinateEditText).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) info.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Start.await(CustomerBaiDuMapActivity.class);
		Start.run(100);
		done();
		Start.await(CustomerInfoActivity.class);
		// The refused ID card leaves a non-empty toast and no stored profile; resubmitting with ID
		// then succeeds.
		submitProfile("110101199003071234");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().length() > 0);
		assertTrue(profile(user) == null);
		submitProfile(ID);
		Start.await(CustomerServiceActivity.class);
		untilShown(service.getString(R.string.customer_already_fill));
		JSONObject stored = profile(user);
		assertEquals("李雷", stored.getString("name"));
		assertEquals(ID, stored.getString("idcard"));
		assertEquals("北京市", stored.getString("province"));
		assertEquals("东城区", stored.getString("district"));
		// The longitude is checked within 0.1 of the simulated 116.4.
		assertEquals(116.4, stored.getDouble("longitude"), 0.1);
	}

	/** The region dialog offers every province of the region table, the last one included. */
	@Test
	public void regionDialogListsEveryProvinceOfTheRegionTable() throws Exception {
		service(Start.launch(Start.account("secret1"), "secret1"));
		tap("My details");
		Start.await(CustomerInfoActivity.class).findViewById(R.id.myAddressTextView).performClick();
		NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.provinceNumberPicker);
		// The last entry, 上海市, is listed too, so the picker covers the whole table and not one
		// fewer.
		assertEquals(Arrays.asList("北京市", "广东省", "上海市"), Arrays.asList(picker.getDisplayedValues()));
	}

	@Test
	public void idCardPhotoIsPickedFromTheGalleryAndUploaded() throws Exception {
		String user = Start.account("secret1");
		CustomerServiceActivity service = service(Start.launch(user, "secret1"));
		tap("My details");
		Start.await(CustomerInfoActivity.class).findViewById(R.id.idCardPositive).performClick();
		CustomerUpdatePhotoActivity photo = Start.await(CustomerUpdatePhotoActivity.class);
		// the phone's gallery: one picture, found through the media store
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM.png");
		// A real 64×48 PNG gives the upload non-empty content to send.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The media provider answers every query with one row whose DATA column is the test file.
		// Whatever content URI the app resolves therefore leads to that path.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { picture.getPath() });
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "gallery.Pick";
		shadowOf(photo.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		photo.findViewById(R.id.selecterPhoto).performClick();
		Start.click(photo.getString(R.string.photo_album));
		// Robolectric records the started intent instead of launching it. The test then plays the
		// gallery's part by handing back a result URI.
		Intent pick = shadowOf(photo.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		photo.findViewById(R.id.updatePhoto).performClick();
		untilToast(R.string.customer_upload_successfully);
		// The uploaded file is fetched from the server under the user's folder with the name
		// idfrontside.png; a 200 with content length above zero proves it arrived.
		HttpURLConnection stored = (HttpURLConnection) new URL("http://localhost/resources/fileupload/userbaseinfo/" + user + "/idfrontside.png").openConnection();
		assertEquals(200, stored.getResponseCode());
		assertTrue(stored.getContentLength() > 0);
		photo.onBackPressed();
		Start.await(CustomerInfoActivity.class);
	}

	@Test
	public void normalUserAppliesAndCancelsBeforeAClaim() throws Exception {
		String[] old = order("Old");
		// Cancelling the first order leaves one past order, so the overview starts at one item and
		// the form shows the stored address.
		cloud("/afterservice/normal/cancel", "username", old[0], "processInstanceId", old[1]);
		CustomerServiceActivity service = service(Start.launch(old[0], "secret1"));
		untilShown(service.getString(R.string.customer_already_fill));
		untilShown(service.getString(R.string.customer_item, 1));
		tap("Current service");
		Start.await(CustomerCurrentActivity.class);
		untilShown("北京市北京市东城区Room1");
		// Lets the form finish loading before the fields are typed into.
		Start.run(300);
		type(R.id.typeEditText, "Lock");
		type(R.id.questionEditText, "Door jams");
		tap("Apply");
		untilToast(R.string.customer_submission_success);
		Start.await(CustomerServiceActivity.class);
		untilShown(service.getString(R.string.customer_tobe_accepted));
		assertEquals("Door jams", cloud("/afterservice/normal/applying", "username", old[0]).getJSONObject("afterservice").getString("question"));
		tap("Current service");
		Start.await(CustomerCurrentActivity.class);
		untilShown("Door jams");
		tap(service.getString(R.string.button_cancel));
		Start.await(CustomerServiceActivity.class);
		// The cancelled new order raises the count to 2, and the status goes back to waiting for
		// an application.
		untilShown(service.getString(R.string.customer_item, 2));
		untilShown(service.getString(R.string.customer_pending_application));
	}

	@Test
	public void dealtOrderIsPaidOnlyOnceBillingSaysPaid() throws Exception {
		// Claimed with a cost of 80, the order waits for payment.
		String[] order = order("Pay me");
		claim(order, account("setter"), "80");
		CustomerServiceActivity service = service(Start.launch(order[0], "secret1"));
		untilShown(service.getString(R.string.customer_tobe_paid));
		tap("Current service");
		Start.await(CustomerCurrentActivity.class);
		untilShown("Cost: 80");
		tap("Alipay");
		// Before billing marks the order paid, a payment tap only shows the unpaid toast and
		// leaves paytime null on the server.
		untilToast(R.string.customer_unpaid);
		assertTrue(cloud("/afterservice/normal/applying", "username", order[0]).getJSONObject("afterservice").isNull("paytime"));
		// Marks the order paid on the billing side; the next payment tap then succeeds and closes
		// the order.
		cloud("/stub/pay/" + order[1]);
		tap("WeChat Pay");
		untilToast(R.string.cusromer_already_paid);
		Start.await(CustomerServiceActivity.class);
		untilShown(service.getString(R.string.customer_pending_application));
		untilShown(service.getString(R.string.customer_item, 1));
	}

	@Test
	public void paidOrderIsRatedFromHistoryAndListedAsConsumption() throws Exception {
		String[] order = order("Rate me");
		claim(order, account("setter"), "60");
		cloud("/stub/pay/" + order[1]);
		// Both billing and the user's pay call are done, so the order lands in history as paid.
		cloud("/afterservice/normal/pay", "username", order[0], "processInstanceId", order[1]);
		service(Start.launch(order[0], "secret1"));
		tap("History");
		open(Start.await(CustomerHistoryActivity.class), "Rate me");
		CustomerHistoryDetailsActivity details = Start.await(CustomerHistoryDetailsActivity.class);
		assertTrue(Start.texts().contains("Rate me"));
		// dealt with right after the claim: under an hour is shown as one minute, in words
		assertTrue(Start.texts(), Start.texts().contains("\n1" + details.getString(R.string.customer_minute) + "\n"));
		done();
		CustomerCommentActivity comment = Start.await(CustomerCommentActivity.class);
		// The fourth star stores commentstar 4, and afterwards the fifth star is no longer shown.
		comment.findViewById(R.id.fourLevelImageView).performClick();
		type(R.id.commentEditText, "Quick");
		done();
		Start.await(CustomerHistoryDetailsActivity.class);
		assertTrue(Start.texts().contains("Quick"));
		assertTrue(!details.findViewById(R.id.fiveLevelImageView).isShown());
		// The newest history entry is taken as index 0, and it is the one just rated.
		JSONObject rated = cloud("/afterservice/normal/history", "username", order[0]).getJSONArray("afterserviceHistorys").getJSONObject(0);
		assertEquals(4, rated.getInt("commentstar"));
		details.onBackPressed();
		Start.await(CustomerHistoryActivity.class).onBackPressed();
		Start.await(CustomerServiceActivity.class);
		tap("Consumption");
		Start.await(CustomerConsumptionActivity.class);
		// The paid cost also appears on the consumption list.
		untilShown("Cost: 60");
	}

	@Test
	public void installerFillsHisProfileAndSeesTheClaimableOrders() throws Exception {
		order("Claimable");
		String setter = account("setter");
		CustomerServiceActivity service = setter(setter);
		untilShown(service.getString(R.string.customer_not_filled));
		untilShown(service.getString(R.string.customer_no));
		// The regex "|0 items" matches either empty text or "0 items". The wait therefore ends
		// once the claimable count has loaded with a non-zero value, which the order placed first
		// ensures.
		Start.until(() -> !((TextView) service.findViewById(R.id.currentTextView)).getText().toString().matches("|0 items"));
		tap("My details");
		Start.await(CustomerSetterInfoActivity.class);
		submitProfile(ID);
		Start.await(CustomerServiceActivity.class);
		untilShown(service.getString(R.string.customer_already_fill));
		// The installer's profile screen stores the profile with type "setter".
		assertEquals("setter", profile(setter).getString("type"));
	}

	@Test
	public void installerClaimsOneOrderAtATime() throws Exception {
		// nanoTime makes both questions unique, so rows from other tests' orders on the same
		// server cannot match.
		String question = "Claim me " + System.nanoTime(), other = "Not now " + System.nanoTime();
		order(question);
		order(other);
		setter(account("setter"));
		tap("Accepted");
		open(Start.await(CustomerAcceptedActivity.class), question);
		CustomerAcceptedDetailsActivity details = Start.await(CustomerAcceptedDetailsActivity.class);
		details.findViewById(R.id.coordinateTextView).performClick();
		Start.await(com.dortevex.life.property.NearbyActivity.class);
		// The details screen passes the order's stored coordinates on to the nearby screen.
		assertTrue(Start.texts().contains("39.9, 116.4"));
		Start.top().onBackPressed();
		Start.await(CustomerAcceptedDetailsActivity.class);
		tap("Claim");
		untilToast(R.string.customer_acceptance_successful);
		CustomerAcceptedActivity list = Start.await(CustomerAcceptedActivity.class);
		// A claimed order leaves the claimable list.
		Start.until(() -> position(list, question) < 0);
		open(list, other);
		Start.await(CustomerAcceptedDetailsActivity.class);
		tap("Claim");
		// With one order already claimed, a second claim is refused with the current-order toast.
		untilToast(R.string.customer_current_orders_accept);
		Start.top().onBackPressed();
		Start.await(CustomerAcceptedActivity.class).onBackPressed();
		Start.await(CustomerServiceActivity.class);
		// The overview now shows the claimed order's address.
		untilShown("北京市Room1");
	}

	/** The view showing that text inside a page of a pager screen. */
	static void tapIn(View page, String text) {
		// Unlike tap, no clickable ancestor is searched, and the search is limited to one page's
		// view tree.
		find(page, text).performClick();
	}

	@Test
	public void installerNavigatesAndSubmitsTheCostOfHisOrder() throws Exception {
		String[] order = order("Deal me");
		String setter = account("setter");
		// Claimed without a cost, so the cost must be entered through the app.
		claim(order, setter, null);
		CustomerServiceActivity service = setter(setter);
		untilShown("北京市Room1");
		tap("Current task");
		CustomerCurrentSetterActivity current = Start.await(CustomerCurrentSetterActivity.class);
		untilShown("Deal me");
		// The pager's page views are read from the private mViews field, since the pages are
		// searched one at a time.
		List<?> pages = (List<?>) Start.field(CustomerCurrentSetterActivity.class, "mViews").get(current);
		// Location permission is granted before Navigate, so the screen can ask for a fix.
		shadowOf(current.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		tapIn((View) pages.get(0), "Navigate");
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.95);
		fix.setLongitude(116.35);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// no map app on this phone to ride there
		untilToast(R.string.install_badu_map);
		tapIn((View) pages.get(0), current.getString(R.string.done));
		type(R.id.problemEditText, "New lock");
		// A cost of 0 is refused with the input-price toast and the pager stays on page 1.
		type(R.id.costEditText, "0");
		tapIn((View) pages.get(1), current.getString(R.string.done));
		untilToast(R.string.customer_input_price);
		type(R.id.costEditText, "80");
		tapIn((View) pages.get(1), current.getString(R.string.done));
		// A valid cost advances the pager to page 2, the summary page.
		Start.until(() -> ((ViewPager) current.findViewById(R.id.viewPager)).getCurrentItem() == 2);
		assertTrue(((TextView) ((View) pages.get(2)).findViewById(R.id.costTextView)).getText().toString().equals("Cost: 80"));
		// The newest dealt record, index 0, holds the cost as the string "80".
		JSONObject dealt = cloud("/afterservice/setter/dealed", "setterUsername", setter).getJSONArray("dealed").getJSONObject(0);
		assertEquals("80", dealt.getString("cost"));
		tapIn((View) pages.get(2), current.getString(R.string.done));
		Start.await(CustomerServiceActivity.class);
		untilShown(service.getString(R.string.customer_no));
		// After Done the installer has no current order, and one dealt order counts for this
		// month.
		untilShown(service.getString(R.string.customer_the_month, 1));
	}

	@Test
	public void installerHistoryShowsWhatHeDealtWith() throws Exception {
		String[] order = order("Done before");
		String setter = account("setter");
		claim(order, setter, "45");
		setter(setter);
		tap("History");
		open(Start.await(CustomerHistorySetterActivity.class), "Done before");
		Start.await(CustomerHistoryDetailsSetterActivity.class);
		// Claimed with a cost of 45 and never paid, the history shows that cost and the unpaid
		// text.
		untilShown("￥45元");
		assertTrue(Start.texts().contains(Start.top().getString(R.string.customer_unpaid)));
	}
}

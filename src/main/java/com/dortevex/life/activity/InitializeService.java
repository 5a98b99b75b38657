/*
 * Runs app startup setup on an IntentService worker thread. start keeps the Application in a
 * static field and sends one intent with the init action. onHandleIntent acts only on that action
 * and calls performInit. performInit configures LifeKit once, then Bluetooth, the user's server
 * settings, WebService, device config, the Baidu service and the image loader.
 */
package com.dortevex.life.activity;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import cn.com.dortevex.www.baidumap.BaiduService;

import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothControl;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ImageLoaderUtil;

public class InitializeService extends IntentService {
	
	private static final String ACTION_INIT_WHEN_APP_CREATE = "com.dortevex.jdsmart.service.action.INIT";
	
	/**
	 * Set by start before the intent is sent, so performInit can pass the Application to
	 * WebService and BaiduService.
	 */
	private static Application application;

	public InitializeService() {
		super("InitializeService");
	}
	
	public static void start(Application context) {
		application = context;
		Intent intent = new Intent(context, InitializeService.class);
		intent.setAction(ACTION_INIT_WHEN_APP_CREATE);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_INIT_WHEN_APP_CREATE.equals(action)) {
				performInit();
			}
		}
	}

	private void performInit() {
		// The isInit guard skips setting up LifeKit again when the intent is handled a second
		// time.
		if ( !LifeKit.isInit() ) {
			
			LifeKit.initialize(
				    this, 
				    getString(R.string.xmpp_host), 
				    getResources().getInteger(R.integer.xmpp_port), 
				    getString(R.string.xmpp_service), 
				    true
			);
		}
		
		BluetoothControl.getInstance().initBluetoothControl(this);
		
		User user = User.get(this);
		// These use the same host, port and service resources as LifeKit above, so the stored user
		// settings match the connection settings.
		user.setServerHost(getString(R.string.xmpp_host));
		user.setServerPort(getResources().getInteger(R.integer.xmpp_port));
		user.setServerService(getResources().getString(R.string.xmpp_service));
		
		WebService.initialize(application, getString(R.string.xmpp_host));
		
		DeviceUtil.loadConfig(this, R.xml.devices);
		BaiduService.initialize(application);
		ImageLoaderUtil.getInstance().initImageLoader(this);
	}

}

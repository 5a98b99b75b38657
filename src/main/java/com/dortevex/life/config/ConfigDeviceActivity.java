/*
 * Hands a home Wi-Fi network's name and password to a device over the device's own access point,
 * then waits for the phone to log in to the app's XMPP server before moving on to bind the device.
 * onCreate reads the network name, the password and the device access point name from the
 * launching intent, holds a Wi-Fi lock and starts ConfigDeviceTask. On a background thread, that
 * task connects to the device over XMPP, sends the credentials in a set IQ, then polls the
 * device's status with get IQs until the device reports a result, its access point disappears or
 * time runs out. onPostExecute turns the result code into a message; on success it rejoins the
 * home network if needed and starts mRunnable, which checks LifeKit's connection every second and
 * opens AddDeviceActivity once it is connected and authenticated. onDestroy releases the lock,
 * stops that polling, cancels the task and dismisses any dialog.
 */
package com.dortevex.life.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.iot.Station;
import com.dortevex.life.util.WiFiUtil;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;

public class ConfigDeviceActivity extends NavigationBarActivity {
	
	/**
	 * Started in onCreate and cancelled in onDestroy if it is still running.
	 */
	private ConfigDeviceTask mConfigTask;
    private TextView mMsgTextView;

	private WifiManager mWifiManager;
	/**
	 * Acquired in onCreate and released in onDestroy, so it is held for the whole life of the
	 * screen, including the task's work over the access point.
	 */
	private WifiManager.WifiLock mWiFiLock;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_device);
        mMsgTextView = (TextView) findViewById(R.id.message);
        
        mContext = this;
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWiFiLock = mWifiManager.createWifiLock("lock");
        mWiFiLock.acquire();
        mWifiName = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
        mWifiPassword = getIntent().getStringExtra("com.dortevex.EXTRA_PASSWORD");
        mDapName = getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID");
        // The full JID is built from the UDID derived from the access point name, the service
        // domain and the resource "IoT". Every IQ is addressed to it, and its bare form is passed
        // on to AddDeviceActivity.
        mJid = XmppStringUtils.completeJidFrom(DeviceUtil.getUDID(mDapName),
				getString(R.string.xmpp_service), "IoT");
		
		mConfigTask = new ConfigDeviceTask();
		// doInBackground reads these by index, so the order must stay name, password, access point
		// name.
		mConfigTask.execute(new String[]{mWifiName, mWifiPassword, mDapName});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWiFiLock.release();
		// Without this, mRunnable would keep reposting itself and could start AddDeviceActivity
		// after this screen is gone.
		mHandler.removeCallbacks(mRunnable);
		if(! mConfigTask.isCancelled()) {
			// cancel(true) interrupts the worker thread, which ends the status loop's sleep.
			// AsyncTask then calls onCancelled instead of onPostExecute.
			mConfigTask.cancel(true);
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	private void startBindDeviceActivity() {
		// Reusing the launching intent carries its SSID, password and access point extras forward.
		// The JID is added in bare form, without the "IoT" resource.
		Intent i = getIntent();
	    i.setClass(mContext, AddDeviceActivity.class);
	    i.putExtra("com.dortevex.EXTRA_JID", XmppStringUtils.parseBareJid(mJid));
	    startActivity(i);
	    finish();
	}
	
	/**
	 * Runs the device handshake off the UI thread and reports each stage as a string resource id
	 * through publishProgress. It returns one of the codes below, and onPostExecute maps that code
	 * to the screen's outcome.
	 */
	class ConfigDeviceTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * doInBackground derives these from the device's status values: 5 gives success, 0 gives
		 * no AP or password, 2 gives a password error and 3 gives network not found. CODE_FAIL
		 * covers timeouts, cancellation and losing the access point.
		 */
		private static final int CODE_SUCCESS = 100;
		private static final int CODE_NO_AP_PASSWD = 101;
		private static final int CODE_PASSWORD_ERROR = 102;
		private static final int CODE_WiFi_NOT_FOUND = 103;
		private static final int CODE_FAIL = 104;
		
		/**
		 * Assigned at the start of doInBackground, before any return, and disconnected in
		 * onPostExecute or onCancelled.
		 */
		XMPPTCPConnection mConnection;

		@Override
		protected void onPreExecute() {
			mMsgTextView.setText(R.string.config_connect_device);
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			String wifiName = params[0];
			String wifiPassword = params[1];
			String deviceApName = params[2];
			
			XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
	        builder.setDebuggerEnabled(true);
	        // This host is the device's address on its own access point. Security is disabled, so
	        // the session runs without TLS.
	        builder.setHost(getString(R.string.device_softap_host));
	        builder.setPort(5222);
	        builder.setServiceName(getString(R.string.xmpp_service));
	        builder.setResource(getString(R.string.xmpp_resource));
	        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
	        
	        mConnection = new XMPPTCPConnection(builder.build());
			// Each nextResultOrThrow below waits at most 1000 ms for its reply before throwing.
			mConnection.setPacketReplyTimeout(1000);
			long startTime = System.currentTimeMillis();
			// Retries the connect and the credential hand-off for up to 10 seconds while the phone
			// stays on the device's access point. A failed connect retries at once. Because the
			// status phase resets startTime, the loop only repeats if that phase ended within 10
			// seconds with the access point still visible.
			while(! isCancelled() && System.currentTimeMillis() - startTime < 10 * 1000
					&& WiFiUtil.isCurrentConnectWiFi(mContext, deviceApName)) {
				/* Connect Device */
				Station station;
				try {
					mConnection.connect();
					
					publishProgress(R.string.config_setting_device);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					station = new Station(mJid);
					station.setSSID(wifiName);
					// The password is set only when it is non-empty, so an open network is sent
					// with just its SSID.
					if(wifiPassword != null && wifiPassword.length() > 0) {
						station.setPassword(wifiPassword);
					}
					try {
						IoTService.IoTControlIQ iq = new IoTService.IoTControlIQ(mJid);
						iq.setType(IQ.Type.set);
						iq.addExtension(station);
						// A random stanza id lets StanzaIdFilter collect only the reply to this
						// IQ. nextResultOrThrow throws on a timeout or an error reply, which sends
						// control to the catch below.
						iq.setStanzaId(UUID.randomUUID().toString());
						PacketCollector collector = mConnection.createPacketCollectorAndSend(new StanzaIdFilter(iq.getStanzaId()), iq);
						Stanza response = collector.nextResultOrThrow();
						IoTService.IoTControlIQ result = (IoTService.IoTControlIQ) response;
						if(result.getType() == IQ.Type.result) {
							publishProgress(R.string.config_get_device_status);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Dropping the link means the next pass's connect() starts from a fresh
						// connection.
						mConnection.disconnect();
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// Restarts the clock for a status phase of up to 60 seconds.
				startTime = System.currentTimeMillis();
				// Polls once a second for as long as the task is not cancelled, a scan still shows
				// the device's access point and fewer than 60 seconds have passed.
				while(! isCancelled() && WiFiUtil.hasWiFi(mContext, deviceApName)
						&& System.currentTimeMillis() - startTime < 60 * 1000) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// The interrupt comes from cancel(true). The interrupt flag is restored
						// and the task ends with CODE_FAIL.
						return CODE_FAIL;
					}
					try {
						// Reconnects when the device has dropped the link. If connect() fails
						// here, control goes to the outer catch, which rejoins the access point.
						if(! mConnection.isConnected()) {
							publishProgress(R.string.config_get_device_status);
							mConnection.connect();
						}
						try {
							IoTService.IoTControlIQ iq = new IoTService.IoTControlIQ(mJid);
							iq.setType(IQ.Type.get);
							// A get IQ carrying an empty Station asks for the device's status. The
							// reply's "status" value drives the switch.
							iq.addExtension(new Station());
							iq.setStanzaId(UUID.randomUUID().toString());
							PacketCollector collector = mConnection.createPacketCollectorAndSend(new StanzaIdFilter(iq.getStanzaId()), iq);
							Stanza response = collector.nextResultOrThrow();
							IoTService.IoTControlIQ result = (IoTService.IoTControlIQ) response;
							IoTService iotService = result.getIoTService();
							int status = iotService.getInt("status");
							// Statuses 1 and 4 keep polling with a "connecting" message, and
							// unknown values keep polling silently. Statuses 5, 3, 2 and 0 end the
							// task with a code.
							switch (status) {
							case 1:
								publishProgress(R.string.config_device_connect_wifi);
								break;
							case 4:
								publishProgress(R.string.config_device_connect_wifi);
								break;
							case 5:
								publishProgress(R.string.config_device_connected_wifi);
								// On status 5 the credential IQ is sent once more. Any failure of
								// that send is ignored, and success is returned either way.
								try {
									IoTService iot = new IoTService("wifi", mJid, null);
									iot.putInt("model", 1);
									
									iq = new IoTService.IoTControlIQ(mJid);
									iq.setType(IQ.Type.set);
									iq.addExtension(station);
									iq.setStanzaId(UUID.randomUUID().toString());
									collector = mConnection.createPacketCollectorAndSend(new StanzaIdFilter(iq.getStanzaId()), iq);
									response = collector.nextResultOrThrow();
								} catch(Exception e) {
								}
								return CODE_SUCCESS;
							case 3:
								publishProgress(R.string.config_wifi_null);
								return CODE_WiFi_NOT_FOUND;
							case 2:
								publishProgress(R.string.config_wifi_pwd_error);
								return CODE_PASSWORD_ERROR;
							case 0:
								publishProgress(R.string.config_wifi_or_pwd_error);
								return CODE_NO_AP_PASSWD;
							default:
								break;
							}
						} catch (Exception e) {
							// A failed status query, for example a timeout, an error reply or a
							// reply of another type failing the cast, just waits for the next
							// one-second poll.
							continue;
						}
					} catch(Exception e1) {
						// Lost the device; rejoin its access point
						if(! WiFiUtil.isCurrentWiFi(mContext, deviceApName)) {
							// The phone has left the device's access point: build a config for it,
							// add and enable it, and then wait 6 seconds for the association
							// before the next poll.
							WifiConfiguration deviceConfig = WiFiUtil.getConfig(mContext, deviceApName, "12345678");
							int netId = mWifiManager.addNetwork(deviceConfig);
							// If enabling the added network fails, the same config goes through
							// updateNetwork and is enabled again, and reassociate forces a fresh
							// association.
							if(! mWifiManager.enableNetwork(netId, true)) {
								netId = mWifiManager.updateNetwork(deviceConfig);
								mWifiManager.enableNetwork(netId, true);
								mWifiManager.reassociate();
							}
							
							try {
								Thread.sleep(6 * 1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}
				
				// The device's access point has vanished from the scan, which is taken as success.
				// If 60 seconds ran out with the access point still visible, the outer loop's
				// 10-second check fails instead and the task ends with CODE_FAIL.
				if(! WiFiUtil.hasWiFi(mContext, deviceApName)) {
					return CODE_SUCCESS;
				}
			}
			// Reached on cancellation, when the 10-second window runs out, or when the phone is
			// not on the device's access point.
			return CODE_FAIL;
		}

		protected void onProgressUpdate(Integer... progress) {
			// setText(int) treats the value as a string resource id, and every publishProgress
			// call passes an R.string id.
			mMsgTextView.setText(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mConnection.disconnect();
			switch(result) {
				case ConfigDeviceTask.CODE_SUCCESS:
					mMsgTextView.setText(R.string.config_connect_server);
					WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
					// The SSID may be reported with or without quotes, so both forms are compared.
					// For example, "Home" matches both Home and "Home".
					if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
							&&(wifiInfo.getSSID().equals(mWifiName) || wifiInfo.getSSID().equals("\"" + mWifiName + "\""))) {
						// The phone is already on the home network, so polling starts after one
						// second. mStartTime anchors mRunnable's 40-second limit.
						mStartTime = SystemClock.uptimeMillis();
						mHandler.postDelayed(mRunnable, 1000);
					} else {
						// Otherwise the current network is dropped, along with the saved entry for
						// the home SSID. The home network is then re-added with the entered
						// password, and polling starts after 3 seconds to allow time to join.
						if(wifiInfo != null) {
							mWifiManager.disableNetwork(wifiInfo.getNetworkId());
							mWifiManager.removeNetwork(wifiInfo.getNetworkId());
						}
						
						List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
						for(WifiConfiguration config: configs) {
							if(config.SSID.equals(mWifiName) || config.SSID.equals("\"" + mWifiName + "\"")) {
								mWifiManager.disableNetwork(config.networkId);
								mWifiManager.removeNetwork(config.networkId);
								// Only the first saved entry whose SSID matches is removed.
								break;
							}
						}
				        connetWiFi(mWifiName, mWifiPassword);
				        mStartTime = SystemClock.uptimeMillis();
				    	mHandler.postDelayed(mRunnable, 3000);
					}
					break;
				// Each failure code shows its message, hides the progress bar and reveals the
				// result view.
				case ConfigDeviceTask.CODE_NO_AP_PASSWD:
					mMsgTextView.setText(R.string.config_wifi_or_pwd_error);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					findViewById(R.id.resultStatusView).setVisibility(View.VISIBLE);
					break;
				case ConfigDeviceTask.CODE_PASSWORD_ERROR:
					mMsgTextView.setText(R.string.config_wifi_pwd_error);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					findViewById(R.id.resultStatusView).setVisibility(View.VISIBLE);
					break;
				case ConfigDeviceTask.CODE_WiFi_NOT_FOUND:
					mMsgTextView.setText(R.string.config_wifi_null);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					findViewById(R.id.resultStatusView).setVisibility(View.VISIBLE);
					break;
				case ConfigDeviceTask.CODE_FAIL:
					mMsgTextView.setText(R.string.config_fail);
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					findViewById(R.id.resultStatusView).setVisibility(View.VISIBLE);
					break;
			}
		}
		
		@Override
		protected void onCancelled() {
			// Closes the device connection if it is still open.
			if(mConnection.isConnected()) {
				mConnection.disconnect();
			}
		}
	}
	
	/**
	 * Adds a network config for the given name and password and enables it; passing true to
	 * enableNetwork disables the other saved networks. If enabling fails, the config goes through
	 * updateNetwork, is enabled again and is followed by reassociate.
	 */
	public void connetWiFi(String ssid, String password) {
		
        WifiConfiguration config = WiFiUtil.getConfig(this, ssid, password);
        int netId = mWifiManager.addNetwork(config);
        if(! mWifiManager.enableNetwork(netId, true)) {
        	netId = mWifiManager.updateNetwork(config);
        	mWifiManager.enableNetwork(netId, true);
        	mWifiManager.reassociate();
        }
    }
	/**
	 * Created when the activity is constructed on the main thread, so mRunnable runs on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	private long mStartTime;
	private AlertDialog mDialog;
    /**
     * Re-runs every second until the app's XMPP connection is logged in, then hands over to device
     * binding.
     */
    private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			// After 40 seconds the dialog is shown once. Pushing mStartTime a day ahead keeps this
			// test false on later polls. For example, at 41 s mStartTime becomes now plus
			// 86,400,000 ms, so the difference goes negative while polling continues.
			if(SystemClock.uptimeMillis() - mStartTime > 40 * 1000) {
				mStartTime = SystemClock.uptimeMillis() + 1000 * 60 * 60 * 24;
				mDialog = new AlertDialog.Builder(ConfigDeviceActivity.this).setMessage(R.string.register_network_error)
		        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent wifiSettingIntent = new Intent("android.settings.WIFI_SETTINGS");
						        // Opens the system Wi-Fi settings. Polling keeps running
						        // meanwhile, so binding still proceeds once the connection comes
						        // up.
						        startActivity(wifiSettingIntent);
							}
				        }).show();
			}
			XMPPConnection connection = LifeKit.getConnection();
			// The connection must be both connected and authenticated; otherwise the check is
			// reposted after one second with no upper limit until onDestroy.
			if(connection.isConnected() && connection.isAuthenticated()) {
				startBindDeviceActivity();
			} else {
				mMsgTextView.setText(R.string.config_connect_server);
				mHandler.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * These are filled from the intent in onCreate. mWifiName and mWifiPassword are also read in
	 * onPostExecute to rejoin the home network.
	 */
	private String mWifiName;
	private String mWifiPassword;
	private String mDapName;
	private String mJid;
}

/*
 * A long-lived service that wires the LinkBell SDK callbacks to the app's server and local data.
 * The unlock callback scrambles the numeric password and posts it to the server. It then blocks,
 * polling the lock status until a success code, a failure code or a time limit decides the result
 * it returns. The register-status callback forwards its status to mHandler, and the RF wakeup
 * callback sends a command to the lock found in the local door-lock table. A broadcast receiver
 * shows a map-app picker dialog when the user setting allows it.
 */
package com.dortevex.life.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.LifeService;
import com.dortevex.life.doorlock.DoorlockMetaData;
import com.dortevex.life.doorlock.DoorlockService;
import com.dortevex.life.user.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

public class ApplicationService extends LifeService {

	/**
	 * mStartTime and mEndTime bound the polling loop; mEndTime is set only after each status
	 * query.
	 */
	private long mStartTime;
	private long mEndTime;
	private Context mContext;
	/**
	 * These three are reset at the start of each unlock and written by the HTTP handlers. For
	 * mUnlockResult, -2 means undecided, -1 failure and 0 success.
	 */
	private int mUnlockResult = -2;
	private int mPoliceCode = -1;
	private boolean mUnlockstatus = false;
	/**
	 * Set while the map picker is on screen, so a second broadcast does not open another one.
	 */
	private boolean mIsMapDialogShow  = false;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 0 carries the server registration status from the SDK listener in arg1.
			case 0:// 连接服务器状态
				if (msg.arg1 == 1) {
				} else if (msg.arg1 == 0) {
				} else if (msg.arg1 == 2) {
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mIsMapDialogShow  = false;
		LinkBellSdk.getInstance().init("YOUR_LINKBELL_APP_KEY", this,
				HomeActivity.class);
		LinkBellSdk.getInstance().setDoorUnlockListener(
				new LinkBellSdk.DoorUnlockListener() {

					@Override
					public int onDoorUnlock(String uid, final String lockId,
							String password) {
						mUnlockResult = -2;
						mPoliceCode = -1;
						mUnlockstatus = false;
						int ret = -1;
						// pwd is framed by two random numbers from 100 to 1098, because
						// Math.random()*999 truncates to 0..998 before 100 is added.
						String pwd = Integer
								.toString((int) (Math.random() * 999) + 100);
						// A non-numeric password, or one shorter than six characters, returns -1
						// at once, before any request is made.
						if (!isNumeric(password)) {
							return ret;
						}
						if (password.length() < 6) {
							return ret;
						}
						// Each digit is shifted by 5 and written in hex, so digits 0 to 9 become 5
						// to e. Password 123456 contributes 6789ab, giving for instance
						// 4176789ab523.
						for (int i = 0; i < password.length(); i++) {
							if (i + 1 <= password.length()) {
								pwd += Integer
										.toHexString(Integer.parseInt(password
												.substring(i, i + 1)) + 5);
							}
						}
						pwd += Integer
								.toString((int) (Math.random() * 999) + 100);

						SyncHttpClient syncHttpClient = new SyncHttpClient();
						RequestParams params = new RequestParams();
						params.add("username", User.get(mContext).getUsername());
						params.add("lockid", lockId);
						params.add("pwd", pwd);
						// SyncHttpClient runs the request on the calling thread. So by the time
						// post returns, the handler has already set mUnlockResult to -1 on a
						// non-200 code or a failure.
						syncHttpClient
								.post(mContext,
										"http://"
												+ getString(R.string.xmpp_host)
												+ ":9090/plugins/life/unlock/send",
										params,
										new JsonHttpResponseHandler() {
											@Override
											public void onSuccess(
													int statusCode,
													Header[] headers,
													org.json.JSONObject response) {
												super.onSuccess(statusCode,
														headers, response);
												int code = response
														.optInt("code");
												if (code != 200) {
													// 请求服务器失败，开锁异常
													mUnlockResult = -1;
												}
											}

											@Override
											public void onFailure(
													int statusCode,
													Header[] headers,
													String responseString,
													Throwable throwable) {
												super.onFailure(statusCode,
														headers, responseString,
														throwable);
												// 请求服务器失败，开锁异常
												mUnlockResult = -1;
											}
										});

						mStartTime = System.currentTimeMillis();
						try {
							// A fixed 6 s wait comes before the first status check, and it counts
							// toward the 24 s limit because mStartTime is set before it.
							Thread.sleep(6000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Each pass first checks the 24 s limit, then the failure police codes 15,
						// 2 and 6, then success (unlockstatus true with police 0, 7 or 10).
						// Otherwise it waits 3 s and queries again.
						while (mUnlockResult != -1) {
							if ((mEndTime - mStartTime) >= 24000) {
								mUnlockResult = -1;
								break;
							}

							if (mPoliceCode != -1) {
								if (mPoliceCode == 15 || mPoliceCode == 2 || mPoliceCode == 6) {
									mUnlockResult = -1;
									break;
								}
							}

							if (mUnlockstatus) {
								if (mPoliceCode == 0 || mPoliceCode == 7 || mPoliceCode == 10) {
									mUnlockResult = 0;
									break;
								}
							}

							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							queryLookStatus(mContext, lockId);
							mEndTime = System.currentTimeMillis();
						}
						// Returns 0 on success and -1 on any failure or timeout.
						return mUnlockResult;
					}
				});
		LinkBellSdk.getInstance().setRegisterToServerStatusListener(
				new LinkBellSdk.RegisterToServerStatusListener() {

					@Override
					public void onStatusChanged(int status) {
						// The status goes through mHandler so it is handled on the service's main
						// thread rather than the SDK's calling thread.
						Message mes = new Message();
						mes.what = 0;
						mes.arg1 = status;
						mHandler.sendMessage(mes);
					}
				});
		LinkBellSdk.getInstance().setRFWakeupListener(
				new LinkBellSdk.RFWakeupListener() {

					@Override
					public void onRequestRFWakeup(String uid, String lockId) {
						// Only locks with a row in the local door-lock table get the command; the
						// jid is looked up a second time to build the service.
						if (getDoorLockJid(lockId) != null) {
							DoorlockService service = new DoorlockService(
									getDoorLockJid(lockId), LifeKit.getConnection());
							service.put("sub_cmd", 4);
							service.put("effect_param", 0);
							service.put("instruct_data", "0,0,0,0,0,0");
							service.update();
						}
					}

				});
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		IntentFilter fliter = new IntentFilter();
		fliter.addAction("com.dortevex.life.BLUETOOTH_DATA_SHOWMAP");
		registerReceiver(mReceiver, fliter);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        switch (action) {
	            case "com.dortevex.life.BLUETOOTH_DATA_SHOWMAP":
	            	try {
						// The show-map setting is read on every broadcast, and any exception from
						// it or from the dialog is printed rather than thrown.
						if(User.get(context).getShowMap()){
							showMapSelector(context);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	            	
	                break;
	            default:
	                break;
	        }
		}
		
	};

	

	/**
	 * Returns the jid of the first row with the given lockid, or null when no row matches; the
	 * cursor is closed on both paths.
	 */
	private String getDoorLockJid(String lockid) {
		String jid = null;
		Cursor c = getContentResolver().query(DoorlockMetaData.CONTENT_URI,
				null, "lockid=?",
				new String[] { lockid }, null);
		if (c.moveToFirst()) {
			jid = c.getString(c.getColumnIndex("jid"));
		}
		c.close();
		return jid;
	}

	/*
	 * 正则表达式判断一个字符串是否为数字 :@return 数字:true 非数字:false
	 */
	public boolean isNumeric(String str) {
		// The star also matches an empty string, so onDoorUnlock relies on its own length check.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;

	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
	}

	@Override
	public void entriesDeleted(Collection<String> collection) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Posts with no parameters. A 200 code updates mUnlockstatus and mPoliceCode, which the unlock
	 * loop reads on its next pass; any other code or a failure leaves them unchanged.
	 */
	private void queryLookStatus(Context context, final String lockid) {
		SyncHttpClient syncHttpClient = new SyncHttpClient();
		syncHttpClient
				.post(context,
						"http://" + getString(R.string.xmpp_host)
								+ "/jdsmart/doorlockstatus/unlockstatus/"
								+ lockid, null,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers,
									org.json.JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								int code = response.optInt("code");
								if (code == 200) {
									mUnlockstatus = response
											.optBoolean("unlockstatus");
									mPoliceCode = response.optInt("police");
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								super.onFailure(statusCode, headers,
										responseString, throwable);
							}
						});
	}

	/*
	 * 定制弹出对话框 : 
	 */
	private void showMapSelector(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (builder != null) {
			builder.setItems(R.array.map_menu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: // 百度
								mIsMapDialogShow = false;
								// Each choice clears mIsMapDialogShow and opens the map app if it
								// is installed, or shows a toast asking to install it.
								if (!(isAvilible(context, "com.baidu.BaiduMap"))) {
									Toast.makeText(context,
											R.string.install_badu_map,
											Toast.LENGTH_SHORT).show();
								} else {
									Intent baiduIntent = new Intent();
									// FLAG_ACTIVITY_NEW_TASK is required because this context
									// comes from a receiver, not an activity.
									baiduIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									baiduIntent.setData(Uri
											.parse("baidumap://map?"));
									context.startActivity(baiduIntent);
								}
								break;
							case 1: // 高德
								mIsMapDialogShow = false;
								if (!(isAvilible(context, "com.autonavi.minimap"))) {
									Toast.makeText(context,R.string.install_high_moral_map,Toast.LENGTH_SHORT).show();
								} else {
									Intent amapIntent = new Intent();
									amapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									amapIntent.setAction("android.intent.action.VIEW");
									amapIntent.addCategory("android.intent.category.DEFAULT");
									amapIntent
											.setData(Uri
													.parse("androidamap://rootmap?sourceApplication=applicationName"));
									amapIntent.setPackage("com.autonavi.minimap");
									context.startActivity(amapIntent);
								}
								break;
							}
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mIsMapDialogShow = false;
									dialog.dismiss();
								}
							});
			final AlertDialog alert = builder.create();
			// Checking mIsMapDialogShow keeps at most one picker open at a time.
			if ((alert != null)&&!mIsMapDialogShow) {
				alert.setCancelable(false);
				// A system alert window type lets the dialog appear without an activity window
				// behind it; it needs the system alert window permission.
				alert.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.show();
				mIsMapDialogShow = true;
				//10秒后自动消失对话框
				Handler handler = new Handler();
				// The dialog dismisses itself after 10 s and clears the flag, even if the user
				// never picks an option.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						alert.dismiss();
						mIsMapDialogShow = false;
					}
				}, 10000);

			}
		}
	}
	
	//app is avilible
	private boolean isAvilible(Context context, String packageName){
        // Builds the full list of installed package names and checks membership; a null package
        // list yields false.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){
            for(int i=0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
}


}

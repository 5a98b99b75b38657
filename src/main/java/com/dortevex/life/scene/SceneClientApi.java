/*
 * Talks to the scene server over HTTP and reads device rows from the local content provider to
 * build scene editing data. getSceneList, deleteScene, addScene and upDataScene each post
 * asynchronously and report results through the single static mSceneListener, which must be set
 * before the call for the result to be seen; failures only close the progress dialog. getaddUrl
 * and getUpdateUrl encode a door lock and its light actions into the path of the URL that is later
 * passed to addScene or upDataScene, and getDesc builds the matching readable text.
 */
package com.dortevex.life.scene;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneClientApi {

	/**
	 * Holds only scenes of the last requested type; it is cleared at each getSceneList call and
	 * the same list object is handed to the listener, so a caller holding it sees it change on the
	 * next request.
	 */
	private static List<JSONObject> mSceneList = new ArrayList<JSONObject>(); // 场景logic
	/**
	 * One static slot shared by every request; whichever listener was assigned last receives all
	 * callbacks, and while it is null results are dropped.
	 */
	public static SceneListener mSceneListener;

	/**
	 * Posts with an empty body to the load path for the current user, then keeps only entries
	 * whose "scenename" equals type ignoring case.
	 */
	public static void getSceneList(Context context, final String type) {
		// Cleared before the request starts, so the list stays empty until a response arrives, and
		// stays empty if the request fails.
		mSceneList.clear();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(context, "http://" + context.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/load/" + User.get(context).getUsername(), null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray array = response.optJSONArray("leaveorbackhomescenes");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						if (array.optJSONObject(i).optString("scenename").equalsIgnoreCase(type)) {
							mSceneList.add(array.optJSONObject(i));
						}
					}
				}

				// The listener is told only on success; on failure it gets no call, so a screen
				// waiting for onSceneList cannot rely on hearing back.
				if (mSceneListener != null) {
					mSceneListener.onSceneList(mSceneList);
				}
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}

	/**
	 * Removes the scene by id; the dialog is dismissed on any outcome, while the listener receives
	 * the server's "code" and "message" only on success.
	 */
	public static void deleteScene(Context context, final MyProgressDialog progressDialog, String sceneId) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(context, "http://" + context.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/remove/" + sceneId, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (mSceneListener != null) {
					// optInt yields 0 when "code" is absent, so a missing code looks the same as a
					// code of 0.
					mSceneListener.onDeleteScene(response.optInt("code"), msg);
				}

			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// Routes JSON error bodies to the string overload so the dialog is also closed when
			// the server answers an error with JSON.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	/**
	 * Takes a complete URL, normally from getaddUrl, and reports to onAddScene the same way
	 * deleteScene reports to onDeleteScene.
	 */
	public static void addScene(Context context, final MyProgressDialog progressDialog, String url) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(context, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (mSceneListener != null) {
					mSceneListener.onAddScene(response.optInt("code"), msg);
				}
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	/**
	 * Same flow as addScene but reports to onUpdataScene; the URL normally comes from
	 * getUpdateUrl.
	 */
	public static void upDataScene(Context context, final MyProgressDialog progressDialog, String url) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(context, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (mSceneListener != null) {
					mSceneListener.onUpdataScene(response.optInt("code"), msg);
				}

			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	/**
	 * Builds the path modify/sceneId/user/lockUdid/lockName/lockFlag/lights/isChecked/type/desc,
	 * encoding the lock name and description with Uri.encode. The lock flag is "0" only when
	 * doorlockStatus is "true" ignoring case; anything else, null included, gives "1".
	 */
	public static String getUpdateUrl(Context context, String sceneId, String doorLockUdid, String doorLockName,
									  String doorlockStatus, List<JSONObject> lightList, boolean isChecked, String type, String desc) {
		String url = "http://" + context.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/modify/";
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(sceneId).append("/").append(User.get(context).getUsername()).append("/").append(doorLockUdid).append("/")
				.append(Uri.encode(doorLockName)).append("/").append(Boolean.valueOf(doorlockStatus) ? "0" : "1").append("/");

		// Each light becomes udid==nickname==status==delaytime, and lights are joined by %7C%7C,
		// the encoded "||". Lights a and b with delays 0 and 5000 give
		// a==n1==true==0%7C%7Cb==n2==false==5000; a light without delaytime appends "null", and an
		// empty list leaves two slashes in a row.
		for (int i = 0; i < lightList.size(); i++) {
			sb.append(lightList.get(i).optString("udid")).append("==").append(Uri.encode(lightList.get(i).optString("nickname"))).append("==")
					.append(lightList.get(i).optString("status")).append("==").append(lightList.get(i).opt("delaytime"));
			if (i < lightList.size() - 1) {
				sb.append("%7C%7C");
			}
		}
		// type is appended without encoding, unlike desc, so it must already be safe inside a
		// path.
		sb.append("/").append(isChecked).append("/" + type + "/").append(Uri.encode(desc));
		return sb.toString();
	}

	/**
	 * Same layout as getUpdateUrl without the scene id segment, posted to the add path.
	 */
	public static String getaddUrl(Context context, String doorLockUdid, String doorLockName,
								   String doorlockStatus, List<JSONObject> lightList, boolean isChecked, String type, String desc) {
		String url = "http://" + context.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/add/";
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(User.get(context).getUsername()).append("/").append(doorLockUdid).append("/")
				.append(Uri.encode(doorLockName)).append("/").append(Boolean.valueOf(doorlockStatus) ? "0" : "1")
				.append("/");

		for (int i = 0; i < lightList.size(); i++) {
			sb.append(lightList.get(i).optString("udid")).append("==").append(Uri.encode(lightList.get(i).optString("nickname"))).append("==")
					.append(lightList.get(i).optString("status")).append("==").append(lightList.get(i).opt("delaytime"));
			if (i < lightList.size() - 1) {
				sb.append("%7C%7C");
			}
		}
		sb.append("/").append(isChecked).append("/" + type + "/").append(Uri.encode(desc));
		return sb.toString();
	}

	/**
	 * Shared by getDoorLockDevice and getLightDevice; each call clears it, so a list returned
	 * earlier is emptied and refilled by the next call of either method.
	 */
	private static List<Bundle> mDevices = new ArrayList<Bundle>();

	/**
	 * Collects owned door locks (owner "1") as Bundles holding model, name, jid and a fixed
	 * "doorlock" type.
	 */
	public static List<Bundle> getDoorLockDevice(Context context) {
		mDevices.clear();
		Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=? and owner=?",
				new String[] { "doorlock", "1" }, null);
		while (cursor.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", cursor.getString(cursor.getColumnIndex("model")));
			info.putString("name", cursor.getString(cursor.getColumnIndex("name")));
			info.putString("jid", cursor.getString(cursor.getColumnIndex("jid")));
			info.putString("type", "doorlock");
			mDevices.add(info);
		}

		cursor.close();
		return mDevices;
	}

	/**
	 * Same as getDoorLockDevice but selects owned devices of model "jd-l5c" and tags them "light".
	 */
	public static List<Bundle> getLightDevice(Context context) {
		mDevices.clear();
		Cursor cursor = context.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "model=? and owner=?",
				new String[] { "jd-l5c", "1" }, null);
		while (cursor.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", cursor.getString(cursor.getColumnIndex("model")));
			info.putString("name", cursor.getString(cursor.getColumnIndex("name")));
			info.putString("jid", cursor.getString(cursor.getColumnIndex("jid")));
			info.putString("type", "light");
			mDevices.add(info);
		}

		cursor.close();
		return mDevices;
	}

	/**
	 * Matches udid ignoring case; an empty list gives false.
	 */
	public static boolean isCurrentLight(List<JSONObject> lightList, String udid) {
		for (int i = 0; i < lightList.size(); i++) {
			if (lightList.get(i).optString("udid").equalsIgnoreCase(udid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns milliseconds into minutes when the whole seconds are a positive multiple of 60, else
	 * seconds, using integer division. 120000 gives "2分", 90000 gives "90秒", 1500 gives "1秒" and 0
	 * gives "0秒".
	 */
	public static String getTime(int time) {
		if (time > 0 && ((time / 1000) % 60 == 0)) {
			return time / 1000 / 60 + "分";
		}
		return time / 1000 + "秒";
	}

	/**
	 * 获取描述
	 */
	public static String getLightDesc(List<JSONObject> lightList) {
		// Every entry, the first included, is prefixed with a comma, so one light named Lamp that
		// is on yields ",Lamp开灯".
		String desc = "";
		for (int i = 0; i < lightList.size(); i++) {
			desc = desc + "," + lightList.get(i).optString("nickname") + (lightList.get(i).optBoolean("status") ? "开灯" : "关灯");
		}
		return desc;
	}

	/**
	 * 灯全开及关灯是描述
	 */
	public static String getDesc(List<JSONObject> lightList, String doorLockName, String doorlockStatus) {
		// Reads as "when the lock unlocks or locks" followed by the light actions; "true" ignoring
		// case picks unlock, anything else picks lock. Lock Door with "true" and Lamp off after
		// 120000 ms gives "当Door开锁,Lamp延时2分关灯".
		return "当" + doorLockName + (Boolean.valueOf(doorlockStatus) ? "开锁" : "上锁") + getAllLightDesc(lightList);
	}

	private static String getAllLightDesc(List<JSONObject> lightList) {
		String desc = "";
		for (int i = 0; i < lightList.size(); i++) {
			// Lights with a positive delay get 延时 and the getTime text before the on or off word;
			// a zero or missing delay omits both.
			if (lightList.get(i).optInt("delaytime") > 0) {
				desc = desc + "," + lightList.get(i).optString("nickname") + "延时"
						+ getTime(lightList.get(i).optInt("delaytime"))
						+ (lightList.get(i).optBoolean("status") ? "开灯" : "关灯");
			} else {
				desc = desc + "," + lightList.get(i).optString("nickname")
						+ (lightList.get(i).optBoolean("status") ? "开灯" : "关灯");
			}
		}
		return desc;
	}

	/**
	 * code and message in the three change callbacks are taken straight from the server's JSON
	 * reply.
	 */
	public interface SceneListener {
		void onSceneList(List<JSONObject> sceneList);

		void onDeleteScene(int code, String message);

		void onAddScene(int code, String message);

		void onUpdataScene(int code, String message);

	}
}

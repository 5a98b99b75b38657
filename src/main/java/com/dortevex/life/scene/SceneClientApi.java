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

	private static List<JSONObject> mSceneList = new ArrayList<JSONObject>(); // 场景logic
	public static SceneListener mSceneListener;

	public static void getSceneList(Context mContext, final String type) {
		mSceneList.clear();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(mContext, "http://" + mContext.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/load/" + User.get(mContext).getUsername(), null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray mArray = response.optJSONArray("leaveorbackhomescenes");
				if (mArray.length() > 0) {
					for (int i = 0; i < mArray.length(); i++) {
						if (mArray.optJSONObject(i).optString("scenename").equalsIgnoreCase(type)) {
							mSceneList.add(mArray.optJSONObject(i));
						}
					}
				}

				if (mSceneListener != null) {
					mSceneListener.onSceneList(mSceneList);
				}
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}

	public static void deleteScene(Context mContext, final MyProgressDialog mPdialog, String mSceneId) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(mContext, "http://" + mContext.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/remove/" + mSceneId, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}
				if (mSceneListener != null) {
					mSceneListener.onDeleteScene(response.optInt("code"), msg);
				}

			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	public static void addScene(Context mContext, final MyProgressDialog mPdialog, String url) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(mContext, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}

				if (mSceneListener != null) {
					mSceneListener.onUpdataScene(response.optInt("code"), msg);
				}
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	public static void upDataScene(Context mContext, final MyProgressDialog mPdialog, String url) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(mContext, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String msg = response.optString("message");
				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}
				if (mSceneListener != null) {
					mSceneListener.onAddScene(response.optInt("code"), msg);
				}

			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				if (mPdialog != null && mPdialog.isShowing()) {
					mPdialog.dismiss();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});
	}

	public static String getUpdateUrl(Context mContext, String mSceneId, String mDoorLockUdid, String mDoorLockName,
									  String mDoorlockStatus, List<JSONObject> mLightList, boolean isChecked, String type, String desc) {
		String url = "http://" + mContext.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/modify/";
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(mSceneId).append("/").append(User.get(mContext).getUsername()).append("/").append(mDoorLockUdid).append("/")
				.append(Uri.encode(mDoorLockName)).append("/").append(Boolean.valueOf(mDoorlockStatus) ? "0" : "1").append("/");

		for (int i = 0; i < mLightList.size(); i++) {
			sb.append(mLightList.get(i).optString("udid")).append("==").append(Uri.encode(mLightList.get(i).optString("nickname"))).append("==")
					.append(mLightList.get(i).optString("status")).append("==").append(mLightList.get(i).opt("delaytime"));
			if (i < mLightList.size() - 1) {
				sb.append("%7C%7C");
			}
		}
		sb.append("/").append(isChecked).append("/" + type + "/").append(Uri.encode(desc));
		return sb.toString();
	}

	public static String getaddUrl(Context mContext, String mDoorLockUdid, String mDoorLockName,
								   String mDoorlockStatus, List<JSONObject> mLightList, boolean isChecked, String type, String desc) {
		String url = "http://" + mContext.getString(R.string.xmpp_host) + "/jdsmart/leaveorbackhomescene/add/";
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(User.get(mContext).getUsername()).append("/").append(mDoorLockUdid).append("/")
				.append(Uri.encode(mDoorLockName)).append("/").append(Boolean.valueOf(mDoorlockStatus) ? "0" : "1")
				.append("/");

		for (int i = 0; i < mLightList.size(); i++) {
			sb.append(mLightList.get(i).optString("udid")).append("==").append(Uri.encode(mLightList.get(i).optString("nickname"))).append("==")
					.append(mLightList.get(i).optString("status")).append("==").append(mLightList.get(i).opt("delaytime"));
			if (i < mLightList.size() - 1) {
				sb.append("%7C%7C");
			}
		}
		sb.append("/").append(isChecked).append("/" + type + "/").append(Uri.encode(desc));
		return sb.toString();
	}

	private static List<Bundle> mDevices = new ArrayList<Bundle>();

	public static List<Bundle> getDoorLockDevice(Context mContext) {
		mDevices.clear();
		Cursor mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=? and owner=?",
				new String[] { "doorlock", "1" }, null);
		while (mCursor.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", mCursor.getString(mCursor.getColumnIndex("model")));
			info.putString("name", mCursor.getString(mCursor.getColumnIndex("name")));
			info.putString("jid", mCursor.getString(mCursor.getColumnIndex("jid")));
			info.putString("type", "doorlock");
			mDevices.add(info);
		}

		mCursor.close();
		return mDevices;
	}

	public static List<Bundle> getLightDevice(Context mContext) {
		mDevices.clear();
		Cursor mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "model=? and owner=?",
				new String[] { "jd-l5c", "1" }, null);
		while (mCursor.moveToNext()) {
			Bundle info = new Bundle();
			info.putString("model", mCursor.getString(mCursor.getColumnIndex("model")));
			info.putString("name", mCursor.getString(mCursor.getColumnIndex("name")));
			info.putString("jid", mCursor.getString(mCursor.getColumnIndex("jid")));
			info.putString("type", "light");
			mDevices.add(info);
		}

		mCursor.close();
		return mDevices;
	}

	public static boolean isCurrentLight(List<JSONObject> mLightList, String udid) {
		for (int i = 0; i < mLightList.size(); i++) {
			if (mLightList.get(i).optString("udid").equalsIgnoreCase(udid)) {
				return true;
			}
		}
		return false;
	}

	public static String getTime(int time) {
		if (time > 0 && ((time / 1000) % 60 == 0)) {
			return time / 1000 / 60 + "分";
		}
		return time / 1000 + "秒";
	}

	/**
	 * 获取描述
	 */
	public static String getLightDesc(List<JSONObject> mLightList) {
		String desc = "";
		for (int i = 0; i < mLightList.size(); i++) {
			desc = "," + desc + mLightList.get(i).optString("nickname") + (mLightList.get(i).optBoolean("status") ? "开灯" : "关灯");
		}
		return desc;
	}

	/**
	 * 灯全开及关灯是描述
	 */
	public static String getDesc(List<JSONObject> mLightList, String mDoorLockName, String mDoorlockStatus) {
		return "当" + mDoorLockName + (Boolean.valueOf(mDoorlockStatus) ? "开锁" : "上锁") + getAllLightDesc(mLightList);
	}

	private static String getAllLightDesc(List<JSONObject> mLightList) {
		String desc = "";
		for (int i = 0; i < mLightList.size(); i++) {
			if (mLightList.get(i).optInt("delaytime") > 0) {
				desc = "," + desc + mLightList.get(i).optString("nickname") + "延时"
						+ getTime(mLightList.get(i).optInt("delaytime"))
						+ (mLightList.get(i).optBoolean("status") ? "开灯" : "关灯");
			} else {
				desc = "," + desc + mLightList.get(i).optString("nickname")
						+ (mLightList.get(i).optBoolean("status") ? "开灯" : "关灯");
			}
		}
		return desc;
	}

	public interface SceneListener {
		void onSceneList(List<JSONObject> mSceneList);

		void onDeleteScene(int code, String message);

		void onAddScene(int code, String message);

		void onUpdataScene(int code, String message);

	}
}

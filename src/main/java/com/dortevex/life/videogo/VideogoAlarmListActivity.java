/*
 * Shows today's alarm messages for one camera in a pull-to-refresh list and lets the user open or
 * delete them. onCreate reads the camera from the intent, wires the list and loads page 0.
 * onRefreshAlarmList fetches up to ten alarms per page off the UI thread and appends them to
 * mMessageList on the UI thread, which the anonymous adapter renders. A long press asks for
 * confirmation, then DeleteAlarmMessageTask deletes the alarm through the SDK and drops it from
 * the list.
 */
package com.dortevex.life.videogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.videogo.ui.message.AlarmType;
import com.dortevex.life.videogo.ui.message.EZMessageImageActivity;
import com.dortevex.life.videogo.ui.util.EZUtils;
import com.dortevex.life.videogo.widget.WaitDialog;
import com.videogo.alarm.AlarmLogInfoManager;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZAlarmInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.req.GetAlarmInfoList;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VideogoAlarmListActivity extends DeviceActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	public static final int ERROR_WEB_NO_DATA = 99998;
	/**
	 * Sentinel for mErrorCode in DeleteAlarmMessageTask; onPostExecute reports an error only when
	 * the code differs from this value.
	 */
	public static final int ERROR_WEB_NO_ERROR = 100000;
	
	/**
	 * Camera whose alarms are listed, read from the intent in onCreate; its device serial keys
	 * both the alarm query and the image loading in getView.
	 */
	private EZCameraInfo mCameraInfo;
	private PullToRefreshListView mAlarmListView;
	private AlarmLogInfoManager mAlarmLogInfoManager;
	/**
	 * Zero-based index of the last page requested. A bottom pull increments it before fetching and
	 * a failed fetch steps it back: at page 2 a pull asks for 3, and if getAlarmList throws it
	 * returns to 2, so the next pull asks for 3 again.
	 */
	private int mLastPage;
	
	private int mDataType = 1;
	/**
	 * Appended to on the UI thread in onRefreshAlarmList, and read by the adapter on the
	 * UI thread. notifyDataSetChanged is called after each append.
	 */
	private List<EZAlarmInfo> mMessageList = new ArrayList<EZAlarmInfo>();
	private BaseAdapter mAlarmAdaper = new BaseAdapter() {
		@Override
		public int getCount() {
			return mMessageList.size();
		}
		@Override
		public EZAlarmInfo getItem(int position) {
			return mMessageList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row view is inflated every time; convertView is not reused
			if (null == viewHolder) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_alarm_message, null);
				viewHolder.messageType = (TextView) convertView.findViewById(R.id.notifiMessageTextView);
				viewHolder.notifiTime = (TextView) convertView.findViewById(R.id.notifiTimeTextView);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.message_image);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			EZAlarmInfo info = getItem(position);
			AlarmType type;

			// Every row gets the body-alarm label, whatever the alarm's own data holds.
			type = AlarmType.BODY_ALARM;
			
			viewHolder.messageType.setText(getString(type.getTextResId()));
			viewHolder.notifiTime.setText(info.getAlarmStartTime());
			EZUtils.loadImage(VideogoAlarmListActivity.this, viewHolder.image,
					info.getAlarmPicUrl(), mCameraInfo.getDeviceSerial(), null);
			return convertView;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		mCameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
		mAlarmListView = (PullToRefreshListView) findViewById(R.id.listView);
		// BOTH allows a top pull (reload) and a bottom pull (next page); the label starts as the
		// bottom-pull text and the pull-event listener swaps it by direction.
		mAlarmListView.setMode(PullToRefreshBase.Mode.BOTH);
		mAlarmListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mAlarmListView.setAdapter(mAlarmAdaper);
		mAlarmListView.setOnItemClickListener(this);
		mAlarmListView.setOnItemLongClickListener(this);
		mAlarmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					// Bottom pull: advance the page counter and append that page to the rows
					// already shown.
					mLastPage++;
					onRefreshAlarmList(mLastPage);
					break;
				case PULL_FROM_START:
					// Top pull: drop the current rows and notify first, so the list shows empty
					// while page 0 is fetched again.
					mLastPage = 0;
					mMessageList.clear();
					mAlarmAdaper.notifyDataSetChanged();
					onRefreshAlarmList(mLastPage);
					break;
				default:
					break;
				}
			}
		});

		mAlarmListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
									PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				switch (refreshView.getCurrentMode()) {
					case PULL_FROM_END:
						mAlarmListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
						break;
					case PULL_FROM_START:
						mAlarmListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
						break;
					default:
						break;
				}
			}
		});
		onRefreshAlarmList(0);
	}

	/**
	 * Fetches one page on a background thread and merges it on the UI thread. A non-empty page is
	 * appended, an empty page shows a no-more-data toast, and a failed request appends nothing; in
	 * each branch a running pull refresh is completed so the spinner stops.
	 */
	private void onRefreshAlarmList(final int pageIndex) {
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {

				// Today at 00:00:00 and, below, today at 23:59:59; the six-argument set fills the
				// hour-of-day field, so the query covers only the current calendar day.
				Calendar startTime = Calendar.getInstance();
				startTime.set(Calendar.AM_PM, Calendar.AM);
				startTime.set(startTime.get(Calendar.YEAR),
						startTime.get(Calendar.MONTH),
						startTime.get(Calendar.DAY_OF_MONTH), 
						0, 0, 0);

				Calendar endTime = Calendar.getInstance();
				endTime.set(Calendar.AM_PM, Calendar.AM);
				endTime.set(endTime.get(Calendar.YEAR),
						endTime.get(Calendar.MONTH),
						endTime.get(Calendar.DAY_OF_MONTH), 
						23, 59, 59);

				GetAlarmInfoList getAlarmInfoList = new GetAlarmInfoList();
				getAlarmInfoList.setAlarmType(0);
				getAlarmInfoList.setPageSize(200);
				getAlarmInfoList.setPageStart(0);
				getAlarmInfoList.setStartTime(Utils.calendar2String(startTime));
				getAlarmInfoList.setEndTime(Utils.calendar2String(Calendar.getInstance()));
				getAlarmInfoList.setAlarmType(-1);

				List<EZAlarmInfo> list = null;
				try {
					// Any exception leaves list null. That is handled differently from an empty
					// page below.
					list = EzvizAPI.getInstance().getAlarmList(mCameraInfo.getDeviceSerial(), pageIndex, 10, startTime, endTime);
				}catch (Exception e){
					e.printStackTrace();
					// At page 0 the counter stays 0, so it never goes negative.
					if (mLastPage > 0) {
						mLastPage--;
					}
				}

				// Only a non-null empty page counts as the end of data; a null list from an
				// exception falls through to the append branch, which then adds nothing.
				if (list != null && list.size() <= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplication(), "没有更多的数据了", Toast.LENGTH_SHORT).show();
							// Completed only while a pull is in progress, because the initial load
							// and the reload after the last row is deleted run without one.
							if (mAlarmListView.isRefreshing()) {
								mAlarmListView.onRefreshComplete();
							}
						}
					});
				} else{
					final List<EZAlarmInfo> fList = list;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fList != null) {
								for (EZAlarmInfo item : fList) {
									mMessageList.add(item);
								}
							}
							if (mAlarmListView.isRefreshing()) {
								mAlarmListView.onRefreshComplete();
							}
							mAlarmAdaper.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
	
	private class ViewHolder {
		TextView messageType;
		TextView notifiTime;
		ImageView image;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The list's positions run one ahead of mMessageList, so position 1 maps to index 0.
		EZAlarmInfo info = mMessageList.get(position - 1);

		Intent intent = new Intent(VideogoAlarmListActivity.this,
				EZMessageImageActivity.class);

		intent.putExtra("com.videogo.EXTRA_ALARM_INFO", info);
		startActivity(intent);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
			View view, int position, long id) {
		EZAlarmInfo deleteInfo = mMessageList.get(position - 1);
		if (deleteInfo != null) {
			deleteMessage(deleteInfo);
		}

		// Returning true consumes the long press so no item click follows it.
		return true;
	}

	private void deleteMessage(final Object param) {
		Activity mParent = (getParent() == null ? this : getParent());
		// The positive slot carries the cancel label and only closes; the negative slot carries
		// the delete label and starts the task with the object to delete.
		new AlertDialog.Builder(mParent)
				.setMessage(
						R.string.delete_confirm)
				.setPositiveButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						})
				.setNegativeButton(R.string.delete,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								new DeleteAlarmMessageTask().execute(param);
							}
						}).show();


	}

	/**
	 * Deletes alarms behind a non-cancelable wait dialog. Its single parameter is either one
	 * EZAlarmInfo or a List of alarm id strings; it returns that parameter on success and null
	 * otherwise, and records failures in mErrorCode for onPostExecute.
	 */
	private class DeleteAlarmMessageTask
			extends AsyncTask<Object, Void, Object> {
		private Dialog mWaitDialog;
		/**
		 * Overwritten with 120006 when no network is available, or with the SDK's error code when
		 * deleteAlarm throws.
		 */
		private int mErrorCode = ERROR_WEB_NO_ERROR;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitDialog = new WaitDialog(VideogoAlarmListActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			mWaitDialog.setCancelable(false);
			mWaitDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// With no network the task returns null before building any ids, and onError shows the
			// network toast.
			if (!ConnectionDetector.isNetworkAvailable(VideogoAlarmListActivity.this)) {
				mErrorCode = 120006;
				return null;
			}
			
			List<String> alarmIds = new ArrayList<String>();
			if(params[0] instanceof EZAlarmInfo){
				EZAlarmInfo info = (EZAlarmInfo)params[0];
				// An alarm with an empty id adds nothing, so there is nothing to delete.
				if(!TextUtils.isEmpty(info.getAlarmId())){
					alarmIds.add(info.getAlarmId());
				}
			}else if(params[0] instanceof List){
				List<String> ids = (List)params[0];
				if(ids != null && ids.size() > 0){
					alarmIds.addAll(ids);
				}
			}
			// Nothing to delete returns null without setting an error code, so no row is removed
			// and no toast appears.
			if (alarmIds.isEmpty()) {
				return null;
			}
			try {
				EZOpenSDK.getInstance().deleteAlarm(alarmIds);
			} catch (BaseException e) {
				e.printStackTrace();
				ErrorInfo errorInfo = (ErrorInfo) e.getObject();
				mErrorCode = errorInfo.errorCode;
				return null;
			}
	        // The argument is returned only when deleteAlarm succeeded. On failure the row stays,
	        // and the error is reported separately through mErrorCode.
	        return params[0];
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mWaitDialog.dismiss();
			if (result != null) {
				if(result instanceof EZAlarmInfo){
					EZAlarmInfo info = (EZAlarmInfo)result;
					// Removes the object handed to execute, the same reference that
					// onItemLongClick took from mMessageList.
					mMessageList.remove(info);
				}else if(result instanceof List){
					List<String> ids  = (List)result;
					for(String s : ids){
					}
				}
				
				// If the last row was deleted, start over from page 0 so the list refills instead
				// of staying empty.
				if(mMessageList.size() == 0){
					mLastPage = 0;
					mMessageList.clear();
					onRefreshAlarmList(mLastPage);
				}
				mAlarmAdaper.notifyDataSetChanged();
			}
			if (mErrorCode != ERROR_WEB_NO_ERROR) {
	            onError(mErrorCode);
	        }
		}

		/**
		 * Maps the stored code to a toast: 120006 gets the network-check message, 110002 and
		 * 120004 show nothing, and every other code gets the generic delete-failed message.
		 */
		protected void onError(int errorCode) {
			switch (errorCode) { 
	        case 110002:
	        case 120004:
	            break;
	            
	        case 120006:
				Toast.makeText(getApplication(), "删除失败,请检查你的网络", Toast.LENGTH_SHORT).show();
	            break;
	            
	        case 150000:
				Toast.makeText(getApplication(), "删除失败", Toast.LENGTH_SHORT).show();
	            break;
	            
	        default:
				Toast.makeText(getApplication(), "删除失败", Toast.LENGTH_SHORT).show();
	            break;
	        }
		}
	}
}

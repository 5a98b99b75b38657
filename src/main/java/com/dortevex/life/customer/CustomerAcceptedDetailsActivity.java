/*
 * Shows one work order taken from CustomerAcceptedActivity.mList and lets the current user claim
 * it or open a map at its coordinates. onCreate reads the list index and the user, then initview
 * fills the text views. onAcceptedClick shows a progress dialog; getCurrentAfterSales first asks
 * the server whether the user already holds a claimed order, and only when none is reported does
 * it send the claim using the stored process instance id. onLocationClick passes the stored
 * coordinate strings to NearbyActivity.
 */
package com.dortevex.life.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.property.NearbyActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerAcceptedDetailsActivity extends NavigationBarActivity{
	
	/** 问题小类 */
	private TextView mTypeTextView;
	/** 申请人  */
	private TextView mApplicantTextView;
	/** 申请时间  */
	private TextView mAggleTimeTextView;
	/** 申请人家庭地址 */
	private TextView mAddressTextView;
	/** 问题详情  */
	private TextView mProblemTextView;
	/** 手机号码  */
	private TextView mPhoneTextView;
	/** 坐标 */
	private TextView mCoordinateTextView;
	/** 用户信息 */
	private User mUser;
	/** 任务ID */
	private String mProcessInstanceId;
	/** 纬度坐标*/
	private String mLatitude;
	/** 经度坐标*/
	private String mLongitude;
	/** 工单在列表中的位置 */
	private int mPosition;
	private  MyProgressDialog mMyProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_accepted_details_setter);
		// -1 is the value when no "position" extra was sent; initview then leaves every text view
		// empty and mProcessInstanceId null.
		mPosition = getIntent().getIntExtra("position", -1);
		mUser = User.get(this);
		initview();
	}
	
	private void initview(){
		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mApplicantTextView = (TextView) findViewById(R.id.applicantTextView);
		mAggleTimeTextView = (TextView) findViewById(R.id.aggleTimeTextView);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mProblemTextView = (TextView) findViewById(R.id.problemTextView);
		mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);
		mCoordinateTextView = (TextView) findViewById(R.id.coordinateTextView);
		
		if(mPosition!=-1){
			// The row comes from a static list owned by CustomerAcceptedActivity, so the index
			// must still match that list when this screen is created.
			JSONObject item = CustomerAcceptedActivity.mList.get(mPosition);
			mTypeTextView.setText(item.optString("type"));
			mApplicantTextView.setText(item.optString("name"));
			mAggleTimeTextView.setText(CustomerTimeUtil.formatTime(item.optLong("applytime")));
			mAddressTextView.setText(item.optString("address"));
			mProblemTextView.setText(item.optString("question"));
			mProcessInstanceId = item.optString("processinstanceid");
			mPhoneTextView.setText(item.optString("mobile"));
			// The isNull checks keep mLatitude and mLongitude null for absent or JSON-null values;
			// onLocationClick later turns null into "0".
			if(!item.isNull("latitude")){
				mLatitude = item.optString("latitude");
			}
			if(!item.isNull("longitude")){
				mLongitude = item.optString("longitude");
			}
			if(!item.isNull("latitude")&&!item.isNull("longitude")){
				// A zero in either coordinate counts as no coordinate. For example, latitude 0
				// with longitude 116.4 shows the placeholder text, yet both strings stay stored
				// and are still sent by onLocationClick.
				if(item.optDouble("latitude")!=0 && item.optDouble("longitude")!=0){
					mCoordinateTextView.setText(mLongitude+"\t,\t"+mLatitude);
				}else{
					mCoordinateTextView.setText(getString(R.string.customer_no_coordinate));
				}
			}else{
				mCoordinateTextView.setText(getString(R.string.customer_no_coordinate));
			}
			
		}
	}
	
	public void onAcceptedClick(View v){
		// Kept in a field so that each callback of both nested requests can dismiss the same
		// dialog.
		mMyProgressDialog = MyProgressDialog.show(this);
		getCurrentAfterSales();
	}
	
	/**
	 * 触发该事件是否能领取工单
	 */
	private void getCurrentAfterSales(){
		WebService.querySignAggly(mUser.getUsername(), new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try{
					// A non-empty "claimed" array means the user already holds an order, so the
					// claim is refused with a toast and no second request is sent.
					JSONArray array = response.optJSONArray("claimed");
					if(array !=null && array.length()>0){
						if(mMyProgressDialog!=null){
							mMyProgressDialog.dismiss();
						}
						Toast.makeText(getApplication(), R.string.customer_current_orders_accept, Toast.LENGTH_SHORT).show();
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The claim request goes to the server only after the check above;
								// mProcessInstanceId is null here if no position was passed.
								WebService.signAggly(mUser.getUsername(), mProcessInstanceId, new JsonHttpResponseHandler(){
									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
										if(mMyProgressDialog!=null){
											mMyProgressDialog.dismiss();
										}
										// Only code 200 shows success and closes the screen; any
										// other code just dismisses the dialog and leaves the
										// screen open with no message.
										if(response.optInt("code")==200){
											Toast.makeText(getApplication(), R.string.customer_acceptance_successful, Toast.LENGTH_SHORT).show();
											finish();
										}
									}
									
									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString,
											Throwable throwable) {
										super.onFailure(statusCode, headers, responseString, throwable);
										if(mMyProgressDialog!=null){
											mMyProgressDialog.dismiss();
										}
										Toast.makeText(getApplication(), R.string.customer_acceptance_failure, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable throwable,
											JSONObject errorResponse) {
										super.onFailure(statusCode, headers, throwable, errorResponse);
										if(mMyProgressDialog!=null){
											mMyProgressDialog.dismiss();
										}
										Toast.makeText(getApplication(), R.string.customer_acceptance_failure, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
					}
				}catch(Exception e){
					// Any exception while reading the check response or starting the claim shows
					// the "try again" message rather than the claim-failure one.
					e.printStackTrace();
					if(mMyProgressDialog!=null){
						mMyProgressDialog.dismiss();
					}
					Toast.makeText(getApplication(), R.string.customer_acceptance_failure_again, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Failures of the first query use the "try again" message, while failures of the
				// claim itself use the acceptance-failure message.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(mMyProgressDialog!=null){
					mMyProgressDialog.dismiss();
				}
				Toast.makeText(getApplication(), R.string.customer_acceptance_failure_again, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(mMyProgressDialog!=null){
					mMyProgressDialog.dismiss();
				}
				Toast.makeText(getApplication(), R.string.customer_acceptance_failure_again, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	public void onLocationClick(View v){
		// If either value is missing, both become "0" so NearbyActivity always gets a pair; the
		// fields keep "0" for later clicks.
		if(mLatitude == null||mLongitude == null){
			mLatitude = "0";
			mLongitude = "0";
		}
		Intent it = new Intent(this, NearbyActivity.class);
		it.putExtra("com.dortevex.EXTRA_LATITUDE", mLatitude);
		it.putExtra("com.dortevex.EXTRA_LONGITDUE", mLongitude);
		startActivity(it);
	}

}

/*
 * Shows the after-service home screen in one of two layouts, chosen by the stored user's type:
 * "setter" or any other value. onResume fetches that role's summaries from WebService and then
 * repeats the fetch every 10 seconds through a Handler chain that onDestroy cancels. The
 * asynchronous responses update the summary TextViews and fill shared fields (mCurrentType,
 * mAddress, mSetterCurrentTaskState). The click handlers read those fields to pick the next
 * activity and its extras.
 */
package com.dortevex.life.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.customer.CustomerAcceptedActivity;
import com.dortevex.life.customer.CustomerConsumptionActivity;
import com.dortevex.life.customer.CustomerCurrentActivity;
import com.dortevex.life.customer.CustomerCurrentSetterActivity;
import com.dortevex.life.customer.CustomerHistoryActivity;
import com.dortevex.life.customer.CustomerHistorySetterActivity;
import com.dortevex.life.customer.CustomerInfoActivity;
import com.dortevex.life.customer.CustomerSetterInfoActivity;
import com.dortevex.life.user.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerServiceActivity extends NavigationBarActivity{
	
	private TextView mInfoStateTextView,mCurrentStateTextView,mHistoryNoTextView;
	
	private TextView mCurrentTextView,mIntegralTextView;
	
	private User mUser;
	/**
	 * Compared case-insensitively everywhere, so any casing of "setter" selects the setter path.
	 */
	private String userType;
	/**
	 * Later values come from queryAggly: 4 awaiting acceptance, 3 accepted, 2 awaiting payment.
	 */
	private int mCurrentType = 0;//0为待申请

	/**
	 * Built by getUserinfo and passed to the current-request screen only when mCurrentType is 0 or
	 * 4.
	 */
	private String mAddress;
	/**
	 * 1 when getCurrent found at least one claimed task, else 0; only 1 lets onCurrentClick open
	 * the setter's current screen.
	 */
	private int mSetterCurrentTaskState;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser=User.get(this);
		// userType is fixed here for the activity's lifetime, so the chosen layout and the fetch
		// set in onResume stay consistent.
		userType=String.valueOf(mUser.getUsertype()); // unset (null) = normal user
		mSetterCurrentTaskState=0;
		if(userType.equalsIgnoreCase("setter")){
			setSetterContentView();
		}else{
			setNormalContentView();
		}
	}
	
	
	private void setNormalContentView(){
		setContentView(R.layout.activity_customer_service_normal);
		mInfoStateTextView=(TextView)findViewById(R.id.infoStateTextView);
		mCurrentStateTextView=(TextView)findViewById(R.id.currentStateTextView);
		mHistoryNoTextView=(TextView)findViewById(R.id.historyNoTextView);
	}
	
	/**
	 * The setter layout adds mCurrentTextView and mIntegralTextView, so getAcceptedNo, which
	 * writes mCurrentTextView, is only called on the setter path.
	 */
	private void setSetterContentView(){
		setContentView(R.layout.activity_customer_service_setter);
		mInfoStateTextView=(TextView)findViewById(R.id.infoStateTextView);
		mCurrentStateTextView=(TextView)findViewById(R.id.currentStateTextView);
		mHistoryNoTextView=(TextView)findViewById(R.id.historyNoTextView);
		mCurrentTextView=(TextView)findViewById(R.id.currentTextView);
		mIntegralTextView=(TextView)findViewById(R.id.integralTextView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(userType.equalsIgnoreCase("setter")){
			getCurrent();
			getAcceptedNo();
			getSetterHistory();
		}else{
			getHistory();
			queryAggly();
		}
		getUserinfo();
		// Removing any pending run before posting keeps a single polling chain even when onResume
		// runs repeatedly.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 10000);
	}
	
	private Handler mHandler=new Handler();
	/**
	 * Repeats onResume's fetches and reposts itself, giving a refresh every 10000 ms until
	 * onDestroy removes it.
	 */
	private Runnable mRunnable=new Runnable()
	{

		@Override
		public void run() {
			if(userType.equalsIgnoreCase("setter")){
				getCurrent();
				getAcceptedNo();
				getSetterHistory();
			}else{
				getHistory();
				queryAggly();
			}
			getUserinfo();
			mHandler.postDelayed(this, 10000);
		}
		
	};
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mRunnable);
	}
	
	public void onDataClick(View v){
		if(userType.equalsIgnoreCase("setter")){
			startActivity(new Intent(this,CustomerSetterInfoActivity.class));
		}else{
			startActivity(new Intent(this,CustomerInfoActivity.class));
		}
	}
	
	public void onCurrentClick(View v){
		if(userType.equalsIgnoreCase("setter")){
			// A setter can open the current screen only after a poll found a claimed task; before
			// the first response arrives the click does nothing.
			if(mSetterCurrentTaskState==1){
				startActivity(new Intent(this,CustomerCurrentSetterActivity.class));
			}
		}else{
			// The normal user's screen gets the last polled state and, for "pending application"
			// (0) or "to be accepted" (4), the assembled address.
			Intent it=new Intent(this,CustomerCurrentActivity.class);
			it.putExtra("currentType", mCurrentType);
			if(mCurrentType==0||mCurrentType==4){
				it.putExtra("address", mAddress);
			}
			startActivity(it);
		}
	}
	
	public void onHistoryClick(View v){
		if(userType.equalsIgnoreCase("setter")){
			startActivity(new Intent(this,CustomerHistorySetterActivity.class));
		}else{
			startActivity(new Intent(this,CustomerHistoryActivity.class));
		}
	}
	
	/**
	 * Consumption applies only to normal users; acceptance below applies only to setters. Clicks
	 * from the other role are ignored.
	 */
	public void onConsumptionClick(View v){
		if(!userType.equalsIgnoreCase("setter")){
			startActivity(new Intent(this,CustomerConsumptionActivity.class));
		}
	}
	
	public void onAcceptanceClick(View v){
		if(userType.equalsIgnoreCase("setter")){
			startActivity(new Intent(this,CustomerAcceptedActivity.class));
		}
	}
	
	
	/**
	 * 获取个人信息.
	 */
	public void getUserinfo() {
		WebService.getUsetInfo(mUser.getUsername(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Missing userbaseinfo marks the info as not filled and leaves mAddress
					// unchanged.
					if(!response.isNull("userbaseinfo")){
						JSONObject object=response.optJSONObject("userbaseinfo");
						// Filled or not is judged solely by whether province is present.
						mInfoStateTextView.setText(object.isNull("province")?R.string.customer_not_filled:R.string.customer_already_fill);
						if (!object.isNull("province")) {
							// Parts are joined with no separator in a fixed order: province, city,
							// district, then each present optional part. E.g. province "A", city
							// "B", district "C", room "101" gives "ABC101".
							mAddress = object.optString("province") + object.optString("city") + object.optString("district");
							if(!object.isNull("town"))
								mAddress +=  object.optString("town");
							if(!object.isNull("village"))
								mAddress +=  object.optString("village");
							if(!object.isNull("street"))
								mAddress +=  object.optString("street");
							if(!object.isNull("no"))
								mAddress +=  object.optString("no");
							if(!object.isNull("community"))
								mAddress +=  object.optString("community");
							if(!object.isNull("building"))
								mAddress +=  object.optString("building");
							if(!object.isNull("unit"))
								mAddress +=  object.optString("unit");
							if(!object.isNull("room"))
								mAddress +=  object.optString("room");
							if(!object.isNull("housenumber"))
								mAddress +=  object.optString("housenumber");
							if(!object.isNull("address"))
								mAddress +=  object.optString("address");
						}else{
							mAddress = "";
						}	
						
						
					}else{
						mInfoStateTextView.setText(R.string.customer_not_filled);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}
	
	public void getHistory() {
		// If the response lacks afterserviceHistorys, array.length() throws inside the try, so the
		// count text keeps its old value.
		WebService.queryHistory(mUser.getUsername(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					JSONArray array = response.optJSONArray("afterserviceHistorys");
					mHistoryNoTextView.setText(getString(R.string.customer_item,array.length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}
	
	public void queryAggly(){
		WebService.queryApplyInfo(mUser.getUsername(), new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Read before the null check; when afterservice is null the first branch is
					// taken, so object is not dereferenced.
					JSONObject object = response.optJSONObject("afterservice");
					// Checks run from the earliest missing timestamp: no record gives 0, no
					// claimtime gives 4, no dealedtime gives 3, no paytime gives 2. If all three
					// are set, both the text and mCurrentType keep their previous values.
					if(response.isNull("afterservice")){
						mCurrentStateTextView.setText(R.string.customer_pending_application);
						mCurrentType = 0;
					}else if(object.isNull("claimtime")){
						mCurrentStateTextView.setText(R.string.customer_tobe_accepted);
						mCurrentType = 4;
					}else if(object.isNull("dealedtime")){
						mCurrentStateTextView.setText(R.string.customer_has_accepted);
						mCurrentType = 3;
					}else if(object.isNull("paytime")){
						mCurrentStateTextView.setText(R.string.customer_tobe_paid);
						mCurrentType = 2;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
	
	
	private void getAcceptedNo() {
		WebService.queryAggly(mUser.getUsername(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Shows how many items the setter list holds; a missing array is caught and
					// leaves the text unchanged.
					JSONArray array = response.optJSONArray("afterserviceList");
					mCurrentTextView.setText(getString(R.string.customer_item,array.length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}
	
	
	private void getCurrent(){
		WebService.querySignAggly(mUser.getUsername(),new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					JSONArray array = response.optJSONArray("claimed");
					// An empty claimed array shows the "none" text and blocks onCurrentClick;
					// otherwise the first claimed entry's address is shown.
					if(array.length()==0){
						mCurrentStateTextView.setText(R.string.customer_no);
						mSetterCurrentTaskState=0;
					}else{
						mSetterCurrentTaskState=1;
						mCurrentStateTextView.setText(array.optJSONObject(0).optString("address"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}

	public void getSetterHistory(){
		WebService.querySetterHistory(mUser.getUsername(), new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Null-checked directly because this handler has no try/catch, unlike the others.
				JSONArray array = response.optJSONArray("dealed");
				if(array!=null)
					mHistoryNoTextView.setText(getString(R.string.customer_the_month,array.length()));
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}
	
}

/*
 * Shows the home tab: an image banner, a grid of device types read from a string array, an offline
 * notice and a voice-speaker button. Tapping a grid item tries to open an activity in this app
 * that handles the type's MIME type, and falls back to the device list. The offline notice follows
 * the XMPP connection on resume, when the fragment is shown again, on two broadcast actions and
 * after a manual re-login. The speaker serial is stored per user through User: a QR scan binds it,
 * a long press removes it, and a web query refreshes it on each resume.
 */
package com.dortevex.life.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ScreenUtil;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ImageWheelView;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

public class HomeFragment extends HomeActivity.HomePagerFragment implements View.OnClickListener{
	
	private static final String TAG = HomeFragment.class.getSimpleName();
	private static final boolean DEBUG = true;
	private Context mContext;
	private User mUser;
	private RelativeLayout mVoiceRelativeLayout;
	private ImageView mVoiceImageView;
	private TextView mTitleTextView;
	private GridView mGridView;
	private LinearLayout mRestLoginLinearLayout;
	/**
	 * One Bundle per grid cell, filled by getHomeDeviceTypes in onCreate before the adapter is
	 * built in onViewCreated.
	 */
	private List<Bundle> mTypes;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls stay paired over the
	 * fragment's lifetime.
	 */
	private ConnectionChangeReceiver mReceiver;
	private IntentFilter filter;
	/**
	 * Shown before a bind or remove request and closed by disDialog when the response arrives.
	 */
	private MyProgressDialog mDialog;
	
	/**
	 * Tags the QR scan started from the speaker button so that onActivityResult handles only that
	 * result.
	 */
	private final int REQUEST_CODE=500;
	private HomeTypesAdapter mAdapter;
	private ImageWheelView mWheelAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mIsShow=false;
		mContext=getActivity();
		setTitle(R.string.bottom_home);
		getHomeDeviceTypes();
		mReceiver=new ConnectionChangeReceiver();
		filter=new IntentFilter();
		filter.addAction("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION");
		filter.addAction("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL");
		getActivity().registerReceiver(mReceiver, filter);
		mUser=User.get(getActivity());
	}

	/**
	 * Reads home_types as flat groups of four strings: type, model, name, icon name. The loop
	 * bound length - 3 keeps only complete groups. With 8 entries i takes 0 and 4. With 10 entries
	 * i stops after 4, because 8 < 7 fails, and the last two strings are dropped.
	 */
	public void getHomeDeviceTypes() {
		mTypes = new ArrayList<Bundle>();
		String[] tps = getResources().getStringArray(R.array.home_types);
		for (int i = 0; i < tps.length - 3; i += 4) {
			Bundle info = new Bundle();
			info.putString("type", tps[i]); // Device Type
			String model = tps[i + 1];
			// An empty model is left out of the Bundle, so getString("model") later returns null
			// and the EXTRA_MODEL extras carry null.
			if (!TextUtils.isEmpty(model)) {
				info.putString("model", model); // Device Model
			}
			info.putString("name", tps[i + 2]); // Device Name
			info.putString("typeIcon", tps[i + 3]); // Device TypeIcon
			mTypes.add(info);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mWheelAd=(ImageWheelView) findViewById(R.id.adver_wheelview);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mRestLoginLinearLayout=(LinearLayout) findViewById(R.id.restLoginLinearLayout);
		mGridView = (GridView) findViewById(R.id.homeGridView);
		mVoiceRelativeLayout = (RelativeLayout) findViewById(R.id.voiceRelativeLayout);
		mVoiceImageView = (ImageView) findViewById(R.id.voiceImageView);

		mAdapter=new HomeTypesAdapter(mContext, mTypes);
        mGridView.setHorizontalSpacing(ScreenUtil.dipToPx(getActivity(), 4));
        mGridView.setVerticalSpacing(ScreenUtil.dipToPx(getActivity(), 4));
        mGridView.setPadding(ScreenUtil.dipToPx(getActivity(), 6), ScreenUtil.dipToPx(getActivity(), 6), ScreenUtil.dipToPx(getActivity(), 6), ScreenUtil.dipToPx(getActivity(), 6));
		mGridView.setAdapter(mAdapter);
		// The banner height is fixed at 186 dp in pixels. Its parent must be a LinearLayout for
		// this cast to hold.
		LinearLayout.LayoutParams wheelparams = (LinearLayout.LayoutParams) mWheelAd.getLayoutParams();
		wheelparams.height=ScreenUtil.dipToPx(getActivity(), 186);
		mWheelAd.setLayoutParams(wheelparams);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The Bundle built by getHomeDeviceTypes for this cell, taken from the adapter.
				final Bundle typeInfo = (Bundle) parent.getAdapter().getItem(position);

				try { // Open the new Activity
					Intent intent = new Intent();

					// Put extras
					intent.putExtra("com.dortevex.EXTRA_NAME", typeInfo.getString("name"));
					intent.putExtra("com.dortevex.EXTRA_TYPE", typeInfo.getString("type"));
					intent.putExtra("com.dortevex.EXTRA_MODEL", typeInfo.getString("model"));
					// An empty JID marks that the device type was opened from the home grid with
					// no particular device chosen.
					intent.putExtra("com.dortevex.EXTRA_JID", "");

					// Set data
					String access = "iot://" + getString(R.string.xmpp_service);
					// Each type gets its own MIME type, so a type "Light" becomes
					// "application/light". This lets each device activity declare the type it
					// handles in its intent filter.
					String mimeType = "application/" + typeInfo.getString("type").toLowerCase();
					intent.setDataAndType(Uri.parse(access), mimeType);

					// No category needed, because the Intent will specify only this application.
					intent.setPackage(getActivity().getPackageName());
					// If no activity in this package matches the data and MIME type, startActivity
					// throws ActivityNotFoundException and the catch opens the generic device list
					// instead.
					startActivity(intent);
				} catch (ActivityNotFoundException e) { // If No Activity, Open The Device List
					// Generate the intent
					Intent intent = new Intent(getActivity(), DeviceListActivity.class);

					// Give options and arguments
					// no category needed
					intent.putExtra("com.dortevex.EXTRA_NAME", typeInfo.getString("name"));
					intent.putExtra("com.dortevex.EXTRA_TYPE", typeInfo.getString("type"));
					intent.putExtra("com.dortevex.EXTRA_MODEL", typeInfo.getString("model"));

					// Launch the activity
					startActivity(intent);
				}
			}
		});
		
		
		mRestLoginLinearLayout.setOnClickListener(this);
		mVoiceRelativeLayout.setOnClickListener(this);
		mVoiceRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The delete dialog appears only when a speaker serial is stored for the current
				// user. Returning true consumes the long press either way, so no click follows it.
				if (mUser.getVoicesn(mUser.getUsername()) != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle("删除音箱")
							.setMessage("你是否删除该音箱设备")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												mDialog=MyProgressDialog.show(getActivity());
												// The serial is read again at confirm time. The
												// progress dialog is shown first so that the
												// response handlers can close it through disDialog.
												removeVoice(mUser.getUsername(),mUser.getVoicesn(mUser.getUsername()));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton(android.R.string.cancel, null).show();
				}
				return true;
			}
		});

		if(mWheelAd!=null){
			mWheelAd.stop();
			mWheelAd.clear();
		}
		
		// The stop and clear above empty the banner, so recreating the view does not add the two
		// banners twice.
		mWheelAd.addWheel(new ImageWheelView.WheelInfo(R.drawable.ic_home_banner2));
		mWheelAd.addWheel(new ImageWheelView.WheelInfo(R.drawable.ic_home_banner1));
		
		mWheelAd.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The rotation stops while the fragment is paused and onResume starts it again.
		if(mWheelAd!=null){
			mWheelAd.stop();
		}
		
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		XMPPConnection connection=LifeKit.getConnection();
		// With no connection object the notice keeps its current state. Only a live, authenticated
		// connection hides it.
		if(connection!=null){
			if(connection.isConnected()&&connection.isAuthenticated()){
				mTitleTextView.setVisibility(View.GONE);
			}else{
				mTitleTextView.setVisibility(View.VISIBLE);
				mTitleTextView.setText("("+getString(R.string.account_offline)+")");
			}
		}
		if(mWheelAd!=null){
			mWheelAd.start();
		}
		
		// The query runs asynchronously, so the icon below comes from the serial stored earlier. A
		// result from this query shows on a later resume, when the fragment is shown again, or
		// after a bind or remove.
		queryVoiceDevice(getActivity());
		if (mUser.getVoicesn(mUser.getUsername()) != null) {
			mVoiceImageView.setImageResource(R.drawable.ic_device_voice_bind);
		} else {
			mVoiceImageView.setImageResource(R.drawable.ic_device_voice_unbind);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			XMPPConnection connection=LifeKit.getConnection();
			if(connection!=null){
				if(connection.isConnected()&&connection.isAuthenticated()){
					mTitleTextView.setVisibility(View.GONE);
				}else{
					mTitleTextView.setVisibility(View.VISIBLE);
					mTitleTextView.setText("("+getString(R.string.account_offline)+")");
				}
			}
			if (mUser.getVoicesn(mUser.getUsername()) != null) {
				mVoiceImageView.setImageResource(R.drawable.ic_device_voice_bind);
			} else {
				mVoiceImageView.setImageResource(R.drawable.ic_device_voice_unbind);
			}
		}
	}
	
	/**
	 * Turns the two broadcast actions registered in onCreate into the offline notice: reconnection
	 * shows it and a successful connection hides it.
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION".equals(intent.getAction())){
				mTitleTextView.setVisibility(View.VISIBLE);
				mTitleTextView.setText("("+getString(R.string.account_offline)+")");
			}else if("com.dortevex.jdsmart.ACTION_NETWORK_CONNECTION_SUCCESSFUL".equals(intent.getAction())){
				mTitleTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Feeds the mTypes Bundles to the grid and draws each cell as an icon with its name
	 * underneath.
	 */
	public class HomeTypesAdapter extends BaseAdapter {

		public int itemHeight;
		public LayoutInflater inflater;
		public List<Bundle> items;
		public Context mContext;

		/**
		 * A null list is replaced by an empty one, so getCount never dereferences null.
		 */
		public void setItems(List<Bundle> items) {
			if (items != null) {
				this.items = items;
			} else {
				this.items = new ArrayList<Bundle>();
			}
		}

		public HomeTypesAdapter(Context context, List<Bundle> items) {
			mContext = context;
			// One third of the screen height left after 338 dp are subtracted. If dip2px turns 338
			// into 1014 on a 1920-pixel screen, the result is (1920 - 1014) / 3 = 302.
			itemHeight = (Util.getScreenHeight(context) - Util.dip2px(context,
					46 + 252 + 40)) / 3;
			inflater = LayoutInflater.from(context);
			setItems(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Bundle getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;

			// Recycled cells keep their looked-up child views in a Holder in the view tag, so
			// findViewById runs only when a cell is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.home_fragment_item, null);
				holder = new Holder();
				holder.textView = (TextView) view.findViewById(R.id.text);
				holder.imageView = (ImageView) view.findViewById(R.id.imageView);
				holder.contentLayout=(LinearLayout) view.findViewById(R.id.contentLayout);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			Bundle typeInfo = items.get(position);
			holder.textView.setText(typeInfo
					.getString("name"));
			
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, ScreenUtil.dipToPx(getActivity(), 2), 0, ScreenUtil.dipToPx(getActivity(), 2));
			holder.textView.setLayoutParams(lp);
			
			// The icon is looked up by resource name from the typeIcon string. Android returns 0
			// when no drawable has that name.
			int resId = mContext.getResources().getIdentifier(
					typeInfo.getString("typeIcon"),
					"drawable", mContext.getPackageName());
			holder.imageView.setImageResource(resId);
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
			// The icon is square, at 58% of ScreenUtil.itemWidth. For example, 200 gives 116 by
			// 116 pixels.
			params.height=(int)(ScreenUtil.itemWidth*0.58);
			params.width=(int)(ScreenUtil.itemWidth*0.58);
			holder.imageView.setLayoutParams(params);

			return view;
		}

		class Holder {
			LinearLayout contentLayout;
			ImageView imageView;
			TextView textView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restLoginLinearLayout:
			//重新登陆
			XMPPConnection connection=LifeKit.getConnection();
			// Re-login runs only when the connection is missing or not authenticated, and only
			// when a username and password are stored.
			if(connection!=null&&connection.isConnected()&&connection.isAuthenticated()){
				mTitleTextView.setVisibility(View.GONE);
			}else{
				if(User.get(mContext).getUsername()!=null&&User.get(mContext).getPassword()!=null){
					LifeKit.login(mContext, User.get(mContext).getUsername(), User.get(mContext).getPassword(), new LifeKit.OnLoginListener() {
						
						@Override
						public void logined() {
							// Both login callbacks go through runOnUiThread before they touch
							// views.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTitleTextView.setVisibility(View.GONE);
								}
							});
							
						}
						
						@Override
						public void failure(Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTitleTextView.setVisibility(View.VISIBLE);
									mTitleTextView.setText("("+getString(R.string.account_offline)+")");
									Toast.makeText(getActivity(), R.string.connection_fail, Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
			}
			
			break;
			
		case R.id.voiceRelativeLayout:
			// A tap opens the scanner only when no speaker is bound. Removing a bound speaker uses
			// the long press.
			if (mUser.getVoicesn(mUser.getUsername()) == null) {
				Intent intent = new Intent(getActivity(), ScanQRActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				// The scanned text is accepted only if it has at least two characters and starts
				// with "DS", in any case. So "ds1234" is bound and "D" or "XY12" are ignored
				// without any message.
				final String result=data.getStringExtra("result");
				if(result!=null && result.length() >= 2){
					if(result.substring(0, 2).equalsIgnoreCase("DS")){
						mDialog=MyProgressDialog.show(getActivity());
						bindVoiceDevice(mUser.getUsername(), result);
					}
				}
			}
		}
	}	
	
	/**
	 * Sends the unbind request. Only a JSON body code of 200 clears the stored serial and resets
	 * the icon. Any other code shows the server's message, and a transport failure shows a fixed
	 * toast. The progress dialog is closed on every path.
	 */
	private void removeVoice(final String username, String sn) {
		WebService.removeVoice(username, sn,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						disDialog();
						if (response.optInt("code") == 200) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mUser.setVoicesn(username, null);
									if (mVoiceImageView != null) {
										mVoiceImageView
												.setImageResource(R.drawable.ic_device_voice_unbind);
										Toast.makeText(getActivity(), "解绑设备成功", Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
						} else {
							Toast.makeText(getActivity(),
									response.optString("message"), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(getActivity(), "解绑失败", Toast.LENGTH_SHORT).show();
						disDialog();
					}
				});
	}

	/**
	 * Sends the bind request. Only a JSON body code of 200 stores the scanned serial for the user
	 * and switches the icon to the bound image. Other codes show the server message, and a
	 * transport failure shows a fixed toast. The progress dialog is closed on every path.
	 */
	private void bindVoiceDevice(final String username, final String sn) {
		WebService.bindVoice(username, sn,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						disDialog();
						
						if(response.optInt("code")==200){
							Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mUser.setVoicesn(username,sn);
									mVoiceImageView.setImageResource(R.drawable.ic_device_voice_bind);
								}
							});
						}else{
							Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						disDialog();
						Toast.makeText(getActivity(), "绑定失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Checks both null and showing, so a response that arrives with no dialog open, or after it
	 * was closed, does nothing.
	 */
	private void disDialog(){
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Static and dependent only on the given Context, so it can refresh the stored serial without
	 * a fragment instance. The store is changed only for a code of 200 with a non-null record, and
	 * failures leave it unchanged.
	 */
	public static void queryVoiceDevice(final Context context) {
		WebService.queryVoice(User.get(context).getUsername(), new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.optInt("code") == 200) {
						if(!response.isNull("record")){
							// When "voicesn" is missing or empty, null is stored, so the device
							// counts as unbound.
							String sn = response.optJSONObject("record").optString("voicesn");
							sn = TextUtils.isEmpty(sn) ? null : sn;
							User.get(context).setVoicesn(User.get(context).getUsername(), sn);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}
}

/*
 * Shows the card users of the current device, merging entries from the XMPP private data store
 * with mLocalItems, sorted by uid, and lets the user open, add or delete them. loadData fetches
 * the private data on a background thread, caches it in DoorlockProvider and rebuilds the list on
 * the UI thread; onResume rebuilds from that cache without a fetch. A long press deletes an entry
 * by fetching, editing and storing the whole user element, then caching it again. After onResume
 * and after a deletion, an HTTP request collects the uids the server reports for this device that
 * are not listed; they go to mNumber, which is passed to DoorlockEditCardActivity.
 */
package com.dortevex.life.doorlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.doorlock.DoorlockUser.Item;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoorlockUserCardActivity extends DeviceActivity implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener{
	private Context context;
	/**
	 * Only items of this type are listed; it is also sent as the type extra when an item is
	 * opened.
	 */
	private int mUserType = DoorlockUser.USER_TYPE_CARD; // 用户管理类型
	private UserCardAdapter adapter = null ;
	private List<Item> mItems = new ArrayList<Item>(); // 本地数据集合
	private List<Item> mLocalItems = new ArrayList<Item>(); // 本地数据集合
	/**
	 * Uids the server reports that are not in mItems; replaced only on a response with code 200.
	 */
	private ArrayList<Integer> mNumber = new ArrayList<Integer>();
	public static final int USER_TYPE_CARD = 1;  // 开门密码/卡/指纹
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door_lock_user_card);
		initView();
		initData();
		loadData();
	}
	/**
	 * The private data request blocks, so it runs off the UI thread; the list is rebuilt on the UI
	 * thread because the adapter is changed there. On the caught Smack exceptions the list stays
	 * as it was.
	 */
	private void loadData(){
		runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					PrivateDataManager manager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
					try {
						// Element and namespace equal DoorlockUser.ELEMENT and NAMESPACE, which
						// the cast relies on.
						final DoorlockUser users= (DoorlockUser) manager.getPrivateData("user","user:doorlock");
						DoorlockProvider.setDoorLockUser(users);
						 runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A fresh list is built and then handed to the adapter, which
									// keeps that same instance.
									mItems = new ArrayList<DoorlockUser.Item>();
									for(Item item : users.getItems()){
										if(item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())){
											mItems.add(item);
										}
									}
									
									// A local item is added only if no fetched item has its uid;
									// here its udid must also match the device, unlike the merges
									// in onResume and after deletion.
									for(Item item : mLocalItems){
										boolean has = false;
										for(Item listed : mItems){
											if(listed.uid == item.uid && item.udid.equalsIgnoreCase(mDevice.getUDID())){
												has=true;
												break;
											}
										}
										if(!has){
											mItems.add(item);
										}
									}
									// Ascending uid gives the serial number order shown in each
									// row.
									Collections.sort(mItems,
									        new Comparator<DoorlockUser.Item>() {
									            public int compare(
									                    final DoorlockUser.Item lhs,
									                    final DoorlockUser.Item rhs) {
									                return lhs.uid - rhs.uid;
									            }
									        });
									adapter.setItems(mItems);
									adapter.notifyDataSetChanged();
								}
							 });
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
					} catch (XMPPException.XMPPErrorException e) {
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			});
	}

	private void initView() {
	}

	private void initData() {
		setTitle(R.string.door_the_card_user);
		setRightButtonText(R.string.action_add);
		this.context = this;
		// The adapter starts with mItems; each later rebuild passes the new list through setItems.
		adapter = new UserCardAdapter(context , mItems);
		final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.mLockUserCardListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		/**
		 * 下拉刷新
		 * */
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
				// The refresh spinner stops after a fixed 2 s, whether or not loadData has
				// finished.
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				}, 2000);
			}});
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Item item = (Item) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this,DoorlockEditCardActivity.class);
		intent.putExtra("type", mUserType);
		intent.putExtra("name", item.name);
		intent.putExtra("uid", item.uid);
		// Passes the uids not yet listed so the edit screen can offer them.
		intent.putExtra("number", mNumber);
		startActivity(intent);
	}
	

	@Override
	protected void onRightButtonClick(View v) {
		Intent intent = new Intent(this,DoorlockEditCardActivity.class);
		intent.putIntegerArrayListExtra("number", mNumber);
		startActivity(intent);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Item item = (Item) parent.getAdapter().getItem(position);
		new AlertDialog.Builder(this)
		.setItems(R.array.my_lock_manage_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog();
				runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						PrivateDataManager manager = PrivateDataManager.getInstanceFor(LifeKit.getConnection());
						DoorlockUser users = DoorlockProvider.getDoorLockUser();
						try {
							// A fresh copy is fetched so the removal works on the current stored
							// list; setPrivateData then writes the whole user element back.
							users = (DoorlockUser) manager.getPrivateData("user","user:doorlock");
							users.removeUserItem(mDevice.getUDID(), item.type, item.uid);
							manager.setPrivateData(users);
							DoorlockProvider.setDoorLockUser(users);
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressDialog();
								}
							});
							return;
						}
						
						final List<Item> items = users.getItems();
				        runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mItems = new ArrayList<DoorlockUser.Item>();
								for(Item item : items){
									if(mDevice.getUDID().equalsIgnoreCase(item.udid) && item.type == mUserType){
										mItems.add(item);
									}
								}
								for(Item item : mLocalItems){
									boolean has = false;
									for(Item listed : mItems){
										// This merge matches local items by uid alone.
										if(listed.uid == item.uid){
											has=true;
											break;
										}
									}
									if(!has){
										mItems.add(item);
									}
								}
								Collections.sort(mItems,
								        new Comparator<DoorlockUser.Item>() {
								            public int compare(
								                    final DoorlockUser.Item lhs,
								                    final DoorlockUser.Item rhs) {
								                return lhs.uid - rhs.uid;
								            }
								        });
								adapter.setItems(mItems);
								adapter.notifyDataSetChanged();
								dismissProgressDialog();
								// Runs after the list is rebuilt, so isUid checks against the new
								// mItems.
								loadUnlistedUserIds();
							}
						});
						
					}
				});
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}
	
	class Holder{
		TextView number;
		TextView userName;
	}
	
	public class UserCardAdapter extends BaseAdapter {
		public Context mContext;
		public LayoutInflater inflater;
		public List<Item> items;

		/**
		 * Null becomes an empty list, so getCount and getItem never dereference null.
		 */
		public void setItems(List<Item> items) {
			if (items != null) {
				this.items = items;
			} else {
				this.items = new ArrayList<Item>();
			}
		}

		public void remove(int position) {
			items.remove(position);
		}

		public UserCardAdapter(Context context, List<Item> items) {
			mContext = context;
			inflater = LayoutInflater.from(context);
			setItems(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled rows keep their Holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_door_lock_user_card_layout, null);
				holder = new Holder();
				holder.userName = (TextView) convertView.findViewById(R.id.mLockUserPassCardNameTextView);
				holder.number = (TextView) convertView.findViewById(R.id.mLockUserCardNumberTextView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Item item = getItem(position);
			// Unnamed users are shown as the card user label followed by the parsed uid.
			if(item.name == null){
				holder.userName.setText(getString(R.string.door_the_card_user)+DoorlockProvider.parseUserId(item.uid));
			}else{
				holder.userName.setText(item.name);
			}
			holder.number.setText(getString(R.string.door_serial_number)+DoorlockProvider.parseUserId(item.uid));
			return convertView;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mItems = new ArrayList<DoorlockUser.Item>();
		// Rebuilds from the cached user list without a network call; the cache must already hold a
		// non-null DoorlockUser here.
		for(Item item : DoorlockProvider.getDoorLockUser().getItems()){
			if(item.type == mUserType && item.udid.equalsIgnoreCase(mDevice.getUDID())){
				mItems.add(item);
			}
		}
		
		for(Item item : mLocalItems){
			boolean has = false;
			for(Item listed : mItems){
				if(listed.uid == item.uid){
					has=true;
					break;
				}
			}
			if(!has){
				mItems.add(item);
			}
		}
		Collections.sort(mItems,
		        new Comparator<DoorlockUser.Item>() {
		            public int compare(
		                    final DoorlockUser.Item lhs,
		                    final DoorlockUser.Item rhs) {
		                return lhs.uid - rhs.uid;
		            }
		        });
		adapter.setItems(mItems);
		adapter.notifyDataSetChanged();
		// Called after mItems is replaced so the filter uses the list on screen.
		loadUnlistedUserIds();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * GET to the plugin path on port 9090 of the XMPP host with the device udid and user type;
	 * failures are ignored and leave mNumber unchanged.
	 */
	private void loadUnlistedUserIds(){
		String url = "http://"+getString(R.string.xmpp_host)+":9090/plugins/thirdparty/service/doorlock/users/load";
		RequestParams params = new RequestParams();
		params.put("udid", mDevice.getUDID());
		params.put("type", mUserType);
		final AsyncHttpClient asyncHttpClient = new AsyncHttpClient(9090);
		asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int code = response.optInt("code");
				if(code == 200){
					mNumber.clear();
					JSONArray array = response.optJSONArray("users");
					if(array != null && array.length() > 0){
						for(int i=0; i<array.length(); ++i) {
							// Each array entry is cast to Integer. With users [1, 2, 5] and listed
							// uids 1 and 2, mNumber becomes [5].
							int uid = (Integer) array.opt(i);
							if(!isUid(uid)){
								mNumber.add(uid);
							}
						}
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
		});
	}
	
	/**
	 * Linear scan of mItems for an item with this uid.
	 */
	private boolean isUid(int uid){
		boolean is = false;
		for(Item item : mItems){
			if(uid == item.uid){
				is = true;
				break;
			}
		}
		return is;
	}

}

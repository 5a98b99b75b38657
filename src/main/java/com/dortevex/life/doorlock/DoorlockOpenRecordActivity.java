/*
 * Shows a paged list of door lock unlock records fetched over HTTP for the current device's UDID.
 * onCreate builds the pull-to-refresh list and loads page 1. Pulling from the start clears the
 * list and reloads page 1. Pulling from the end requests mLastPage + 1 while mLastPage is below
 * mToltal. Each response appends its JSON records to mItem, which the adapter renders with two
 * time strings and a user description from parseUsersText. mItem, mLastPage and mToltal are shared
 * between the refresh listener and the asynchronous response handler.
 */
package com.dortevex.life.doorlock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorlockOpenRecordActivity extends DeviceActivity {
    private PullToRefreshListView mListView;
    /**
     * Holds the records of every loaded page in arrival order and backs the adapter directly.
     */
    private List<JSONObject> mItem = new ArrayList<>();
    /**
     * mLastPage is the highest page that returned records; mToltal is the server's "total" field,
     * and the end-pull check compares the two.
     */
    private int mLastPage, mToltal;
    private boolean mRefreshing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the view with id mLockUserPassListView, or initData fails on the
        // cast.
        setContentView(R.layout.activity_door_lock_user_pass);
        initData();
        // The dialog stays up until the first request either succeeds or fails, and both handlers
        // dismiss it.
        showProgressDialog();
        loadUserOpenRecord(1);
    }
    private void initData(){
        mListView = (PullToRefreshListView) findViewById(R.id.mLockUserPassListView);
        mListView.setAdapter(mListAdapter);
        // BOTH turns on pulling from the top (reload) and pulling from the bottom (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Starts with the bottom-pull label; the pull-event listener swaps labels as the direction
        // changes.
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // Clearing before the reload makes page 1 replace the list instead of
                        // being appended after older pages.
                        mItem.clear();
                        mListAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        mLastPage = 1;
                        loadUserOpenRecord(1);
                        break;
                    case PULL_FROM_END:
                        // When no further page is expected, the refresh is ended at once so the
                        // footer spinner does not stay visible.
                        if (mLastPage < mToltal)
                            loadUserOpenRecord(mLastPage + 1);
                        else
                            mListView.onRefreshComplete();
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
    }

    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItem.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the row's tag, so findViewById runs only when a row is
            // first inflated.
            ViewHodle mHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_door_lock_open_record_layout, null);

                mHolder = new ViewHodle();
                mHolder.nameTextView = (TextView) convertView.findViewById(R.id.lockUserOpenRecordNameTextView);
                mHolder.detailTextView = (TextView) convertView.findViewById(R.id.lockUserOpenRecordTimeTextView);
                mHolder.showTime=(TextView)convertView.findViewById(R.id.lockOpenRecordTimestampTextView);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHodle) convertView.getTag();
            }
            JSONObject item = getItem(position);
            try {
                // Expects at least four dash-separated fields: "a-b-c-d" is shown as "a-b c:d".
                // With fewer fields an index exception is thrown, and the JSONException catch does
                // not handle it.
                String[] strs = item.getString("time").split("-");
                mHolder.detailTextView.setText(strs[0] + "-" + strs[1] + " " + strs[2] + ":" + strs[3]);
                //时间戳
                Date date = new Date(item.getLong("timestamp"));
                SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm");
                mHolder.showTime.setText(format.format(date));
                // type, user1 and user2 must be ints; if any is missing, the thrown JSONException
                // skips this setText.
                mHolder.nameTextView.setText(parseUsersText(item.getInt("type"), item.getInt("user1"), item.getInt("user2"), item.optString("unlockappuser")));


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Caches a row's TextViews in the view tag for getView.
     */
    class ViewHodle {
        TextView nameTextView;
        TextView detailTextView;
        TextView showTime;
        TextView showData;
    }



    /**
     * Turns an unlock type code into a display message. Types 1, 2 and 3 look up a named
     * fingerprint, card or password user for this device by user1. When no match is found, they
     * fall back to the id text from DoorlockProvider.parseUserId. Types 18, 19 and 35 join two
     * credentials, taking user1 for the first kind and user2 for the second. Example: type 19 with
     * a fingerprint user "A" found and no password user found gives "A" + door_finger +
     * door_the_user_password + parseUserId(user2) + door_open_lock. Unlisted codes give the
     * generic opened message.
     */
    public String parseUsersText(int unlockType, int user1, int user2, String unlockappuser) {
        String message;
        switch (unlockType) {
            case 1:{// 有效的指纹开锁
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if ( item!=null ) {
                    message = item.name + getString(R.string.door_fingerprint_open);
                } else {
                    message =  getString(R.string.door_fingerprint_user)+ DoorlockProvider.parseUserId(user1) + getString(R.string.door_open_lock);
                }
                break;
            }
            case 2: {// 有效的卡片开锁
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_CARD, user1);
                if ( item!=null ) {
                    message = item.name + getString(R.string.door_card_opened_lock);
                } else {
                    message =  getString(R.string.door_the_card_user)+ DoorlockProvider.parseUserId(user1)+ getString(R.string.door_open_lock);
                }
                break;
            }
            case 3:{// 有效的密码开锁
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_PASSWORD, user1);
                if ( item!=null ) {
                    message = item.name+getString(R.string.door_password_opend_lock);
                } else {
                    message = getString(R.string.door_the_user_password) + DoorlockProvider.parseUserId(user1)+ getString(R.string.door_open_lock);
                }
                break;
            }
            case 4:// 钥匙插入，开锁
                message = getString(R.string.door_key_opens_lock);
                break;
            case 5:// 机械拧动开锁
                message = getString(R.string.door_unlock_the_lock_mechanically);
                break;
            case 6:// 触屏开锁
                message = getString(R.string.door_touch_open_lock);
                break;
            case 7:// 钥匙后锁开锁
                message = getString(R.string.door_key_unlocking_with_rear_lock);
                break;
            case 8:// 管理密码开锁
                message = getString(R.string.door_manage_password_unlock);
                break;
            case 9:// APP开锁
                // A null or empty app user name falls back to the message with no name prefix.
                if ( unlockappuser != null && !unlockappuser.equalsIgnoreCase("")){
                    message = unlockappuser + getString(R.string.door_app_open);
                }else {
                    message = getString(R.string.door_app_open);
                }
                break;
            case 10:// 常开模式下开锁
                message = getString(R.string.door_open_normally_open_mode);
                break;
            case 11:// 门铃启动常开模式下开锁
                message = getString(R.string.door_normally_open_mode_open);
                break;
            case 12:// 钥匙启动常开模式下开门铃
                message = getString(R.string.door_normally_open_mode_doorbell);
                break;
            case 13:// 感应启动常开模式下开门铃
                message = getString(R.string.door_normally_open_mode_induction);
                break;
            case 18: // 识别有效的指纹和卡片开锁
            {
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if ( item!=null ){
                    message = item.name+getString(R.string.door_finger);
                } else {
                    // The trailing comma separates this first-credential part from the second part
                    // appended below.
                    message = getString(R.string.door_fingerprint_user)+DoorlockProvider.parseUserId(user1)+",";
                }
                item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_CARD, user2);
                if (item!=null) {
                    message +=(item.name+getString(R.string.door_card_opened_lock));
                } else {
                    message += (getString(R.string.door_the_card_user)+DoorlockProvider.parseUserId(user2)+ getString(R.string.door_open_lock));
                }
                break;
            }
            case 19: // 识别有效的指纹和密码开锁
            {
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_FINGERPRINT, user1);
                if ( item!=null ){
                    message = item.name+ getString(R.string.door_finger);
                } else {
                    message = getString(R.string.door_fingerprint_user)+DoorlockProvider.parseUserId(user1)+",";
                }
                item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_PASSWORD, user2);
                if (item!=null) {
                    message += (item.name+getString(R.string.door_password_opend_lock));
                } else {
                    message += (getString(R.string.door_the_user_password)+ DoorlockProvider.parseUserId(user2)+getString(R.string.door_open_lock));
                }
                break;
            }
            case 35: // 识别有效的卡片和密码开锁
            {
                DoorlockUser.Item item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_CARD, user1);
                if ( item!=null) {
                    message = item.name+getString(R.string.door_card);
                } else {
                    message = getString(R.string.door_the_card_user)+ DoorlockProvider.parseUserId(user1)+",";
                }
                item = DoorlockProvider.findUserItemByTypeAndUser(mDevice.getUDID(), DoorlockUser.USER_TYPE_PASSWORD, user2);
                if (item!=null) {
                    message +=(item.name+getString(R.string.door_password_opend_lock));
                } else {
                    message += (getString(R.string.door_the_user_password)+DoorlockProvider.parseUserId(user2)+ getString(R.string.door_open_lock));
                }
                break;
            }
            default:
                message = getString(R.string.door_lock_has_been_opened);
                break;
        }

        return message;
    }

    //load数据
    private void loadUserOpenRecord(int page){
        // The host comes from the xmpp_host string resource, with the port and path fixed in code.
        String url = "http://"  + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/doorlock/unlock/load";
        RequestParams params = new RequestParams();
        params.put("udid", mDevice.getUDID());
        params.put("page", page);
        // The page size is fixed at 10 records per request.
        params.put("size", "10");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(9090);
        asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // "total" is read first, so if it is absent the JSONException skips the rest
                    // of the parse and nothing is appended.
                    mToltal = response.getInt("total");
                    JSONArray items=response.optJSONArray("records");
                        // mLastPage only moves forward, and only for a non-empty page. Example:
                        // mLastPage 2 and a response for page 3 with records sets it to 3; an
                        // empty page 4 leaves it at 3.
                        if (items.length() >0) {
                            int page = response.getInt("page");
                            if (page > mLastPage)
                                mLastPage = page;
                        }
                    // Records are appended in the order the server returns them, after any earlier
                    // pages.
                    for (int i=0;i<items.length();i++){
                    mItem.add((JSONObject) items.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Views and the dialog are touched only while the activity is not finishing,
                // because the callback can arrive after the user has left.
                if (!isFinishing()) {
                    mListAdapter.notifyDataSetChanged();
                    // The initial load is not a pull, so onRefreshComplete is called only when a
                    // pull started this request.
                    if (mListView.isRefreshing())
                        mListView.onRefreshComplete();
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Nothing is added and mLastPage is unchanged, so the next bottom pull asks for
                // the same page again.
                throwable.printStackTrace();
                if (!isFinishing()) {
                    if (mListView.isRefreshing())
                        mListView.onRefreshComplete();
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The cast to String selects the string overload above, so every failure variant
                // shares one cleanup path.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }
}

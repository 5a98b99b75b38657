/*
 * Lists the parking-lock shares that the signed-in user has given to others, and unlocks a chosen
 * lock over Bluetooth LE with a code the server sends by text. Tapping a row offers two actions:
 * request a code for a phone number (getCode), or enter a code, which fetches a password
 * (getPassword), decodes it and starts a connection through LeProxy. From then on the local
 * broadcast receiver drives the exchange: services discovered sends the MAC, device reply 400
 * sends the password, and reply 200 sends the final command and reports the use to the server.
 * mMac, mPassword, mSid and mDialog carry state across these asynchronous steps, so the row must
 * be picked before the broadcasts arrive.
 */
package com.dortevex.life.parkinglock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothLocationUtil;
import com.dortevex.life.bluetooth.LeProxy;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享给别人
 */
public class ParkinglockToShareFragment extends Fragment implements AdapterView.OnItemClickListener {

    private PullToRefreshListView mListView;

    /**
     * Rows as returned in the server's "records" array; getShare replaces the whole list on each
     * successful fetch.
     */
    private List<JSONObject> mList = new ArrayList<>();

    /**
     * Binds each record's mac, master, guest, number and status fields into an
     * item_parkinglock_share row; getItemId just echoes the position.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs
            // only when a row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_parkinglock_share, null);
                holder = new ViewHolder();
                holder.mac = (TextView) convertView.findViewById(R.id.mac);
                holder.master = (TextView) convertView.findViewById(R.id.master);
                holder.guest = (TextView) convertView.findViewById(R.id.guest);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.share = (TextView) convertView.findViewById(R.id.share);
                holder.shareImage = (ImageView) convertView.findViewById(R.id.shareImage);
                holder.changeRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.changeRelativeLayout);
                holder.allowCheckBox = (CheckBox) convertView.findViewById(R.id.allowCheckBox);
                holder.sharinfoLayout = (LinearLayout) convertView.findViewById(R.id.sharinfoLayout);
                holder.addRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.addRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each bind resets which layout is visible, because a recycled row could carry over
            // whatever visibility it last had.
            holder.sharinfoLayout.setVisibility(View.VISIBLE);
            holder.addRelativeLayout.setVisibility(View.GONE);
            JSONObject object = mList.get(position);
            holder.mac.setText("地锁MAC：" + object.optString("mac"));
            holder.master.setText("\t\t分享人：" + object.optString("master"));
            holder.guest.setText("被分享人：" + object.optString("guest"));
            holder.number.setText("分享次数：" + object.optString("number") + "次");
            // Only status 1 reads as usable; any other value, or a missing field (optInt gives 0),
            // shows the not-usable text.
            holder.share.setText(object.optInt("status") == 1 ?
                    "可以使用" : "不可使用");

            return convertView;
        }
    };

    /**
     * 蓝牙广播
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        // Handles LeProxy broadcasts for the unlock exchange, acting only on those whose address
        // matches the lock in mMac. Every failure path (disconnect, connect error, timeout, and
        // device codes 201 and 401) dismisses the progress dialog and shows a toast, so the user
        // is never left with a spinner after a final answer.
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // The broadcast address carries colons while mMac comes from the record, so the MAC is
            // reformatted before a case-insensitive compare; events for other devices fall through
            // untouched.
            if (address.equalsIgnoreCase(BluetoothLocationUtil.addMacColon(mMac))) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        dissDialog();
                        Toast.makeText(getActivity(), "开锁失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            byte[] bytes = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                            String string = new String(bytes);
                            // Device replies are text of the form "prefix:value", for example
                            // "code:400" splits into ["code", "400"]; only the "code" prefix is
                            // handled, and a reply without a numeric second part throws into the
                            // catch below and is ignored.
                            String[] s = string.split(":");
                            switch (s[0]) {
                                case "code":
                                    // A reply code not listed here leaves the progress dialog
                                    // showing.
                                    switch (Integer.valueOf(s[1])) {
                                        case 200:
                                            // The final command is sent only if the link is still
                                            // up; if it dropped between the reply and this check,
                                            // nothing is sent, reported or dismissed here.
                                            if (LeProxy.getInstance().isConnected(address)) {
                                                String command = "lock:true";
                                                LeProxy.getInstance().send(address, command.getBytes(), false);
                                                updataOpenSuccess();
                                                dissDialog();
                                                Toast.makeText(getActivity(), "开锁成功", Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                        case 201:
                                            dissDialog();
                                            Toast.makeText(getActivity(), "开锁失败，密码错误", Toast.LENGTH_SHORT).show();
                                            break;
                                        case 400:
                                            // 400 is the device's cue that it has taken the MAC
                                            // and now wants the password fetched earlier in
                                            // getPassword.
                                            sendPassword();
                                            break;
                                        case 401:
                                            dissDialog();
                                            Toast.makeText(getActivity(), "开锁失败，mac错误", Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Discovery completing is the first step that can carry data, so the MAC is
                    // sent here to open the exchange.
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        sendMac();
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        dissDialog();
                        Toast.makeText(getActivity(), "开锁失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        dissDialog();
                        Toast.makeText(getActivity(), "开锁失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case ".LeProxy.ACTION_GATT_CONNECTED"://已经连接

                        break;
                }
            }
        }
    };
    /**
     * Progress dialog for the unlock flow; shared so broadcast handlers can dismiss it, and set to
     * null by dissDialog once dismissed.
     */
    private MyProgressDialog mDialog;
    /**
     * 用于更新分享次数，在开启成功情况下
     */
    private boolean mIsUpdata;
    /**
     * MAC of the lock being opened, taken from the tapped row when the user chooses to enter a
     * code.
     */
    private String mMac;
    /**
     * Decoded password from getSurePassword, sent to the lock when it replies 400.
     */
    private String mPassword;
    /**
     * Share record id of the last tapped row, reported to the server after a successful unlock.
     */
    private String mSid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parkinglock_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // After a two-second delay the list is re-fetched and the pull indicator is closed
                // straight away, so the indicator ends when the request starts, not when its
                // answer lands.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed work is skipped if the activity is already finishing when
                        // the first post runs.
                        if (!getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getShare();
                                            refreshView.onRefreshComplete();
                                        }
                                    }, 2 * 1000);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Enables the success report once the view exists.
        mIsUpdata = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground re-fetches the list and re-registers the receiver.
        getShare();
        // Unregistering first keeps a single registration when both onResume and onHiddenChanged
        // re-register, so each broadcast is handled once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver,
                makeFilter());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getShare();

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver,
                    makeFilter());
        } else {
            // While hidden the fragment stops reacting to Bluetooth events.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list index is the position minus one, so position 1 maps to the first record in
        // mList.
        if ((position - 1) < mList.size()) {
            final JSONObject object = mList.get(position - 1);
            final String mac = object.optString("mac");
            // The sid is stored for either choice, so the later success report uses the most
            // recently tapped row.
            mSid = object.optString("sid");
            new AlertDialog.Builder(getActivity())
                    .setTitle("请选择")
                    .setItems(R.array.bluetooth_device_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0://获取验证码
                                    // The spinner goes up before the phone dialog; the dialog's
                                    // cancel, the validation failures or the server reply take it
                                    // down again.
                                    final MyProgressDialog myProgressDialog = MyProgressDialog.show(getActivity());
                                    myProgressDialog.setMessage("正在获取验证码...");
                                    showPhoneDialog(mac, myProgressDialog);
                                    break;
                                case 1://输入验证码开锁
                                    // Only the unlock choice sets mMac and mDialog, which the
                                    // receiver and dissDialog rely on.
                                    mMac = mac;
                                    mDialog = MyProgressDialog.show(getActivity());
                                    mDialog.setMessage("正在开启地锁...");
                                    showCodeDialog(mMac, mDialog);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * 获取验证码的手机号
     */
    private void showPhoneDialog(final String mac, final MyProgressDialog myProgressDialog) {
        // Reuses the single-field location layout as a phone entry box with a phone keypad.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_parkinglock_location, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setHint("请输入手机号");
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getActivity())
                .setTitle("获取验证码")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = edit.getText().toString().trim();
                        // Empty input and input rejected by Util.validationPhoneNumber both
                        // dismiss the spinner with a toast; only a valid number reaches getCode.
                        if (TextUtils.isEmpty(phone)) {
                            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                myProgressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
                        } else if (!Util.validationPhoneNumber(phone)) {
                            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                myProgressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                        } else {
                            getCode(mac, phone, myProgressDialog);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * 输入验证码
     */
    private void showCodeDialog(final String mac, final MyProgressDialog myProgressDialog) {
        // Same single-field layout as the phone dialog, with default text input for the code.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_parkinglock_location, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setHint("请输入验证码");
        new AlertDialog.Builder(getActivity())
                .setTitle("验证码")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = edit.getText().toString().trim();
                        // An empty code dismisses the spinner; otherwise the code is exchanged for
                        // the lock password.
                        if (TextUtils.isEmpty(code)) {
                            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                myProgressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), "未有输入验证码", Toast.LENGTH_SHORT).show();
                        } else {
                            getPassword(mac, code, myProgressDialog);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            myProgressDialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * 从服务器获取验证码
     */
    private void getCode(String mac, String username, final MyProgressDialog myProgressDialog) {
        // Asks the server to send a code for this lock to the given number; both outcomes close
        // the spinner, and success shows the server's own message text.
        WebService.getParkinglockCode(mac, username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), "获取验证码失败,请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error bodies are routed to the string variant so both failure forms show
                // the same toast.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * 从服务器获取开锁密码
     */
    private void getPassword(final String mac, final String code, final MyProgressDialog myProgressDialog) {
        WebService.getParkinglockPassword(mac, code, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The reply can land after the fragment has left its activity, in which case
                // nothing further is done.
                if (getActivity() == null) {
                    return;
                }
                if (response.optInt("code") == 200) {
                    // The server password is cut to the six characters at indexes 3 to 8 before
                    // decoding; for example "xyz9abcde..." gives "9abcde".
                    String s = response.optString("password").substring(3, 9);
                    mPassword = getSurePassword(s);
                    // Bluetooth setup runs on the UI thread; the connection outcome is reported
                    // later through the broadcasts handled by mLocalReceiver.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            // Checks if Bluetooth is supported and enabled on the device.
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                dissDialog();
                                Toast.makeText(getActivity(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //连接前，最好是断开一下已经得链接
                            LeProxy.getInstance().disconnect(BluetoothLocationUtil.addMacColon(mac.toUpperCase()));
                            // connect returns whether the attempt started; only then is decoding
                            // turned off on LeProxy.
                            boolean connect = LeProxy.getInstance().connect(BluetoothLocationUtil.addMacColon(mac.toUpperCase()), false);
                            if (connect) {
                                LeProxy.getInstance().setDecode(false);
                            }
                        }
                    });
                } else {
                    // A non-200 reply shows the server message only while the spinner is still up.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        myProgressDialog.dismiss();
                        Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failure closes the shared mDialog, the same dialog passed in as myProgressDialog
                // when the flow began.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    Toast.makeText(getActivity(), "开始失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * 获取真实的开锁密码，规则：每位16进制数减6
     */
    private String getSurePassword(String password) {
        // Turns each hex digit into its value minus 6, written in decimal and joined in order. For
        // example "9abcde" gives 3,4,5,6,7,8, so "345678"; a digit below 6 such as "2" gives -4
        // and adds "-4" with its sign.
        String pass = "";
        for (int i = 0; i < password.length(); i++) {
            if (i + 1 > password.length()) {
                break;
            }
            String substring = password.substring(i, i + 1);
            int num = Integer.parseInt(substring, 16);
            num = num - 6;//16进制数减去6
            String binaryString = Integer.toString(num);
            pass += binaryString;
        }
        return pass;
    }

    private void updataOpenSuccess() {
        // While a report is outstanding, further 200 replies skip it, so one unlock is counted
        // once even if the lock answers twice.
        if (mIsUpdata) {
            mIsUpdata = false;
            WebService.updataOpenParkinglockSuccess(mSid, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // The gate is reopened even when the fragment is detached, so later unlocks
                    // can report again.
                    if (getActivity() == null) {
                        mIsUpdata = true;
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsUpdata = true;
                            // After the server counts the use, the list is re-fetched so the share
                            // count shown is current.
                            getShare();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Failure only reopens the gate; the list is not refreshed and no message is
                    // shown.
                    mIsUpdata = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    /**
     * 分享给别人
     */
    private void getShare() {
        // Loads the shares given by the current username; only a reply with code 200 replaces the
        // list, and any other reply or failure leaves the current rows as they are.
        WebService.getToShare(User.get(getActivity()).getUsername(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.optInt("code") == 200) {
                            mList.clear();
                            JSONArray records = response.optJSONArray("records");
                            for (int i = 0; i < records.length(); i++) {
                                mList.add(records.optJSONObject(i));
                            }
                            // The adapter is told after the whole list is rebuilt, so the view
                            // never draws a half-filled list.
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
    }

    /**
     * Dismisses only the unlock dialog held in mDialog, then drops the reference so repeat calls
     * from later broadcasts do nothing.
     */
    private void dissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Actions matching the cases handled in mLocalReceiver; each action name is a bare string that
     * must match what LeProxy broadcasts.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    /**
     * First message of the exchange, e.g. "mac:" followed by mMac as stored, sent to the
     * colon-formatted upper-case address.
     */
    private void sendMac() {
        String command = "mac:" + mMac;
        LeProxy.getInstance().send(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()), command.getBytes(), false);
    }

    /**
     * Sends "pwd:" plus the decoded password, only while the lock is still connected.
     */
    private void sendPassword() {
        if (LeProxy.getInstance().isConnected(BluetoothLocationUtil.addMacColon(mMac.toUpperCase()))) {
            String command = "pwd:" + mPassword;
            LeProxy.getInstance().send(BluetoothLocationUtil.addMacColon(
                    mMac.toUpperCase()), command.getBytes(), false);
        }
    }

    /**
     * Row views cached per recycled item view by the adapter's getView.
     */
    class ViewHolder {
        TextView mac;
        TextView master;
        TextView guest;
        TextView number;
        TextView share;
        ImageView shareImage;
        RelativeLayout changeRelativeLayout;
        CheckBox allowCheckBox;
        LinearLayout sharinfoLayout;
        RelativeLayout addRelativeLayout;
    }
}

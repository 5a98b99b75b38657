/*
 * Shows the parking-lock shares loaded for the current user in a pull-to-refresh list, with one
 * extra row at the end that opens ParkinglockAddShareActivity. Each share row can be changed in
 * three ways: its checkbox toggles the share status, its change area opens a dialog to set the
 * share count, and a long press deletes it after confirmation. Each change is sent through
 * WebService, and a successful reply calls getShare, which replaces mList and refreshes mAdapter.
 * getShare also runs on resume, when the fragment is shown again after being hidden, and after a
 * pull-to-refresh.
 */
package com.dortevex.life.parkinglock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkinglockFromShareFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private PullToRefreshListView mListView;
    /**
     * One JSONObject per share record, in server order. getShare clears and refills it. Row views
     * keep references to these objects as tags, and the listeners read "sid" from those tags.
     */
    private List<JSONObject> mList = new ArrayList<>();
    /**
     * Reports one more row than there are records; the last position is the "add share" row. With
     * 3 records, positions 0 to 2 are shares and position 3 is the add row.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mList.size() + 1;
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
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder as a tag, so views are looked up only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_parkinglock_share, null);

                holder = new ViewHolder();
                holder.mac = (TextView) convertView
                        .findViewById(R.id.mac);
                holder.master = (TextView) convertView
                        .findViewById(R.id.master);
                holder.guest = (TextView) convertView
                        .findViewById(R.id.guest);

                holder.number = (TextView) convertView
                        .findViewById(R.id.number);
                holder.share = (TextView) convertView
                        .findViewById(R.id.share);
                holder.shareImage = (ImageView) convertView
                        .findViewById(R.id.shareImage);

                holder.changeRelativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.changeRelativeLayout);

                holder.allowCheckBox = (CheckBox) convertView
                        .findViewById(R.id.allowCheckBox);

                holder.sharinfoLayout = (LinearLayout) convertView
                        .findViewById(R.id.sharinfoLayout);
                holder.addRelativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.addRelativeLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the position equal to mList.size() is the add row. It hides the share details
            // and shows the add layout, and every other position does the reverse.
            if (position == mList.size()) {
                holder.sharinfoLayout.setVisibility(View.GONE);
                holder.addRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.sharinfoLayout.setVisibility(View.VISIBLE);
                holder.addRelativeLayout.setVisibility(View.GONE);

                JSONObject item = mList.get(position);

                holder.mac.setText("地锁MAC：" + item.optString("mac"));
                holder.master.setText("\t\t分享人：" + item.optString("master"));
                holder.guest.setText("被分享人：" + item.optString("guest"));
                holder.number.setText("分享次数：" + item.optString("number") + "次");

                holder.allowCheckBox.setVisibility(View.VISIBLE);
                // The listener is removed before setChecked. A recycled checkbox may still hold
                // another row's listener, and setting its state would otherwise send a status
                // change request for data the user never touched.
                holder.allowCheckBox.setOnCheckedChangeListener(null);
                // A status of 1 means shared and ticked. Any other value, or a missing one, shows
                // as unticked and "不分享".
                holder.allowCheckBox.setChecked(item.optInt("status") == 1 ? true : false);

                holder.share.setText(item.optInt("status") == 1 ? "分享" : "不分享");
                holder.shareImage.setVisibility(View.VISIBLE);

                // The record is stored as the tag so the shared listeners can find which share was
                // tapped without holding a position.
                holder.changeRelativeLayout.setTag(item);
                holder.changeRelativeLayout.setOnClickListener(mNumberChangeListener);

                holder.allowCheckBox.setTag(item);
                holder.allowCheckBox.setOnCheckedChangeListener(mChangeShareListener);
            }
            return convertView;
        }

    };

    /**
     * Sends "1" when ticked and "0" when unticked for the row's sid, then reloads the list on
     * success. On failure nothing is reloaded, so the checkbox keeps the user's new state until
     * the next getShare rebinds the row.
     */
    private CompoundButton.OnCheckedChangeListener mChangeShareListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String sid = ((JSONObject) buttonView.getTag()).optString("sid");

            WebService.changeParkinglockShareStatus(sid, isChecked ? "1" : "0",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            // The reply may arrive after the fragment has left its activity, and
                            // getActivity() is then null.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getShare();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                        }
                    }
            );
        }
    };

    /**
     * Opens the count dialog for the share whose record is tagged on the clicked area.
     */
    private View.OnClickListener mNumberChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sid = ((JSONObject) v.getTag()).optString("sid");

            showChangeNumberDialog(sid);
        }
    };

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
        mListView.setOnItemLongClickListener(this);

        // Waits a fixed 2000 ms, then starts getShare and closes the refresh indicator at once.
        // Because getShare is asynchronous, the indicator closes before the new data arrives, not
        // when it does.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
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
                                    }, 2000);
                                }
                            });
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so a share added in ParkinglockAddShareActivity
        // appears on return.
        getShare();
    }

    /**
     * The host activity switches tabs with show and hide, which does not resume the fragment.
     * Reloading here keeps the list current when this tab is selected again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden){
            getShare();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List view positions here are one ahead of adapter positions, so one is subtracted before
        // comparing. With 3 records, list position 4 becomes 3, which is the add row.
        if (position - 1 == mList.size()) {
            Intent it = new Intent(getActivity(), ParkinglockAddShareActivity.class);
            startActivity(it);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only share rows, not the add row, offer deletion. The sid is read now so the dialog acts
        // on this record even if mList is reloaded while the dialog is open.
        if (position - 1 < mList.size()) {
            final String sid = mList.get(position - 1).optString("sid");

            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_titile_remove_device)
                    .setMessage(R.string.dialog_titile_remove_device_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is passed along so the request handler can
                            // dismiss it whichever way the request ends.
                            MyProgressDialog progressDialog = MyProgressDialog.show(getActivity());

                            removeParkingShare(sid, progressDialog);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        // Returning true consumes the long press, so the same touch does not also go to
        // onItemClick.
        return true;
    }

    /**
     * Dismisses the progress dialog on success and on failure. The list is reloaded only when the
     * reply's "code" is 200, so a rejected delete leaves the row in place.
     */
    private void removeParkingShare(String sid, final MyProgressDialog myProgressDialog) {
        WebService.removeParkinglockShare(sid, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(myProgressDialog != null && myProgressDialog.isShowing())
                    myProgressDialog.dismiss();

                if(response.optInt("code") == 200){
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getShare();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(myProgressDialog != null && myProgressDialog.isShowing())
                    myProgressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure that carries a JSON body is passed to the string variant, so the
                // progress dialog is dismissed for that failure too.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Loads the shares for the current username. Only a reply with "code" 200 replaces the list.
     * Any other code, or a failed request, leaves the rows already shown unchanged.
     */
    private void getShare() {
        WebService.getFromShare(User.get(getActivity()).getUsername(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if(response.optInt("code") == 200){
                            // Clearing first means repeated reloads, which happen after every
                            // change, do not duplicate rows.
                            mList.clear();

                            JSONArray array = response.optJSONArray("records");

                            for(int i=0;i<array.length();i++){
                                mList.add(array.optJSONObject(i));
                            }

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
     * Reuses a layout that contains an EditText with the id edit, given a count hint here. It
     * validates the input before sending the new count for sid, then reloads the list on a 200
     * reply.
     */
    private void showChangeNumberDialog(final String sid) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_parkinglock_location, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setHint("请输入分享次数");
        // A numeric keyboard limits the input to digits, but it still allows "0", leading zeros
        // and values too large for an int. The checks below handle those cases.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(getActivity()).setTitle("修改分享次数")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String numval = edit.getText().toString().trim();

                        if (TextUtils.isEmpty(numval)) {
                            Toast.makeText(getActivity(), "没有输入次数", Toast.LENGTH_SHORT).show();
                        } else if (!isPositiveInt(numval)) {
                            Toast.makeText(getActivity(), "次数至少要大于0次", Toast.LENGTH_SHORT).show();
                        } else {
                            // Parsing and formatting again normalises the text, so an entry of
                            // "007" is sent as "7".
                            WebService.changeParkinglockNumber(sid, Integer.toString(Integer.parseInt(numval)),
                                    new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);

                                            if (response.optInt("code") == 200) {
                                                if (getActivity() == null) return;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getShare();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            super.onFailure(statusCode, headers, responseString, throwable);
                                        }
                                    });

                        }

                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Returns true only for text that parses to a value above zero. "0" gives false, and
     * "99999999999" overflows int, throws NumberFormatException, and also gives false.
     */
    private static boolean isPositiveInt(String s) {
        try {
            return Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Caches the child views of one row so getView can rebind them without searching again.
     */
    class ViewHolder {
        TextView mac;
        TextView master;
        TextView guest;

        TextView number;
        TextView share;
        ImageView shareImage;

        RelativeLayout changeRelativeLayout;
        RelativeLayout addRelativeLayout;

        LinearLayout sharinfoLayout;
        CheckBox allowCheckBox;
    }
}

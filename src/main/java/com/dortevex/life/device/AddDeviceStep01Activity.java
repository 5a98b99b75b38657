/*
 * Collects the Wi-Fi password for the network the phone is on now and passes it, with that
 * network's SSID and BSSID, to the second add-device step. onResume reads the current connection
 * each time the screen appears. With no connection it shows an error dialog; otherwise it fills in
 * the SSID and restores the password last saved in User. The Next click checks the password and
 * saves it back to User. It then reuses the incoming intent, so the model and type extras travel
 * on to AddDeviceStep02Activity.
 */
package com.dortevex.life.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;

/**
 * 新增设备
 *
 */
public class AddDeviceStep01Activity extends NavigationBarActivity implements View.OnClickListener {

    private EditText mWifiEditText;
    private EditText mPassWordEditText;
    private CheckBox mShowOrHiddeCheckBox;
    private Button mNextButton;
    private WifiInfo mWifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step01);

        // Adds this screen to the shared activity list; onDestroy empties that whole list rather
        // than removing only this entry.
        MyApplication.mListActivity.add(this);

        mWifiEditText = (EditText) findViewById(R.id.wifi_ssid);
        mPassWordEditText = (EditText) findViewById(R.id.wifi_password);
        mShowOrHiddeCheckBox = (CheckBox) findViewById(R.id.cb_hide_or_show_wifi_password);
        mNextButton = (Button) findViewById(R.id.btn_add_device_step02_connect_to_wifi);

        mNextButton.setOnClickListener(this);
        mShowOrHiddeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked masks the password; unchecked shows it as plain text.
                if (isChecked) {
                    mPassWordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPassWordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so a network change made in system settings is picked up when
        // the user returns; the Next click uses this cached value.
        mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
        if (mWifiInfo == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.config_wifi_name_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            mWifiEditText.setText(WiFiUtil.getWifiSSID(mWifiInfo));
            // Prefills the password saved under the same key used for the intent extra, so the
            // last entry the user accepted reappears.
            mPassWordEditText.setText(User.get(this).getString("com.dortevex.EXTRA_PASSWORD"));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every entry in the shared list, including any added by later add-device screens.
        MyApplication.mListActivity.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_device_step02_connect_to_wifi:
                String password = mPassWordEditText.getText().toString();
                // An empty field blocks navigation with a toast; a password of only spaces is not
                // empty and passes.
                if (password == null || password.equals("")) {
                    Toast.makeText(getApplication(), R.string.add_device_config_device_input_wifi_password,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Saved before the connection check, so the password is remembered for the next
                // onResume even when the step is refused for lack of Wi-Fi.
                User.get(this).setString("com.dortevex.EXTRA_PASSWORD", password);

                if (mWifiInfo == null) {
                    Toast.makeText(getApplication(), R.string.config_wifi_name_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reuses the launching intent, so all of its extras reach step 02 along with the
                // ones set below; model and type are written back with their existing values.
                Intent intent = getIntent();
                intent.setClass(this, AddDeviceStep02Activity.class);
                intent.putExtra("com.dortevex.EXTRA_SSID", WiFiUtil.getWifiSSID(mWifiInfo));
                intent.putExtra("com.dortevex.EXTRA_BSSID", mWifiInfo.getBSSID());
                intent.putExtra("com.dortevex.EXTRA_PASSWORD", password);
                intent.putExtra("com.dortevex.EXTRA_MODEL", getIntent().getStringExtra("com.dortevex.EXTRA_MODEL"));
                intent.putExtra("com.dortevex.EXTRA_TYPE", getIntent().getStringExtra("com.dortevex.EXTRA_TYPE"));

                startActivity(intent);
                break;
        }
    }
}

/*
 * Runs the phone-number registration and password-reset screen, with the mode chosen by a boolean
 * intent extra. In register mode the user picks a "normal" or "setter" type from a radio group,
 * held in mUserType; reset mode hides that choice. onGetCodeClick requests a verification code and
 * starts a one-second Handler countdown on the acquire button, driven by the shared mDelay
 * counter, which the code request's failure callback can also end. onOKClick validates all fields
 * in order, shows a progress dialog and either registers through WebService or resets through
 * LifeKit. The callbacks dismiss the dialog and finish the screen on success.
 */
package com.dortevex.life.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterPhoneActivity extends NavigationBarActivity {
    private static final boolean DEBUG = true;
    private static final String TAG = RegisterPhoneActivity.class.getSimpleName();

    /**
     * Defaults to true when the extra is absent.
     */
    private boolean mRegister;

    private TextView mPassswordTextView;

    private TableRow mUserTypeTableRow;

    private RadioGroup mUserTypeRadioGroup;

    /**
     * Holds "normal" or "setter"; it stays null if no radio button is checked, and that null is
     * passed to register.
     */
    private String mUserType;

    private TextView mAgainPasswordTextView;

    private TextView mPhoneTextView;

    private TextView mAcquireButton;

    private User mUser;

    /**
     * Created with the activity, so the countdown Runnable runs on the main thread and can update
     * the button.
     */
    private Handler mHandler = new Handler();

    /**
     * Seconds left on the acquire-button countdown; a negative value makes the next tick restore
     * the button.
     */
    private int mDelay;

    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_phone);

        Intent intent = this.getIntent();
        mRegister = intent.getBooleanExtra("com.dortevex.EXTRA_ACTION_REGISTER", true);

        mPassswordTextView = (TextView) findViewById(R.id.passwordTextView);

        mUserTypeTableRow = (TableRow) findViewById(R.id.userTypeTableRow);
        mUserTypeRadioGroup = (RadioGroup) findViewById(R.id.userTypeRadioGroup);
        // Reset mode reuses the same layout, changing the hint and hiding the user type row.
        if (!mRegister) {
            setTitle(R.string.user_reset_password);
            mPassswordTextView.setHint(R.string.reset_new_password_hint);
            mUserTypeTableRow.setVisibility(View.GONE);
        } else {
            mUserTypeTableRow.setVisibility(View.VISIBLE);
        }

        mAgainPasswordTextView = (TextView) findViewById(R.id.passwordAgainTextView);
        mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);
        mAcquireButton = (TextView) findViewById(R.id.acquireButton);

        mUser = User.get(this);

        // The listener only reports later changes, so the current selection is read once below.
        mUserTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.normalUserButton) {
                    mUserType = "normal";
                } else if (checkedId == R.id.setterUserButton) {
                    mUserType = "setter";
                }
            }
        });
        int checkedId = mUserTypeRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.normalUserButton) {
            mUserType = "normal";
        } else if (checkedId == R.id.setterUserButton) {
            mUserType = "setter";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting 0 shortens a running countdown: the next tick shows (0) and drops to -1, and the
        // tick after that restores the button.
        mDelay = 0;
    }

    /**
     * Checks run in order (network, phone, password, non-empty repeat, matching repeat, code), and
     * the first failure shows its message and stops.
     */
    public void onOKClick(View view) {

        if (!Util.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneNumber = mPhoneTextView.getText().toString();

        if (!Util.validationPhoneNumber(phoneNumber)) {
            Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String password = mPassswordTextView.getText().toString();
        if (!Util.validationPassword(password)) {
            Toast.makeText(this, R.string.reg_password_error, Toast.LENGTH_LONG).show();
            return;
        }

        String passwordAgain = mAgainPasswordTextView.getText().toString();
        if (TextUtils.isEmpty(passwordAgain)) {
            Toast.makeText(getApplication(), R.string.edit_password_again, Toast.LENGTH_SHORT).show();
            return;
        } else if (!password.equals(passwordAgain)) {
            Toast.makeText(getApplication(), R.string.two_password_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The code view is looked up on each click rather than kept as a field.
        TextView codeTextView = (TextView) this.findViewById(R.id.codeTextView);
        String code = codeTextView.getText().toString();

        if (!Util.validationVerificationCode(code)) {
            Toast.makeText(this, R.string.register_ver_code_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is stored in a field because the register and reset callbacks dismiss it.
        mProgressDialog = MyProgressDialog.show(this);
        if (mRegister) {
            registeUser(phoneNumber, password, mUserType);
        } else {
            resetUser(phoneNumber, password);
        }
    }

    public void onGetCodeClick(View view) {

        if (!Util.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        String phoneNumber = mPhoneTextView.getText().toString();

        if (!Util.validationPhoneNumber(phoneNumber)) {
            Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Trace from 60: each tick decrements and shows the new value, so after 60 seconds the
        // label reads (0) with mDelay at 0. The next tick drops it to -1, still showing (0), and
        // the tick after that restores the button, about 62 seconds in all.
        mDelay = 60;
        // Disabling the button stops repeated code requests while the countdown runs.
        mAcquireButton.setClickable(false);
        mAcquireButton.setText(getString(R.string.register_acquire));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDelay < 0) {
                    mAcquireButton.setClickable(true);
                    mAcquireButton.setText(R.string.register_acquire);
                } else {
                    mDelay--;
                    // The clamp keeps the label at (0) when the decrement reaches -1.
                    mAcquireButton.setText(getString(R.string.register_acquire) + "(" + (mDelay < 0 ? 0 : mDelay) + ")");
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        // The request is sent after the countdown is scheduled, so a fast failure can still cut
        // the countdown short through mDelay.
        getCode(phoneNumber);
    }

    // =============================================================================
    // Private Methods
    // =============================================================================

    private void registeUser(final String username, String password, String usertype) {
        WebService.register(username, password, usertype, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mProgressDialog.dismiss();
                // optInt gives 0 for a missing code, so a reply without a code falls through to
                // the network-error message.
                if (response.optInt("code") == 200) {
                    finish();
                } else if (response.optInt("code") == 202) {
                    Toast.makeText(RegisterPhoneActivity.this, R.string.register_account_exist, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterPhoneActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mProgressDialog.dismiss();
                Toast.makeText(RegisterPhoneActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getCode(String username) {
        // The literal "86" is prepended to the entered number before it is sent.
        WebService.getCode("86" + username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Setting -1 makes the next countdown tick re-enable the acquire button right
                // away.
                mDelay = -1;
                // Posted to the UI thread so the toast is shown from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterPhoneActivity.this, R.string.register_send_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void resetUser(final String username, final String password) {
        LifeKit.resetUser(username, password, new LifeKit.OnResetUserListener() {

            @Override
            public void reseted() {
                // Only the username is saved; the new password is not stored in User here.
                mUser.setUsername(username);
                mProgressDialog.dismiss();
                Toast.makeText(RegisterPhoneActivity.this, R.string.register_reset_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void resetedFail(Exception e) {
                mProgressDialog.dismiss();
                // XMPPErrorException is reported as a failed reset, and any other exception as a
                // network error.
                if (e instanceof XMPPException.XMPPErrorException) {
                    Toast.makeText(RegisterPhoneActivity.this, R.string.register_reset_fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegisterPhoneActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

/*
 * Drives the login screen: it validates the phone-number username and password, then logs in
 * through LifeKit behind a progress dialog. On success it stores the credentials in the shared
 * User, passes the name to the Bluetooth connection, asks the web service for the user type and
 * opens the home screen. The register, reset and email-register buttons start the matching
 * screens, passing a register flag where the target reads one. The isLogin flag tells onDestroy
 * whether the splash image caches should be cleared.
 */
package com.dortevex.life.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.activity.SplashActivity;
import com.dortevex.life.api.WebService;
import com.dortevex.life.bluetooth.BluetoothServiceConnection;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public class LoginActivity extends NavigationBarActivity {

    /**
     * Set only by startMainActivity, so onDestroy can tell a successful login from the user
     * leaving the screen.
     */
    private boolean isLogin;

    private EditText mUsernameTextView;
    private EditText mPasswordTextView;

    private MyProgressDialog mProgressDialog;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The User instance persists account fields across screens; the username shown and saved
        // below comes from it.
        mUser = User.get(this);
        setContentView(R.layout.activity_login);
        mUsernameTextView = (EditText) findViewById(R.id.usernameTextView);
        mPasswordTextView = (EditText) findViewById(R.id.passwordTextView);
        isLogin = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a username saved by the register or reset screens appears when
        // the user comes back here.
        mUsernameTextView.setText(mUser.getUsername());
    }

    public void onLoginClick(View view) {
        final String username = mUsernameTextView.getText().toString();
        final String password = mPasswordTextView.getText().toString();
        // The checks run in order and stop at the first failure, so an invalid username hides any
        // password error.
        if (!Util.validationPhoneNumber(username)) {
            Toast.makeText(this, R.string.username_error, Toast.LENGTH_SHORT).show();
        } else if (!Util.validationPassword(password)) {
            Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is shown before the asynchronous login and is dismissed in both listener
            // callbacks.
            showProgressDialog();
            login(username, password);
        }
    }

    public void login(final String username, final String password) {
        LifeKit.login(this, username, password, new LifeKit.OnLoginListener() {

            @Override
            public void logined() {
                dismissProgressDialog();
                mUser.setUsername(username);
                mUser.setPassword(password);
                BluetoothServiceConnection.setUserName(username);
                // The user-type request is only started here; the home screen opens right away and
                // the type is stored whenever the response arrives.
                getUsetType(username);
                startMainActivity();
            }

            @Override
            public void failure(Exception e) {
                dismissProgressDialog();
                e.printStackTrace();
                // XMPPException failures report bad credentials; any other exception is reported
                // as a network problem.
                if (e instanceof XMPPException) {
                    Toast.makeText(getBaseContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registration goes through the disclaimer first, which then opens the phone registration
     * screen.
     */
    public void onRegisterClick(View view) {
        Intent intent = new Intent(this, DisclaimerActivity.class);
        intent.putExtra("com.dortevex.EXTRA_ACTION_REGISTER", true);
        startActivity(intent);
    }

    public void onResetClick(View view) {
        // A false flag puts the phone screen into password-reset mode.
        Intent intent = new Intent(this, RegisterPhoneActivity.class);
        intent.putExtra("com.dortevex.EXTRA_ACTION_REGISTER", false);
        startActivity(intent);
    }

    public void onRegisterEmailClick(View view) {
        startActivity(new Intent(this, RegisterEmailActivity.class));
    }

    public void startMainActivity() {
        // Set before finish so that onDestroy keeps the splash image caches for the home screen.
        isLogin = true;
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public void showProgressDialog() {
        // Dismissing first keeps at most one dialog referenced by mProgressDialog.
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void getUsetType(String username) {
        WebService.getUserType(username, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optString does not throw when "type" is missing, so a malformed response cannot
                // crash the callback.
                mUser.setUserType(response.optString("type"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures only go to the superclass, so the stored user type stays as it was.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static image collections are cleared only when the screen closes without logging in.
        if (!isLogin) {
            SplashActivity.mCommunityImage.clear();
            SplashActivity.mImage.clear();
        }
    }
}

/*
 * Handles both email registration and email password reset, chosen by a boolean intent extra that
 * selects the layout and the request sent. onOKClick checks the network and the email and, in
 * register mode, the two password fields, then calls one of two request methods. Each request
 * method shows its own progress dialog and posts a form to a URL built from a string template and
 * the XMPP host. The JSON "code" in the reply is mapped to a message: 200 saves the email as the
 * username of the shared User and closes the screen after the user confirms, while known error
 * codes show a dialog.
 */
package com.dortevex.life.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterEmailActivity extends NavigationBarActivity {

    /**
     * True for registration, false for reset; this fixes which layout is inflated and which fields
     * exist.
     */
    private boolean mRegister;

    private TextView mEmailTextView;

    private TextView mPasswordTextView;

    private TextView mConfirmPasswordTextView;

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // A missing extra means register mode; LoginActivity starts this screen without the extra,
        // so it opens for registration.
        mRegister = intent.getBooleanExtra("com.dortevex.EXTRA_ACTION_REGISTER", true);
        mUser = User.get(this);

        // The reset layout has no password fields, so the two password views stay null in reset
        // mode and are only read when mRegister is true.
        if (mRegister) {
            setContentView(R.layout.activity_register_email);
            mEmailTextView = (TextView) findViewById(R.id.emailTextView);
            mPasswordTextView = (TextView) findViewById(R.id.passwordTextView);
            mConfirmPasswordTextView = (TextView) findViewById(R.id.confirmPasswordTextView);
        } else {
            setTitle(R.string.user_reset_password);
            setContentView(R.layout.activity_reset_email);
            mEmailTextView = (TextView) findViewById(R.id.emailTextView);
        }
    }

    public void onOKClick(View view) {

        // The connectivity check comes first, so an offline user sees the network message before
        // any field error.
        if (!Util.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String email = mEmailTextView.getText().toString();

        if (!Util.validationEmail(email)) {
            Toast.makeText(this, R.string.register_email_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mRegister) {
            String password = mPasswordTextView.getText().toString();
            String configPassword = mConfirmPasswordTextView.getText().toString();
            // A mismatch and a password that fails validation show the same message.
            if (!password.equals(configPassword)) {
                Toast.makeText(this, R.string.reg_password_error, Toast.LENGTH_LONG).show();
                return;
            }

            if (!Util.validationPassword(password)) {
                Toast.makeText(this, R.string.reg_password_error, Toast.LENGTH_LONG).show();
                return;
            }
            registeUserByEmail(email, password);
        } else {
            // Reset sends only the email; the password argument is null here.
            resetUserByEmail(email, null);
        }
    }

    private void registeUserByEmail(final String email, final String password) {
        // The dialog is local to the request and is dismissed at the start of every success and
        // failure callback.
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);

        // The host string is formatted into the URL template, so both come from resources.
        final String url = getString(R.string.register_email_url, getString(R.string.xmpp_host));
        RequestParams params = new RequestParams();
        params.put("username", email);
        params.put("password", password);
        // The confirmation field was already compared locally, so the same password is sent as the
        // repeat value.
        params.put("repassword", password);
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                try {
                    // getInt throws JSONException if "code" is missing or not numeric; that is
                    // caught below, after the dialog has been dismissed, and nothing is shown.
                    int code = response.getInt("code");
                    int messageId = 0;

                    switch (code) {
                        // On success the email becomes the stored username with account type
                        // "email"; the dialog cannot be cancelled, so the screen closes only
                        // through OK.
                        case 200:
                            mUser.setUsername(email);
                            mUser.setAccountType("email");
                            new AlertDialog.Builder(RegisterEmailActivity.this)
                                    .setMessage(R.string.register_registe_code_200)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            // Returning skips the generic error dialog below.
                            return;
                        // Each known error code maps to its own string, for example code 204 shows
                        // register_error_code_204.
                        case 201:
                            messageId = R.string.register_error_code_201;
                            break;
                        case 202:
                            messageId = R.string.register_error_code_202;
                            break;
                        case 203:
                            messageId = R.string.register_error_code_203;
                            break;
                        case 204:
                            messageId = R.string.register_error_code_204;
                            break;
                        case 207:
                            messageId = R.string.register_error_code_207;
                            break;
                        case 208:
                            messageId = R.string.register_error_code_208;
                            break;
                        // Any code without a case, such as 205 here, returns without showing
                        // anything.
                        default:
                            return;
                    }
                    final int message = messageId;
                    // The error dialog's OK only closes it, leaving the form on screen for another
                    // try.
                    new AlertDialog.Builder(RegisterEmailActivity.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(RegisterEmailActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(RegisterEmailActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resetUserByEmail(final String email, final String password) {
        final MyProgressDialog progressDialog = MyProgressDialog.show(this);

        // Uses a separate reset URL template, formatted with the same host.
        final String url = getString(R.string.register_reset_email_url, getString(R.string.xmpp_host));
        RequestParams params = new RequestParams();
        // Only the email is posted.
        params.put("username", email);
        AsyncHttpClient client = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
        client.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                try {
                    int code = response.getInt("code");

                    int messageId = 0;
                    switch (code) {
                        case 200:
                            mUser.setUsername(email);
                            // The stored password is cleared since it is being reset by email.
                            mUser.setPassword(null);
                            mUser.setAccountType("email");

                            new AlertDialog.Builder(RegisterEmailActivity.this)
                                    .setMessage(R.string.register_reset_code_200)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return;
                        // The reset mapping differs from registration: it handles 205 and has no
                        // case for 204.
                        case 201:
                            messageId = R.string.register_error_code_201;
                            break;
                        case 202:
                            messageId = R.string.register_error_code_202;
                            break;
                        case 203:
                            messageId = R.string.register_error_code_203;
                            break;
                        case 205:
                            messageId = R.string.register_error_code_205;
                            break;
                        case 207:
                            messageId = R.string.register_error_code_207;
                            break;
                        case 208:
                            messageId = R.string.register_error_code_208;
                            break;
                        // Unhandled codes, including 204 for reset, end silently after the dialog
                        // is dismissed.
                        default:
                            return;
                    }
                    final int message = messageId;
                    new AlertDialog.Builder(RegisterEmailActivity.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(RegisterEmailActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                Toast.makeText(RegisterEmailActivity.this, R.string.register_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

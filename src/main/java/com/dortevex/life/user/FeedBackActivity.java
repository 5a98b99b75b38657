/*
 * Screen that takes free-text feedback and posts it to the server named by the xmpp_host string,
 * together with the current user's name. A progress dialog covers the request, and every response
 * callback dismisses it. The screen closes only when the JSON reply carries code 200; other
 * replies and transport failures show a failure toast and keep the text for another try.
 */
package com.dortevex.life.user;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FeedBackActivity extends NavigationBarActivity {

    private EditText mFeedBackEditText;
    /**
     * Source of the username placed in the request path.
     */
    private User mUser;
    /**
     * Field rather than local so the asynchronous callbacks can dismiss the dialog opened in
     * sendEmail.
     */
    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        mUser = User.get(this);
        mFeedBackEditText = (EditText) findViewById(R.id.feedBackEditText);
        setRightButtonText(R.string.send);
    }

    @Override
    protected void onRightButtonClick(View v) {
        final String feedBackContent = mFeedBackEditText.getText().toString();
        // Empty text only shows the hint toast; nothing is sent.
        if(TextUtils.isEmpty(feedBackContent)) {
            Toast.makeText(this, R.string.feedback_hint, Toast.LENGTH_SHORT).show();
        } else {
            // Any exception thrown while building or starting the request is printed and
            // swallowed, so the screen stays open.
            try {
                sendEmail(feedBackContent);

            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void sendEmail(String feedBackContent) {
        AsyncHttpClient client = new AsyncHttpClient();

            // Shown before the request starts, which covers the whole wait until a callback fires.
            mProgressDialog = MyProgressDialog.show(this);

            // The feedback text and username travel in the URL path, encoded; the request has no body.
            client.post(this, "http://" + getString(R.string.xmpp_host) + "/core/email/send/feedback@mail.example/" + Uri.encode(mUser.getUsername()) + "/" + Uri.encode(feedBackContent), null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    mProgressDialog.dismiss();
                    // This is the "code" field inside the JSON body, not the HTTP status. A body
                    // without that field yields 0 and counts as a failure.
                    if (response.optInt("code") == 200) {
                        finish();
                        // The application context is used for the toast because the activity has
                        // just been finished.
                        Toast.makeText(getApplication(), "意见发送成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplication(), "意见发送失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Handles failures whose body is not JSON.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplication(), "意见发送失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Handles failures whose body parsed as JSON.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplication(), "意见发送失败", Toast.LENGTH_SHORT).show();
                }
            });

    }

}

/*
 * Collects a rating of one to five stars plus optional text for the process instance passed in the
 * intent extra "processInstanceId", and posts it through WebService.comment. Tapping a star stores
 * its rank in level and highlights that star and every star before it. The navigation bar's right
 * button submits. On a response with code 200, the activity returns result code 200 with the text
 * and rating and closes.
 */
package com.dortevex.life.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class CustomerCommentActivity extends NavigationBarActivity
implements View.OnClickListener
{
	private EditText mCommentEditText;
	private ImageView
	mOneLevelImageView, mTwoLevelImageView,
	mThreeLevelImageView, mFourLevelImageView,
	mFiveLevelImageView;

	private User mUser;

	/**
	 * 0 means no star has been tapped yet; onClick sets it to 1–5, and it is sent as a decimal
	 * string, so 4 becomes "4".
	 */
	private int level = 0;

	/**
	 * Android returns null here when the starting intent lacks the extra, and that null is then
	 * passed to WebService.comment.
	 */
	private String mProcessInstanceId;

	private MyProgressDialog
	mMyProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_current_evaluate_normal);
		setRightButtonText(R.string.action_done);

		mUser = User.get(this);
		mProcessInstanceId = getIntent().getStringExtra("processInstanceId");
		mOneLevelImageView = (ImageView) findViewById(R.id.oneLevelImageView);
		mTwoLevelImageView = (ImageView) findViewById(R.id.twoLevelImageView);
		mThreeLevelImageView = (ImageView) findViewById(R.id.threeLevelImageView);
		mFourLevelImageView = (ImageView) findViewById(R.id.fourLevelImageView);
		mFiveLevelImageView = (ImageView) findViewById(R.id.fiveLevelImageView);
		mCommentEditText = (EditText) findViewById(R.id.commentEditText);
		mOneLevelImageView.setOnClickListener(this);
		mTwoLevelImageView.setOnClickListener(this);
		mThreeLevelImageView.setOnClickListener(this);
		mFourLevelImageView.setOnClickListener(this);
		mFiveLevelImageView.setOnClickListener(this);

	}

	@Override
	protected void onRightButtonClick(View v)
	{

		super.onRightButtonClick(v);
		//提交评价
		final String comment = mCommentEditText.getText().toString().trim();

		// Input is refused only when both the text and the rating are empty, so either one alone
		// is enough. For example, three stars with blank text submits "" and "3".
		if (TextUtils.isEmpty(comment) && level == 0)
		{
			Toast.makeText(this, R.string.customer_input_comment_content, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Kept in a field so the asynchronous callbacks below can dismiss it.
			mMyProgressDialog = MyProgressDialog.show(this);
			WebService.comment(mUser.getUsername(), mProcessInstanceId, comment,
					Integer.toString(level),
					new JsonHttpResponseHandler()
			{

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
					mMyProgressDialog.dismiss();

					// optInt yields 0 when "code" is absent. Any code other than 200 only closes
					// the dialog, leaving the screen open with no message.
					int code = response.optInt("code");

					if (code == 200)
					{
						Intent it = new Intent();
						it.putExtra("comment", comment);
						it.putExtra("LEVEL", level);
						// The caller receives the submitted text under "comment" and the rating
						// under "LEVEL", which it can display without reloading.
						setResult(200, it);
						finish();
					}
				}

				// The HTTP library calls this overload when the error body is not JSON, and the
				// next overload when it is, so both show the same failure toast.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
				{
					super.onFailure(statusCode, headers, responseString, throwable);
					mMyProgressDialog.dismiss();
					Toast.makeText(getApplication(), R.string.customer_comment_fail, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
					mMyProgressDialog.dismiss();
					Toast.makeText(getApplication(), R.string.customer_comment_fail, Toast.LENGTH_SHORT).show();
				}

			});
		}
	}

	@Override
	public void onClick(View view)
	{
		// Each case selects stars 1 to n, clears the rest and sets level to n, so tapping a lower
		// star after a higher one shrinks the selection.
		switch (view.getId())
		{
			case R.id.oneLevelImageView:
				mOneLevelImageView.setSelected(true);
				mTwoLevelImageView.setSelected(false);
				mThreeLevelImageView.setSelected(false);
				mFourLevelImageView.setSelected(false);
				mFiveLevelImageView.setSelected(false);
				level = 1;
				break;
			case R.id.twoLevelImageView:
				mOneLevelImageView.setSelected(true);
				mTwoLevelImageView.setSelected(true);
				mThreeLevelImageView.setSelected(false);
				mFourLevelImageView.setSelected(false);
				mFiveLevelImageView.setSelected(false);
				level = 2;
				break;
			case R.id.threeLevelImageView:
				mOneLevelImageView.setSelected(true);
				mTwoLevelImageView.setSelected(true);
				mThreeLevelImageView.setSelected(true);
				mFourLevelImageView.setSelected(false);
				mFiveLevelImageView.setSelected(false);
				level = 3;
				break;
			case R.id.fourLevelImageView:
				mOneLevelImageView.setSelected(true);
				mTwoLevelImageView.setSelected(true);
				mThreeLevelImageView.setSelected(true);
				mFourLevelImageView.setSelected(true);
				mFiveLevelImageView.setSelected(false);
				level = 4;
				break;
			case R.id.fiveLevelImageView:
				mOneLevelImageView.setSelected(true);
				mTwoLevelImageView.setSelected(true);
				mThreeLevelImageView.setSelected(true);
				mFourLevelImageView.setSelected(true);
				mFiveLevelImageView.setSelected(true);
				level = 5;
				break;
			default:
				break;
		}
	}
}

/*
 * Shows one user's current after-sales request and the action its state allows. onCreate takes the
 * state from the intent, reveals the matching layout, and loads either the profile (for a new
 * application) or the open order into mOrder. Apply, cancel and the final pay step share
 * closing(), which dismisses mProgressDialog and closes the screen on code 200. The pay buttons
 * first go through mPayHandler, which calls pay only when the payment service reports the order as
 * paid.
 */
package com.dortevex.life.customer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Normal user's current service request, by extra "currentType": 0 none yet (apply, to the
 * profile "address"), 4 waiting to be claimed (cancel), 3 claimed, 2 dealt with and unpaid (pay).
 * Paying asks the payment service for an order; only a paid answer is recorded with pay.
 */
public class CustomerCurrentActivity extends NavigationBarActivity {
	/**
	 * Labels indexed by currentType, so index n is the text for state n; for example, type 2 shows
	 * customer_tobe_paid.
	 */
	private static final int[] STATES = {R.string.customer_pending_application, 0,
			R.string.customer_tobe_paid, R.string.customer_has_accepted, R.string.customer_tobe_accepted};

	private User mUser;
	/**
	 * mName and mMobile come from the profile request, and onApplyClick treats a null mName as the
	 * profile not having arrived yet.
	 */
	private String mAddress, mName, mMobile;
	/**
	 * The open order from queryApplyInfo, null until that answer arrives; the cancel and pay
	 * buttons do nothing while it is null.
	 */
	private JSONObject mOrder;
	private TextView mDetailTextView;
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_current_normal);
		mUser = User.get(this);
		// A missing extra gives 0, the new-application state.
		int type = getIntent().getIntExtra("currentType", 0);
		mAddress = getIntent().getStringExtra("address");
		((TextView) findViewById(R.id.stateTextView)).setText(STATES[type]);
		mDetailTextView = (TextView) findViewById(R.id.detailTextView);
		if (type == 0) {
			findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			mDetailTextView.setText(mAddress);
			WebService.getUsetInfo(mUser.getUsername(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Without a userbaseinfo object both fields stay null, which blocks applying.
					JSONObject info = response.optJSONObject("userbaseinfo");
					if (info != null) {
						mName = info.optString("name");
						mMobile = info.optString("mobile");
					}
				}
			});
		} else {
			if (type == 4) {
				findViewById(R.id.cancelButton).setVisibility(View.VISIBLE);
			} else if (type == 2) {
				findViewById(R.id.payLayout).setVisibility(View.VISIBLE);
			}
			WebService.queryApplyInfo(mUser.getUsername(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					mOrder = response.optJSONObject("afterservice");
					if (mOrder != null) {
						// The detail text grows with the state: first type, question and apply
						// time, then the setter once one is set, then the process and cost once a
						// cost exists.
						String text = mOrder.optString("type") + "\n" + mOrder.optString("question") + "\n"
								+ CustomerTimeUtil.formatTime(mOrder.optLong("applytime"));
						if (!mOrder.isNull("setterusername")) {
							text += "\n" + mOrder.optString("setterusername");
						}
						if (!mOrder.isNull("cost")) {
							text += "\n" + mOrder.optString("dealprocess") + "\n" + getString(R.string.customer_cost_money, mOrder.optString("cost"));
						}
						mDetailTextView.setText(text);
					}
				}
			});
		}
	}

	public void onApplyClick(View v) {
		String type = ((EditText) findViewById(R.id.typeEditText)).getText().toString().trim();
		String question = ((EditText) findViewById(R.id.questionEditText)).getText().toString().trim();
		// The address comes from the intent and the name from the profile, so the form is refused
		// until both are present, as well as the typed type and question.
		if (TextUtils.isEmpty(mAddress) || mName == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(question)) {
			Toast.makeText(this, R.string.customer_not_filled, Toast.LENGTH_SHORT).show();
			return;
		}
		mProgressDialog = MyProgressDialog.show(this);
		// The dialog shown above is dismissed by the closing() handler, which also finishes the
		// screen on success.
		WebService.aggleCustomer(mUser.getUsername(), type, mMobile, mName, mAddress, question, closing(R.string.customer_submission_success));
	}

	public void onCancelApplyClick(View v) {
		if (mOrder != null) {
			mProgressDialog = MyProgressDialog.show(this);
			// Cancellation is keyed by the order's processinstanceid.
			WebService.cancelApply(mUser.getUsername(), mOrder.optString("processinstanceid"), closing(R.string.customer_submission_success));
		}
	}

	public void onAlipayClick(View v) {
		if (mOrder != null) {
			mProgressDialog = MyProgressDialog.show(this);
			// Both pay buttons send the order's cost and processinstanceid; only the Alipay
			// request also carries the question.
			WebService.getAlipayInfo(mUser.getUsername(), mOrder.optString("processinstanceid"), mOrder.optString("question"), mOrder.optString("cost"), mPayHandler);
		}
	}

	public void onWeixinClick(View v) {
		if (mOrder != null) {
			mProgressDialog = MyProgressDialog.show(this);
			WebService.getWeixinPayInfo(mUser.getUsername(), mOrder.optString("cost"), mOrder.optString("processinstanceid"), mPayHandler);
		}
	}

	private JsonHttpResponseHandler mPayHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// A paid answer keeps the progress dialog open and chains to pay, whose closing()
			// handler dismisses it; any other answer ends here with the unpaid toast.
			if (response.optBoolean("paid")) {
				WebService.pay(mUser.getUsername(), mOrder.optString("processinstanceid"), closing(R.string.cusromer_already_paid));
			} else {
				mProgressDialog.dismiss();
				Toast.makeText(CustomerCurrentActivity.this, R.string.customer_unpaid, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			mProgressDialog.dismiss();
			Toast.makeText(CustomerCurrentActivity.this, R.string.customer_unpaid, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// Routes JSON error bodies into the string overload, so both failure kinds dismiss the
			// dialog and show the same text.
			onFailure(statusCode, headers, (String) null, throwable);
		}
	};

	/**
	 * Code 200 shows ok and closes the screen; anything else shows the failure text.
	 */
	private JsonHttpResponseHandler closing(final int ok) {
		return new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				mProgressDialog.dismiss();
				// Success means the body's code is 200, not just HTTP success; for example, an
				// HTTP 200 reply carrying code 500 shows the failure text and keeps the screen
				// open.
				boolean done = response.optInt("code") == 200;
				Toast.makeText(CustomerCurrentActivity.this, done ? ok : R.string.customer_submission_failure, Toast.LENGTH_SHORT).show();
				if (done) {
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				mProgressDialog.dismiss();
				Toast.makeText(CustomerCurrentActivity.this, R.string.customer_submission_failure, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}
		};
	}
}

/*
 * Shows the details of one customer history entry, picked by the "position" extra from
 * CustomerHistoryActivity's static mHistory, which must already hold that entry when this screen
 * starts. onCreate binds the views, then setViewValue copies the entry's JSON fields into them,
 * chooses between acceptance and cancellation time, and decides whether the navigation bar's right
 * button offers a comment. Tapping that button opens CustomerCommentActivity with the entry's
 * process instance id. The returned comment and star count are then shown and the button is
 * hidden, with mLevel and mProcessInstanceId carrying state between these steps.
 */
package com.dortevex.life.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import org.json.JSONObject;

public class CustomerHistoryDetailsActivity extends NavigationBarActivity {
	
	private TextView mTypeTextView;// 类型
	private TextView mAggleTimeTextView;// 申请时间
	private TextView mProblemTextView;// 问题
	private TextView mAcceptTimeTextView;// 接单时间
	private TextView mAcceptTextView;// 已接单
	private TextView mSolveTextView;// 处理时间
	private TextView mContentEvaluationTextView;// 评价内容
	/**
	 * The five star images form the rating display; setLevel shows the first N of them for a
	 * rating of N, or all five unselected for zero.
	 */
	private ImageView mOneLevelImageView;
	private ImageView mTwoLevelImageView;
	private ImageView mThreeLevelImageView;
	private ImageView mFourLevelImageView;
	private ImageView mFiveLevelImageView;
	/**
	 * Star rating currently drawn, taken from the entry's commentstar or from the comment screen's
	 * result.
	 */
	private int mLevel;
	private TextView mTimeTypeTextView;
	/**
	 * Read in setViewValue and passed to CustomerCommentActivity; it stays null when no entry was
	 * loaded.
	 */
	private String mProcessInstanceId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_history_details_normal);
		mLevel = 0;
		// Views must be bound before setViewValue writes to them, otherwise its setText calls
		// would fail on null fields.
		initview();
		// -1 marks a missing extra; setViewValue then fills nothing and every view keeps its
		// layout text.
		int position = getIntent().getIntExtra("position", -1);
		setViewValue(position);
	}

	/**
	 * 初始化控件
	 */
	private void initview() {
		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mAggleTimeTextView = (TextView) findViewById(R.id.aggleTimeTextView);
		mProblemTextView = (TextView) findViewById(R.id.problemTextView);
		mAcceptTimeTextView = (TextView) findViewById(R.id.acceptTimeTextView);
		mAcceptTextView = (TextView) findViewById(R.id.acceptTextView);
		mSolveTextView = (TextView) findViewById(R.id.solveTextView);
		mContentEvaluationTextView = (TextView) findViewById(R.id.contentEvaluationTextView);
		mOneLevelImageView = (ImageView) findViewById(R.id.oneLevelImageView);
		mTwoLevelImageView = (ImageView) findViewById(R.id.twoLevelImageView);
		mThreeLevelImageView = (ImageView) findViewById(R.id.threeLevelImageView);
		mFourLevelImageView = (ImageView) findViewById(R.id.fourLevelImageView);
		mFiveLevelImageView = (ImageView) findViewById(R.id.fiveLevelImageView);
		mTimeTypeTextView = (TextView) findViewById(R.id.timeTypeTextView);
	}

	/**
	 * 给控件设置值
	 * @param position
	 */
	private void setViewValue(int position) {
		if (position != -1) {
			// Any exception, such as a position outside the history list, is only printed; views
			// set before it keep their new values and the rest stay as laid out.
			try {
				JSONObject object = CustomerHistoryActivity.mHistory.get(position);
				mProcessInstanceId = object.optString("processinstanceid");
				mTypeTextView.setText(object.optString("type"));
				// optLong gives 0 when applytime is absent, so a missing time is formatted from 0
				// rather than skipped.
				mAggleTimeTextView.setText(CustomerTimeUtil.formatTime(object.optLong("applytime")));
				mProblemTextView.setText(object.optString("question"));
				// isNull is true for both a missing key and a JSON null, so the acceptor name is
				// written only when the entry holds one.
				if (!object.isNull("setterusername")) {
					mAcceptTextView.setText(object.optString("setterusername"));
				}
				// Acceptance wins over cancellation: with claimtime present, canceltime is
				// ignored; with neither, the label and time keep their layout text.
				if (!object.isNull("claimtime")) {
					mTimeTypeTextView.setText(R.string.customer_acceptance_time);
					mAcceptTimeTextView.setText(CustomerTimeUtil.formatTime(object.optLong("claimtime")));
				}else if(!object.isNull("canceltime")) {
					mTimeTypeTextView.setText(R.string.customer_cancellation_time);
					mAcceptTimeTextView.setText(CustomerTimeUtil.formatTime(object.optLong("canceltime")));
				}
				if (!object.isNull("dealedtime")) {
					// Duration runs from claimtime to dealedtime; if claimtime is absent optLong
					// gives 0, so the difference is measured from 0.
					mSolveTextView.setText(CustomerTimeUtil.timeDifference(CustomerHistoryDetailsActivity.this, object.optLong("claimtime"), object.optLong("dealedtime")));
				}

				// 已评价或未支付时不显示评价按钮
				if (!object.isNull("commenttime") && !object.isNull("commentstar") || object.isNull("paytime")) {
					setRightButtonText(null);
					// Comment text is shown only when commenttime exists; an unpaid, uncommented
					// entry keeps the layout text.
					if (!object.isNull("commenttime")) {
						mContentEvaluationTextView.setText(object.optString("comment"));
					}
				}else {
					// A paid, unrated entry gets the comment button, which leads to
					// onRightButtonClick.
					setRightButtonText(R.string.customer_comment);
				}
				if (!object.isNull("commentstar")) {
					mLevel = object.optInt("commentstar");
					setLevel(mLevel);
				}else {
					setLevel(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		// Request code 200 must match the case checked in onActivityResult.
		Intent it = new Intent(CustomerHistoryDetailsActivity.this, CustomerCommentActivity.class);
		it.putExtra("processInstanceId", mProcessInstanceId);
		startActivityForResult(it, 200);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent leaves the screen unchanged; resultCode is not checked, so any
		// returned intent for request 200 is applied.
		if (data != null) {
			switch (requestCode) {
			case 200:
				String comment = data.getStringExtra("comment");
				// The star count comes back under "LEVEL" and defaults to 0, which setLevel draws
				// as five unselected stars.
				mLevel = data.getIntExtra("LEVEL", 0);
				mContentEvaluationTextView.setText(comment);
				// Hiding the button here matches setViewValue's rule of showing no comment button
				// for a rated entry.
				setRightButtonText(null);
				setLevel(mLevel);
				break;
			}
		}
	}
	
	/**
	 * 设置等级
	 * @param level
	 */
	private void setLevel(int level) {
		// A rating N from 1 to 5 gives all stars the selected drawable and hides those past N with
		// GONE, so they take no space; for example 3 leaves stars one to three visible and four
		// and five gone. 0 shows all five with the normal drawable, and any other value changes
		// nothing, so the previous stars remain.
		switch (level) {
		case 0:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.VISIBLE);
			mFiveLevelImageView.setVisibility(View.VISIBLE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_normal);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_normal);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_normal);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_normal);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_normal);
			break;
		case 1:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.GONE);
			mThreeLevelImageView.setVisibility(View.GONE);
			mFourLevelImageView.setVisibility(View.GONE);
			mFiveLevelImageView.setVisibility(View.GONE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			break;
		case 2:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.GONE);
			mFourLevelImageView.setVisibility(View.GONE);
			mFiveLevelImageView.setVisibility(View.GONE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			break;
		case 3:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.GONE);
			mFiveLevelImageView.setVisibility(View.GONE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			break;
		case 4:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.VISIBLE);
			mFiveLevelImageView.setVisibility(View.GONE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			break;
		case 5:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.VISIBLE);
			mFiveLevelImageView.setVisibility(View.VISIBLE);
			mOneLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mTwoLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mThreeLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFourLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			mFiveLevelImageView.setImageResource(R.drawable.ic_customer_comment_selector);
			break;
		default:
			break;
		}
	}

}

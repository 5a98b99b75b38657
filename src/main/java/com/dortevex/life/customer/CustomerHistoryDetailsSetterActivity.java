/*
 * Shows one entry from CustomerHistorySetterActivity's static mList, picked by the "position"
 * extra, so that list must already hold the entry when this screen starts. initview binds the
 * views and, when a position was given, fills them from the entry's JSON in a single pass: times,
 * address, result, cost, handling duration, pay state, comment text and star rating. Nothing here
 * writes back to the entry.
 */
package com.dortevex.life.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import org.json.JSONObject;

public class CustomerHistoryDetailsSetterActivity extends NavigationBarActivity {

	private TextView mTypetextView;	// 类型
	private TextView mAggleTimeTextView;// 申请时间
	private TextView mAcceptedTimeTextView;// 接单时间
	private TextView mAddressTextView;// 地址
	private TextView mResultTextView;// 结果
	private TextView mCostTextView;// 收费
	private TextView mEvaluationContentTextView;// 评价内容
	private TextView mPayStateTextView;// 支付状态
	private ImageView mOneLevelImageView;
	private ImageView mTwoLevelImageView;
	private ImageView mThreeLevelImageView;
	private ImageView mFourLevelImageView;
	private ImageView mFiveLevelImageView;
	private TextView mSolveTextView;// 处理时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_history_details_setter);
		// -1 marks a missing extra, in which case initview only binds the views and fills nothing.
		int position = getIntent().getIntExtra("position", -1);
		initview(position);
	}
	/**
	 * 初始化控件
	 */
	private void initview(int position) {
		mTypetextView = (TextView) findViewById(R.id.typeTextView);
		mAggleTimeTextView = (TextView) findViewById(R.id.aggleTimeTextView);
		mAcceptedTimeTextView = (TextView) findViewById(R.id.acceptedTimeTextView);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mResultTextView = (TextView) findViewById(R.id.resultTextView);
		mCostTextView = (TextView) findViewById(R.id.costTextView);
		mEvaluationContentTextView = (TextView) findViewById(R.id.evaluationContentTextView);
		mPayStateTextView = (TextView) findViewById(R.id.payStateTextView);
		mOneLevelImageView = (ImageView) findViewById(R.id.oneLevelImageView);
		mTwoLevelImageView = (ImageView) findViewById(R.id.twoLevelImageView);
		mThreeLevelImageView = (ImageView) findViewById(R.id.threeLevelImageView);
		mFourLevelImageView = (ImageView) findViewById(R.id.fourLevelImageView);
		mFiveLevelImageView = (ImageView) findViewById(R.id.fiveLevelImageView);
		mSolveTextView = (TextView) findViewById(R.id.solveTextView);
		
		// Values come from optString and optLong, which give an empty string or 0 for absent keys
		// instead of throwing.
		if (position != -1) {
			JSONObject object = CustomerHistorySetterActivity.mList.get(position);
			mTypetextView.setText(object.optString("type"));
			mAggleTimeTextView.setText(CustomerTimeUtil.formatTime(object.optLong("applytime")));
			// Acceptance time is written without an isNull check, so a missing claimtime is
			// formatted from 0.
			mAcceptedTimeTextView.setText(CustomerTimeUtil.formatTime(object.optLong("claimtime")));
			mAddressTextView.setText(object.optString("address"));
			mResultTextView.setText(object.optString("question"));
			// Cost is wrapped with the currency sign before and the unit after, so cost "30" gives
			// "￥30元" and an absent cost gives "￥元".
			mCostTextView.setText("￥"+object.optString("cost")+"元");
			
			// Duration from claimtime to dealedtime is computed whether or not either is present;
			// absent values count as 0.
			mSolveTextView.setText(CustomerTimeUtil.timeDifference(CustomerHistoryDetailsSetterActivity.this, object.optLong("claimtime"), object.optLong("dealedtime")));
			
			// A missing or JSON null paytime counts as unpaid.
			if (object.isNull("paytime")) {
				mPayStateTextView.setText(R.string.customer_unpaid);
			}else {
				mPayStateTextView.setText(R.string.cusromer_already_paid);
			}
			// Comment text is written only when present; otherwise the layout text stays.
			if (!object.isNull("comment")) {
				mEvaluationContentTextView.setText(object.optString("comment"));
			}
			if (!object.isNull("commentstar")) {
				int level = object.optInt("commentstar");
				setLevel(level);
			}else {
				setLevel(0);
			}
		}
	}
	
	/**
	 * 设置等级
	 * @param level
	 */
	private void setLevel(int level) {
		// Ratings 1 to 5 only change visibility, showing the first N stars and hiding the rest
		// with GONE, so the stars keep the drawable the layout gave them; for example 4 leaves
		// four visible and the fifth gone. 0 shows all five with the normal drawable, and any
		// other value changes nothing.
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
			break;
		case 2:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.GONE);
			mFourLevelImageView.setVisibility(View.GONE);
			mFiveLevelImageView.setVisibility(View.GONE);
			break;
		case 3:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.GONE);
			mFiveLevelImageView.setVisibility(View.GONE);
			break;
		case 4:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.VISIBLE);
			mFiveLevelImageView.setVisibility(View.GONE);
			break;
		case 5:
			mOneLevelImageView.setVisibility(View.VISIBLE);
			mTwoLevelImageView.setVisibility(View.VISIBLE);
			mThreeLevelImageView.setVisibility(View.VISIBLE);
			mFourLevelImageView.setVisibility(View.VISIBLE);
			mFiveLevelImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}

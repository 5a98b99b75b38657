/*
 * Base activity for the app's screens. It keeps a static, process-wide stack of open activities in
 * creation order and gives each screen a custom action bar. Every screen above the first also gets
 * a swipe-back layout. Each instance adds itself in onCreate and removes itself in finish or
 * onDestroy, so the helpers that finish several screens work on copies of the stack. The left bar
 * button goes back with a slide-right transition, both right buttons call onRightButtonClick for
 * subclasses, and startActivity slides the new screen in from the right.
 */
package com.dortevex.life.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.util.Async;
import com.dortevex.life.widget.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

public class NavigationBarActivity extends AppCompatActivity {

	private TextView mTitleText;
	private TextView mLeftButton;
	private TextView mRightButton;
	private ImageView mRightImageButton;

	private static final String TAG = "NavigationBarActivity";
	/**
	 * Only set when another activity was already on the stack, so it stays null on the first
	 * screen.
	 */
	private SwipeBackLayout mSwipeBackLayout;
	// Open activities in start order; the last one is on top
	private final static List<Activity> mActivitys = new ArrayList<Activity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		// Every activity except the root one can be closed by swiping back
		if (!mActivitys.isEmpty()) {
			mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this)
					.inflate(R.layout.swipe_back_base, null);
			mSwipeBackLayout.attachToActivity(this);
		}
		mActivitys.add(this);
		setupActionBar();
	}

	/**
	 * If the theme gives no support action bar, nothing is set up, the button fields stay null and
	 * the setters below cannot be used.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.action_bar);
			mTitleText = (TextView) actionBar.getCustomView().findViewById(
					R.id.titleTextView);
			mLeftButton = (TextView) actionBar.getCustomView().findViewById(
					R.id.leftButton);
			mRightButton = (TextView) actionBar.getCustomView().findViewById(
					R.id.rightButton);
			mRightImageButton = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.rightImageButton);
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationBarActivity.this.onLeftButtonClick(v);
				}
			});
			mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationBarActivity.this.onRightButtonClick(v);
				}
			});
			// The text and image right buttons share one handler, so subclasses override only
			// onRightButtonClick.
			mRightImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationBarActivity.this.onRightButtonClick(v);
				}
			});
		}
	}

	/**
	 * Both swipe methods use mSwipeBackLayout, so they only work on activities created while
	 * another was on the stack.
	 */
	protected void setSwipe(boolean isCanSwipe) {
		mSwipeBackLayout.setCanSwipe(isCanSwipe);
	}
	
	protected boolean isSwipe() {
		return mSwipeBackLayout.isCanSwipe(); 
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (getSupportActionBar() != null) {
			// The title view is looked up here if onTitleChanged runs before setupActionBar has
			// stored it.
			if (mTitleText == null)
				mTitleText = (TextView) getSupportActionBar().getCustomView()
						.findViewById(R.id.titleTextView);
			mTitleText.setText(title);
		}
	}

	@Override
	public void setTitleColor(int textColor) {
		super.setTitleColor(textColor);
		if (getSupportActionBar() != null) {
			if (mTitleText == null)
				mTitleText = (TextView) getSupportActionBar().getCustomView()
						.findViewById(R.id.titleTextView);
			mTitleText.setTextColor(textColor);
		}
	}

	@Override
	public void startActivity(Intent intent) {

		super.startActivity(intent);
		overridePendingTransition(R.anim.abc_slide_in_right,
				R.anim.abc_slide_out_left);
	}

	protected void onLeftButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// These animations mirror the ones in startActivity, so going back slides the other way.
		overridePendingTransition(R.anim.abc_slide_in_left,
				R.anim.abc_slide_out_right);
	}

	@Override
	public void finish() {
		super.finish();
		// Removing here and again in onDestroy does no harm, since List.remove of an absent
		// element does nothing.
		mActivitys.remove(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivitys.remove(this);
	}

	protected void onRightButtonClick(View v) {
	}

	public TextView getLeftButton() {
		return mLeftButton;
	}

	public TextView getRightButton() {
		return mRightButton;
	}

	public void setRightButtonText(CharSequence charSequence) {
		// A null text leaves the button as it was; unlike the resource overload, this one does not
		// hide the image button.
		if (charSequence != null) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setText(charSequence);
			mRightButton.setCompoundDrawables(null, null, null, null);
		}
	}

	public void setRightButtonText(int resId) {
		if (resId != 0) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightImageButton.setVisibility(View.GONE);
			mRightButton.setText(resId);
			mRightButton.setCompoundDrawables(null, null, null, null);
		}
	}
	
	private void setRightButtonBackground(int resId) {
		if (resId != 0) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightImageButton.setVisibility(View.GONE);
			mRightButton.setBackgroundResource(resId);
			mRightButton.setCompoundDrawables(null, null, null, null);
		}
	}
	
	/**
	 * The text button is hidden, not cleared, so a later text setter shows its old background
	 * again.
	 */
	public void setRightButtonResource(int resId) {
		if (resId != 0) {
			mRightButton.setVisibility(View.GONE);
			mRightImageButton.setVisibility(View.VISIBLE);
			mRightImageButton.setImageResource(resId);
		}
	}

	// Finishes every activity except the top one
	public void clearTask() {
		// Loops over a copy because each finish() removes that activity from mActivitys. Example:
		// stack [A, B, C] has size 3, so A and B finish and C stays.
		List<Activity> copy = new ArrayList<Activity>(mActivitys);
		int size = copy.size();
		if (size > 1) {
			for (int i = 0; i < size - 1; i++) {
				Activity activity = copy.get(i);
				activity.finish();
			}
		}
	}

	public static void stopApp(){
		// A copy is iterated for the same reason, and the list is then cleared outright.
		List<Activity> copy = new ArrayList<Activity>(mActivitys);
		for(Activity activity:copy){
			activity.finish();
		}
		mActivitys.clear();
	}

	
	public void removeTopActivity(){
		// The root is never finished here: with [A] nothing happens, and with [A, B] only B
		// finishes.
		if (mActivitys.size() > 1) {
			Activity activity = mActivitys.get(mActivitys.size() - 1);
			activity.finish();
		}
	}
	
	public void backToRootActivity() {
		List<Activity> copy = new ArrayList<Activity>(mActivitys);
		int size = copy.size();
		if (size > 1) {
			// Starting at 1 keeps the root. For example, [A, B, C] finishes B and C, then the root
			// A's title is stored in this activity's intent.
			for (int i = 1; i < size; i++) {
				Activity activity = copy.get(i);
				activity.finish();
			}
			getIntent().putExtra("com.dortevex.EXTRA_TITLE", mActivitys.get(0).getTitle());
		}
	}

	public Activity getTopActivity() {
		Log.e("tag","size="+mActivitys.size());
		// Returns null on an empty stack; getPreviousActivity needs at least two entries.
		return mActivitys.size() > 0 ? mActivitys.get(mActivitys.size() - 1)
				: null;
	}
	
	public Activity getPreviousActivity(){
		Log.e("tag","size="+mActivitys.size());
		return mActivitys.size() > 1 ? mActivitys.get(mActivitys.size() - 2)
				: null;
	}

	public void runOnBackgroundThread(Runnable runnable) {
		Async.run(runnable);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This broadcast is sent every time any of these screens resumes.
		this.sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_REMOVE_LUNCHERNO"));
	}
}

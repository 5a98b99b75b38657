/*
 * Shows a community page with two tabs, a selector list and a circle list, each a pull-to-refresh
 * list inside its own layout, and a radio group that toggles which layout is visible with a
 * slide-in animation. The integer lists behind the adapters are never read for content; only their
 * sizes set how many rows appear. Selector rows show today's date and the first bitmap of
 * SplashActivity.mCommunityImage. Circle rows split into one head row, which shows bitmap index 2,
 * and body rows, which show bitmap index 1 and the current time. Pulling either list ends the
 * refresh on a later message-loop turn without loading anything.
 */
package com.dortevex.life.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.life.R;
import com.dortevex.life.widget.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommunityFragment extends HomeActivity.HomePagerFragment implements RadioGroup.OnCheckedChangeListener{

	/**
	 * Tab switcher: its checked-change events go to onCheckedChanged, which swaps the two layouts
	 * below.
	 */
	private RadioGroup mRadioGroup;
	private RadioButton mSelectedRadioButton;
	private RadioButton mCircleRadioButton;
	/**
	 * Containers toggled by onCheckedChanged: only one of the two is VISIBLE at a time.
	 */
	private RelativeLayout mSelectorRelativeLayout;
	private RelativeLayout mCircleRelativeLayout;

	private PullToRefreshListView mSelectorListView;
	private PullToRefreshListView mCircleListView;

	/**
	 * Row sources: the Integer values are never read, so getCount is just each list's size (2
	 * selector rows, 4 circle rows).
	 */
	private List<Integer> mSelectorList = new ArrayList<Integer>();
	private List<Integer> mCircleList = new ArrayList<Integer>();

	/**
	 * Formats the current date as month and day with Chinese unit characters, e.g. "03月15日", for
	 * selector rows.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
	/**
	 * Formats the current time for circle body rows, e.g. "03-15 14:05".
	 */
	private SimpleDateFormat circleTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View containerView = inflater.inflate(R.layout.fragment_community, container, false);
		// Views must be bound before returning, since initview also attaches the adapters and
		// listeners.
		initview(containerView);
		return containerView;
	}
	
	private void initview(View containerView) {
		mRadioGroup = (RadioGroup) containerView.findViewById(R.id.radiogroup);
		mSelectedRadioButton = (RadioButton) containerView.findViewById(R.id.selectedRadioButton);
		mCircleRadioButton = (RadioButton) containerView.findViewById(R.id.circleRadioButton);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		mSelectorRelativeLayout = (RelativeLayout) containerView.findViewById(R.id.selectorRelativeLayout);
		mCircleRelativeLayout = (RelativeLayout) containerView.findViewById(R.id.circleRelativeLayout);

		// Starts on the selector tab; the radio group's initial checked state comes from the
		// layout XML.
		mSelectorRelativeLayout.setVisibility(View.VISIBLE);
		mCircleRelativeLayout.setVisibility(View.GONE);
		// Both lists use the same id R.id.listView, so each lookup is scoped to its parent include
		// layout to get two distinct views.
		mSelectorListView = (PullToRefreshListView)containerView.findViewById(R.id.selectorLayout).findViewById(R.id.listView);
		mCircleListView = (PullToRefreshListView)containerView.findViewById(R.id.circleLayout).findViewById(R.id.listView);
		
		// The selector list gets 2 rows and the circle list 4 rows: one head row plus three body
		// rows.
		mSelectorList.add(1);
		mSelectorList.add(2);
		
		mCircleList.add(0);
		mCircleList.add(1);
		mCircleList.add(2);
		mCircleList.add(3);

		mSelectorListView.setAdapter(mSelectorAdapter);
		mCircleListView.setAdapter(mCircleAdapter);

		// Both lists share one refresh listener; the refreshView argument tells which list to
		// finish.
		mSelectorListView.setOnRefreshListener(mListViewRefresh);
		mCircleListView.setOnRefreshListener(mListViewRefresh);

	}

	/**
	 * Pull-to-refresh handler: posting through a Handler defers onRefreshComplete to a later
	 * message-loop turn instead of ending the refresh inside the onRefresh callback itself.
	 */
	private PullToRefreshBase.OnRefreshListener mListViewRefresh = new PullToRefreshBase.OnRefreshListener() {
		@Override
		public void onRefresh(final PullToRefreshBase refreshView) {
			// Created inside onRefresh, which runs on the UI thread, so it binds to the main
			// looper.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshView.onRefreshComplete();
						}
					});
				}
			});
		}
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * Shows the layout of the checked tab, hides the other, and slides the shown one in: from the
	 * left for the selector, from the right for the circle.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.selectedRadioButton:
			mSelectorRelativeLayout.setVisibility(View.VISIBLE);
			mCircleRelativeLayout.setVisibility(View.GONE);
			mSelectorRelativeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_left));
			break;
		case R.id.circleRadioButton:
			mSelectorRelativeLayout.setVisibility(View.GONE);
			mCircleRelativeLayout.setVisibility(View.VISIBLE);
			mCircleRelativeLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_right));
			break;
		}
	}


	/**
	 * Selector adapter: only the time text and head image are written on each bind; the other
	 * holder views are looked up but left as inflated.
	 */
	private BaseAdapter mSelectorAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mSelectorList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSelectorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// View-holder pattern: a new row is inflated and tagged with its Holder once, and recycled
		// rows reuse the tagged Holder.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				Activity activity = getActivity();
				// "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE;
				// inflating with a null parent drops the root's layout params.
				convertView = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(
						R.layout.item_community_selector, null);

				holder.mTimeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
				holder.mHeadTextView = (TextView) convertView.findViewById(R.id.headTextView);
				holder.mHeadImageView = (ImageView) convertView.findViewById(R.id.headImageView);
				holder.mOneNewsTextView = (TextView) convertView.findViewById(R.id.oneNewsTextView);
				holder.mOneNewsImageView = (ImageView) convertView.findViewById(R.id.oneNewsImageView);
				holder.mTwoNewsTextView = (TextView) convertView.findViewById(R.id.twoNewsTextView);
				holder.mTwoNewsImageView = (ImageView) convertView.findViewById(R.id.twoNewsImageView);
				holder.mThreeTextView = (TextView) convertView.findViewById(R.id.threeNewsTextView);
				holder.mThreeImageView = (ImageView) convertView.findViewById(R.id.threeNewsImageView);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			try {
				// Every bind writes today's date, so all selector rows show the same date.
				holder.mTimeTextView.setText(dateFormat.format(new Date(System.currentTimeMillis())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When the bitmap list is empty the image is left unset, so a recycled row keeps the
			// image from its previous bind.
			if (SplashActivity.mCommunityImage.size() > 0) {
				holder.mHeadImageView.setImageBitmap(SplashActivity.mCommunityImage.get(0));
			}
			return convertView;
		}
	};

	/**
	 * Circle adapter: position 0 uses the head layout and every later position uses the body
	 * layout.
	 */
	private BaseAdapter mCircleAdapter = new BaseAdapter() {

		// Row kinds: TYPE_HEAD is the single head row at position 0, and TYPE_BODY is every row after
		// it.
		final int TYPE_HEAD = 0;
		final int TYPE_BODY = 1;

		@Override
		public int getCount() {
			return mCircleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCircleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_HEAD;
			} else {
				return TYPE_BODY;
			}
		}

		// Must equal the number of distinct values getItemViewType returns (0 and 1), or
		// ListView's recycler cannot keep the two layouts apart.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder headHolder = null;
			Holder bodyHolder = null;
			// ListView only hands back a convertView created for the same view type, so the tag
			// cast below yields the holder built for that layout. Only one of headHolder and bodyHolder
			// is non-null in a given call.
			int type = getItemViewType(position);
			if (convertView == null) {
				Activity activity = getActivity();
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService("layout_inflater");

				switch (type) {
				case TYPE_HEAD:
					headHolder = new Holder();
					convertView = inflater.inflate(R.layout.item_community_circle_head, null);

					headHolder.mBackgroundImageView = (ImageView) convertView.findViewById(R.id.backgroundImageView);
					headHolder.mPhoto = (CircularImageView) convertView.findViewById(R.id.userPhoto);

					convertView.setTag(headHolder);
					break;
				case TYPE_BODY:
					bodyHolder = new Holder();
					convertView = inflater.inflate(R.layout.item_community_circle_body, null);

					bodyHolder.mTimeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
					bodyHolder.mOneNewsImageView = (ImageView) convertView.findViewById(R.id.oneImageView);
					bodyHolder.mTwoNewsImageView = (ImageView) convertView.findViewById(R.id.twoImageView);
					bodyHolder.mThreeImageView = (ImageView) convertView.findViewById(R.id.threeImageView);

					convertView.setTag(bodyHolder);
					break;
				default:
					break;
				}

			} else {

				switch (type) {
				case TYPE_HEAD:
					headHolder = (Holder) convertView.getTag();
					break;
				case TYPE_BODY:
					bodyHolder = (Holder) convertView.getTag();
					break;
				default:
					break;
				}

			}
			// Binding needs SplashActivity.mCommunityImage to hold at least three bitmaps for the
			// head row (index 2) and at least two for body rows (index 1).
			switch (type) {
			case TYPE_HEAD:
				headHolder.mBackgroundImageView.setImageBitmap(SplashActivity.mCommunityImage.get(2));
				break;
			case TYPE_BODY:
				// Both body images get the same bitmap, and the third image view is not set here.
				bodyHolder.mTimeTextView.setText(circleTimeFormat.format(new Date(System.currentTimeMillis())));
				bodyHolder.mOneNewsImageView.setImageBitmap(SplashActivity.mCommunityImage.get(1));
				bodyHolder.mTwoNewsImageView.setImageBitmap(SplashActivity.mCommunityImage.get(1));
			// The body case falls through into default, which only breaks, so this has no extra
			// effect.
			default:
				break;
			}

			return convertView;
		}
	};

	/**
	 * One holder type serves all three row layouts: selector rows fill the time, head and news
	 * views; circle head rows fill mBackgroundImageView and mPhoto; circle body rows fill
	 * mTimeTextView and the three news image views.
	 */
	private class Holder {
		private TextView mTimeTextView;
		private TextView mHeadTextView;
		private ImageView mHeadImageView;
		private TextView mOneNewsTextView;
		private ImageView mOneNewsImageView;
		private TextView mTwoNewsTextView;
		private ImageView mTwoNewsImageView;
		private TextView mThreeTextView;
		private ImageView mThreeImageView;

		private ImageView mBackgroundImageView;
		private CircularImageView mPhoto;
	}
}

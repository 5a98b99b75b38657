/*
 * Items are gathered into two parallel lists, and the rows are built from them only in onCreate,
 * which runs when the sheet is first shown, so add items and the cancel button before that. Each
 * row is made by row(), which wraps the caller's listener so that every tap also dismisses the
 * sheet. The cancel row is set apart from the item rows by a top margin.
 */
package com.dortevex.life.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.life.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that rises from the bottom of the screen: one row per addMenuItem, in order, then the
 * cancel row if set. Tapping a row runs its listener (if any) and closes the sheet.
 */
public class ActionSheet extends Dialog {
	private final Context mContext;
	/**
	 * This list and mListeners share indexes: the text at i belongs to the listener at i, and
	 * either may be null.
	 */
	private final List<String> mTexts = new ArrayList<String>();
	private final List<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
	/**
	 * This stays null until setCancelButton is called, and while it is null no cancel row is
	 * built.
	 */
	private String mCancelText;
	private View.OnClickListener mCancelListener;

	public ActionSheet(Context context) {
		super(context, R.style.ActionSheetDialog);
		mContext = context;
	}

	public ActionSheet addMenuItem(int resId, View.OnClickListener listener) {
		return addMenuItem(mContext.getString(resId), listener);
	}

	public ActionSheet addMenuItem(String text, View.OnClickListener listener) {
		mTexts.add(text);
		mListeners.add(listener);
		return this;
	}

	public void setCancelButton(int resId, View.OnClickListener listener) {
		mCancelText = mContext.getString(resId);
		mCancelListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One dimension serves as both the outer padding and the gap above the cancel row.
		int padding = mContext.getResources().getDimensionPixelSize(R.dimen.menu_padding);
		LinearLayout contentView = new LinearLayout(mContext);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setPadding(padding, padding, padding, padding);
		LinearLayout items = new LinearLayout(mContext);
		items.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < mTexts.size(); i++) {
			// Dividers go only between rows, so n items get n-1 dividers and one item gets none.
			if (i > 0) {
				View divider = new View(mContext);
				divider.setBackgroundColor(Color.GRAY);
				// The divider is one pixel tall and as wide as the list.
				items.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			}
			items.addView(row(mTexts.get(i), mListeners.get(i)));
		}
		contentView.addView(items);
		if (mCancelText != null) {
			TextView cancel = row(mCancelText, mCancelListener);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = padding;
			contentView.addView(cancel, lp);
		}
		setContentView(contentView);
		// The window is pinned to the bottom and stretched to full width, and its height fits the
		// rows.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private TextView row(String text, final View.OnClickListener listener) {
		TextView row = new TextView(mContext);
		row.setGravity(Gravity.CENTER);
		row.setHeight(mContext.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_stacked_max_height));
		row.setText(text);
		row.setTextColor(mContext.getResources().getColor(R.color.light_white));
		StateListDrawable background = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first state that
		// matches; the empty state array that follows matches any state, so it has to come last.
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF606060));
		background.addState(new int[0], new ColorDrawable(0xF0303030));
		row.setBackground(background);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// The sheet is dismissed after the listener runs, even when there is no listener.
				dismiss();
			}
		});
		return row;
	}
}

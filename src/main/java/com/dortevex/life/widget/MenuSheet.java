/*
 * Dialog listing menu rows added before it is shown, each an icon plus a label, separated by
 * one-pixel grey lines. Labels keep insertion order in mItemKeys, and mItems looks each one up by
 * label. For this reason addMenuItem calls must come before onCreate builds the views. Two items
 * with the same label produce two rows that both use the last entity stored for that label.
 * Tapping a row calls that entity's listener and then dismisses the dialog.
 */
package com.dortevex.life.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuSheet extends Dialog {
	private Context mContext;

	/**
	 * Insertion order of labels; mItems maps each label to its entity.
	 */
	private List<String> mItemKeys = new ArrayList<String>();
	private HashMap<String, MenuEntity> mItems = new HashMap<String, MenuEntity>();
	
	private HashMap<String, MenuEntity> mItem = new HashMap<String, MenuEntity>();

	// 宽度的padding像素
	private int mWindowPadding;

	// 类目的padding像素
	private int mMenuItemLayoutPadding;

	// 行高
	private int mRowHeight;
	
	//控件宽度
	private int mWidth;

	public MenuSheet(Context context) {
		super(context, R.style.ActionSheetDialog);
		mContext = context;
		mWindowPadding = context.getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		mMenuItemLayoutPadding = context.getResources()
				.getDimensionPixelSize(R.dimen.menu_padding);
		mRowHeight = context.getResources().getDimensionPixelSize(
				R.dimen.abc_action_bar_stacked_max_height);
		// The width is captured once at construction and used for the dialog content.
		mWidth = Util.getScreenWidth(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		LinearLayout contentView = new LinearLayout(mContext);
		contentView.setPadding(mWindowPadding, 0, mWindowPadding, 0);
		contentView.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(contentView, lp);

		// With no items, the dialog shows only the padded, empty container.
		if (mItemKeys.size() > 0) {
			LinearLayout contentLayout = new LinearLayout(mContext);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.setPadding(0, mMenuItemLayoutPadding, 0,
					mMenuItemLayoutPadding);

			final int count = mItemKeys.size();

			// 图像标准化尺寸
			ViewGroup.LayoutParams imageLp = new ViewGroup.LayoutParams(
					Util.dip2px(mContext, 28), Util.dip2px(mContext, 28));
			for (int i = 0; i < count; i++) {
				LinearLayout itemLayout = new LinearLayout(mContext);
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemLayout.setGravity(Gravity.CENTER_VERTICAL);
				itemLayout.setPadding(Util.dip2px(mContext, 12), 0,
						Util.dip2px(mContext, 12), 0);
				final String item = mItemKeys.get(i);
				MenuEntity menu = mItems.get(item);

				// 图标
				ImageView iamgeView = new ImageView(mContext);
				iamgeView.setLayoutParams(imageLp);
				// Any exception while setting the icon is caught and printed, so the row is still
				// added with its text.
				try {
				iamgeView.setImageResource(menu.resId);
				} catch (Exception e) {
				e.printStackTrace();
				}
				itemLayout.addView(iamgeView);

				TextView textView = new TextView(mContext);
				textView.setHeight(mRowHeight);
				textView.setText(item);
				textView.setTextColor(mContext.getResources().getColor(R.color.light_white));
				itemLayout
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Looks the entity up again by label at click time, then runs its
								// listener before dismissing.
								mItems.get(item).listener.onClick(v);
								dismiss();
							}
						});
				ViewGroup.LayoutParams textLp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				itemLayout.addView(textView);
				contentLayout.addView(itemLayout);
				// 添加分割线
				if (i != count - 1) {
					iamgeView = new ImageView(mContext);
					iamgeView.setBackgroundColor(Color.GRAY);
					ViewGroup.LayoutParams imagelp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 1);
					contentLayout.addView(iamgeView, imagelp);        
				}
			}contentView.addView(contentLayout);
		}
	}
	

	public void addMenuItem(String text, MenuEntity menuEntity) {
		mItemKeys.add(text);
		mItems.put(text, menuEntity);
	}
	
	/**
	 * The label is resolved from a string resource and then used as the lookup key.
	 */
	public void addMenuItem(int resId, MenuEntity menuEntity) {
		String text = mContext.getResources().getString(resId);
		mItemKeys.add(text);
		mItems.put(text, menuEntity);
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing sheet, as in sheet.new
	 * MenuEntity().
	 */
	public class MenuEntity {
		public int resId;
		public String text;
		public View.OnClickListener listener;
	}

}

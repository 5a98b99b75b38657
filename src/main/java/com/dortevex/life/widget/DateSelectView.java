/*
 * Dialog anchored to the bottom of the screen, with three cyclic wheels for year, month and day,
 * whose choice is read back as a yyyy-MM-dd string. onCreate inflates the layout and wires OK and
 * cancel so each calls its listener and then dismisses. It then seeds the wheels from
 * defaultStrDate, so setDefaultStrDate has to be called before the dialog is first shown. A shared
 * Calendar follows scroll results so the day wheel can be rebuilt with the right month length,
 * while getCurrentSelectedDate reads the wheels directly.
 */
package com.dortevex.life.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortevex.life.R;
import com.dortevex.life.util.Util;

import java.util.Calendar;
import java.util.Date;

public class DateSelectView extends Dialog{
	private Context mContext;

	private View contentView;

	private View.OnClickListener mOkClickListener;
	private String mOkText;

	private View.OnClickListener mCancelClickListener;

	// 宽度的padding像素
	private int mWindowPadding;

	// 类目的padding像素
	private int mMenuItemLayoutPadding;

	// 行高
	private int mRowHeight;
	
	/**
	 * Parsed with the pattern yyyy-MM-dd in onCreate.
	 */
	private String defaultStrDate;
	
	public DateSelectView(Context context) {
		super(context, R.style.ActionSheetDialog);
		mContext = context;
		mWindowPadding = context.getResources().getDimensionPixelSize(
				R.dimen.activity_horizontal_margin);
		mMenuItemLayoutPadding = context.getResources()
				.getDimensionPixelSize(R.dimen.menu_padding);
		mRowHeight = context.getResources().getDimensionPixelSize(
				R.dimen.abc_action_bar_stacked_max_height);
	}

	public void setDefaultStrDate(String defaultStrDate) {
		this.defaultStrDate = defaultStrDate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setGravity(Gravity.BOTTOM);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		contentView = LayoutInflater.from(mContext)
				.inflate(R.layout.layout_date_selected, null);
		// Full screen width, with height wrapping the inflated layout.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(contentView, lp);
		
		contentView.findViewById(R.id.cancelTextView).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCancelClickListener != null) {
					mCancelClickListener.onClick(v);
				}
				dismiss();
			}
		});
		
		contentView.findViewById(R.id.okTextView).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOkClickListener != null) {
					mOkClickListener.onClick(v);
				}
				dismiss();
			}
		});
		
		// The Calendar must exist before initDateView, which reads it to seed the wheels with
		// today's values.
		mCalendar = Calendar.getInstance();
		initDateView();
		
		// The default date then replaces today. The year index is the year minus 1900, the month
		// index is Calendar's zero-based month, and the day index is the day minus one.
		Date date = Util.StrToDate(defaultStrDate, "yyyy-MM-dd");
		mCalendar.setTime(date);
		mYearWheelView.setCurrentItem(mCalendar.get(Calendar.YEAR)-1900);
		mMonthWheelView.setCurrentItem(mCalendar.get(Calendar.MONTH));//日历类中月份显示会比实际小1
		// The day wheel is rebuilt because the default date's month can be a different length from
		// the current month.
		initWheel(mDayWheelView, "日", mCalendar.get(Calendar.DAY_OF_MONTH)-1, 1, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	
	private Calendar mCalendar;
	private WheelView mYearWheelView;
	private WheelView mMonthWheelView;
	private WheelView mDayWheelView;
	
	private void initDateView() {
		mYearWheelView = (WheelView) contentView.findViewById(R.id.yearWheelView);
		mMonthWheelView = (WheelView) contentView.findViewById(R.id.monthWheelView);
		mDayWheelView = (WheelView) contentView.findViewById(R.id.dayWheelView);
		
		// Each index is an offset from startNum. Year value = 1900 + index. Calendar month 0 maps
		// to index 0, which shows label 1.
		initWheel(mYearWheelView, "年", mCalendar.get(Calendar.YEAR)-1900, 1900, 2050);
		initWheel(mMonthWheelView, "月", mCalendar.get(Calendar.MONTH), 1, 12);
		initWheel(mDayWheelView, "日", mCalendar.get(Calendar.DAY_OF_MONTH)-1, 1, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		mYearWheelView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Reads the displayed label, not the index, to get the year number.
				mCalendar.set(Calendar.YEAR, Integer.parseInt(mYearWheelView.getAdapter().getItem(mYearWheelView.getCurrentItem())));
			}
		});
		
		mMonthWheelView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The day is reset to 1 first so the month change cannot roll over. For example,
				// day 31 moved into a 30-day month would spill into the following month and change
				// getActualMaximum.
				mCalendar.set(Calendar.DAY_OF_MONTH, 1);
				// The label minus one converts back to Calendar's zero-based month. The day wheel
				// is then rebuilt for that month's length and reset to index 0, which is day 1.
				mCalendar.set(Calendar.MONTH, Integer.parseInt(mMonthWheelView.getAdapter().getItem(mMonthWheelView.getCurrentItem()))-1);
				//再次刷新天数
                initWheel(mDayWheelView, "日", 0, 1, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				
			}
		});
		
		mDayWheelView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Keeps the Calendar's day in step with the wheel label.
				mCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(mDayWheelView.getAdapter().getItem(mDayWheelView.getCurrentItem())));
			}
		});
		
		
	}
	

	/**
	 * Sets sizing fields directly on the wheel, makes it cyclic, and installs a numeric adapter
	 * from startNum to endNum. curItem is an index offset from startNum, not a value.
	 */
	public void initWheel(WheelView wheel, String lab,int curItem, int startNum, int endNum) {
		//curItem为当前指定的下表
        wheel.ADDITIONAL_ITEM_HEIGHT = Util.dip2px(mContext, 25);
        wheel.TEXT_SIZE = Util.dip2px(mContext, 16);
        wheel.TEXT_SIZE_CURRENT= Util.dip2px(mContext, 24);
        wheel.LABLE_SIZE_CURRENT= Util.dip2px(mContext, 16);
        
        wheel.setCyclic(true);
        wheel.setLabel(lab);// 这里添加相对应的单位
        wheel.setAdapter(new NumericWheelAdapter(startNum, endNum));
        wheel.setCurrentItem(curItem);
    }
	
	/**
	 * Zero-pads month and day to two digits, so month 3 and day 7 give <year>-03-07. The year
	 * label is used as shown.
	 */
	public String getCurrentSelectedDate(){
		String month = mMonthWheelView.getAdapter().getItem(mMonthWheelView.getCurrentItem());
		String day = mDayWheelView.getAdapter().getItem(mDayWheelView.getCurrentItem());
		if(Integer.parseInt(month)<10){
			month = "0"+month;
		}
		if(Integer.parseInt(day)<10){
			day = "0"+day;
		}
		
		String date = mYearWheelView.getAdapter().getItem(mYearWheelView.getCurrentItem()) + "-"+month+"-"+day;
		return date;
	}
	

	/**
	 * The listener runs before the dialog dismisses itself.
	 */
	public void setOkButton(String ok, View.OnClickListener listener) {
		mOkText = ok;
		mOkClickListener = listener;
	}

	public void setOkButton(int resId, View.OnClickListener listener) {
		mOkText = mContext.getResources().getString(resId);
		mOkClickListener = listener;
	}
	
	

}

/*
 * Province, city and district picker dialog backed by an SQLite "address" table in which each row
 * points to its parent through parent_id and is identified by region_id. onCreate binds the three
 * NumberPickers, sets the window behaviour, then initProvinceSpinner loads provinces and cascades
 * into initCitySpinner and initDistrictSpinner. A value change on a picker reloads the levels
 * below it and rewrites the target TextView with the joined names. The chosen names live in the
 * public mFinal fields, and the constructor's preset names preselect matching rows. OK and Cancel
 * only call the DialogClickListener, which decides what to do with the dialog.
 */
package com.dortevex.life.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.life.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区三级联动选择对话框
 * 
 */
public class CustomerAddressDialog extends Dialog implements 
	NumberPicker.OnValueChangeListener,NumberPicker.OnScrollListener,NumberPicker.Formatter,View.OnClickListener{
	//省
	private NumberPicker mProvinceNumberPicker;
	//市
	private NumberPicker mCityNumberPicker;
	//区
	private NumberPicker mDistrictNumberPicker;

	//省集合
	private String [] mProvince;
	//市集合
	private String [] mCity;
	//区集合
	private String [] mDistyict;

	//省集合对象
	private List<CustomerSpinnerItem> mProvinceList;
	//市集合对象
	private List<CustomerSpinnerItem> mCityList;
	//区集合对象
	private List<CustomerSpinnerItem> mDistrictList;
	/** 确定按钮 */
	private Button mOkButton;
	/**取消按钮 */
	private Button mCancelButton;
	private SQLiteDatabase mSQLiteDb;
	private CustomerDBManager mDBManager;
	/** 显示所选地址的控件 */
	private TextView mProvinceTextView;
	/** 最终的省份 */
	public String mFinalProvince;
	/** 最终的城市 */
	public String mFinalCity;
	/** 最终的区 */
	public String mFinalDistrict;
	private DialogClickListener listener;
	/**
	 * Make the extra city or district reload inside the province and city loaders happen only on
	 * their first run.
	 */
	private boolean isCity = true;
	private boolean isDistrict = true;
	private Context context;
	
	/**
	 * Preset names from the constructor; each is set to null only when a matching row is found, so
	 * an unmatched name stays and is applied again on every reload of that level.
	 */
	private String province;
	private String city;
	private String district;

	/**
	 * Leaves context, the preset names, the target view and the listener unset.
	 */
	public CustomerAddressDialog(Context context) {
		super(context);
	}

	public CustomerAddressDialog(Context context, int theme,String province,String city,String district,
			TextView textView,DialogClickListener listener) {
		super(context,theme);
		this.context = context;
		this.province = province;
		this.city = city;
		this.district = district;
		this.listener = listener;
		mProvinceTextView = textView;
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_selector_popuwindow);

		initview();
		initDialog(context);
		initProvinceSpinner();
	}
	
	 private void initview(){
		mProvinceNumberPicker = (NumberPicker) findViewById(R.id.provinceNumberPicker);
		mCityNumberPicker = (NumberPicker) findViewById(R.id.cityNumberPicker);
		mDistrictNumberPicker = (NumberPicker) findViewById(R.id.districtNumberPicker);
		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		mProvinceNumberPicker.setFormatter(this);
		mCityNumberPicker.setFormatter(this);
		mDistrictNumberPicker.setFormatter(this);

		mProvinceNumberPicker.setOnValueChangedListener(this);
		mCityNumberPicker.setOnValueChangedListener(this);
		mDistrictNumberPicker.setOnValueChangedListener(this);

		mProvinceNumberPicker.setOnScrollListener(this);
		mCityNumberPicker.setOnScrollListener(this);
		mDistrictNumberPicker.setOnScrollListener(this);
	}
	 
	 @Override
	public String format(int value) {
		return null;
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		switch (scrollState) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
			switch (view.getId()) {
			case R.id.provinceNumberPicker:
				break;
			case R.id.cityNumberPicker:
				break;
			case R.id.districtNumberPicker:
				break;

			default:
				break;
			}
			break;
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
			break;
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		default:
			break;
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		switch (picker.getId()) {
		case R.id.provinceNumberPicker:
			// Changing the province reloads cities, which also reloads districts, so mFinalCity
			// and mFinalDistrict already describe the new lists when the text is built.
			mFinalProvince = mProvinceList.get(newVal).getName().trim();
			String pcode = mProvinceList.get(newVal).getPcode();
			initCitySpinner(pcode);
			// An empty district list means the chosen region has no districts, so the district
			// name is dropped and only province plus city is shown.
			if(mDistrictList.size()>0){
				mProvinceTextView.setText(mFinalProvince + mFinalCity + mFinalDistrict);
			}else{
				mFinalDistrict = null;
				mProvinceTextView.setText(mFinalProvince + mFinalCity);
			}
			break;
		case R.id.cityNumberPicker:
			mFinalCity = mCityList.get(newVal).getName().trim();
			String cityCode = mCityList.get(newVal).getPcode();
			initDistrictSpinner(cityCode);
			if(mDistrictList.size()>0){
				mProvinceTextView.setText(mFinalProvince + mFinalCity + mFinalDistrict);
			}else{
				mFinalDistrict = null;
				mProvinceTextView.setText(mFinalProvince + mFinalCity);
			}
			break;
		case R.id.districtNumberPicker:
			// The size check also keeps get(newVal) from running on an empty list, which can
			// happen because the picker keeps its old range when a city has no districts.
			if(mDistrictList.size()>0){
				mFinalDistrict = mDistrictList.get(newVal).getName().trim();
				mProvinceTextView.setText(mFinalProvince + mFinalCity + mFinalDistrict);
			}else{
				mFinalDistrict = null;
				mProvinceTextView.setText(mFinalProvince + mFinalCity);
			}
			break;

		default:
			break;
		}
	}
	 
	private void initProvinceSpinner() {

		mDBManager = new CustomerDBManager(context);
		mDBManager.openDatabase();
		mSQLiteDb = mDBManager.getDatabase();
		mProvinceList = new ArrayList<CustomerSpinnerItem>();
		
		//查找省
		String sql = "select * from address where parent_id='1'";
		// Province rows are the ones whose parent_id is '1'.
		Cursor cursor = mSQLiteDb.rawQuery(sql, null);
		cursor.moveToFirst();
		String code;
		String name;
		try {
			// 指针移动到最后一条之后停止
			while (!cursor.isAfterLast()) {
				code = cursor.getString(cursor.getColumnIndex("region_id"));
				// The name is read from column index 2 as raw bytes and decoded as UTF-8, so it
				// depends on the column order returned by select *.
				byte[] in = cursor.getBlob(2);		
				name = new String(in, "UTF-8");
				CustomerSpinnerItem myListItem = new CustomerSpinnerItem();
				myListItem.setName(name);
				myListItem.setPcode(code);
				mProvinceList.add(myListItem);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.close();

		mDBManager.closeDatabase();
		mSQLiteDb.close();
		
		mProvince = new String[mProvinceList.size()];
		for (int i = 0; i < mProvinceList.size(); i++) {
			mProvince[i] = mProvinceList.get(i).getName();
		}
		mProvinceNumberPicker.setDisplayedValues(mProvince);
		mProvinceNumberPicker.setMaxValue(mProvince.length - 1);
		mProvinceNumberPicker.setMinValue(0);
		
		// If the preset province is not found, index 0 is shown while mFinalProvince still holds
		// the preset text.
		int selection = 0;
		if(province!=null){
			mFinalProvince = province;
			for (int i = 0; i < mProvinceList.size(); i++) {
				if(mProvinceList.get(i).getName().trim().equalsIgnoreCase(province)){
					selection = i;
					province = null;
					break;
				}
			}
			mProvinceNumberPicker.setValue(selection);
		}else{
			mFinalProvince = mProvinceList.get(0).getName().trim();
		}
		
		if(isCity){
			// Builds the city level for the selected province; isCity limits this to the first
			// load.
			initCitySpinner(mProvinceList.get(selection).getPcode());
			isCity = false;
		}
	}

	// 初始化市
	public void initCitySpinner(String pcode) {

		mDBManager = new CustomerDBManager(context);
		mDBManager.openDatabase();
		mSQLiteDb = mDBManager.getDatabase();

		mCityList = new ArrayList<CustomerSpinnerItem>();
		String code;
		String name;
		Cursor cursor = null;
		try {
			// 查询上级为pcode的市
			String sql = "select * from address where parent_id=?";
			cursor = mSQLiteDb.rawQuery(sql, new String[]{pcode});
			cursor.moveToFirst();
			// 指针移动在最后一条的时候停止
			while (!cursor.isLast()) {
				code = cursor.getString(cursor.getColumnIndex("region_id"));
				byte[] in = cursor.getBlob(2);
				name = new String(in, "utf-8");
				 
				CustomerSpinnerItem myListItem = new CustomerSpinnerItem();
				myListItem.setName(name);
				myListItem.setPcode(code);
				mCityList.add(myListItem);
				cursor.moveToNext();
			}
			code = cursor.getString(cursor.getColumnIndex("region_id"));
			byte[] in = cursor.getBlob(2);
			name = new String(in, "utf-8");

			CustomerSpinnerItem myListItem = new CustomerSpinnerItem();
			myListItem.setName(name);
			myListItem.setPcode(code);
			mCityList.add(myListItem);
		} catch (Exception e) {
		}
		if (cursor != null) {
			cursor.close();
		}
		mDBManager.closeDatabase();
		mSQLiteDb.close();

		// 将列表转为数组
		mCity = new String[mCityList.size()];
		for (int i = 0; i < mCityList.size(); i++) {
			mCity[i] = mCityList.get(i).getName();
		}
		try {
			// If setting the range before the displayed values throws, the catch applies the same
			// values in the opposite order.
			mCityNumberPicker.setMinValue(0);
			mCityNumberPicker.setMaxValue(mCity.length - 1);
			mCityNumberPicker.setDisplayedValues(mCity);
			// Districts load here for city 0 on every call; the reload below switches them to the
			// selected city only on the first run.
			initDistrictSpinner(mCityList.get(0).getPcode());
		} catch (Exception e) {
			mCityNumberPicker.setDisplayedValues(mCity);
			mCityNumberPicker.setMaxValue(mCity.length - 1);
			mCityNumberPicker.setMinValue(0);
			initDistrictSpinner(mCityList.get(0).getPcode());
		}
		
		int selection = 0;
		if(city!=null){
			mFinalCity = city;
			for (int i = 0; i < mCityList.size(); i++) {
				if(mCityList.get(i).getName().trim().equalsIgnoreCase(city)){
					selection = i;
					city = null;
					break;
				}
			}
			mCityNumberPicker.setValue(selection);
		}else{
			mFinalCity = mCityList.get(0).getName().trim();
			mCityNumberPicker.setValue(0);
		}
		
		// city is null when the preset matched or no preset was given; an unmatched preset skips
		// this reload.
		if(isDistrict && city==null){
			initDistrictSpinner(mCityList.get(selection).getPcode());
			isDistrict = false;
		}
	}

	// 初始化区
	public void initDistrictSpinner(String pcode) {

		mDBManager = new CustomerDBManager(context);
		mDBManager.openDatabase();
		mSQLiteDb = mDBManager.getDatabase();

		mDistrictList = new ArrayList<CustomerSpinnerItem>();
		String code;
		String name;
		Cursor cursor = null;
		try {
			// 查询上级为pcode的区
			String sql = "select * from address where parent_id=?";
			cursor = mSQLiteDb.rawQuery(sql, new String[]{pcode});
			cursor.moveToFirst();
			// 指针移动在最后一条的时候停止
			while (!cursor.isLast()) {
				code = cursor.getString(cursor.getColumnIndex("region_id"));
				byte[] in = cursor.getBlob(2);
				name = new String(in, "utf-8");

				 
				CustomerSpinnerItem myListItem = new CustomerSpinnerItem();
				myListItem.setName(name);
				myListItem.setPcode(code);
				mDistrictList.add(myListItem);
				cursor.moveToNext();
			}
			code = cursor.getString(cursor.getColumnIndex("region_id"));
			byte[] in = cursor.getBlob(2);
			name = new String(in, "utf-8");

			CustomerSpinnerItem myListItem = new CustomerSpinnerItem();
			myListItem.setName(name);
			myListItem.setPcode(code);
			mDistrictList.add(myListItem);
		} catch (Exception e) {
		}
		if (cursor != null) {
			cursor.close();
		}
		mDBManager.closeDatabase();
		mSQLiteDb.close();

		// 将列表转为数组
		mDistyict = new String[mDistrictList.size()];
		for (int i = 0; i < mDistrictList.size(); i++) {
			mDistyict[i] = mDistrictList.get(i).getName();
		}
		try {
			// For an empty district list the maximum becomes -1, which NumberPicker rejects; the
			// catch then does nothing, so the picker keeps its previous values.
			mDistrictNumberPicker.setMinValue(0);
			mDistrictNumberPicker.setMaxValue(mDistyict.length - 1);
			mDistrictNumberPicker.setDisplayedValues(mDistyict);
		} catch (Exception e) {
			if(mDistyict.length>0){
				mDistrictNumberPicker.setDisplayedValues(mDistyict);
				mDistrictNumberPicker.setMaxValue(mDistyict.length - 1);
				mDistrictNumberPicker.setMinValue(0);
			}
		}
		
		int selection = 0;
		// A preset district is copied into mFinalDistrict even if no row matches it, and index 0
		// is then selected.
		if(district!=null){
			mFinalDistrict = district;
			for (int i = 0; i < mDistrictList.size(); i++) {
				if(mDistrictList.get(i).getName().trim().equalsIgnoreCase(district)){
					selection = i;
					district = null;
					break;
				}
			}
			mDistrictNumberPicker.setValue(selection);
		}else if(mDistrictList.size()>0){
			mFinalDistrict = mDistrictList.get(0).getName().trim();
			mDistrictNumberPicker.setValue(0);
		}
		// On the first build, districts load before mFinalCity is set, so the preset city string
		// is used for the text instead.
		if(mFinalCity ==null){
			mProvinceTextView.setText(mFinalProvince + city + mFinalDistrict);
		}else{
			mProvinceTextView.setText(mFinalProvince + mFinalCity + mFinalDistrict);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			// Neither button dismisses the dialog itself; the listener receives it and decides.
			listener.onRightBtnClick(this);
			break;
		case R.id.cancelButton:
			listener.onLeftBtnClick(this);
			break;
		default:
			break;
		}
	}
	
    public interface DialogClickListener{
    	/**
         * 确定
         * @param dialog 当前对话框
         */
        void onRightBtnClick(Dialog dialog);
        /**
         * 取消
         */
        void onLeftBtnClick(Dialog dialog);

    }
    
    private void initDialog(Context context){
    	// Touching outside does not close the dialog; the Back key below closes it on its first
    	// press and ignores auto-repeat events.
    	this.setCanceledOnTouchOutside(false);
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				  if (keyCode == KeyEvent.KEYCODE_BACK
			                && event.getRepeatCount() == 0) {
			            dialog.dismiss();
			            return true;
			        }
			        return false;
			}
		});		
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Integer division runs first, e.g. a 1080-pixel display gives 1080 / 6 * 5 = 900 and a
		// 1000-pixel one gives 166 * 5 = 830.
		lp.width = display.getWidth() / 6 * 5;
		getWindow().setAttributes(lp);
	}
}

/*
 * Shows and edits the signed-in user's profile: name, street, community, detailed address, phone,
 * province/city/district, map coordinate, ID number, and front and back ID-card photos. onCreate
 * builds the photo URLs from the username, displays them, and fills the form through getUserInfo,
 * which also sets isAuthIdCard when the server already holds an ID number. The done button checks
 * the fields; if the ID is not yet authenticated it calls WebService.authIdCard first, then
 * upDateInfo, which sends everything and closes the screen on success. The region, coordinate and
 * photos come back from a dialog and from two child screens, and their values are kept in fields
 * that are read at submit time.
 */
package com.dortevex.life.customer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.IDCardValidate;
import com.dortevex.life.util.ImageLoaderUtil;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class CustomerInfoActivity extends NavigationBarActivity implements View.OnClickListener {

	/**
	 * Request code for the map screen; onActivityResult matches it to read the picked coordinate.
	 */
	public static final int ADDRESS_CODE = 200;//跳转到地图的 requestCode
	// 返回到地图activity  key
	public static String LONGITUDE = "longitude";
	public static String LATITUDE = "latitude";

    /**
     * Kept as a field so the confirm callback can read the dialog's chosen province, city and
     * district after it closes.
     */
    private CustomerAddressDialog mAddressDialog;

	private EditText mNameEditText;
    private EditText mStreetEditText;
    private EditText mCommunityEditText;
    private EditText mAddressEditText;
	private EditText mPhoneEditText;
	private EditText mCoordinateEditText;
    private EditText mIDCardEditText;
	private TextView mMyAddressTextView;
	private ImageView mIdCardPositiveImageView;
	private ImageView mIdCardNegativeImageView;
    private ImageView mIdCardPositiveSelectImageView;
    private ImageView mIdCardNegativeSelectorImageView;
    private ImageView mErrorImageView;


    /**
     * Current user; its username keys every web call and forms part of the photo URL path.
     */
    private User mUser;
	/**
	 * Region chosen in the dialog or loaded from the server; all three must be non-empty before a
	 * submit is allowed.
	 */
	private String mProvince;
	private String mCity;
	private String mDistrict;
    /**
     * Coordinate as strings; null until loaded or picked, and sent as "0" when missing.
     */
    private String mLongitude;
    private String mLatitude;
    /**
     * Server paths of the two ID photos, built once in onCreate.
     */
    private String mIdCardPositiveUrl;
    private String mIdCardNegativeUrl;
    /**
     * Latest ID text; it is read again from the field at submit.
     */
    private String mIdCard;
    private MyProgressDialog mProgressDialog;

    /**
     * Becomes true only when the server returns a stored ID number, and any edit of the ID field
     * resets it.
     */
    private boolean isAuthIdCard = false;//身份证是否已认证，为 false 时提交前先认证

    /**
     * Re-checks the ID on every edit and shows mErrorImageView when the validator does not return
     * its pass text.
     */
    private TextWatcher IDChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change, including the setText in getUserInfo, marks the ID as unauthenticated so
            // that submit runs server authentication again.
            isAuthIdCard = false;
            if(s.length() > 0){
                mIdCard = s.toString();
                try{
                    // The validator may throw; the catch leaves the error icon as it was.
                    if(IDCardValidate.IDCardValidate(s.toString()).equalsIgnoreCase("正确")){
                        mErrorImageView.setVisibility(View.GONE);
                    }
                    else{
                        mErrorImageView.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            else{
                // An empty field hides the icon instead of flagging it, and drops the stored
                // value.
                mErrorImageView.setVisibility(View.GONE);
                mIdCard = null;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_info_normal);

        // Must run before initview, which puts the username into the phone field.
        mUser = User.get(this);
        // The right button calls onRightButtonClick, which is the submit.
        setRightButtonText(R.string.action_done);

		initview();
        //初始化身份证图片地址
        String url = "http://" + getString(R.string.xmpp_host) + "/resources/fileupload/userbaseinfo/";
        mIdCardPositiveUrl = url + mUser.getUsername() + "/idfrontside.png";
        mIdCardNegativeUrl = url + mUser.getUsername() + "/idreverseside.png";

        ImageLoaderUtil.imageLoader.getDiskCache();
        ImageLoaderUtil.imageLoader.getMemoryCache();
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,mIdCardPositiveUrl,mIdCardPositiveImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,mIdCardNegativeUrl,mIdCardNegativeImageView);

        // Asynchronous fetch; its result overwrites the form fields, including the phone that
        // initview set.
        getUserInfo();
	}

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Binds the views, prefills the phone with the username, and wires the four photo views and
     * the ID watcher.
     */
    private void initview(){
		mNameEditText = (EditText) findViewById(R.id.nameEditText);
		mStreetEditText = (EditText) findViewById(R.id.streetEditText);
        mCommunityEditText = (EditText) findViewById(R.id.communityEditText);
        mAddressEditText = (EditText) findViewById(R.id.addressEditText);
		mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
		mCoordinateEditText = (EditText) findViewById(R.id.coordinateEditText);
        mIDCardEditText = (EditText) findViewById(R.id.IDCardEditText);
		mMyAddressTextView = (TextView) findViewById(R.id.myAddressTextView);
        mIdCardPositiveImageView = (ImageView) findViewById(R.id.idCardPositive);
        mIdCardNegativeImageView = (ImageView) findViewById(R.id.idCardNegative);
		mIdCardPositiveSelectImageView = (ImageView) findViewById(R.id.idCardPositiveSelect);
		mIdCardNegativeSelectorImageView = (ImageView) findViewById(R.id.idCardNegativeSelector);
        mErrorImageView = (ImageView) findViewById(R.id.errorImageView);


        mPhoneEditText.setText(mUser.getUsername());

		mIdCardPositiveImageView.setOnClickListener(this);
		mIdCardNegativeImageView.setOnClickListener(this);
		mIdCardPositiveSelectImageView.setOnClickListener(this);
		mIdCardNegativeSelectorImageView.setOnClickListener(this);

        // The watcher is attached here, so the later setText on the ID field in getUserInfo also
        // triggers it.
        mIDCardEditText.addTextChangedListener(IDChangedListener);
	}

	/**
	 * A photo and its select icon open the same upload screen; EXTRA_TYPE tells it which side, and
	 * the same string comes back as "result" in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.idCardPositiveSelect:
			case R.id.idCardPositive:
				Intent itP = new Intent(this,CustomerUpdatePhotoActivity.class);
				itP.putExtra("com.dortevex.EXTRA_TYPE","idfrontside");
                itP.putExtra("com.dortevex.EXTRA_ICON",mIdCardPositiveUrl);
				startActivityForResult(itP,CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
				break;
			case R.id.idCardNegative:
			case R.id.idCardNegativeSelector:
				Intent itN = new Intent(this,CustomerUpdatePhotoActivity.class);
				itN.putExtra("com.dortevex.EXTRA_TYPE","idreverseside");
                itN.putExtra("com.dortevex.EXTRA_ICON",mIdCardNegativeUrl);
				startActivityForResult(itN,CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
				break;
			default:
				break;
		}
	}
	//完成按钮
	@Override
	protected void onRightButtonClick(View v) {
        // Values are trimmed and captured as finals so the async callbacks can pass them to
        // upDateInfo.
        final String name = mNameEditText.getText().toString().trim();
        final String address = mAddressEditText.getText().toString().trim();
        final String phone = mPhoneEditText.getText().toString().trim();
        final String street = mStreetEditText.getText().toString().trim();
        final String community = mCommunityEditText.getText().toString().trim();
        mIdCard = mIDCardEditText.getText().toString().trim();

        // Checks run in this order and only the first empty field is reported; nothing is sent
        // until all of them pass.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplication(),R.string.customer_input_name,Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mIdCard)) {
            Toast.makeText(getApplication(),R.string.customer_input_id_number,Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(address)) {
            Toast.makeText(getApplication(),R.string.customer_input_detailed_address,Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getApplication(),R.string.bluetooth_input_phone_number,Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity) || TextUtils.isEmpty(mDistrict)) {
            Toast.makeText(getApplication(),R.string.customer_choose_address,Toast.LENGTH_SHORT).show();
        } else {
            // 数据就绪
            mProgressDialog = MyProgressDialog.show(this);

            //进行身份认证
            if(!isAuthIdCard){
                // Unauthenticated ID: validate it locally, then ask the server to match the ID
                // number with the name before saving.
                try{
                    String errer = IDCardValidate.IDCardValidate(mIdCard);
                    if(errer.equalsIgnoreCase("正确")){
                        WebService.authIdCard(mUser.getUsername(), mIdCard,
                                name, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                // Only code 200 counts as a match; any other code dismisses the
                                // progress dialog and reports an invalid ID.
                                if (response.optInt("code") == 200) {

                                    // upDateInfo is posted to the UI thread; the progress dialog
                                    // stays open until its callbacks close it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            upDateInfo(name,phone,street,community,address);
                                        }
                                    });

                                } else {
                                    if (mProgressDialog != null){
                                        mProgressDialog.dismiss();
                                    }
                                    Toast.makeText(CustomerInfoActivity.this,R.string.customer_invalid_id_card,Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                if (mProgressDialog != null){
                                    mProgressDialog.dismiss();
                                }
                                Toast.makeText(CustomerInfoActivity.this,R.string.customer_id_authentication_failed,Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The JSON failure variant is routed to the string variant so that
                                // both failures share one dismiss-and-toast path.
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        });
                    }else{
                        if (mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                        // Shows the validator's own message text.
                        Toast.makeText(getApplication(),errer,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else{
                // Already authenticated (the server had an ID and the field has not been edited
                // since): only the local check runs, then the save happens directly.
                try{
                    String errer = IDCardValidate.IDCardValidate(mIdCard);
                    if(errer.equalsIgnoreCase("正确")){
                        upDateInfo(name,phone,street,community,address);
                    }else{
                        if (mProgressDialog != null){
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(getApplication(),errer,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
	}

    private void upDateInfo(String name,String phone,String street,String community,String address){
        // If either coordinate is missing, both become "0"; for example, a longitude of "116.4"
        // with a null latitude is sent as 0,0.
        if (mLongitude == null || mLatitude == null) {
            mLongitude = "0";
            mLatitude = "0";
        }

        // Arguments are positional: the nulls are fields this screen does not edit and "normal" is
        // a fixed value, so the order must match WebService.upDataUserInfo.
        WebService.upDataUserInfo(mUser.getUsername(), name, phone,
                 mProvince, mCity, mDistrict, null, null,
                street, null, community, null, null, null, null, address, "normal",
                mLongitude, mLatitude,mIdCard, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The dialog is dismissed before the code check, so it closes on both
                        // outcomes.
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        if (response.optInt("code") == 200) {
                            Toast.makeText(getApplication(),R.string.customer_submission_success,Toast.LENGTH_SHORT).show();
                            // The screen closes only after the server accepts the save; on failure
                            // the form stays so the user can retry.
                            finish();
                        } else {
                            Toast.makeText(getApplication(),R.string.customer_submission_failure,Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        Toast.makeText(getApplication(),R.string.customer_submission_failure,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routed to the string variant so both failure callbacks dismiss and toast
                        // the same way.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
    }
	// 获取 地理位置
	public void onLocationClick(View v) {
		// The result arrives in onActivityResult under ADDRESS_CODE.
		Intent it = new Intent(this,CustomerBaiDuMapActivity.class);
		startActivityForResult(it,ADDRESS_CODE);
	}	
	//取消按钮
	public void onCancelClick(View v) {
		finish();
	}
	//确认按钮
	public void onSureClick(View v) {
	}

	//省市区选择
	public void onAddressClick(View v) {

        // The dialog gets the current region and the address text view so it can start from the
        // existing selection.
        mAddressDialog = new CustomerAddressDialog(this, R.style.Theme_AppCompat_Light_Dialog,
                mProvince,mCity,mDistrict,mMyAddressTextView, new CustomerAddressDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                // Cancel: the text view is set again from the stored region, so what is shown
                // matches the fields.
                if (mProvince != null && !mProvince.equals("")) {
                    mMyAddressTextView.setText(mProvince +
                            mCity +
                            mDistrict);
                } else {
                    mMyAddressTextView.setText("");
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
                // Confirm: the dialog's final choice is copied into the fields the submit check
                // reads; the text view is not set here.
                mProvince = mAddressDialog.mFinalProvince;
                mCity = mAddressDialog.mFinalCity;
                mDistrict = mAddressDialog.mFinalDistrict;
            }
        });
        mAddressDialog.show();
	}
	
	private void getUserInfo(){
        // Fields are filled only when userbaseinfo exists and has a province; otherwise the form
        // keeps its defaults and the ID counts as unauthenticated.
        WebService.getUsetInfo(mUser.getUsername(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.isNull("userbaseinfo")) {
                        JSONObject object = response.optJSONObject("userbaseinfo");
                        if (!object.isNull("province")) {
                            mNameEditText.setText(object.optString("name"));
                            mStreetEditText.setText(object.optString("street"));
                            mCommunityEditText.setText(object.optString("community"));
                            mAddressEditText.setText(object.optString("address"));
                            mPhoneEditText.setText(object.optString("mobile"));

                            if(object.isNull("idcard")){
                                isAuthIdCard = false;
                            }else{
                                // setText fires IDChangedListener, which clears isAuthIdCard, so
                                // the flag must be set to true after this line.
                                mIDCardEditText.setText(object.optString("idcard"));
                                isAuthIdCard = true;
                            }

                            mProvince = object.optString("province");
                            mCity = object.optString("city");
                            mDistrict = object.optString("district");
                            final String longitude = object.optString("longitude");
                            final String latitude = object.optString("latitude");
                            // The coordinate is kept only when both are present and their integer
                            // parts are non-zero; for example, "116.4" gives 116 and is kept,
                            // while "0.5" gives 0, which leaves mLongitude null so the submit
                            // sends "0".
                            if (!object.isNull("longitude") && !object.isNull("latitude")) {
                                if (object.optInt("longitude") != 0 && object.optInt("latitude") != 0) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLongitude = longitude;
                                            mLatitude = latitude;
                                            // The separator is a full-width comma, the same as in
                                            // onActivityResult.
                                            mCoordinateEditText.setText(mLongitude + "，" + mLatitude);
                                        }
                                    });
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMyAddressTextView.setText(mProvince +
                                            mCity +
                                            mDistrict);
                                }
                            });
                        }else{
                            isAuthIdCard = false;
                        }

                    }else{
                        isAuthIdCard = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure changes nothing; the form stays in its initial state.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
	}
	/**
	 * startActivityForResult从其他 activity 结果返回调用的方法
	 * requestCode 对应于startActivityForResult方法中的第二个参数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled child screen leaves all state unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case ADDRESS_CODE:// 接收从地图返回的数据
					// -1 is used when the extra is absent, and it is then stored like any picked
					// value.
					double longitude = data.getDoubleExtra(LONGITUDE, -1);
					double latitude = data.getDoubleExtra(LATITUDE, -1);
                    mLongitude = Double.toString(longitude);
                    mLatitude = Double.toString(latitude);
					String coordinate = mLongitude + "，" + mLatitude;
					mCoordinateEditText.setText(coordinate);
					break;
				case CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE:
					String imagetype = data.getStringExtra("result");
                    // Reloads only the side the upload screen reports; any other result string
                    // changes nothing.
                    if(imagetype.equalsIgnoreCase("idfrontside")){
                        updateImage(mIdCardPositiveUrl,mIdCardPositiveImageView);
                    }else if(imagetype.equalsIgnoreCase("idreverseside")){
                        updateImage(mIdCardNegativeUrl,mIdCardNegativeImageView);
                    }
					break;
				default:
					break;
			}
		}
	}

    /**
     * Removes the URL from both caches before display, because the URL stays the same after an
     * upload and the cached copy would otherwise be shown.
     */
    private void updateImage(String imageurl,ImageView view){
        DiskCacheUtils.removeFromCache(imageurl, ImageLoaderUtil.imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(imageurl,ImageLoaderUtil.imageLoader.getMemoryCache());
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this,imageurl,view);
    }
}

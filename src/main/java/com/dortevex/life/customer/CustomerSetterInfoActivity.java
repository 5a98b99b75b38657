/*
 * Screen where a user enters name, phone, ID number, region and street address, and views or
 * replaces five verification photos for their account. onCreate builds per-user photo URLs from
 * the configured host, loads them, then asks WebService for the stored profile, which fills the
 * fields and sets isAuthIdCard. Tapping a photo opens CustomerUpdatePhotoActivity, and its result
 * evicts that URL from the image caches and reloads it. The done button checks the fields and
 * validates the ID number. When isAuthIdCard is cleared it also authenticates the number remotely;
 * it then posts the profile through updateInfo and closes on success. mProvince, mCity, mDistrict
 * and mIdCard are shared by the address dialog, the ID watcher and submission.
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

public class CustomerSetterInfoActivity extends NavigationBarActivity implements View.OnClickListener {

    private EditText mPhoneEditText, mNameEditText, mAddressEditText;
    private TextView mAddressTextView;
    private EditText mIDCardEditText;
    private ImageView mIdCardPositiveImageView, mIdCardNegativeImageView;
    private ImageView mMechanicImageView, mBusinessImageView, mStorefrontImageView;
    private ImageView mIdCardPositiveSelectImageView, mIdCardNegativeSelectorImageView;
    private ImageView mMechanicSelectorImageView, mBusinessSelectorImageView, mStorefrontSelectorImageView;
    private ImageView mErrorImageView;
    private CustomerAddressDialog mAddressDialog;
    /**
     * Region chosen in the address dialog or loaded from the server. Submission requires all three
     * to be non-empty, and the address view shows them joined without separators.
     */
    private String mProvince, mCity, mDistrict;
    /**
     * Holds the untrimmed text from IDChangedListener, or null once the field is empty.
     * onRightButtonClick overwrites it with the trimmed value before updateInfo sends it.
     */
    private String mIdCard;

    private User mUser;

    /**
     * Fixed per-user photo URLs. An upload keeps the same URL, so showing the new photo needs the
     * cache eviction in updateImage.
     */
    private String mIdCardPositiveUrl, mIdCardNegativeUrl;
    private String mMechanicUrl, mBusinessUrl, mStorefrontUrl;

    /**
     * Starts true and is cleared by getUserInfo, when the server has no base info, no
     * province or no ID number, or when the request fails, and by any edit of the ID number.
     * While true, submitting validates the ID number locally and skips remote authentication.
     * This includes the case where the server response has not arrived yet.
     */
    private boolean isAuthIdCard = true;

    /**
     * Shown once all fields pass the empty checks. It is dismissed on each failure toast and when
     * updateInfo's request completes.
     */
    private MyProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info_setter);
        mUser = User.get(this);
        setRightButtonText(R.string.action_done);
        initview();
        // Each photo URL is the host, a fixed folder, the username and a fixed file name; for user
        // "u1" it ends in ".../u1/idfrontside.png". The file stem equals the EXTRA_TYPE tag sent
        // in onClick.
        String imageUrl = "http://"+getString(R.string.xmpp_host)+"/resources/fileupload/userbaseinfo/";
        mIdCardPositiveUrl = imageUrl + mUser.getUsername() + "/idfrontside.png";
        mIdCardNegativeUrl = imageUrl + mUser.getUsername() + "/idreverseside.png";
        mMechanicUrl = imageUrl + mUser.getUsername() + "/techniciancertification.png";
        mBusinessUrl = imageUrl + mUser.getUsername() + "/businesslicense.png";
        mStorefrontUrl = imageUrl + mUser.getUsername() + "/storefront.png";

        ImageLoaderUtil.imageLoader.getDiskCache();
        ImageLoaderUtil.imageLoader.getMemoryCache();

        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mIdCardPositiveUrl, mIdCardPositiveImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mIdCardNegativeUrl, mIdCardNegativeImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mBusinessUrl, mBusinessImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mMechanicUrl, mMechanicImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mStorefrontUrl, mStorefrontImageView);
        // Started last, after the views exist, because its callback writes into the edit texts and
        // may clear isAuthIdCard.
        getUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored profile is fetched once, in onCreate, so returning from the photo screen
        // keeps the values on screen.
    }

    private void initview() {
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mAddressEditText = (EditText) findViewById(R.id.addressEditText);
        mAddressTextView = (TextView) findViewById(R.id.myAddressTextView);
        mIDCardEditText = (EditText) findViewById(R.id.IDCardEditText);
        mIdCardPositiveImageView = (ImageView) findViewById(R.id.idCardPositive);
        mIdCardPositiveSelectImageView = (ImageView) findViewById(R.id.idCardPositiveSelect);
        mIdCardNegativeImageView = (ImageView) findViewById(R.id.idCardNegative);
        mIdCardNegativeSelectorImageView = (ImageView) findViewById(R.id.idCardNegativeSelector);
        mMechanicImageView = (ImageView) findViewById(R.id.mechanic);
        mMechanicSelectorImageView = (ImageView) findViewById(R.id.mechanicSelector);
        mBusinessImageView = (ImageView) findViewById(R.id.business);
        mBusinessSelectorImageView = (ImageView) findViewById(R.id.businessSelector);
        mStorefrontImageView = (ImageView) findViewById(R.id.storefront);
        mStorefrontSelectorImageView = (ImageView) findViewById(R.id.storefrontSelector);
        mErrorImageView = (ImageView) findViewById(R.id.errorImageView);

        // Both the preview image and the selector icon of each photo are routed to onClick, which
        // treats them as the same action.
        mIdCardPositiveSelectImageView.setOnClickListener(this);
        mIdCardNegativeSelectorImageView.setOnClickListener(this);
        mMechanicSelectorImageView.setOnClickListener(this);
        mBusinessSelectorImageView.setOnClickListener(this);
        mStorefrontSelectorImageView.setOnClickListener(this);
        mIdCardPositiveImageView.setOnClickListener(this);
        mIdCardNegativeImageView.setOnClickListener(this);
        mMechanicImageView.setOnClickListener(this);
        mBusinessImageView.setOnClickListener(this);
        mStorefrontImageView.setOnClickListener(this);
        // Both fields start as the username as placeholders. getUserInfo replaces them only if it
        // finds a stored profile with a province.
        mPhoneEditText.setText(mUser.getUsername());
        mNameEditText.setText(mUser.getUsername());

        // Attached after the initial setText calls, so these don't clear isAuthIdCard. The later
        // programmatic setText in getUserInfo does fire it.
        mIDCardEditText.addTextChangedListener(IDChangedListener);
    }

    @Override
    public void onClick(View v) {
        // Each case passes a type tag and that photo's URL. The tag comes back in the "result"
        // extra and picks which view to refresh.
        switch (v.getId()) {
            case R.id.idCardPositive:
            case R.id.idCardPositiveSelect:
                Intent it = new Intent(this, CustomerUpdatePhotoActivity.class);
                it.putExtra("com.dortevex.EXTRA_TYPE", "idfrontside");
                it.putExtra("com.dortevex.EXTRA_ICON", mIdCardPositiveUrl);
                // All five photos share request code REQUEST_CODE_UPDATE; onActivityResult tells them
                // apart by the "result" extra instead.
                startActivityForResult(it, CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
                break;
            case R.id.idCardNegativeSelector:
            case R.id.idCardNegative:
                Intent it1 = new Intent(this, CustomerUpdatePhotoActivity.class);
                it1.putExtra("com.dortevex.EXTRA_TYPE", "idreverseside");
                it1.putExtra("com.dortevex.EXTRA_ICON", mIdCardNegativeUrl);
                startActivityForResult(it1, CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
                break;
            case R.id.mechanicSelector:
            case R.id.mechanic:
                Intent it2 = new Intent(this, CustomerUpdatePhotoActivity.class);
                it2.putExtra("com.dortevex.EXTRA_TYPE", "techniciancertification");
                it2.putExtra("com.dortevex.EXTRA_ICON", mMechanicUrl);
                startActivityForResult(it2, CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
                break;
            case R.id.businessSelector:
            case R.id.business:
                Intent it3 = new Intent(this, CustomerUpdatePhotoActivity.class);
                it3.putExtra("com.dortevex.EXTRA_TYPE", "businesslicense");
                it3.putExtra("com.dortevex.EXTRA_ICON", mBusinessUrl);
                startActivityForResult(it3, CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
                break;
            case R.id.storefrontSelector:
            case R.id.storefront:
                Intent it4 = new Intent(this, CustomerUpdatePhotoActivity.class);
                it4.putExtra("com.dortevex.EXTRA_TYPE", "storefront");
                it4.putExtra("com.dortevex.EXTRA_ICON", mStorefrontUrl);
                startActivityForResult(it4, CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo screen that returns any other result changes nothing, and the cached image
        // stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CustomerUpdatePhotoActivity.REQUEST_CODE_UPDATE:
                    // The tag is matched case-insensitively against the five EXTRA_TYPE values;
                    // any other value is ignored.
                    String imagetype = data.getStringExtra("result");
                    if (imagetype.equalsIgnoreCase("idfrontside")) {
                        updateImage(mIdCardPositiveUrl,mIdCardPositiveImageView);
                    } else if (imagetype.equalsIgnoreCase("idreverseside")) {
                        updateImage(mIdCardNegativeUrl,mIdCardNegativeImageView);
                    } else if (imagetype.equalsIgnoreCase("businesslicense")) {
                        updateImage(mBusinessUrl,mBusinessImageView);
                    } else if (imagetype.equalsIgnoreCase("techniciancertification")) {
                        updateImage(mMechanicUrl,mMechanicImageView);
                    } else if (imagetype.equalsIgnoreCase("storefront")) {
                        updateImage(mStorefrontUrl,mStorefrontImageView);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes the URL from both the disk and memory caches before displaying it, which forces a
     * fresh download. Without this, the old photo at the unchanged URL would be shown again.
     */
    private void updateImage(String imageurl, ImageView view){
        DiskCacheUtils.removeFromCache(imageurl, ImageLoaderUtil.imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(imageurl, ImageLoaderUtil.imageLoader.getMemoryCache());
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, imageurl, view);
    }

    /**
     * Opens the region picker seeded with the confirmed province, city, district and the address
     * view. The shared region fields change only when the right button is pressed.
     */
    public void onAddressClick(final View v) {
        mAddressDialog = new CustomerAddressDialog(this, R.style.Theme_AppCompat_Light_Dialog, mProvince, mCity, mDistrict, mAddressTextView, new CustomerAddressDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                // The left button discards the dialog's choice. The view shows the last confirmed
                // region joined without separators, or is cleared when no province is confirmed.
                if (null != mProvince && !mProvince.equals("")) {
                    mAddressTextView.setText(mProvince + mCity + mDistrict);
                } else {
                    mAddressTextView.setText(null);
                }
            }

            @Override
            public void onRightBtnClick(Dialog dialog) {
                dialog.dismiss();
                // The right button copies the dialog's final selection into the fields that
                // submission checks and sends.
                mProvince = mAddressDialog.mFinalProvince;
                mCity = mAddressDialog.mFinalCity;
                mDistrict = mAddressDialog.mFinalDistrict;
            }
        });
        mAddressDialog.show();
    }

    @Override
    protected void onRightButtonClick(View v) {
        // Submission requires, in this order, a non-empty name, ID number, address, phone and all
        // three region parts. The first empty one shows its own toast and nothing is sent.
        final String name = mNameEditText.getText().toString().trim();
        final String address = mAddressEditText.getText().toString().trim();
        final String phone = mPhoneEditText.getText().toString().trim();
        mIdCard = mIDCardEditText.getText().toString().trim();


        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(mIdCard)) {
                if (!TextUtils.isEmpty(address)) {
                    if (!TextUtils.isEmpty(phone)) {
                        if (!TextUtils.isEmpty(mProvince) && !TextUtils.isEmpty(mCity) && !TextUtils.isEmpty(mDistrict)) {
                            // The progress dialog is shown before validation, so each later
                            // rejection path dismisses it itself.
                            mProgressDialog = MyProgressDialog.show(this);
                            // A cleared flag means the number is new or unconfirmed. It is checked
                            // locally, then authenticated with the server against the name before
                            // saving.
                            if (!isAuthIdCard) {
                                try {
                                    String errer = IDCardValidate.IDCardValidate(mIdCard);
                                    // Only the exact marker string compared here counts as valid.
                                    // Any other returned text is the error message shown in the
                                    // toast.
                                    if (errer.equalsIgnoreCase("正确")) {

                                        // 认证身份证
                                        WebService.authIdCard(mUser.getUsername(), mIdCard, name, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                super.onSuccess(statusCode, headers, response);
                                                // A body code other than 200 is treated as a
                                                // rejected number, not as a network failure.
                                                if (response.optInt("code") == 200) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateInfo(name,phone,address);
                                                        }
                                                    });
                                                } else {
                                                    if (mProgressDialog != null) {
                                                        mProgressDialog.dismiss();
                                                    }
                                                    Toast.makeText(CustomerSetterInfoActivity.this, R.string.customer_invalid_id_card, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                super.onFailure(statusCode, headers, responseString, throwable);
                                                if (mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                                Toast.makeText(CustomerSetterInfoActivity.this, R.string.customer_id_authentication_failed, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                // Routes JSON-bodied failures to the string
                                                // overload, so both dismiss the dialog and show the
                                                // same toast.
                                                onFailure(statusCode, headers, (String) null, throwable);
                                            }
                                        });
                                    } else {
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplication(), errer, Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){

                                    e.printStackTrace();
                                }

                            } else {

                                // The flag is still set: the number came from the server, or no
                                // response has arrived yet. So only the local check runs before
                                // saving.
                                try {
                                    String errer = IDCardValidate.IDCardValidate(mIdCard);
                                    if (errer.equalsIgnoreCase("正确")) {
                                        updateInfo(name,phone,address);
                                    } else {
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                        }
                                        Toast.makeText(getApplication(), errer, Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){

                                    e.printStackTrace();
                                }
                            }


                        } else {
                            Toast.makeText(getApplication(), R.string.customer_choose_address, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplication(), R.string.bluetooth_input_phone_number, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplication(), R.string.customer_input_detailed_address, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), R.string.customer_input_id_number, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplication(), R.string.customer_input_name, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the profile using the region fields and mIdCard as trimmed by onRightButtonClick; the
     * null and literal arguments are sent as given. Each callback dismisses the progress dialog.
     * Only body code 200 closes the screen; otherwise the user stays and can retry.
     */
    private void updateInfo(final String name,final String phone,final String address){
        WebService.upDataUserInfo(mUser.getUsername(), name, phone, mProvince, mCity, mDistrict, null,
                null, null, null, null, null, null, null, null, address,
                "setter", "0", "0", mIdCard, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (response.optInt("code") == 200) {
                            Toast.makeText(getApplication(), R.string.customer_submission_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplication(), R.string.customer_submission_failure, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(getApplication(), R.string.customer_submission_failure, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Sends JSON-bodied failures through the same dismissal and failure toast
                        // as string failures.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
    }

    /**
     * Loads the stored profile once. Fields are filled only when userbaseinfo is present and has a
     * province. Otherwise, and on request failure, isAuthIdCard is cleared so submission
     * authenticates remotely.
     */
    private void getUserInfo() {
        WebService.getUsetInfo(mUser.getUsername(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.isNull("userbaseinfo")) {
                        JSONObject object = response.optJSONObject("userbaseinfo");
                        if (!object.isNull("province")) {

                            mNameEditText.setText(object.optString("name"));
                            if (object.isNull("idcard")) {
                                isAuthIdCard = false;
                            } else {
                                // setText fires IDChangedListener, which clears isAuthIdCard.
                                // Setting the flag back to true must come after this call, or a
                                // stored number would be authenticated again.
                                mIDCardEditText.setText(object.optString("idcard"));
                                isAuthIdCard = true;
                            }
                            // The address field is overwritten only when the server holds a value;
                            // otherwise it keeps what the user typed.
                            if (!object.isNull("address")) {
                                mAddressEditText.setText(object.optString("address"));
                            }
                            mPhoneEditText.setText(object.optString("mobile"));
                            mProvince = object.optString("province");
                            mCity = object.optString("city");
                            mDistrict = object.optString("district");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The parts are joined without separators, so province "A",
                                    // city "B" and district "C" show as "ABC".
                                    mAddressTextView.setText(mProvince + mCity + mDistrict);
                                }
                            });
                        } else {
                            isAuthIdCard = false;
                        }
                    } else {
                        isAuthIdCard = false;
                    }
                }catch (Exception e){

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                isAuthIdCard = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                isAuthIdCard = false;
            }
        });
    }

    /**
     * Runs on every change to the ID field, including programmatic setText.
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
            // Any edit clears the flag, so a changed number must pass remote authentication on
            // submit.
            isAuthIdCard = false;
            // For non-empty text, the error icon shows when the local check fails and hides when
            // it passes. Empty text hides the icon and resets mIdCard.
            if (s.length() > 0) {
                mIdCard = s.toString();
                try {
                    if (IDCardValidate.IDCardValidate(s.toString()).equalsIgnoreCase("正确")) {
                        mErrorImageView.setVisibility(View.GONE);
                    } else {
                        mErrorImageView.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){

                    e.printStackTrace();
                }
            } else {
                mErrorImageView.setVisibility(View.GONE);
                mIdCard = null;
            }
        }
    };
}

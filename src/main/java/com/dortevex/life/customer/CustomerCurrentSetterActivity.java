/*
 * Shows the logged-in user's current claimed after-sales task over three ViewPager pages: details,
 * result entry and payment summary. onCreate queries the claimed tasks. The network callback posts
 * the array to a Handler, whose handleMessage copies the first task into fields and then fills
 * page 0 through a second message. The accept button moves to page 1. The confirm button checks
 * the process text and a positive cost, then submits the task. Success moves to page 2 and shows a
 * summary with elapsed time and cost. The navigation button starts location updates, after
 * requesting permission if needed, and the next fix launches bike navigation to the task's
 * coordinates.
 */
package com.dortevex.life.customer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.NavigationUtil;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerCurrentSetterActivity extends NavigationBarActivity
        implements Handler.Callback
{

    /**
     * Values of Message.what dispatched by handleMessage. They share nothing with HTTP status
     * codes, even though 200 matches one.
     */
    private static final int GET_CUSTOMER_CURRENT_SETTER = 200;
    private static final int SET_CUSTOMER_CURRENT_VALUE = 201;
    private static final int SET_CUSTOMER_CURRENT_RESULT = 202;
    private static final int SET_CUSTOMER_CURRENT_SUBMIT = 203;

    private String mAcceptanceTime;
    private String mAggleTime;
    private String mApplicant;
    private String mCustomerType;
    private String mPhone;
    private String mProblem;
    private String mCost;

    /**
     * Built with this activity as its callback in onCreate. Network callbacks post here, so every
     * view update goes through handleMessage on the looper of the thread that ran onCreate.
     */
    private Handler
    mHandler;

    private LocationClient mLocationClient;
    private double mLatitude;
    private double mLongitude;

    /**
     * Target coordinates of the task. 0 in either one marks "no coordinate", which
     * onNavigationClick refuses and the details page shows as a "none" label.
     */
    private double
    mFinalLatitude, mFinalLongitude;

    private String mSetterusername, mProcessinstanceid;

    private User mUser;

    private TextView
    mAcceptanceTimeTextView, mAggleTimeTextView,
    mApplicantTextView, mPhoneTextView, mCustomerTypeTextView,
    mProblemTextView, mAddressTextView, mSetterusernameTextView,
            mCoordinateTextView, mCostTextView, mSolveTextView;

    private ViewPager
    mViewPager;

    /**
     * Page order matters: handleMessage and onBackPressed use index 0 for details, 1 for result
     * entry and 2 for the payment summary.
     */
    private int[] mViewResourceIds = new int[]
            {
                    R.layout.activity_customer_current_accepted_setter,
                    R.layout.activity_customer_current_result_setter,
                    R.layout.activity_customer_current_payment_setter
            };

    /**
     * Filled once in onCreate. The adapter only attaches and detaches these same instances, so a
     * page keeps the text already set on it.
     */
    private List<View> mViews = new ArrayList<>();

    private String mAddress;

    private MyProgressDialog mMyProgressDialog;

    private boolean isFirst = true;
    /**
     * Cleared on each navigation click and set once navigation launches, so the one-second stream
     * of fixes opens navigation only once per click.
     */
    private boolean isNavigation = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_current_setter);
        mUser = User.get(this);
        mHandler = new Handler(this);

        for (int viewResourceId : mViewResourceIds)
        {
            // Inflated without a parent because the pager adds each view to its container in
            // instantiateItem.
            mViews.add(getLayoutInflater().inflate(viewResourceId, null));
        }
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return mViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                container.addView(mViews.get(position));
                return mViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // The view stays in mViews after removal, so swiping back reattaches the already
                // filled page.
                container.removeView(mViews.get(position));
            }
        });
        mViewPager.setCurrentItem(0, true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        // Location is not started here. The client is only configured below and starts on a
        // navigation click or a permission grant.
        getCurrentAfterSales();


        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(mLocationListener);

        LocationClientOption option = new LocationClientOption();
        // Requests coordinates in the bd09ll system, with a fix roughly every 1000 ms and address
        // data included.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);

        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);

        mLocationClient.setLocOption(option);


    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Updates stop when the screen leaves the foreground, and nothing restarts them until the
        // navigation button is pressed again.
        mLocationClient.stop();
    }

    @Override
    public void onBackPressed()
    {
        // Page 0 leaves the screen and page 1 returns to page 0. From page 2, position is 1, so
        // the activity closes instead of returning to result entry; page 2 is reached only after a
        // successful submit.
        if (mViewPager.getCurrentItem() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            int position = mViewPager.getCurrentItem() - 1;

            switch (position)
            {
                case 0:
                    mViewPager.setCurrentItem(position, true);
                    break;
                case 1:
                    super.onBackPressed();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mLocationClient.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked, which is ACCESS_FINE_LOCATION in the array that
        // onNavigationClick requests. A grant starts the client, and the listener then opens
        // navigation.
        if (grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                mLocationClient.start();
            }
            else
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), R.string.bluetooth_location_failed, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNavigationClick(View view)
    {
        // A zero in either coordinate means the task has no usable destination, so no location is
        // requested.
        if (mFinalLatitude == 0 || mFinalLongitude == 0)
        {
            Toast.makeText(getApplication(), R.string.customer_terminal_coordinate, Toast.LENGTH_SHORT).show();
        }
        else
        {
            isNavigation = false;
            // When a location permission is missing, both are requested with request code 0 and
            // the answer arrives in onRequestPermissionsResult; otherwise updates start at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
                else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
            }
            else
            {
                mLocationClient.start();
            }

        }
    }

    public void onAcceptedClick(View view)
    {
        mViewPager.setCurrentItem(1, true);
        // The message refills page 1's type label from mCustomerType, which the details load
        // already set.
        mHandler.sendEmptyMessage(SET_CUSTOMER_CURRENT_RESULT);
    }

    public void onSureClick(View view)
    {
        // These fields are looked up through the activity's view tree, so they are found only
        // while the page holding them is attached to the pager.
        EditText
            problemEditText = (EditText) findViewById(R.id.problemEditText),
                costEditText = (EditText) findViewById(R.id.costEditText);

        String
            dealprocess = problemEditText.getText().toString().trim(),
                cost = costEditText.getText().toString().trim();

        // Stored before validation so the summary page can format it after a successful submit.
        mCost = cost;

        if (!TextUtils.isEmpty(dealprocess))
        {
            if (!TextUtils.isEmpty(cost))
            {
                double value;
                try
                {
                    // "12.5" parses and submits. "abc" fails to parse and becomes 0, and "0" or
                    // "-3" also fail the check below, so all three show the price prompt.
                    value = Double.valueOf(cost);
                }
                catch (NumberFormatException e)
                {
                    value = 0;
                }
                if (value > 0)
                {
                    submitTask(dealprocess, cost);
                }
                else
                {
                    Toast.makeText(getApplication(), R.string.customer_input_price, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(getApplication(), R.string.customer_input_cost, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplication(), R.string.customer_describe_service_process, Toast.LENGTH_SHORT).show();
        }
    }

    public void onToSureClick(View view)
    {
        finish();
    }

    private void getCurrentAfterSales()
    {
        // Only the first element of the "claimed" array is used later.
        WebService.querySignAggly(mUser.getUsername(), new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                try
                {
                    // optJSONArray yields null when "claimed" is missing. handleMessage then fails
                    // on length() inside its catch, and the pages stay empty.
                    JSONArray array = response.optJSONArray("claimed");
                    mHandler.sendMessage(mHandler.obtainMessage(GET_CUSTOMER_CURRENT_SETTER, array));

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(getApplication(), R.string.network_error, Toast.LENGTH_SHORT).show();
                // Without task data there is nothing to show, so the screen closes after the
                // toast.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // A failure with a JSON body reuses the string overload, so both failures show the
                // same toast and close the screen.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    private BDLocationListener
            mLocationListener = new BDLocationListener()
    {
        @Override
        public void onReceiveLocation(BDLocation bdLocation)
        {
            if (bdLocation != null)
            {
                // Both branches store the fix and launch navigation once. Arguments go longitude
                // first, from the current position to the task's coordinates.
                if (isFirst)
                {
                    isFirst = false;
                    mLatitude = bdLocation.getLatitude();
                    mLongitude = bdLocation.getLongitude();
                    if (!isNavigation)
                    {
                        mMyProgressDialog = MyProgressDialog.show(CustomerCurrentSetterActivity.this);
                        // The dialog is passed to NavigationUtil, and nothing in this file
                        // dismisses it.
                        NavigationUtil.bikeNavigation(CustomerCurrentSetterActivity.this, mLongitude, mLatitude, mFinalLongitude, mFinalLatitude, mMyProgressDialog);
                        isNavigation = true;
                    }
                }
                else
                {
                    mLatitude = bdLocation.getLatitude();
                    mLongitude = bdLocation.getLongitude();
                    if (!isNavigation)
                    {
                        mMyProgressDialog = MyProgressDialog.show(CustomerCurrentSetterActivity.this);
                        NavigationUtil.bikeNavigation(CustomerCurrentSetterActivity.this, mLongitude, mLatitude, mFinalLongitude, mFinalLatitude, mMyProgressDialog);
                        isNavigation = true;

                    }
                }

            }
        }
    };

    private void submitTask(String dealprocess, String cost)
    {
        mMyProgressDialog = MyProgressDialog.show(this);
        // Uses the process instance id of the first claimed task, which is still null if the
        // details have not loaded.
        WebService.submitTask(mProcessinstanceid, dealprocess, cost, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                mMyProgressDialog.dismiss();

                // A missing or non-200 code closes the dialog but keeps page 1 open with no
                // message.
                int code = response.optInt("code");

                if (code == 200)
                {
                    mHandler.sendEmptyMessage(SET_CUSTOMER_CURRENT_SUBMIT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                super.onFailure(statusCode, headers, responseString, throwable);
                mMyProgressDialog.dismiss();
                Toast.makeText(getApplication(), R.string.customer_submission_failure, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case GET_CUSTOMER_CURRENT_SETTER:
                // The array posted by getCurrentAfterSales's success callback.
                JSONArray array = (JSONArray) msg.obj;

                try
                {
                    // An empty array leaves every field unset, and no message follows to fill page
                    // 0.
                    if (array.length() > 0)
                    {
                        mAcceptanceTime = array.optJSONObject(0).optString("claimtime");
                        mAggleTime = array.optJSONObject(0).optString("applytime");
                        mApplicant = array.optJSONObject(0).optString("name");
                        mPhone = array.optJSONObject(0).optString("mobile");
                        mCustomerType = array.optJSONObject(0).optString("type");
                        mProblem = array.optJSONObject(0).optString("question");
                        mProcessinstanceid = array.optJSONObject(0).optString("processinstanceid");
                        mAddress = array.optJSONObject(0).optString("address");
                        mSetterusername = array.optJSONObject(0).optString("setterusername");
                        // Null and zero are both folded into the 0/0 marker. For example, latitude
                        // 0 with longitude 120 clears both, so the coordinate shows as "none" and
                        // navigation is refused.
                        if (array.optJSONObject(0).isNull("latitude") || array.optJSONObject(0).isNull("longitude"))
                        {
                            mFinalLatitude = 0;
                            mFinalLongitude = 0;
                        }
                        else
                        {
                            if (array.optJSONObject(0).optDouble("latitude") == 0 || array.optJSONObject(0).optDouble("longitude") == 0)
                            {
                                mFinalLongitude = 0;
                                mFinalLatitude = 0;
                            }
                            else
                            {
                                mFinalLatitude = array.optJSONObject(0).optDouble("latitude");
                                mFinalLongitude = array.optJSONObject(0).optDouble("longitude");
                            }
                        }
                        // Filling page 0 is queued as a separate message rather than done inline.
                        mHandler.sendEmptyMessage(SET_CUSTOMER_CURRENT_VALUE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case SET_CUSTOMER_CURRENT_VALUE:
                mAcceptanceTimeTextView = (TextView) mViews.get(0).findViewById(R.id.acceptanceTimeTextView);
                mAggleTimeTextView = (TextView) mViews.get(0).findViewById(R.id.aggleTimeTextView);
                mApplicantTextView = (TextView) mViews.get(0).findViewById(R.id.applicantTextView);
                mPhoneTextView = (TextView) mViews.get(0).findViewById(R.id.phoneTextView);
                mCustomerTypeTextView = (TextView) mViews.get(0).findViewById(R.id.customerTypeTextView);
                mProblemTextView = (TextView) mViews.get(0).findViewById(R.id.problemTextView);
                mAddressTextView = (TextView) mViews.get(0).findViewById(R.id.addressTextView);
                mSetterusernameTextView = (TextView) mViews.get(0).findViewById(R.id.acceptanceTextView);
                mCoordinateTextView = (TextView) mViews.get(0).findViewById(R.id.coordinateTextView);

                // Times arrive as millisecond strings, which Long.valueOf parses before
                // CustomerTimeUtil formats them.
                mAcceptanceTimeTextView.setText(CustomerTimeUtil.formatTime(Long.valueOf(mAcceptanceTime)));
                mAggleTimeTextView.setText(CustomerTimeUtil.formatTime(Long.valueOf(mAggleTime)));
                mSetterusernameTextView.setText(mSetterusername);
                mAddressTextView.setText(mAddress);
                mApplicantTextView.setText(mApplicant);
                mPhoneTextView.setText(mPhone);
                mCustomerTypeTextView.setText(mCustomerType);
                mProblemTextView.setText(mProblem);
                if (mFinalLatitude == 0 || mFinalLongitude == 0)
                {
                    mCoordinateTextView.setText(R.string.customer_no);
                }
                else
                {
                    // Shown longitude first, separated by tab, comma, tab.
                    mCoordinateTextView.setText(mFinalLongitude + "\t,\t" + mFinalLatitude);
                }
                break;
            case SET_CUSTOMER_CURRENT_RESULT:
                // Page 1 has its own type label. This reassigns the field that pointed at page 0's
                // label.
                mCustomerTypeTextView = (TextView) mViews.get(1).findViewById(R.id.customerTypeTextView);
                mCustomerTypeTextView.setText(mCustomerType);
                break;
            case SET_CUSTOMER_CURRENT_SUBMIT:
                mViewPager.setCurrentItem(2, true);
                // Page 2 names its accept-time view acceptTimeTextView, unlike the
                // acceptanceTimeTextView used on page 0.
                mAcceptanceTimeTextView = (TextView) mViews.get(2).findViewById(R.id.acceptTimeTextView);
                mAggleTimeTextView = (TextView) mViews.get(2).findViewById(R.id.aggleTimeTextView);
                mApplicantTextView = (TextView) mViews.get(2).findViewById(R.id.applicantTextView);
                mPhoneTextView = (TextView) mViews.get(2).findViewById(R.id.phoneTextView);
                mCustomerTypeTextView = (TextView) mViews.get(2).findViewById(R.id.customerTypeTextView);
                mProblemTextView = (TextView) mViews.get(2).findViewById(R.id.problemTextView);
                mCostTextView = (TextView) mViews.get(2).findViewById(R.id.costTextView);
                mSolveTextView = (TextView) mViews.get(2).findViewById(R.id.solveTextView);

                mAcceptanceTimeTextView.setText(CustomerTimeUtil.formatTime(Long.valueOf(mAcceptanceTime)));
                mAggleTimeTextView.setText(CustomerTimeUtil.formatTime(Long.valueOf(mAggleTime)));
                // Elapsed time runs from the application time to now, as computed by
                // CustomerTimeUtil.timeDifference.
                mSolveTextView.setText(CustomerTimeUtil.timeDifference(CustomerCurrentSetterActivity.this, Long.valueOf(mAggleTime), System.currentTimeMillis()));
                mApplicantTextView.setText(mApplicant);
                mPhoneTextView.setText(mPhone);
                mCustomerTypeTextView.setText(mCustomerType);
                mProblemTextView.setText(mProblem);
                // The cost string typed on page 1 is inserted into the customer_cost_money format
                // resource.
                mCostTextView.setText(getString(R.string.customer_cost_money, mCost));
                break;
        }
        // Returning false lets the Handler's own handleMessage run too. A plain Handler does
        // nothing there.
        return false;
    }
}

/*
 * Shows and controls a two-axis curtain device: a side-to-side curtain pair and an up-and-down
 * halyard, each with a status (pause, close/up, open/down) and a 0–100 progress. onCreate must run
 * initView, initData and upDateView in that order, because initData builds the CurtainService and
 * resolves the device's content-provider row URI that upDateView reads. Whenever that row changes,
 * the observer calls upDateView. It animates the panel images and slider frame from the progress
 * cached in the CurtainService to the new values, stores them, and pushes statuses to the two
 * pager fragments. The fragments send commands through a fresh CurtainService per action and reach
 * the activity's service, device and connection through getActivity.
 */
package com.dortevex.life.curtain;

import android.app.ActionBar;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class CurtainCT84Activity extends DeviceActivity {
    private CustomViewPager mViewPager;
    private ImageView mLeftView, mRightView, mLeftScreening, mRightScreening;
    private RelativeLayout mLinearLayoutBackgroud;
    private XMPPConnection mXMPPConnection;
    /**
     * Built in initData for this device's jid. Besides sending commands, it caches the last
     * progress values that upDateView applied, and those values are the start points of the next
     * animation.
     */
    private CurtainService mCurtainService;
    /**
     * Pager pages in order: index 0 is the curtain fragment and index 1 the halyard fragment,
     * matching the setCurrentItem calls in the click handlers.
     */
    private List<Fragment> mListFragment = new ArrayList<Fragment>();
    private FourCurtainFragment mCurtainFragment;
    private FourHaylardFragment mHaylardFramgemnt;
    private FrameLayout mFourCurtainSliderLinearLayout;
    private TextView mFourCurtainProgress, mFourHalyardProgress;
    private LinearLayout mCurtain_updowm_view_backgroup;
    private RadioButton mFourCurtainOpenAndCloseRadioButton;
    private ActionBar actionBar;

    @Override
    protected void onRightButtonClick(View v) {
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curtain_ct84);
        mXMPPConnection = LifeKit.getConnection();
        initView();
        initData();
        upDateView();

    }

    private CurtainService getCurtainService() {
        return mCurtainService;
    }

    private Device getDevice() {
        return mDevice;
    }

    private XMPPConnection getXMPPConnection() {
        return mXMPPConnection;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void initView() {
        mCurtain_updowm_view_backgroup = (LinearLayout) findViewById(R.id.curtain_updowm_view_backgroup);
        mFourCurtainSliderLinearLayout = (FrameLayout) findViewById(R.id.fourCurtainSliderLinearLayout);
        mFourCurtainProgress = (TextView) findViewById(R.id.fourCurtainOpenAndCloseProgressTextView);
        mFourHalyardProgress = (TextView) findViewById(R.id.fourCurtainUpAndDowmProgressTextView);
        mLeftView = (ImageView) findViewById(R.id.curtain_four_leftview);
        mRightView = (ImageView) findViewById(R.id.curtain_four_rightview);
        mLeftScreening = (ImageView) findViewById(R.id.leftScreeningImageView);
        mRightScreening = (ImageView) findViewById(R.id.ringhtScreeningImageView);
        mLinearLayoutBackgroud = (RelativeLayout) findViewById(R.id.curtain_two_backgroud_relativelayout);
        mFourCurtainOpenAndCloseRadioButton = (RadioButton) findViewById(R.id.fourCurtainOpenAndCloseRadioButton);
        mViewPager = (CustomViewPager) findViewById(R.id.TwoViewPager);
    }

    private void initData() {
        setTitle(R.string.curtain_four_title);
        setRightButtonResource(R.drawable.ic_curtain_list);
        // Needs mDevice and mXMPPConnection, so it must run after onCreate has fetched the
        // connection. Every later step that touches mCurtainService depends on this line.
        mCurtainService = new CurtainService(mDevice.getJid(), mXMPPConnection);
        mHaylardFramgemnt = new FourHaylardFragment();
        mCurtainFragment = new FourCurtainFragment();
        mListFragment.add(mCurtainFragment);
        mListFragment.add(mHaylardFramgemnt);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        mViewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // Resolves mCurtainUri before the observer is registered on it and before upDateView
        // queries it.
        getContentData();
        // With notifyForDescendants false, only changes to this exact row URI reach the observer,
        // not changes to other devices' rows.
        getContentResolver().registerContentObserver(mCurtainUri, false, observer);
        initCurtainData();
        initBackgroud();
    }

    // Night background before 6:00 and from 18:00, daytime background otherwise
    private void initBackgroud() {
        Date date = new Date();
        // The local hour is always 0–23, so exactly one branch below applies.
        int mHours = date.getHours();
        if (mHours < 6) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        } else if (mHours < 18) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
        } else if (mHours < 24) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        }
    }


    /**
     * Sets the start position of the slider frame and both panels from the cached progress. Each
     * runnable re-posts itself every 50 ms until its view has a size, because offsets computed
     * from a zero size would all be zero.
     */
    private void initCurtainData() {
        mLeftView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLeftView.getWidth() > 0 && mLeftView.getHeight() > 0) {
                    // The halyard offset is measured down from the top. For example, height 400 at
                    // 25% gives 400 − 100 = 300 pixels of downward shift, and 100% gives 0.
                    int pY = mLeftView.getHeight() - (mLeftView.getHeight() * (mCurtainService.getHalyardProgress())) / 100;
                    mHaylardFramgemnt.setFourUpAndDowmSeekbarProgress(mCurtainService.getHalyardProgress());
                    TranslateAnimation framelayoutAnimation = new TranslateAnimation(0, 0, 0, pY);
                    framelayoutAnimation.setDuration(200);
                    framelayoutAnimation.setRepeatCount(0);
                    // Fill-after keeps the view at its end offset. Later animations start from the
                    // computed old offset rather than from the view's real layout position.
                    framelayoutAnimation.setFillAfter(true);
                    mFourCurtainSliderLinearLayout.startAnimation(framelayoutAnimation);
                } else {
                    mLeftView.postDelayed(this, 50);
                }
            }
        }, 50);


        mLeftView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLeftView.getWidth() > 0 && mLeftView.getHeight() > 0) {
                    // The left panel slides left (negative x) as the curtain opens. For example,
                    // width 200 at 50% gives −100.
                    int pX = -(mLeftView.getWidth() * (mCurtainService.getCurtainProgress())) / 100;
                    int pY = mLeftView.getHeight() - (mLeftView.getHeight() * (mCurtainService.getHalyardProgress())) / 100;
                    mCurtainFragment.setFourCurtainOpenAndCloseSeekbarProgress(mCurtainService.getCurtainProgress());
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, pX, 0, pY);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mLeftView.startAnimation(translateAnimation);
                } else {
                    mLeftView.postDelayed(this, 50);
                }
            }
        }, 50);

        mRightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike the left-panel runnable, this one waits only on width. Its y offset uses
                // whatever height the view has at that moment.
                if (mRightView.getWidth() > 0) {
                    // The right panel mirrors the left with positive x. Width 200 at 50% gives
                    // +100.
                    int pX = (mRightView.getWidth() * (mCurtainService.getCurtainProgress())) / 100;
                    int pY = mRightView.getHeight() - (mRightView.getHeight() * (mCurtainService.getHalyardProgress())) / 100;
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, pX, 0, pY);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mRightView.startAnimation(translateAnimation);
                } else {
                    mRightView.postDelayed(this, 50);
                }

            }
        }, 50);
    }


    /**
     * Pages come straight from mListFragment, so the page count is always its size, two.
     */
    class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mListFragment.get(position);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager hands back its restored fragments, so keep the fields on them.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replaces the list entry and the typed field below, so upDateView and initCurtainData
            // talk to the fragment actually shown.
            mListFragment.set(position, fragment);
            if (fragment instanceof FourCurtainFragment) {
                mCurtainFragment = (FourCurtainFragment) fragment;
            } else if (fragment instanceof FourHaylardFragment) {
                mHaylardFramgemnt = (FourHaylardFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mListFragment.size();
        }
    }

    private Uri mCurtainUri;

    /**
     * Finds this device's row by jid and uses the first match's _id. If no row exists, it inserts
     * one holding only the jid and uses the URI the insert returns. For example, _id 7 gives
     * CONTENT_URI with /7 appended.
     */
    private void getContentData() {
        Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            mCurtainUri = getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
        }
        c.close();
    }

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(device.getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is registered in initData, and this removes it so later row changes no
        // longer reach this destroyed activity.
        getContentResolver().unregisterContentObserver(observer);
    }


    /**
     * The Handler is created while the activity is constructed, so onChange runs on that thread's
     * looper. That matters because upDateView touches views.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            upDateView();
        }
    };

    /**
     * Reads the statuses (hSta, cSta) and progresses (hPro, cPro) from the device row. An empty
     * result leaves the screen unchanged. Old offsets come from the progress cached in
     * mCurtainService and new offsets from the row, and each animation runs from old to new.
     */
    private void upDateView() {
        Cursor c = getContentResolver().query(mCurtainUri, null, null, null, null);
        if (c.moveToFirst()) {
            int mHalyardStatus, mCurtainStatus, mHalyardProgress, mCurtainProgress;
            mHalyardStatus = c.getInt(c.getColumnIndex("hSta"));
            mCurtainStatus = c.getInt(c.getColumnIndex("cSta"));
            mHalyardProgress = c.getInt(c.getColumnIndex("hPro"));
            mCurtainProgress = c.getInt(c.getColumnIndex("cPro"));
            mFourCurtainProgress.setText(mCurtainProgress + "%");
            mFourHalyardProgress.setText(mHalyardProgress + "%");
            int mLeftY, mLeftProgressY, mRightY, mRightProgressY, mLeftX, mLeftProgressX, mRightX, mRightProgressX;
            // The Y values are height-based offsets down from the top and the X values width-based
            // magnitudes. Before layout, a zero size makes every offset zero.
            mLeftY = mLeftView.getHeight() - (mLeftView.getHeight() * mCurtainService.getHalyardProgress()) / 100;
            mLeftProgressY = mLeftView.getHeight() - (mLeftView.getHeight() * mHalyardProgress) / 100;
            mRightY = mRightView.getHeight() - (mRightView.getHeight() * mCurtainService.getHalyardProgress()) / 100;
            mRightProgressY = mRightView.getHeight() - (mRightView.getHeight() * mHalyardProgress) / 100;
            mLeftX = (mLeftView.getWidth() * mCurtainService.getCurtainProgress()) / 100;
            mLeftProgressX = (mLeftView.getWidth() * mCurtainProgress) / 100;
            mRightX = (mRightView.getWidth() * mCurtainService.getCurtainProgress()) / 100;
            mRightProgressX = (mRightView.getWidth() * mCurtainProgress) / 100;
            // A halyard change first moves the slider frame vertically. The vibration condition
            // here tests the curtain progress, not the halyard progress.
            if (mCurtainService.getHalyardProgress() != mHalyardProgress) {
                TranslateAnimation mLeftAnimation = new TranslateAnimation(0, 0, mLeftY, mLeftProgressY);
                mLeftAnimation.setDuration(400);
                mLeftAnimation.setRepeatCount(0);
                mLeftAnimation.setFillAfter(true);
                mFourCurtainSliderLinearLayout.startAnimation(mLeftAnimation);
                if (mCurtainProgress == 0 || mCurtainProgress == 100) {
                    Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    mVibrator.vibrate(200);
                }

            }
            // Same test as above, repeated so both panels also move vertically. Each keeps its
            // current horizontal offset when only the halyard changed, because old and new X then
            // match.
            if (mCurtainService.getHalyardProgress() != mHalyardProgress) {
                TranslateAnimation mLeftAnimation = new TranslateAnimation(-mLeftX, -mLeftProgressX, mLeftY, mLeftProgressY);
                mLeftAnimation.setDuration(400);
                mLeftAnimation.setRepeatCount(0);
                mLeftAnimation.setFillAfter(true);
                TranslateAnimation mRightAnimation = new TranslateAnimation(mRightX, mRightProgressX, mRightY, mRightProgressY);
                mRightAnimation.setDuration(400);
                mRightAnimation.setRepeatCount(0);
                mRightAnimation.setFillAfter(true);
                mLeftView.startAnimation(mLeftAnimation);
                mRightView.startAnimation(mRightAnimation);
                // Updating the cache here does not change the Y values below, since they were
                // already computed, so a following curtain animation still uses the right vertical
                // offsets.
                mCurtainService.setHalyardProgress(mHalyardProgress);
            }
            // Example: width 200, cached curtain 20%, new 60%. mLeftX 40 becomes mLeftProgressX
            // 120, so the left panel goes from −40 to −120 and the right from 40 to 120.
            if (mCurtainService.getCurtainProgress() != mCurtainProgress) {
                TranslateAnimation mLeftAnimation = new TranslateAnimation(-mLeftX, -mLeftProgressX, mLeftY, mLeftProgressY);
                mLeftAnimation.setDuration(400);
                mLeftAnimation.setRepeatCount(0);
                mLeftAnimation.setFillAfter(true);
                TranslateAnimation mRightAnimation = new TranslateAnimation(mRightX, mRightProgressX, mRightY, mRightProgressY);
                mRightAnimation.setDuration(400);
                mRightAnimation.setRepeatCount(0);
                mRightAnimation.setFillAfter(true);
                mLeftView.startAnimation(mLeftAnimation);
                mRightView.startAnimation(mRightAnimation);
                mCurtainService.setCurtainProgress(mCurtainProgress);
                if (mCurtainProgress == 100) {
                    Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    mVibrator.vibrate(200);
                }
            }
            // Statuses must be 0, 1 or 2 because they index the fragments' radio-button id arrays.
            // The fragments ignore the call until their views exist.
            mHaylardFramgemnt.onCurtainStatusChange(mHalyardStatus, mHalyardProgress);
            mCurtainFragment.onCurtainStatusChange(mCurtainStatus, mCurtainProgress);
        }
        c.close();
    }

    public void CurtainFourOnClick(View view) {
        mViewPager.setCurrentItem(0);
    }

    public void CurtainFourUpAndDowmOnClick(View view) {
        // Clears the open/close tab button before showing the halyard page (index 1).
        mFourCurtainOpenAndCloseRadioButton.setChecked(false);
        mViewPager.setCurrentItem(1);
    }

    /**
     * Page 0: status buttons and a 0–100 slider for the open/close axis. It is static and uses
     * getActivity, so it works only while attached to CurtainCT84Activity.
     */
    public static class FourCurtainFragment extends Fragment implements View.OnClickListener {
        private RadioGroup mFourCurtainStatusRadioGroup;
        /**
         * Indexed by curtain status: 0 pause, 1 close, 2 open. onClick sends the same codes.
         */
        private int[] mFourCurtaintatusIds = {
                R.id.fourCurtainPauseRadioButton,
                R.id.fourCurtainCloseRadioButton,
                R.id.fourCurtainOpenRadioButton
        };
        private NumberSeekBar mFourCurtainOpenAndCloseSeekbar;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View mScreeningLayout = inflater.inflate(R.layout.activity_curtain_open_and_close, null);
            mFourCurtainOpenAndCloseSeekbar = (NumberSeekBar) mScreeningLayout.findViewById(R.id.fourCurtainOpenAndCloseSeekbar);
            mScreeningLayout.findViewById(R.id.fourCurtainOpenRadioButton).setOnClickListener(this);
            mScreeningLayout.findViewById(R.id.fourCurtainPauseRadioButton).setOnClickListener(this);
            mScreeningLayout.findViewById(R.id.fourCurtainCloseRadioButton).setOnClickListener(this);
            mFourCurtainStatusRadioGroup = (RadioGroup) mScreeningLayout.findViewById(R.id.fourCurtainStatusRadioGroup);
            // Initial selection comes from the activity's CurtainService. It must be 0–2 or the
            // array lookup throws.
            mFourCurtainStatusRadioGroup.check(mFourCurtaintatusIds[getCurtainService().getScreenStatus()]);
            mFourCurtainOpenAndCloseSeekbar.setTextSize(22);
            mFourCurtainOpenAndCloseSeekbar.setTextColor(Color.BLUE);
            mFourCurtainOpenAndCloseSeekbar.setTextPadding(-4, 5);
            mFourCurtainOpenAndCloseSeekbar.setMax(100);
            mFourCurtainOpenAndCloseSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // When the drag ends, the slider's final value is sent as the target progress.
                    // No online check is made here, unlike the halyard slider.
                    CurtainService screeningService = new CurtainService(getDevice().getJid(), getXMPPConnection());
                    screeningService.setCurtainSettingPropgress(seekBar.getProgress());
                    screeningService.update();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }
            });
            return mScreeningLayout;
        }

        /**
         * Only moves the radio selection. The progress argument is not used here.
         */
        public void onCurtainStatusChange(int status, int progress) {
            if (mFourCurtainStatusRadioGroup != null) {
                mFourCurtainStatusRadioGroup.check(mFourCurtaintatusIds[status]);
            }

        }

        /**
         * Called from initCurtainData. If the device is offline it shows a toast and leaves the
         * slider where it is.
         */
        public void setFourCurtainOpenAndCloseSeekbarProgress(int progress) {
            if (!getDevice().isOnline()) {
                ToastUtil.showToast(R.string.new_device_offline, getActivity());
            } else {
                mFourCurtainOpenAndCloseSeekbar.setProgress(progress);
            }
        }

        @Override
        public void onClick(View v) {
            if (!getDevice().isOnline()) {
                ToastUtil.showToast(R.string.new_device_offline, getActivity());
            } else {
                // Each click builds a new CurtainService, sets one status code and sends it with
                // update. The displayed state follows only when the provider row changes and the
                // observer fires.
                CurtainService screeningService = new CurtainService(getDevice().getJid(), getXMPPConnection());
                switch (v.getId()) {
                    case R.id.fourCurtainOpenRadioButton:
                        screeningService.setCurtainStatus(2);
                        screeningService.update();
                        break;
                    case R.id.fourCurtainPauseRadioButton:
                        screeningService.setCurtainStatus(0);
                        screeningService.update();
                        break;
                    case R.id.fourCurtainCloseRadioButton:
                        screeningService.setCurtainStatus(1);
                        screeningService.update();
                        break;
                }
            }
        }

        private CurtainService getCurtainService() {
            return ((CurtainCT84Activity) getActivity()).getCurtainService();
        }

        private Device getDevice() {
            return ((CurtainCT84Activity) getActivity()).getDevice();
        }

        private XMPPConnection getXMPPConnection() {
            return ((CurtainCT84Activity) getActivity()).getXMPPConnection();
        }
    }

    /**
     * Page 1: status buttons and a 0–100 slider for the up/down axis. Like the curtain fragment,
     * it depends on being attached to CurtainCT84Activity.
     */
    public static class FourHaylardFragment extends Fragment implements View.OnClickListener {
        private RadioGroup mFourHaylardStatusRadioGroup;
        private NumberSeekBar mFourUpAndDowmSeekbar;
        /**
         * Indexed by halyard status: 0 pause, 1 up, 2 down. onClick sends the same codes.
         */
        private int[] mHaylardStatusIds = {
                R.id.fourHaylardPauseRadioButton,
                R.id.fourHaylardUpRadioButton,
                R.id.fourHaylardDowmRadioButton
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mCurtainLayout = inflater.inflate(R.layout.activity_curtain_up_and_dowm, null);
            mCurtainLayout.findViewById(R.id.fourCurtainStatusRadioGroup);
            mFourHaylardStatusRadioGroup = (RadioGroup) mCurtainLayout.findViewById(R.id.fourHaylardStatusRadioGroup);
            // The halyard status cached by the activity's service picks the initial button and
            // must be 0–2.
            mFourHaylardStatusRadioGroup.check(mHaylardStatusIds[getCurtainService().getHalyardStatus()]);
            mCurtainLayout.findViewById(R.id.fourHaylardPauseRadioButton).setOnClickListener(this);
            mCurtainLayout.findViewById(R.id.fourHaylardUpRadioButton).setOnClickListener(this);
            mCurtainLayout.findViewById(R.id.fourHaylardDowmRadioButton).setOnClickListener(this);
            mFourUpAndDowmSeekbar = (NumberSeekBar) mCurtainLayout.findViewById(R.id.fourUpAndDowmSeekbar);
            mFourUpAndDowmSeekbar.setTextSize(22);
            mFourUpAndDowmSeekbar.setTextColor(Color.BLUE);
            mFourUpAndDowmSeekbar.setTextPadding(-4, 5);
            mFourUpAndDowmSeekbar.setMax(100);
            mFourUpAndDowmSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // An offline device gets a toast and no command. The slider keeps the dragged
                    // value until the next row update.
                    if (!getDevice().isOnline()) {
                        ToastUtil.showToast(R.string.new_device_offline, getActivity());
                    } else {
                        CurtainService curtainService = new CurtainService(getDevice().getJid(), getXMPPConnection());
                        curtainService.setHalyardSettingProgress(seekBar.getProgress());
                        curtainService.update();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }
            });
            return mCurtainLayout;
        }

        /**
         * Only the radio selection follows the row. The progress argument is not used here.
         */
        public void onCurtainStatusChange(int status, int progress) {
            if (mFourHaylardStatusRadioGroup != null) {
                mFourHaylardStatusRadioGroup.check(mHaylardStatusIds[status]);
            }
        }

        /**
         * Called from initCurtainData without an online check. It needs this fragment's view to
         * have been created, since the slider field is set only in onCreateView.
         */
        public void setFourUpAndDowmSeekbarProgress(int progress) {
            mFourUpAndDowmSeekbar.setProgress(progress);
        }

        @Override
        public void onClick(View v) {
            if (!getDevice().isOnline()) {
                ToastUtil.showToast(R.string.new_device_offline, getActivity());
            } else {
                // Up sends 1, pause 0 and down 2 through a new CurtainService. The radio group is
                // re-synced later by onCurtainStatusChange.
                CurtainService curtainService = new CurtainService(getDevice().getJid(), getXMPPConnection());
                switch (v.getId()) {
                    case R.id.fourHaylardUpRadioButton:
                        curtainService.setHalyardStatus(1);
                        curtainService.update();
                        break;
                    case R.id.fourHaylardPauseRadioButton:
                        curtainService.setHalyardStatus(0);
                        curtainService.update();
                        break;
                    case R.id.fourHaylardDowmRadioButton:
                        curtainService.setHalyardStatus(2);
                        curtainService.update();
                        break;
                }
            }
        }

        private CurtainService getCurtainService() {
            return ((CurtainCT84Activity) getActivity()).getCurtainService();
        }

        private Device getDevice() {
            return ((CurtainCT84Activity) getActivity()).getDevice();
        }

        private XMPPConnection getXMPPConnection() {
            return ((CurtainCT84Activity) getActivity()).getXMPPConnection();
        }
    }
}

/*
 * Drives a two-panel curtain screen for one device. User actions (open, close, pause, drag to a
 * position, calibrate) are sent as CurtainService commands, and the screen is redrawn from the
 * device's row in a content provider, not from the command itself. On create it finds or inserts
 * that row by jid, watches it with a ContentObserver, and fetches a speed value over HTTP that is
 * also written into the row. Each row change runs upDateView, which compares the new status, speed
 * and progress with the copy kept in mCurtain to choose a snap, a timed slide or a 20 ms stepping
 * loop, then stores the new values there. Panel offsets in pixels are image width times progress
 * over 100, with the left panel moved left and the right panel moved right.
 */
package com.dortevex.life.curtain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class CurtainCTN91Activity extends DeviceActivity {


    private ImageView mLeftCurtainImageView;
    private ImageView mRightCurtainImageView;
    private NumberSeekBar mSeekBarProgress;
    private TextView mProgressTextView;
    private LinearLayout mBackgroudLinearLayout;

    /**
     * Last cPro value read from the row, clamped to 0–100; the stepping loop shows it as the label
     * text when it stops.
     */
    private int mFinalProgress;

    /**
     * Holds the status, speed and progress from the previous upDateView, so each transition is
     * acted on once before these values are overwritten.
     */
    private CurtainService mCurtain;

    private RadioGroup mStatusRadioGroup;

    private MyProgressDialog mProgressDoalog;

    /**
     * Set when the status turns to 3 and cleared at the next status 0, which then refetches the
     * speed and shows the calibrating dialog.
     */
    private boolean mIsCalibration = false;

    /**
     * Indexed by status code: 0 pause, 1 switching, 2 open. upDateView only indexes it for codes
     * below 3.
     */
    private int[] mStatusIds = {
            R.id.curtain_one_pause_radiobutton,
             R.id.curtain_one_switching_radiobutton,
             R.id.curtain_one_open_radiobutton};

    /**
     * Speed as text, taken from the row's speed column or the HTTP reply; curtainAnimation parses
     * it as a float.
     */
    private String mSpeed ;

    /**
     * mSpeed as a float: the percent of the width moved on each 20 ms tick of the stepping loop.
     */
    private float progress;

    /**
     * Current left-panel offset in pixels (the right panel mirrors it); the stepping loop starts
     * from it and advances it.
     */
    private float mCurrentIndex;

    private float speedIndex;

    private Handler mHandler;

    private String mUdid;

    /**
     * Direction of the stepping loop: 2 moves toward finalIndex, 1 moves toward zero.
     */
    private int mType;

    private float finalIndex;

    /**
     * Image width captured once by initCurtainData, used as the divisor for the label percentage.
     */
    private float mToatalLehgth;

    /**
     * Content URI of this device's single row; the observer and upDateView both use it.
     */
    private Uri mCurtainUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curtain_ctn91);
        mIsCalibration = false;
        // The local part of the jid is the udid sent to the speed endpoint.
        mUdid = XmppStringUtils.parseLocalpart(mDevice.getJid());
        mHandler = new Handler();
        // Views must be bound before initData configures the seek bar, and initData must set
        // mCurtainUri before upDateView queries it.
        initView();
        initData();
        upDateView();
        getSpeed(mUdid);
    }

    @Override
    protected void onRightButtonClick(View v) {
        new ActionSheet(this).addMenuItem(R.string.calibrate_curtain, new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mDevice.isOnline()){
                    ToastUtil.showToast(R.string.new_device_offline, CurtainCTN91Activity.this);
                }else{
                    CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
                    // Status 3 asks the device to calibrate. The screen reacts only when the row's
                    // cSta later becomes 3 and then 0.
                    curtainService.setCurtainStatus(3);
                    curtainService.update();
                }
            }
        }).addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CurtainCTN91Activity.this, DeviceInfoActivity.class);
                startActivity(intent);

            }
        }).show();
    }

    private void initView(){
        mSeekBarProgress = (NumberSeekBar) findViewById(R.id.curtainSeekbar);
        mProgressTextView = (TextView) findViewById(R.id.progressTextView);
        mLeftCurtainImageView = (ImageView) findViewById(R.id.leftCurtainImageView);
        mRightCurtainImageView = (ImageView) findViewById(R.id.rightCurtainImageView);
        mBackgroudLinearLayout = (LinearLayout)findViewById(R.id.backgroudLinearLayout);
        mStatusRadioGroup = (RadioGroup)findViewById(R.id.statusRadioGroup);
    }

    private void initData(){
        setTitle(R.string.curtain_one_title);
        setRightButtonResource(R.drawable.ic_curtain_list);
        // Starts empty; the first upDateView fills it with the row's values.
        mCurtain = new CurtainService();
        // Must run before the observer is registered, because it sets mCurtainUri.
        getContentData();
        // With notifyForDescendants false, only changes notified for this exact row URI reach the
        // observer.
        getContentResolver().registerContentObserver(mCurtainUri,false,observer);
        initSeekBarData();
        // Its posted work runs after onCreate returns, by which time upDateView has stored the
        // row's progress in mCurtain.
        initCurtainData();
        backgroud();
    }

    private void backgroud(){
        Date date = new Date();
        // getHours returns the local hour from 0 to 23, so a branch always applies: the night
        // image before 6 and from 18 on, the daytime image from 6 to 17.
        int mHours = date.getHours();
        if(mHours<6){
            mBackgroudLinearLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        }else if(mHours<18){
            mBackgroudLinearLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
        }else if(mHours<24){
            mBackgroudLinearLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        }
    }

    private void initCurtainData(){
        // Width is 0 until layout, so this retries every 50 ms until the view has been measured.
        mLeftCurtainImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mLeftCurtainImageView.getWidth()>0){
                    mToatalLehgth = mLeftCurtainImageView.getWidth();
                    // Example: width 300 and progress 40 give pX 120, so the left panel slides
                    // from 0 to -120 over 200 ms and stays there because of fill-after.
                    int pX = mLeftCurtainImageView.getWidth()*mCurtain.getCurtainProgress()/100;
                    mCurrentIndex = mLeftCurtainImageView.getWidth() * mCurtain.getCurtainProgress() / 100.0f;
                    mSeekBarProgress.setProgress(mCurtain.getCurtainProgress());
                    TranslateAnimation translateAnimation = new TranslateAnimation(0,-pX,0,0);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mLeftCurtainImageView.startAnimation(translateAnimation);
                }else{
                    mLeftCurtainImageView.postDelayed(this,50);
                }
            }
        },50);

        mRightCurtainImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mRightCurtainImageView.getWidth()>0){
                    // Mirrors the left panel, moving right by the same share of its own width.
                    int pX = mRightCurtainImageView.getWidth()*mCurtain.getCurtainProgress()/100;
                    TranslateAnimation translateAnimation = new TranslateAnimation(0,pX,0,0);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mRightCurtainImageView.startAnimation(translateAnimation);
                }else{
                    mRightCurtainImageView.postDelayed(this,50);
                }
            }
        },50);

    }

    private void initSeekBarData(){
        mSeekBarProgress.setTextSize(22);
        mSeekBarProgress.setTextColor(Color.BLUE);
        mSeekBarProgress.setTextPadding(-4, 5);
        mSeekBarProgress.setMax(100);
        mSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release sends a command, so a drag produces a single update rather than
                // one per step.
                settingCurtainProgress(seekBar.getProgress());
            }
        });
    }

    private void getContentData(){
        // Looks up this device's row by jid.
        Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid" +
                "=?", new String[]{mDevice.getJid()}, null);
        if(c.moveToFirst()){
            //更新
            long id = c.getLong(c.getColumnIndex("_id"));
            // An existing row is addressed by its _id.
            mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
        }else{
            //初始化
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            // With no row yet, a row holding only the jid is inserted and the provider's returned
            // URI is used.
            mCurtainUri = getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
        }
        c.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mProgressDoalog!=null&&mProgressDoalog.isShowing()){
            mProgressDoalog.dismiss();
        }
        getContentResolver().unregisterContentObserver(observer);
        // Stops the stepping loop so it does not keep posting after the screen is gone.
        mHandler.removeCallbacks(runnable);
    }

    /**
     * The Handler is built during field setup on the main thread, so onChange and upDateView run
     * where views may be touched.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            upDateView();
        }
    };

    @Override
    public void onDeviceInfoChange(Device device) {
        setTitle(device.getName());
    }

    private void upDateView(){
        Cursor c = getContentResolver().query(mCurtainUri,null,null,null,null);
        if(c.moveToFirst()){
            int curtainStatus = c.getInt(c.getColumnIndex("cSta"));
            // Status 3 (calibrating) has no radio button, so the group keeps its previous
            // selection.
            if(curtainStatus<3){
                mStatusRadioGroup.check(mStatusIds[curtainStatus]);
            }
            mSpeed = c.getString(c.getColumnIndex("speed"));
            // cdPro places the seek bar thumb, while cPro drives the panels and the label.
            int seekBarProgress = c.getInt(c.getColumnIndex("cdPro"));
            if (seekBarProgress>100){
                seekBarProgress = 100;
            }else if(seekBarProgress<0){
                seekBarProgress = 0;
            }
            int progress = c.getInt(c.getColumnIndex("cPro"));
            if(progress>100){
                progress = 100;
            }else if(progress<0){
                progress = 0;
            }
            mFinalProgress = progress;
            float speed = c.getFloat(c.getColumnIndex("cSpeed"));;
            // Status 0 means stopped: the loop is cancelled and both panels snap to the reported
            // progress.
            if(curtainStatus==0){
                mProgressTextView.setText(progress+"%");
                mSeekBarProgress.setProgress(seekBarProgress);
                mHandler.removeCallbacks(runnable);
                calibrationCurtain(progress);
                // A stop that follows a calibration refetches the speed and shows a calibrating
                // dialog, which closes itself after 3 seconds.
                if(mIsCalibration){
                    mIsCalibration = false;
                    getSpeed(mUdid);
                    mProgressDoalog = MyProgressDialog.show(CurtainCTN91Activity.this);
                    mProgressDoalog.setMessage(getString(R.string.calibrating_page));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDoalog != null && mProgressDoalog.isShowing()) {
                                mProgressDoalog.dismiss();
                            }
                        }
                    }, 3000);
                }
            }else{
                // On a new moving status, any running loop is removed before a new chain is
                // started, so only one chain posts at a time.
                if(mCurtain.getCurtainStatus() != curtainStatus){
                    switch (curtainStatus){
                        case 2:
                            mHandler.removeCallbacks(runnable);
                            curtainAnimation(true,2);
                            break;
                        case 1:
                            mHandler.removeCallbacks(runnable);
                            curtainAnimation(true,1);
                            break;
                    }
                }else if(mCurtain.getCurtainSpeed()==0&&speed>0){
                    switch (curtainStatus){
                        case 2:
                            openCurtainAnimation(speed);
                            break;
                        case 1:
                            closeCurtainAnimation(speed);
                            break;
                    }
                }
            }
            // Vibrates only on the change into status 0: 200 ms when it stops fully open or
            // closed, 100 ms when it stops in between.
            if(mCurtain.getCurtainStatus() != curtainStatus&&curtainStatus==0){
                Vibrator vibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
                if((progress!=0&&progress!=100)){
                    vibrator.vibrate(100);
                }else{
                    vibrator.vibrate(200);
                }

            }
            // On the change into calibration, the panels snap to closed and a toast is shown.
            if(mCurtain.getCurtainStatus() != curtainStatus&&curtainStatus==3){
                mIsCalibration = true;
                calibrationCurtain(0);
                Toast.makeText(CurtainCTN91Activity.this,R.string.calibrating_curtain,Toast.LENGTH_SHORT).show();
            }
            // Stored last, so every comparison above sees the previous values.
            mCurtain.setCurtainSpeed(speed);
            mCurtain.setCurtainStatus(curtainStatus);
            mCurtain.setCurtainProgress(progress);

        }
        c.close();
    }

    /**
     * 窗帘设置进度
     * @param progress  进度
     */
    private void settingCurtainProgress(int progress){
        if(!mDevice.isOnline()){
            ToastUtil.showToast(R.string.new_device_offline, this);
        }else{
            CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            // Sends the target position as a percent from 0 to 100, the seek bar's range.
            curtainService.setCurtainSettingPropgress(progress);
            curtainService.update();
        }
    }

    /**
     * 窗帘开按钮
     * @param view
     */
    public void onCurtaionOpenClick(View view){
        if(!mDevice.isOnline()){
            ToastUtil.showToast(R.string.new_device_offline, this);
        }else{
            CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            // Status 2 is open; it is shown later through the row's cSta.
            curtainService.setCurtainStatus(2);
            curtainService.update();
        }
    }

    /**
     * 窗帘停按钮
     * @param view
     */
    public void onCurtaionOnePauseClick(View view){
        if(!mDevice.isOnline()){
            ToastUtil.showToast(R.string.new_device_offline, this);
        }else{
            CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            // Status 0 is stop.
            curtainService.setCurtainStatus(0);
            curtainService.update();
        }
    }

    /**
     * 窗帘关按钮
     * @param view
     */
    public void onCurtaionOneSwitchingClick(View view){
        if(!mDevice.isOnline()){
            ToastUtil.showToast(R.string.new_device_offline, this);
        }else{
            CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            // Status 1 is the close direction (the switching button).
            curtainService.setCurtainStatus(1);
            curtainService.update();
        }

    }

    public void stopCurtainAnimation(int progress){
        // At 0 or 100, if the left panel's last animation has already finished, there is nothing
        // to move.
        if(progress == 100||progress==0){
            Animation animation = mLeftCurtainImageView.getAnimation();
            if(animation!=null&&animation.hasEnded()){
                return;
            }
        }

        // Example: width 300, stored progress 40, target 70 gives a left slide from -120 to -210
        // over 100 ms.
        int pX = mLeftCurtainImageView.getWidth()*mCurtain.getCurtainProgress()/100;
        int dX = mLeftCurtainImageView.getWidth()*progress/100;
        TranslateAnimation mLeftAnimation = new TranslateAnimation(-pX,-dX,0,0);
        mLeftAnimation.setDuration(100);
        mLeftAnimation.setRepeatCount(0);
        mLeftAnimation.setFillAfter(true);
        TranslateAnimation mRightAnimation = new TranslateAnimation(pX,dX,0,0);
        mRightAnimation.setDuration(100);
        mRightAnimation.setRepeatCount(0);
        mRightAnimation.setFillAfter(true);
        mLeftCurtainImageView.startAnimation(mLeftAnimation);
        mRightCurtainImageView.startAnimation(mRightAnimation);
    }

    public void closeCurtainAnimation(float speed){
        // The speed is scaled by 0.96; exactly zero is replaced by 5, so the division below never
        // divides by zero.
        speed = speed*0.96f;
        if(speed==0.0f){
            speed = 5;
        }
        // Treats speed as percent per second: progress 50 and speed 10 give 9.6, so 50*1000/9.6 is
        // about 5208 ms to close.
        long duration  = (long)(mCurtain.getCurtainProgress()*1000/speed);
        float pX = mLeftCurtainImageView.getWidth()*mCurtain.getCurtainProgress()/100.0f;
        // The target offset is 0, which is fully closed.
        float dX = mLeftCurtainImageView.getWidth()*0/100.0f;
        TranslateAnimation mLeftAnimation = new TranslateAnimation(-pX,-dX,0,0);
        mLeftAnimation.setDuration(duration);
        mLeftAnimation.setRepeatCount(0);
        mLeftAnimation.setFillAfter(true);
        TranslateAnimation mRightAnimation = new TranslateAnimation(pX,dX,0,0);
        mRightAnimation.setDuration(duration);
        mRightAnimation.setRepeatCount(0);
        mRightAnimation.setFillAfter(true);
        mLeftCurtainImageView.startAnimation(mLeftAnimation);
        mRightCurtainImageView.startAnimation(mRightAnimation);
    }

    public void openCurtainAnimation(float speed){
        speed = speed * 0.96f;
        if(speed==0.0f){
            speed = 5;
        }
        // The remaining distance to 100 sets the time: progress 30 and speed 10 give 70*1000/9.6,
        // about 7291 ms.
        long duration  = (long)((100-mCurtain.getCurtainProgress())*1000/speed);
        float pX = mLeftCurtainImageView.getWidth()*mCurtain.getCurtainProgress()/100.0f;
        // The target offset is the full width, which is fully open.
        float dX = mLeftCurtainImageView.getWidth()*100/100.0f;
        TranslateAnimation mLeftAnimation = new TranslateAnimation(-pX,-dX,0,0);
        mLeftAnimation.setDuration(duration);
        mLeftAnimation.setRepeatCount(0);
        mLeftAnimation.setFillAfter(true);
        TranslateAnimation mRightAnimation = new TranslateAnimation(pX,dX,0,0);
        mRightAnimation.setDuration(duration);
        mRightAnimation.setRepeatCount(0);
        mRightAnimation.setFillAfter(true);
        mLeftCurtainImageView.startAnimation(mLeftAnimation);
        mRightCurtainImageView.startAnimation(mRightAnimation);
    }

    public void curtainAnimation(boolean isRun,int type){
        // Nothing moves until mSpeed is known from the row or the server. Float.valueOf throws
        // NumberFormatException on non-numeric text.
        if(mSpeed!=null){
            mType = type;
            progress = Float.valueOf(mSpeed);
            // Example: width 300 and speed "2" give 6 px per tick, so opening from 120 to 300
            // takes 30 ticks, about 600 ms.
            speedIndex =  mLeftCurtainImageView.getWidth() * progress / 100.0f ;
            finalIndex = mLeftCurtainImageView.getWidth();
            // The first tick runs 20 ms later, and each tick re-posts itself.
            mHandler.postDelayed(runnable, 20);
        }

    }



    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            //在这里定义动画
            float endIndex = mCurrentIndex;
            if(mType==2){
                // Opening is clamped at finalIndex, so extra ticks repeat the end position.
                if(endIndex>=finalIndex){
                    endIndex = finalIndex;
                }else{
                    endIndex = Math.min(mCurrentIndex+speedIndex, finalIndex);
                }
            }else if(mType==1){
                // Closing is clamped at 0.
                if(endIndex<=0){
                    endIndex = 0;
                }else{
                    endIndex = Math.max(mCurrentIndex-speedIndex, 0);
                }
            }
            // Each tick animates the 20 ms move from the old offset to the new one and keeps the
            // end with fill-after.
            TranslateAnimation mLeftAnimation = new TranslateAnimation(-mCurrentIndex, -endIndex, 0, 0);
            mLeftAnimation.setDuration(20);
            mLeftAnimation.setRepeatCount(0);
            mLeftAnimation.setFillAfter(true);

            TranslateAnimation mRightAnimation = new TranslateAnimation(mCurrentIndex, endIndex, 0, 0);
            mRightAnimation.setDuration(20);
            mRightAnimation.setRepeatCount(0);
            mRightAnimation.setFillAfter(true);

            mLeftCurtainImageView.startAnimation(mLeftAnimation);
            mRightCurtainImageView.startAnimation(mRightAnimation);
            mCurrentIndex = endIndex;
            // The label is derived from the pixel offset: 126*100/300 gives "42%".
            String current = Integer.toString((int)(mCurrentIndex*100/mToatalLehgth));
            mProgressTextView.setText(current + "%");

            // Re-posts while mType is non-zero; upDateView and onDestroy end the loop by removing
            // its callbacks.
            if(mType!=0){
                mHandler.postDelayed(this, 20);
            }else{
                mProgressTextView.setText(mFinalProgress+"%");
                mHandler.removeCallbacks(runnable);
            }
        }
    };

    private void calibrationCurtain(int progress){

        // Polls every 50 ms until layout gives the panel a width, as initCurtainData does.
        mLeftCurtainImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLeftCurtainImageView.getWidth() > 0) {
                    int pX = mLeftCurtainImageView.getWidth() * progress/100;
                    // This runs after upDateView has stored the new progress in mCurtain, so the
                    // slide starts at that stored position. mCurrentIndex is left there, not moved
                    // to pX.
                    mCurrentIndex = mLeftCurtainImageView.getWidth() * mCurtain.getCurtainProgress() / 100.0f;
                    // This overrides the cdPro value that upDateView gave the seek bar with the
                    // stored cPro.
                    mSeekBarProgress.setProgress(mCurtain.getCurtainProgress());
                    TranslateAnimation translateAnimation = new TranslateAnimation(-mCurrentIndex, -pX, 0, 0);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mLeftCurtainImageView.startAnimation(translateAnimation);
                } else {
                    mLeftCurtainImageView.postDelayed(this, 50);
                }
            }
        }, 50);

        mRightCurtainImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mRightCurtainImageView.getWidth()>0){
                    int pX = mRightCurtainImageView.getWidth()*progress/100;
                    // Reads mCurrentIndex, which the left runnable (posted first with the same
                    // delay) normally sets just before this runs.
                    TranslateAnimation translateAnimation = new TranslateAnimation(mCurrentIndex, pX, 0, 0);
                    translateAnimation.setDuration(200);
                    translateAnimation.setRepeatCount(0);
                    translateAnimation.setFillAfter(true);
                    mRightCurtainImageView.startAnimation(translateAnimation);
                }else{
                    mRightCurtainImageView.postDelayed(this,50);
                }
            }
        },50);

    }



    public void getSpeed(String udid){
        AsyncHttpClient client = new AsyncHttpClient();
        // POST with no body; the udid and model travel as query parameters to port 9090 on the
        // configured XMPP host.
        client.post("http://" + getString(R.string.xmpp_host) + ":9090/plugins/thirdparty/service/jdsmart/curtain/speed?udid=" + udid + "&" + "model=curtain", null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Success is judged by the code field in the JSON body, not by the HTTP status.
                if (response.optInt("code") == 200) {
                    mSpeed = response.optString("speed");
                    ContentValues values = new ContentValues();
                    values.put("speed",mSpeed);
                    // Writes the speed to rows matching this jid through the base URI, so mSpeed
                    // and the stored row agree.
                    getContentResolver().update(CurtainMetaData.CONTENT_URI,values,"jid"+"=?",new String[]{mDevice.getJid()});
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure, mSpeed keeps whatever value the row gave it.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

}

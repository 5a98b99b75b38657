/*
 * Shows and controls one curtain device by mirroring its stored state as a percentage label, a
 * checked radio button and two sliding half-curtain images. The state lives in a content provider
 * row keyed by the device jid. onCreate binds the views, finds or creates that row, registers a
 * content observer on its URI and draws the first state with short 200 ms animations. Each later
 * change to the row fires the observer, which redraws the same state with slow 6000 ms animations.
 * The two button handlers send a new on/off value through a CurtainService and leave the views
 * alone; the views move only when the observed row changes.
 */
package com.dortevex.life.curtain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;

import java.util.Date;

/**
 * 
 * 智能窗帘控制界面
 * 
 */
public class CurtainCT101Activity extends DeviceActivity {
    
    /** 百分比 */
    private TextView mTextViewProgress;
    /** 左侧图片 */
    private ImageView mLeftView;
    /** 右侧图片 */
    private ImageView mRightView;
    /** 背景图片 */
    private LinearLayout mLinearLayoutBackgroud;
    /** 控制button */
    private RadioGroup mStatusRadioGroup;
    
    /** 窗帘控制 */
    private CurtainService mCurtain;
    /** 窗帘对象 */
    private Uri mCurtainUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_curtain_ct101);
        
        // The order matters: initView binds mLinearLayoutBackgroud before initData sets its
        // background, and initData assigns mCurtainUri before initCurtainView queries it.
        initView();
        initData();
        initCurtainView();
    }
    
    /**
     * The title bar's right button, given a list icon in initData, opens an action sheet whose
     * single entry starts DeviceInfoActivity.
     */
    @Override
    protected void onRightButtonClick(View v) {
        // 显示设置菜单
        new ActionSheet(this).addMenuItem(R.string.device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, so no device data is passed along here.
                Intent intent = new Intent(CurtainCT101Activity.this, DeviceInfoActivity.class);
                startActivity(intent);
            }
        }).show();
    }
    
    private void initView() {
        // 百分比布局
        mTextViewProgress = (TextView) findViewById(R.id.curtain_one_progress_textview);
        
        // 左侧一半布局;
        mLeftView = (ImageView) findViewById(R.id.curtain_one_leftview);
        
        // 右侧一半布局；
        mRightView = (ImageView) findViewById(R.id.curtain_one_rightview);
        
        // 背景布局
        mLinearLayoutBackgroud = (LinearLayout) findViewById(R.id.curtain_one_backgroud_linearlayout);
        
        // 控制区域
        mStatusRadioGroup = (RadioGroup) findViewById(R.id.statusRadioGroup);
    }
       
    /** 状态按钮的控制Id */
    private int[] mStatusIds = {R.id.curtain_one_switching_radiobutton,
                                R.id.curtain_one_open_radiobutton};

    /**
     * getContentData must run before registerContentObserver, because the observer is registered
     * on the mCurtainUri that it assigns. The false argument limits notifications to that exact
     * row URI, not to descendant URIs.
     */
    private void initData() {
        // 设置标题
        this.setTitle(mDevice.getName());
        // 将右侧button设置为list
        this.setRightButtonResource(R.drawable.ic_curtain_list);
        
        // 窗帘实体类
        mCurtain = new CurtainService();
        
        // 里面有数据的时候取第一条对象，如果没有，则加入
        getContentData();
        // ContentProvider 监听
        this.getContentResolver().registerContentObserver(mCurtainUri, false, observer);
        // 背景图
        backgroud();
    }
    
    /**
     * Picks the background from the local hour of day; for example 5 gives the night image, 12 the
     * daytime image and 20 the night image again.
     */
    private void backgroud() {
        Date date = new Date();
        // 获取白天还是晚上
        int mHours = date.getHours();
        // 按时段设置背景
        if (mHours < 6) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        } else if (mHours < 18) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
        } else if (mHours < 24) {
            mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
        }
    }
    
    /**
     * 获取窗帘数据
     */
    private void getContentData() {
        // Looks up rows whose jid equals the current device's jid; when several match, only the
        // first row's _id is used.
        Cursor c = this.getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?",
            new String[] {mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            // ContentUris.withAppendedId turns the _id into the row's own URI, for example
            // CONTENT_URI followed by /7 for _id 7.
            mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
        } else {
            // 向ContentProvider中添加设备对象
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            // When no row matches, a new row holding only the jid is inserted, and the URI
            // returned by the provider is kept, so later queries and the observer target that row.
            mCurtainUri = this.getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
        }
        c.close();
    }

    /**
     * The Handler is created when the activity is constructed, so onChange arrives on that
     * thread's looper, which lets upDateView touch views directly.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            upDateView();
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销ContentProvider
        this.getContentResolver().unregisterContentObserver(observer);
    }
    
    /**
     * Called with the changed device; only the title is refreshed, from the device's name.
     */
    @Override
    public void onDeviceInfoChange(Device device) {
        // 对标题进行重新赋值
        this.setTitle(device.getName());
    }
    
    /**
     * 初始化控制窗口状态
     */
    private void initCurtainView() {
        // Reads the row once; if the cursor is empty nothing is drawn, and the cursor is closed
        // either way.
        Cursor c = this.getContentResolver().query(mCurtainUri, null, null, null, null);
        if (c.moveToFirst()) {
            // Any _on value other than 1 counts as closed.
            boolean on = c.getInt(c.getColumnIndex("_on")) == 1 ? true : false;
            
            // 100%
            if (on) {
                // The state is binary, so the label shows only 100% or 0%; index 1 of mStatusIds
                // is checked when on and index 0 when off.
                mTextViewProgress.setText("100%");
                mStatusRadioGroup.check(mStatusIds[1]);
            } else {
                mTextViewProgress.setText("0%");
                mStatusRadioGroup.check(mStatusIds[0]);
            }

            if (on) {
                // 左侧图片
                mLeftView.postDelayed(new Runnable() {
                    // A view's width is 0 until it has been laid out, so the runnable re-posts
                    // itself every 50 ms until a width is known.
                    @Override
                    public void run() {
                        if (mLeftView.getWidth() > 0) {
                            // Open: the left image slides one full width to the left; a 300 px
                            // wide image ends at an x offset of -300. setFillAfter keeps it there
                            // after the 200 ms run instead of snapping back to its place.
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, -mLeftView.getWidth(),
                                0, 0);
                            mTranslateAnimation.setDuration(200);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mLeftView.startAnimation(mTranslateAnimation);
                        } else {
                            mLeftView.postDelayed(this, 50);
                        }
                    }
                }, 50);

                // 右侧图片
                mRightView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRightView.getWidth() > 0) {
                            // The right image moves right by the left image's width, so with a 300
                            // px left image it ends at +300, leaving the window uncovered.
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, mLeftView.getWidth(), 0,
                                0);
                            mTranslateAnimation.setDuration(200);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mRightView.startAnimation(mTranslateAnimation);
                        } else {
                            mRightView.postDelayed(this, 50);
                        }
                    }
                }, 50);
            } else {
                // 0%
                // 左侧图片
                mLeftView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLeftView.getWidth() > 0) {
                            // Closed: the images start one width outside the window (the left one
                            // at -300 for a 300 px width) and slide back to offset 0, covering it.
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(-mLeftView.getWidth(), 0,
                                0, 0);
                            mTranslateAnimation.setDuration(200);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mLeftView.startAnimation(mTranslateAnimation);
                        } else {
                            mLeftView.postDelayed(this, 50);
                        }
                    }
                }, 50);

                // 右侧图片
                mRightView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRightView.getWidth() > 0) {
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(mLeftView.getWidth(), 0,
                                0, 0);
                            mTranslateAnimation.setDuration(200);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mRightView.startAnimation(mTranslateAnimation);
                        } else {
                            mRightView.postDelayed(this, 50);
                        }
                    }
                }, 50);
            }
        }
        c.close();
    }
    
    /**
     * 界面更新
     */
    private void upDateView() {
        // Draws the same state as initCurtainView and is called from the observer after each
        // change to the row. It re-queries the row because onChange carries only the selfChange
        // flag and no values.
        Cursor c = this.getContentResolver().query(mCurtainUri, null, null, null, null);
        if (c.moveToFirst()) {
            boolean on = c.getInt(c.getColumnIndex("_on")) == 1 ? true : false;
            
            // 100%
            if (on) {
                mTextViewProgress.setText("100%");
                mStatusRadioGroup.check(mStatusIds[1]);
            } else {
                mTextViewProgress.setText("0%");
                mStatusRadioGroup.check(mStatusIds[0]);
            }
            
            if (on) {
                // 左侧图片
                mLeftView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLeftView.getWidth() > 0) {
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, -mLeftView.getWidth(),
                                0, 0);
                            // 6000 ms here against 200 ms on first display, so a change shows as a
                            // six-second movement while the starting state appears almost at once.
                            mTranslateAnimation.setDuration(6000);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mLeftView.startAnimation(mTranslateAnimation);
                        } else {
                            mLeftView.postDelayed(this, 50);
                        }
                    }
                }, 50);
                
                // 右侧图片
                mRightView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRightView.getWidth() > 0) {
                            // Mirrors the left image over six seconds, again using the left
                            // image's width as the distance.
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(0, mLeftView.getWidth(), 0,
                                0);
                            mTranslateAnimation.setDuration(6000);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mRightView.startAnimation(mTranslateAnimation);
                        } else {
                            mRightView.postDelayed(this, 50);
                        }
                    }
                }, 50);
            } else {
                // 0%
                // 左侧图片
                mLeftView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLeftView.getWidth() > 0) {
                            // Closing after a change: both images glide back to offset 0 from one
                            // width outside over six seconds.
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(-mLeftView.getWidth(), 0,
                                0, 0);
                            mTranslateAnimation.setDuration(6000);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mLeftView.startAnimation(mTranslateAnimation);
                        } else {
                            mLeftView.postDelayed(this, 50);
                        }
                    }
                }, 50);
                
                // 右侧图片
                mRightView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRightView.getWidth() > 0) {
                            TranslateAnimation mTranslateAnimation = new TranslateAnimation(mLeftView.getWidth(), 0, 0,
                                0);
                            mTranslateAnimation.setDuration(6000);
                            mTranslateAnimation.setRepeatCount(0);
                            mTranslateAnimation.setFillAfter(true);
                            mRightView.startAnimation(mTranslateAnimation);
                        } else {
                            mRightView.postDelayed(this, 50);
                        }
                    }
                }, 50);
            }
        }
        c.close();
    }
    
    /**
     * When the device is offline only a toast is shown. Otherwise a new CurtainService for this
     * jid on the LifeKit connection is given on=true and update() is called. The local instance is
     * used, not the mCurtain field.
     */
    public void onCurtaionOpenClick(View view) {
        if (!mDevice.isOnline())
            ToastUtil.showToast(R.string.new_device_offline, CurtainCT101Activity.this);
        else {
            CurtainService mCurtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            mCurtain.setOn(true);
            mCurtain.update();
        }
    }
    
    /**
     * Same flow as onCurtaionOpenClick but sends on=false, which the views show as 0% once the row
     * changes.
     */
    public void onCurtaionOneSwitchingClick(View view) {
        if (!mDevice.isOnline())
            ToastUtil.showToast(R.string.new_device_offline, CurtainCT101Activity.this);
        else {
            CurtainService mCurtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
            mCurtain.setOn(false);
            mCurtain.update();
        }
    }

}

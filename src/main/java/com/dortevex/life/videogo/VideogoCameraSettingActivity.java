/*
 * Shows settings for one camera: its video quality label, a defence (motion detection) switch, and
 * one row per storage entry with an option to format it. onCreate reads the camera from the intent
 * and fills the quality label. It then starts two background reads, device info for the switch and
 * storage status for the card rows. Network calls run through runOnBackgroundThread and view
 * changes are posted back with runOnUiThread. getSDcard fills mSDcards, and setSDcardLineraLayout
 * builds rows from it, tagging each with its EZStorageStatus for the format click listener.
 */
package com.dortevex.life.videogo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.videogo.api.TransferAPI;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.resp.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class VideogoCameraSettingActivity extends DeviceActivity{
    /**
     * Camera being configured, from the intent extra; when it is null onCreate keeps HD as the
     * quality and skips the device-info read.
     */
    private EZCameraInfo mCameraInfo;
    private CheckBox mMotionDetectionCheckBox;
    private TextView mVideoQualityTextView;
	private boolean mBSetDefence;
    private EZConstants.EZVideoLevel mCurrentQulityMode = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
    /**
     * Storage entries from the last getSDcard call; refilled on each call and read by
     * setSDcardLineraLayout on the UI thread.
     */
    private List<EZStorageStatus> mSDcards = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videogo_camera_setting);
        mCameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        mMotionDetectionCheckBox = (CheckBox)findViewById(R.id.motionDetectionCheckBox);
        mVideoQualityTextView = (TextView)findViewById(R.id.videoQualityTextView);
        mSDcardLinearLayout = (LinearLayout) findViewById(R.id.SDcardLinearLayout);

        // The switch first shows mBSetDefence and is corrected once getDeviceInfo returns.
        mMotionDetectionCheckBox.setChecked(mBSetDefence);
        if(null != mCameraInfo){
            mCurrentQulityMode = mCameraInfo.getVideoLevel();
        }
        // Levels are compared by their integer values; a level other than these three leaves the
        // label as laid out.
        if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel()){
            mVideoQualityTextView.setText(R.string.quality_flunet);
        }else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel()){
            mVideoQualityTextView.setText(R.string.quality_balanced);
        }else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.getVideoLevel()){
            mVideoQualityTextView.setText(R.string.quality_hd);
        }
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == mCameraInfo) {
                        return;
                    }
                    final DeviceInfo info = EzvizAPI.getInstance().getDeviceInfo(mCameraInfo.getDeviceSerial());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The device reports defence as an int; only 1 checks the switch.
                            mMotionDetectionCheckBox.setChecked(info.getDefence() == 1);
                        }
                    });
                } catch (BaseException e) {
                    // On failure the switch keeps its initial state and the error is only printed.
                    e.printStackTrace();
                }
            }
        });
        getSDcard();
    }
    
    /**
     * Sends the checkbox's current state as 1 or 0; if updateDefence throws, the box is flipped
     * back on the UI thread so it shows its previous state again.
     */
    public void onAlarmEnableClick(View view) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TransferAPI.updateDefence(mCameraInfo.getDeviceSerial(), mMotionDetectionCheckBox.isChecked() ? 1 : 0);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMotionDetectionCheckBox.setChecked(!mMotionDetectionCheckBox.isChecked());
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the camera's storage status in the background and replaces mSDcards with it. On the UI
     * thread it then shows the card section with fresh rows when at least one entry came back. It
     * hides the section and both sdcardView views when the list is empty or the call failed.
     */
    private void getSDcard(){
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                List<EZStorageStatus> list = null;
                try {
                    list = EzvizAPI.getInstance().getStorageStatus(mCameraInfo.getDeviceSerial());
                }catch (Exception e){
                    e.printStackTrace();
                }
                    // Cleared even when the call failed, so a failed read empties the section and
                    // leaves no earlier cards.
                    mSDcards.clear();
                    if(list != null && list.size() > 0){
                        mSDcards.addAll(list);
                    }
                    if(mSDcards.size() > 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.sdcardView).setVisibility(View.VISIBLE);
                                findViewById(R.id.sdcardView2).setVisibility(View.VISIBLE);
                                mSDcardLinearLayout.setVisibility(View.VISIBLE);
                                setSDcardLineraLayout();
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.sdcardView).setVisibility(View.GONE);
                                findViewById(R.id.sdcardView2).setVisibility(View.GONE);
                                mSDcardLinearLayout.setVisibility(View.GONE);
                            }
                        });
                    }
            }
        });
    }
    
    private LinearLayout mSDcardLinearLayout;

    /**
     * Reuses existing child rows before inflating new ones: every child is hidden first, then row
     * i is shown and refilled for card i. With three existing rows and two cards, rows 0 and 1 are
     * shown and row 2 stays hidden; with one row and two cards, a second row is inflated and
     * added.
     */
    private void setSDcardLineraLayout(){
        for(int i = 0 ; i < mSDcardLinearLayout.getChildCount() ; i++){
            mSDcardLinearLayout.getChildAt(i).setVisibility(View.GONE);
        }
        for(int i = 0 ; i < mSDcards.size() ; i++){
            EZStorageStatus item = mSDcards.get(i);
            SDcardHolder holder = null;
            LinearLayout sdlayout;
            if(mSDcardLinearLayout.getChildCount() > i){
                sdlayout = (LinearLayout) mSDcardLinearLayout.getChildAt(i);
                sdlayout.setVisibility(View.VISIBLE);
            }else{
                sdlayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_videogo_sdcard, null);
                mSDcardLinearLayout.addView(sdlayout);
            }
            // holder is null on every iteration, so views are always looked up from the current
            // row.
            if(null == holder){
                holder = new SDcardHolder();
                holder.name = (TextView)sdlayout.findViewById(R.id.name);
                holder.status = (TextView)sdlayout.findViewById(R.id.status);
                holder.sdcardLayout = (RelativeLayout)sdlayout.findViewById(R.id.sdcardRelativeLayout);
                mSDcardLinearLayout.setTag(holder);
            }else{
                holder = (SDcardHolder)mSDcardLinearLayout.getTag();
            }

            holder.name.setText(item.getName());
            holder.status.setText(getSDcardStatus(item.getStatus()));
            // The card's status object is stored on its clickable area so the shared listener
            // knows which partition was tapped.
            holder.sdcardLayout.setTag(item);
            holder.sdcardLayout.setOnClickListener(mSDcardformatClickListener);
        }
    }
    
    private class SDcardHolder{
        TextView name;
        TextView status;
        RelativeLayout sdcardLayout;
    }

    /**
     * Turns the storage status code into a Chinese label: 0 normal, 1 storage medium error, 2 not
     * formatted, 3 formatting. Any other code gives an empty string.
     */
    private String getSDcardStatus(int code){
        String status = "";
        switch (code){
            case 0:
                status = "正常";
                break;
            case 1:
                status = "存储介质错误";
                break;
            case 2:
                status = "未格式化";
                break;
            case 3:
                status = "正在格式化";
                break;
        }
        return status;
    }

    /**
     * Shared by every card row. A card whose status is 3 (formatting) only gets a toast. Otherwise
     * a confirm dialog leads to formatStorage for that card's partition index on a background
     * thread, followed by a success or failure toast.
     */
    private View.OnClickListener mSDcardformatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int partitionIndex;
            EZStorageStatus sdStatus = (EZStorageStatus) v.getTag();
            // Read before the dialog so the background Runnable can capture it as a final local.
            partitionIndex = sdStatus.getIndex();
            // The status is the value fetched by the last getSDcard call for this row.
            if(sdStatus.getStatus() == 3){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), "正在格式化中", Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
            new AlertDialog.Builder(VideogoCameraSettingActivity.this)
                    .setMessage("是否格式化该SD卡")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Dismissed first so the dialog is gone while formatting runs in the
                            // background.
                            dialog.dismiss();
                            runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean formatted = false;
                                    try {
                                        // An exception leaves formatted false, which is reported with
                                        // the same toast as a false result.
                                        formatted = EzvizAPI.getInstance().formatStorage(mCameraInfo.getDeviceSerial(),partitionIndex);
                                        Log.e("格式化参数", "格式化参数=" + formatted);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    if(formatted){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplication(), "格式化成功", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplication(), "格式化失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } }
    };
}

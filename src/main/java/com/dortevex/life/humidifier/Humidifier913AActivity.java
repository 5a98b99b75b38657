/*
 * Drives the control screen for one humidifier. A local content-provider row, keyed by the device
 * jid, holds the state that is drawn, and user changes go to the device as commands. onCreate
 * finds or inserts that row, draws it, registers an observer on its URI and then asks the device
 * for its current state. The load callback writes that state into the row, which fires the
 * observer and redraws the screen. Each click handler first checks that the device is online. It
 * then opens a dialog or picker seeded from mHumidifier, which is refilled on every redraw. On
 * confirmation it builds a fresh HumidifierService for the jid, sets only the chosen field and
 * calls update.
 */
package com.dortevex.life.humidifier;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Util;

/**
 * mDevice comes from MainDeviceActivity and must already be set when onCreate runs, because its
 * name and jid are read there before any null check.
 */
public class Humidifier913AActivity extends MainDeviceActivity {
    private ImageView mModeButton, mHumiditySetButton, mHeatUVButton, mTimingButton, mHumLevelButton;
    private ImageView mWaterlackImageView, mUVStateImageView, mHeatStateImageView, mModeStateImageView, mBacklightStateImageView;

    private CheckBox mHuidifierSwitch, mBacklightButton, mAnionButton, mBabyButton;
    private TextView mHumidityTextView, mTempTextView, mHumiditySetTextView, mTimeTextView, mHumidityWorkTextView;
    private ImageView mWorkingImageView, mLevelImageView;

    /**
     * Item URI of this device's row. It is set once in onCreate and then used for every query,
     * update and observer registration.
     */
    private Uri mHumidifierUri;
    private MediaPlayer mMediaPlayer;
    /**
     * Serves only as a local copy of the last drawn state. updateHumidifierView fills it and the
     * handlers read it to seed their dialogs and run their guards. It is never sent, because every
     * command uses a new instance bound to the jid and connection.
     */
    private HumidifierService mHumidifier = new HumidifierService();
    /**
     * new Handler() binds to the looper of the thread that constructs the activity, the main
     * thread, so onChange runs there and may touch views whichever thread changed the row.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateHumidifierView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(mDevice.getName());
        setContentView(R.layout.activity_humidifier_913a);
        setRightButtonText(R.string.action_menu);
        // Must run before updateHumidifierView, which writes to nearly every view field that
        // initView binds.
        initView();

        // This player is shared by every handler and released in onDestroy; each handler plays it
        // just before sending a command.
        mMediaPlayer = MediaPlayer.create(this, R.raw.ding);

        // Column 0 of the returned rows is read as the row id when the item URI is built, so the
        // provider must list the id first in its default projection.
        Cursor c = getContentResolver().query(HumidifierMetaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
        if (c.moveToFirst()) {
            mHumidifierUri = ContentUris.withAppendedId(HumidifierMetaData.CONTENT_URI, c.getLong(0));
        } else {
            // With no row for this jid, a row holding only the jid is inserted and the URI
            // returned by insert becomes the row URI. Its other columns hold whatever defaults the
            // provider supplies until the load callback fills them.
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            mHumidifierUri = getContentResolver().insert(HumidifierMetaData.CONTENT_URI, values);
        }
        c.close();

        // The cached row is drawn first so the screen shows something at once. The observer is
        // registered before the load is started, so the row write in the load callback is always
        // observed and redrawn.
        updateHumidifierView();
        getContentResolver().registerContentObserver(mHumidifierUri, false, mContentObserver);
        loadHumidifer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            // The player is nulled after release so it is not used again.
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        // Unregistering stops redraws into views of a destroyed activity, because the observer is
        // an inner object tied to this activity.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // The right button, labelled with the menu string, opens DeviceInfoActivity with no
        // extras.
        startActivity(new Intent(this, DeviceInfoActivity.class));
    }

    /**
     * The switch, backlight, anion and baby controls are cast to CheckBox because their checked
     * state is read and reset. The rest are ImageViews that use only the selected, enabled, level
     * and background states.
     */
    private void initView() {
        mHumidityTextView = (TextView) findViewById(R.id.humidityTextView);
        mTempTextView = (TextView) findViewById(R.id.tempTextView);
        mHumiditySetTextView = (TextView) findViewById(R.id.humiditySetTextView);

        mWorkingImageView = (ImageView) findViewById(R.id.workingImageView);

        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mLevelImageView = (ImageView) findViewById(R.id.levelImageView);

        mHumidityWorkTextView = (TextView) findViewById(R.id.humidityWorkTextView);

        mModeButton = (ImageView) findViewById(R.id.imgv_fragment_main_model_selected);
        mBabyButton = (CheckBox) findViewById(R.id.imgv_fragment_main_baby);
        mHumiditySetButton = (ImageView) findViewById(R.id.imgv_fragment_main_humidity);

        mBacklightButton = (CheckBox) findViewById(R.id.imgv_fragment_main_light);
        mHeatUVButton = (ImageView) findViewById(R.id.imgv_fragment_main_feature);
        mAnionButton = (CheckBox) findViewById(R.id.imgv_fragment_main_ion);
        mTimingButton = (ImageView) findViewById(R.id.imgv_fragment_main_timing);
        mHumLevelButton = (ImageView) findViewById(R.id.imgv_fragment_main_level);

        mHuidifierSwitch = (CheckBox) findViewById(R.id.imgv_fragment_mian_on_off);

        mWaterlackImageView = (ImageView) findViewById(R.id.waterlackImageView);

        mModeStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_state);
        mUVStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_uv);
        mHeatStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_heating);
        mBacklightStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_light);
    }

    public void onHumidifierSwitchClick(View view) {
        // This offline check is repeated in every handler. The CheckBox is reset to the drawn state
        // because the click has already toggled it.
        if (mDevice == null || !mDevice.isOnline()) {
            mHuidifierSwitch.setChecked(mHumidifier.isOn());
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // Turning on while the cache reports lack of water is refused: the box is unchecked again
        // and no command is sent. Turning off never hits this branch, because isChecked is false.
        if (mHuidifierSwitch.isChecked() && mHumidifier.isLackWater()) {
            Toast.makeText(this, R.string.toast_water_depletion, Toast.LENGTH_SHORT).show();
            mHuidifierSwitch.setChecked(false);
        } else {
            mMediaPlayer.start();
            mMediaPlayer.seekTo(0);

            // Only the on flag is set, from the box's new checked state. The switch is set again
            // from the row on the next redraw, so what it shows follows the device rather than the
            // tap.
            final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
            humidifier.setOn(mHuidifierSwitch.isChecked());
            humidifier.update();
        }
    }

    /**
     * Builds an empty dialog with a transparent background, half-strength dimming and cancel on an
     * outside touch.
     */
    private AlertDialog createAlertDialog() {
        AlertDialog mDialog = new AlertDialog.Builder(this).create();
        Window mWindow = mDialog.getWindow();
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams attributes = mWindow.getAttributes();
        mDialog.setCanceledOnTouchOutside(true);
        attributes.dimAmount = 0.5f;
        // Clearing both flags lets the window take focus and input-method input, which goes with
        // asking for the soft keyboard to be shown.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The edited LayoutParams are written back because changing the object returned by
        // getAttributes does not by itself update the window, so the dim amount would not apply.
        mWindow.setAttributes(attributes);
        return mDialog;
    }

    public void onModeClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.toast_humidifier_model_selected, null);
        final RadioGroup modeRadioGroup = (RadioGroup) contentView.findViewById(R.id.modeRadioGroup);
        // Only the auto, health and night modes are pre-checked; any other cached mode opens the
        // dialog with no radio button checked.
        switch (mHumidifier.getMode()) {
            case HumidifierService.WORK_MODE_AUTO:
                modeRadioGroup.check(R.id.imgv_toast_model_selected_auto);
                break;
            case HumidifierService.WORK_MODE_HEALTH:
                modeRadioGroup.check(R.id.imgv_toast_model_selected_health);
                break;
            case HumidifierService.WORK_MODE_NIGHT:
                modeRadioGroup.check(R.id.imgv_toast_model_selected_sleep);
                break;
        }
        new AlertDialog.Builder(this).setView(contentView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());

                // If the user confirms with nothing checked, no mode is set but update is still
                // called on the fresh instance.
                switch (modeRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.imgv_toast_model_selected_auto:
                        humidifier.setMode(HumidifierService.WORK_MODE_AUTO);
                        break;
                    case R.id.imgv_toast_model_selected_health:
                        humidifier.setMode(HumidifierService.WORK_MODE_HEALTH);
                        break;
                    case R.id.imgv_toast_model_selected_sleep:
                        humidifier.setMode(HumidifierService.WORK_MODE_NIGHT);
                        break;
                }
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onBabyClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // fogs[i] equals i, so the picker index is the fog percentage itself. Index 0 is labelled
        // "CO" and 1 to 100 as "i%".
        final int[] fogs = new int[101];
        for (int i = 0; i <= 100; i++) {
            fogs[i] = i;
        }
        final String[] values = new String[fogs.length];
        for (int i = 0; i <= 100; i++) {
            if (i == 0) {
                values[i] = "CO";
            } else {
                values[i] = i + "%";
            }
        }
        final NumberPicker picker = new NumberPicker(this);
        Util.setEditable(picker, false);
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        // The range 0 to values.length-1 maps each picker index to one label. No setValue is
        // called, so the picker always opens on index 0.
        picker.setMaxValue(values.length - 1);

        new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
                // Index 0 sends auto mode instead of a fog value. Choosing "45%" gives index 45
                // and sends setFog(45).
                if (fogs[picker.getValue()] == 0) {
                    humidifier.setMode(HumidifierService.WORK_MODE_AUTO);
                } else {
                    humidifier.setFog(fogs[picker.getValue()]);
                }
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onHumSettingClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // Eleven entries: index 0 holds 0, labelled "CO", then 30 to 75 in steps of 5. The index
        // is the picker value and the array maps it back to a percentage.
        final int[] degress = new int[]{0, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75};
        final String[] values = new String[degress.length];
        for (int i = 0; i < degress.length; i++) {
            if (i == 0) {
                values[i] = "CO";
            } else {
                values[i] = degress[i] + "%";
            }
        }
        // A nonzero setting outside 30–75 is clamped so the lookup below can match. For example,
        // 80 becomes 75 at index 10 and 20 becomes 30 at index 1. An in-range value that is not a
        // multiple of 5, such as 42, matches nothing, so the picker opens on index 0, "CO". A
        // setting of 0 stays 0 and also opens on index 0.
        int humSetting = mHumidifier.getSetting();
        if (humSetting != 0) {
            if (humSetting > 75) {
                humSetting = 75;
            } else if (humSetting < 30) {
                humSetting = 30;
            }
        }
        int value = 0;
        for (int i = 0; i < degress.length; i++) {
            if (degress[i] == humSetting) {
                value = i;
                break;
            }
        }
        final NumberPicker picker = new NumberPicker(this);
        Util.setEditable(picker, false);
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setValue(value);

        new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());

                // Index 0 sends auto mode rather than a setting. Index 3 sends setSetting(40).
                if (degress[picker.getValue()] == 0) {
                    humidifier.setMode(HumidifierService.WORK_MODE_AUTO);
                } else {
                    humidifier.setSetting(degress[picker.getValue()]);
                }
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onBacklightClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        // The click has already toggled the backlight CheckBox, so it is restored from the cached
        // value: any backlight above 0 counts as checked.
        if (mHumidifier.getBacklight() > 0) {
            mBacklightButton.setChecked(true);
        } else {
            mBacklightButton.setChecked(false);
        }
        createAlertDialog();
        View contentView = getLayoutInflater().inflate(R.layout.toast_humidifier_light, null);
        final RadioGroup lightRadioGroup = (RadioGroup) contentView.findViewById(R.id.lightRadioGroup);
        // The array index is the backlight code sent to the device: 0 close, 1 white, 2 the
        // radiobtn_toast_light_bule id, 3 green, 4 gbw. A cached backlight outside 0–4 leaves
        // nothing pre-checked.
        final int[] ids = new int[]{R.id.radiobtn_toast_light_close, R.id.radiobtn_toast_light_white, R.id.radiobtn_toast_light_bule, R.id.radiobtn_toast_light_green, R.id.radiobtn_toast_light_gbw};
        for (int i = 0; i < ids.length; i++) {
            if (i == mHumidifier.getBacklight()) {
                lightRadioGroup.check(ids[i]);
                break;
            }
        }

        new AlertDialog.Builder(this).setView(contentView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                // Reverse lookup from the checked id to its index. If nothing is checked, light
                // stays 0, the close entry. With the green id checked, light becomes 3.
                int light = 0;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == lightRadioGroup.getCheckedRadioButtonId()) {
                        light = i;
                        break;
                    }
                }
                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
                humidifier.setBacklight(light);
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onHeatUVClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // In HOMOIOTHERMY mode with the target below the measured humidity, a toast is shown and
        // no dialog opens. In HEALTH or BABY mode the handler returns silently.
        if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HOMOIOTHERMY && mHumidifier.getSetting() < mHumidifier.getHumidity()) {
            Toast.makeText(this, R.string.toast_homoiothermy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HEALTH || mHumidifier.getMode() == HumidifierService.WORK_MODE_BABY) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.toast_humidifier_feature, null);
        final CheckBox heatCheckBox = (CheckBox) contentView.findViewById(R.id.imgv_btn_toast_feature_heating);
        final CheckBox uvCheckBox = (CheckBox) contentView.findViewById(R.id.imgv_btn_toast_feature_uv);
        // heatUV is a two-bit code: 1 is heat, 2 is UV, 3 is both. A value of 0, or any other,
        // leaves both boxes unchecked.
        switch (mHumidifier.getHeatUV()) {
            case 1:
                heatCheckBox.setChecked(true);
                break;
            case 2:
                uvCheckBox.setChecked(true);
                break;
            case 3:
                heatCheckBox.setChecked(true);
                uvCheckBox.setChecked(true);
                break;
        }

        new AlertDialog.Builder(this).setView(contentView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());

                // Builds the same code back from the boxes: heat only gives 1, UV only gives 2,
                // both give 3, neither gives 0.
                if (heatCheckBox.isChecked() && uvCheckBox.isChecked()) {
                    humidifier.setHeatUV(3);
                } else if (heatCheckBox.isChecked() && !uvCheckBox.isChecked()) {
                    humidifier.setHeatUV(1);
                } else if (!heatCheckBox.isChecked() && uvCheckBox.isChecked()) {
                    humidifier.setHeatUV(2);
                } else {
                    humidifier.setHeatUV(0);
                }
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onAnionClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HOMOIOTHERMY && mHumidifier.getSetting() < mHumidifier.getHumidity()) {
            Toast.makeText(this, R.string.toast_homoiothermy, Toast.LENGTH_SHORT).show();
            // The click already toggled the anion box, so on this refusal it is flipped back;
            // otherwise the new checked state is sent as is.
            mAnionButton.setChecked(!mAnionButton.isChecked());
            return;
        }
        mMediaPlayer.start();
        mMediaPlayer.seekTo(0);

        HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
        humidifier.setAnion(mAnionButton.isChecked());
        humidifier.update();
    }

    public void onTimingClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        final NumberPicker picker = new NumberPicker(this);
        Util.setEditable(picker, false);
        // Thirteen labels, "0H" to "12H". The picker index is the number of hours sent by setTime,
        // and the picker opens on the cached time.
        String[] values = new String[13];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + "H";
        }
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setValue(mHumidifier.getTime());

        new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
                humidifier.setTime(picker.getValue());
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onHumidityLevelClick(View view) {
        if (mDevice == null || !mDevice.isOnline()) {
            Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        final NumberPicker picker = new NumberPicker(this);
        Util.setEditable(picker, false);
        // The level labels come from a string-array resource, and the picker index is the level
        // sent. The range follows the array length.
        String[] values = getResources().getStringArray(R.array.humidifier_levels);
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setValue(mHumidifier.getLevel());

        new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);

                final HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
                humidifier.setLevel(picker.getValue());
                humidifier.update();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Reads the row and copies each column into both the views and mHumidifier, in a fixed order.
     * If the row is missing, moveToFirst is false and nothing changes. Several later steps
     * override enabled and text states set earlier, so moving blocks around changes what is shown.
     */
    private void updateHumidifierView() {
        Log.e("hum", "updateHumidifierView");
        Cursor c = getContentResolver().query(mHumidifierUri, null, null, null, null);
        if (c.moveToFirst()) {
            int humidity = c.getInt(c.getColumnIndex("humidity"));
            mHumidityTextView.setText(humidity + "%");
            mHumidifier.setHumidity(humidity);
            int temp = c.getInt(c.getColumnIndex("temperature"));
            mTempTextView.setText(temp + "\u2103");
            mHumidifier.setTemperature(temp);
            int setting = c.getInt(c.getColumnIndex("setting"));
            mHumiditySetTextView.setText(setting + "%");
            mHumiditySetButton.setSelected(false);
            mHumidifier.setSetting(setting);
            // Flags are stored as integers: only 1 means true, and any other value means false.
            // The same holds for anion and lack.
            boolean on = c.getInt(c.getColumnIndex("_on")) == 1 ? true : false;
            mHuidifierSwitch.setChecked(on);
            mHumidityWorkTextView.setText(on ? R.string.humidifier_working : R.string.humidifier_power_off);
            Log.e("hum", "temp=" + temp + ",setting=" + setting);
            // The cached on flag is compared before setOn updates it, so the rotation starts only
            // on an off-to-on change and stops only on an on-to-off change. Redraws with no change
            // leave a running animation alone.
            if (mHumidifier.isOn() != on) {
                if (on) {
                    mWorkingImageView.setImageResource(R.drawable.ic_humidifier_status_power_on_bg);
                    startWorkingView();
                } else {
                    stopWorkingView();
                }
            }
            // The off image is set on every redraw while off, not only on the change.
            if (!on) {
                mWorkingImageView.setImageResource(R.drawable.ic_humidifier_status_power_off_bg);
            }
            mHumidifier.setOn(on);

            int light = c.getInt(c.getColumnIndex("light"));
            mBacklightButton.setChecked(light > 0);
            mBacklightButton.setEnabled(on);
            mHumidifier.setBacklight(light);
            // The indicator shows the backlight code only while on with a nonzero light. On with
            // light 3 gives level 3; off, or light 0, gives level 0.
            mBacklightStateImageView.setImageLevel(on && light > 0 ? mHumidifier.getBacklight() : 0);

            int mode = c.getInt(c.getColumnIndex("mode"));
            // Mode 3 is drawn as the baby box being checked; any other mode selects the mode
            // button. Both are enabled only while on.
            if (mode == 3) {
                mBabyButton.setChecked(true);
                mModeButton.setSelected(false);
            } else {
                mBabyButton.setChecked(false);
                mModeButton.setSelected(true);
            }
            mBabyButton.setEnabled(on);
            mModeButton.setEnabled(on);
            mHumidifier.setMode(mode);
            // On, in mode 4, with humidity above the target (for example 60 against 50), the
            // status text becomes standby. The lack-of-water branch below can still replace it.
            if (on && mode == 4 && humidity > setting) {
                mHumidityWorkTextView.setText(R.string.humidifier_standby);
            }

            int time = c.getInt(c.getColumnIndex("time"));
            mHumidifier.setTime(time);
            mTimingButton.setSelected(time > 0);
            mTimingButton.setEnabled(on);
            // A positive time shows as, for example, "3H"; zero clears and disables the label.
            if (time > 0) {
                mTimeTextView.setText(time + "H");
                mTimeTextView.setEnabled(true);
            } else {
                mTimeTextView.setText("");
                mTimeTextView.setEnabled(false);
            }

            int level = c.getInt(c.getColumnIndex("level"));
            mHumidifier.setLevel(level);
            mHumLevelButton.setSelected(false);
            mHumLevelButton.setEnabled(on);
            // The level image is reset to level 3 here; only the manual-mode branch below shows
            // the cached level.
            mLevelImageView.setImageLevel(3);

            boolean ion = c.getInt(c.getColumnIndex("anion")) == 1 ? true : false;
            mHumidifier.setAnion(ion);
            mAnionButton.setChecked(ion);
            mAnionButton.setEnabled(on);

            int heatUV = c.getInt(c.getColumnIndex("heatUV"));
            mHeatUVButton.setSelected(heatUV > 0);
            mHeatUVButton.setEnabled(on);
            mHumidifier.setHeatUV(heatUV);
            mHumiditySetButton.setEnabled(on);

            mWaterlackImageView.setEnabled(on);
            boolean lackwater = c.getInt(c.getColumnIndex("lack")) == 1 ? true : false;
            mHumidifier.setLackWater(lackwater);
            mWaterlackImageView.setSelected(lackwater);
            // These overrides must follow the enable calls above. While on and lacking water, they
            // disable almost every control, clear the timer label and replace the status text.
            // While off, the controls are already disabled by the on flag.
            if (on) {
                if (lackwater) {
                    mHumidityWorkTextView.setText(R.string.toast_water_depletion);
                    mModeButton.setEnabled(false);
                    mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
                    mBabyButton.setEnabled(false);
                    mHumiditySetButton.setEnabled(false);
                    mHeatUVButton.setEnabled(false);
                    mUVStateImageView.setEnabled(false);
                    mHeatStateImageView.setEnabled(false);
                    mAnionButton.setEnabled(false);
                    mTimeTextView.setText("");
                    mTimeTextView.setEnabled(false);
                    mTimingButton.setEnabled(false);
                    mHumLevelButton.setEnabled(false);
                    mLevelImageView.setImageLevel(3);
                } else {
                    Log.e("hum", "heatUV=" + heatUV);
                    // Decodes the same two-bit heatUV code into the two indicators. Values other
                    // than 0 to 3 leave them as they were.
                    switch (heatUV) {
                        case 1:
                            mUVStateImageView.setEnabled(false);
                            mHeatStateImageView.setEnabled(true);
                            break;
                        case 2:
                            mUVStateImageView.setEnabled(true);
                            mHeatStateImageView.setEnabled(false);
                            break;
                        case 3:
                            mUVStateImageView.setEnabled(true);
                            mHeatStateImageView.setEnabled(true);
                            break;
                        case 0:
                            mUVStateImageView.setEnabled(false);
                            mHeatStateImageView.setEnabled(false);
                            break;
                    }
                    // Sets the mode indicator drawable. Manual mode also selects the level button
                    // and shows the real level, and homoiothermy selects the humidity-set button
                    // instead of the mode button. Unlisted modes keep the previous drawable.
                    switch (mode) {
                        case HumidifierService.WORK_MODE_NIGHT:
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_sleep);
                            break;
                        case HumidifierService.WORK_MODE_AUTO:
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_selected);
                            break;
                        case HumidifierService.WORK_MODE_BABY:
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_baby);
                            break;
                        case HumidifierService.WORK_MODE_HEALTH:
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_health);
                            break;
                        case HumidifierService.WORK_MODE_MANUAL:
                            mHumLevelButton.setSelected(true);
                            mLevelImageView.setImageLevel(level);
                            mModeButton.setSelected(false);
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
                            break;
                        case HumidifierService.WORK_MODE_HOMOIOTHERMY:
                            mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_humidity_set);
                            mModeButton.setSelected(false);
                            mHumiditySetButton.setSelected(true);
                            break;
                    }
                }
            } else {
                // When off, the heat, UV and backlight indicators are cleared and the mode
                // indicator shows its disabled drawable.
                mUVStateImageView.setEnabled(false);
                mHeatStateImageView.setEnabled(false);
                mBacklightStateImageView.setImageLevel(0);
                mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
            }
        }
        c.close();
    }

    private void stopWorkingView() {
        // Clearing the animation leaves the last drawable in place; the off image is set by
        // updateHumidifierView.
        mWorkingImageView.clearAnimation();
    }

    private void startWorkingView() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.humidifier_rotate);
        // A linear interpolator gives the loaded rotation a constant speed.
        animation.setInterpolator(new LinearInterpolator());
        mWorkingImageView.startAnimation(animation);
    }

    // Maps a humidity percentage to a dial angle in degrees.
    public static final float humidityToDegress(int humidity) {
        final float startDegress = 119.5f;
        float degress = 0f;
        // The slope is 2.4 below 40 and at exactly 75, and 2.421 otherwise. For example, 30 gives
        // 119.5 - 72 = 47.5, 50 gives 119.5 - 121.05 = -1.55, and 75 gives 119.5 - 180 = -60.5.
        // The result is computed in double and then cast to float.
        if (humidity < 40) {
            degress = (float) (startDegress - 2.4 * humidity);
        } else if (humidity == 75) {
            degress = (float) (startDegress - 2.4 * humidity);
        } else {
            degress = (float) (startDegress - 2.421 * humidity);
        }
        return degress;
    }

    private void loadHumidifer() {
        // Asks the device for its full state. Nothing is drawn from the reply directly; the row
        // update in complete fires the observer, which redraws from the row.
        HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
        humidifier.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService service) {
                // Wraps the returned service so the typed getters can be used. Every field is
                // written to the row in one update, so a single change notification covers the
                // whole state.
                HumidifierService humidifier = new HumidifierService(service);
                ContentValues values = new ContentValues();
                // Booleans go in as Boolean values, and updateHumidifierView reads them back as
                // integers where 1 means true.
                values.put("_on", humidifier.isOn());
                values.put("mode", humidifier.getMode());
                values.put("heatUV", humidifier.getHeatUV());
                values.put("anion", humidifier.isAnion());
                values.put("light", humidifier.getBacklight());
                values.put("setting", humidifier.getSetting());
                values.put("level", humidifier.getLevel());
                values.put("humidity", humidifier.getHumidity());
                values.put("temperature", humidifier.getTemperature());
                values.put("lack", humidifier.isLackWater());
                values.put("time", humidifier.getTime());
                values.put("timestamp", humidifier.getTimestamp());

                // Heat, fog, hyg and humSet are stored in the row but not read by
                // updateHumidifierView.
                values.put("heat", humidifier.isHeat());
                values.put("fog", humidifier.getFog());
                values.put("hyg", humidifier.isHyg());
                values.put("humSet", humidifier.getHumSet());
                getContentResolver().update(mHumidifierUri, values, null, null);
            }

            @Override
            public void exception(Exception exception) {
            }
        });
    }
}

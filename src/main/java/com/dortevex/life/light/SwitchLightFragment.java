/*
 * Shows and controls one light device, reading its state from a content-provider row keyed by the
 * device jid. onCreate finds that row or inserts one, and must run before onViewCreated, which
 * queries mLightUri and registers an observer on it. Each time the row changes,
 * updateLightServiceView redraws the message, colour view, seek bar and percentage. Taps and
 * seek-bar releases send commands through a fresh LightService for the jid, but only while the
 * device is online. Tapping never redraws the views itself, while releasing the seek bar updates
 * the brightness display at once.
 */
package com.dortevex.life.light;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ToastUtil;

public class SwitchLightFragment extends PlaceholderFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Read from the arguments under "device". Supplies the jid used for every query and command,
     * and the online check that gates them.
     */
    private Device mDevice;
    private ColorLightView mLightStatusView;
    private SeekBar mSeekbar;
    private TextView mProgressText;
    private TextView mMessageText;

    /**
     * URI of this device's single light row. Set in onCreate and used by every query, and by the
     * observer registration and redraws.
     */
    private Uri mLightUri;
    /**
     * Holds the "mute" preference, which the checkbox writes and onClick reads before playing the
     * switch sound.
     */
    private User mUser;

    /**
     * The device goes into the arguments under "device", the key onCreate reads.
     */
    public static SwitchLightFragment newInstance(Device device) {
        SwitchLightFragment fragment = new SwitchLightFragment();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the device from getArguments, not from this bundle.
        outState.putParcelable("device", mDevice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = User.get(getActivity());
        mDevice = getArguments().getParcelable("device");
        // look up the stored light row for this device, or create one
        Cursor c = getActivity().getContentResolver().query(LightMetaData.CONTENT_URI, null,
                "jid=?", new String[]{mDevice.getJid()},
                null);
        // If one or more rows match the jid, the first row's _id becomes the row URI.
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mLightUri = ContentUris.withAppendedId(LightMetaData.CONTENT_URI, id);
        } else {
            ContentValues values = new ContentValues();
            values.put("jid", mDevice.getJid());
            // The new row holds only the jid; insert returns its URI, which is kept as the row
            // URI.
            mLightUri = getActivity().getContentResolver().insert(LightMetaData.CONTENT_URI, values);
        }
        c.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLightStatusView = (ColorLightView) findViewById(R.id.lightStatusView);
        mSeekbar = (SeekBar) findViewById(R.id.seekBar);
        mSeekbar.setOnSeekBarChangeListener(this);
        mLightStatusView.setOnClickListener(this);
        mProgressText = (TextView) findViewById(R.id.progressText);
        findViewById(R.id.mixLightButton).setOnClickListener(this);
        findViewById(R.id.whiteLightButton).setOnClickListener(this);
        findViewById(R.id.warmLightButton).setOnClickListener(this);
        findViewById(R.id.redLightButton).setOnClickListener(this);
        findViewById(R.id.greenLightButton).setOnClickListener(this);
        findViewById(R.id.blueLightButton).setOnClickListener(this);
        mMessageText = (TextView) findViewById(R.id.message);
        CheckBox muteCheck = (CheckBox) findViewById(R.id.muteCheck);
        // The checkbox starts from the stored preference, and each change is written back at once.
        muteCheck.setChecked(mUser.getBoolean("mute"));
        muteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUser.setBoolean("mute", isChecked);
            }
        });
        // Draws the stored state once before registering, so the screen is filled before any
        // change arrives.
        updateLightServiceView();
        // With notifyForDescendants true, changes to URIs below the row URI also trigger a redraw.
        getActivity().getContentResolver().registerContentObserver(mLightUri, true,
                mLightContentObserver);
    }

    public void setDevice(Device device) {
        this.mDevice = device;
    }

    /**
     * The message follows a fixed priority: an effect above 0 wins, then the off state, then the
     * mode. For example, effect 2 shows light_effects[1]. Effect 0 with lightOn 0 shows light_off.
     * A mode outside the four cases leaves msg null, so the message text is cleared. Nothing is
     * drawn if the row is missing.
     */
    private void updateLightServiceView() {
        Cursor c = getActivity().getContentResolver().query(mLightUri, null, null, null,
                null);
        if (c.moveToFirst()) {
            int effect = c.getInt(c.getColumnIndex("effect"));
            boolean on = (c.getInt(c.getColumnIndex("lightOn")) == 1);
            int mode = c.getInt(c.getColumnIndex("mode"));
            String msg = null;
            if (effect > 0) {
                String effectMsg = getResources().getStringArray(R.array.light_effects)[effect - 1];
                msg = getString(R.string.effect_msg, effectMsg);
            } else if (!on) {
                msg = getString(R.string.light_off);
            } else {
                switch (mode) {
                    case LightService.MODE_MIX:
                        msg = getString(R.string.light_mix);
                        break;
                    case LightService.MODE_HUE:
                        msg = getString(R.string.light_hue);
                        break;
                    case LightService.MODE_WARM:
                        msg = getString(R.string.light_warm);
                        break;
                    case LightService.MODE_COLD:
                        msg = getString(R.string.light_white);
                        break;
                }
            }
            mMessageText.setText(msg);
            // Hue is divided by 360 and saturation by 100, so stored values 180 and 50 both give
            // 0.5.
            mLightStatusView.setHue(c.getInt(c.getColumnIndex("hue")) / 360f);
            mLightStatusView.setSaturation(c.getInt(c.getColumnIndex("saturation")) / 100f);
            int brightness = c.getInt(c.getColumnIndex("brightness"));
            // Brightness is a percentage: 75 sets the bar to 75, the text to "75%" and the view to
            // 0.75. setProgress here reaches onProgressChanged, which does nothing, so redraws
            // send no command.
            mSeekbar.setProgress(brightness);
            mProgressText.setText(brightness + "%");
            mLightStatusView.setBrightness(brightness / 100f);
            mLightStatusView.setMode(mode);
            // The stored on or off state is pushed to the view here.
            mLightStatusView.setOn(on);
        }
        c.close();
    }

    /**
     * The Handler is created while the fragment is constructed, so onChange runs on that thread's
     * looper and can touch views.
     */
    private ContentObserver mLightContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateLightServiceView();
        }
    };

    @Override
    public void onClick(View v) {
        // Offline devices get a toast only, with no sound and no command.
        if (mDevice.isOnline()) {
            if (!mUser.getBoolean("mute")) {
                // Each click creates its own player, which releases itself when the sound
                // finishes.
                MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.switch_sound);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }

            // Each case sets one property on a new service for the jid, then update sends it.
            LightService lightService = new LightService(mDevice.getJid());
            switch (v.getId()) {
                case R.id.lightStatusView:
                    // The toggle is based on the stored lightOn value rather than the view. For
                    // example, stored 1 sends setOn(false).
                    lightService.setOn(!isOn());
                    lightService.update();
                    break;
                case R.id.mixLightButton:
                    lightService.setMode(LightService.MODE_MIX);
                    lightService.update();
                    break;
                case R.id.whiteLightButton:
                    lightService.setMode(LightService.MODE_COLD);
                    lightService.update();
                    break;
                case R.id.warmLightButton:
                    lightService.setMode(LightService.MODE_WARM);
                    lightService.update();
                    break;
                case R.id.redLightButton:
                    // The red, green and blue buttons send a colour constant instead of a mode.
                    lightService.setColor(Color.RED);
                    lightService.update();
                    break;
                case R.id.greenLightButton:
                    lightService.setColor(Color.GREEN);
                    lightService.update();
                    break;
                case R.id.blueLightButton:
                    lightService.setColor(Color.BLUE);
                    lightService.update();
                    break;
            }
        } else {
            ToastUtil.showToast(R.string.new_device_offline, getActivity());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDevice.isOnline()) {
            // A release at 0 is raised to 1, sending 0.01 and showing "1%". The bar itself stays
            // at 0 until the row changes.
            int progress = seekBar.getProgress() > 0 ? seekBar.getProgress() : 1;
            LightService lightService = new LightService(mDevice.getJid());
            lightService.setBrightness(progress / 100f);
            lightService.update();
            // Unlike onClick, the brightness shown is updated right away without waiting for the
            // row to change.
            mLightStatusView.setBrightness(progress / 100f);
            mProgressText.setText(progress + "%");
        } else {
            ToastUtil.showToast(R.string.new_device_offline, getActivity());
        }
    }

    /**
     * Returns false when the row is missing.
     */
    private boolean isOn() {
        boolean on = false;
        Cursor c = getActivity().getContentResolver().query(mLightUri, null, null, null, null);
        if (c.moveToFirst()) {
            on = (c.getInt(c.getColumnIndex("lightOn")) == 1);
        }
        c.close();
        return on;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so no redraw is attempted once the views
        // are gone.
        getActivity().getContentResolver().unregisterContentObserver(mLightContentObserver);
    }
}

/*
 * Turns touches on a palette into light colour commands: the pixel under the touch point is read
 * from the palette view's drawing cache and sent to the device through LightService. Touch down
 * sends at once, moves are limited to one update per 100 ms, and lift or cancel sends a final
 * colour only when the device is online. The device comes from fragment arguments and can be
 * replaced through setDevice.
 */
package com.dortevex.life.light;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.PalletTouchView;
import com.dortevex.life.widget.PalletView;

/**
 * Fragment with a color palette; touching it sets the light's color.
 */
public class PaletteFragment extends PlaceholderFragment {
    /**
     * Returns a new instance of this fragment for the given device.
     */
    public static PaletteFragment newInstance(Device device) {
        // The device travels in the arguments Bundle, so onCreate can read it again when the
        // fragment is re-created.
        PaletteFragment fragment = new PaletteFragment();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    public PaletteFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("device", mDevice);
    }

    private Device mDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is always taken from the arguments; the copy written in onSaveInstanceState
        // is not read back by this code.
        mDevice = getArguments().getParcelable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_palette, container, false);
    }

    private Bitmap mPallet;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PalletView palletView = (PalletView) findViewById(R.id.palletView);
        // The drawing cache can still be null before the palette has been drawn, which is why
        // touch down fetches it again.
        mPallet = palletView.getDrawingCache();
        final PalletTouchView palletTouchView = (PalletTouchView) findViewById(R.id.palletTouchView);
        palletTouchView.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last colour sent, used to limit updates while dragging.
            private long time;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mPallet == null) {
                            mPallet = palletView.getDrawingCache();
                        }
                        time = System.currentTimeMillis();
                        updateLightColor(mPallet.getPixel(
                                palletTouchView.getTouchLeft(),
                                palletTouchView.getTouchTop()));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, a move at 250 ms after an update sent at 100 ms is sent,
                        // while one at 150 ms is skipped.
                        if (System.currentTimeMillis() - time > 100) {
                            time = System.currentTimeMillis();
                            updateLightColor(mPallet.getPixel(
                                    palletTouchView.getTouchLeft(),
                                    palletTouchView.getTouchTop()));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The online check happens only on release; when offline, a toast is shown
                        // and no colour is sent.
                        if (!mDevice.isOnline()){
                            ToastUtil.showToast(R.string.new_device_offline, getActivity());
                            return true;
                        }
                        updateLightColor(mPallet.getPixel(
                                palletTouchView.getTouchLeft(),
                                palletTouchView.getTouchTop()));
                        break;
                }
                return true;
            }
        });
    }

    public void setDevice(Device device) {
        mDevice = device;
    }


    public void updateLightColor(final int newColor) {
        // Pixel value 0 (fully transparent) and opaque black are never sent, so touches on empty
        // or black parts of the palette change nothing.
        if (newColor != 0 && newColor != Color.BLACK) {
            // Each update builds a new LightService for the device's jid, sets the colour and then
            // calls update.
            LightService lightService = new LightService(mDevice.getJid());
            lightService.setColor(newColor);
            lightService.update();
        }
    }
}

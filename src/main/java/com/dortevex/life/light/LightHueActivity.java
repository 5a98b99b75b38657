/*
 * Shows one colour light's state and lets the user drive it through a colour ring, saturation and
 * brightness sliders, preset mode buttons and an effects menu. onCreate finds or creates the
 * light's provider row for the device JID. updateLightServiceView redraws every view from that
 * row, once at start and again whenever the content observer reports a change. User actions don't
 * redraw the light views themselves. Each one builds a fresh LightService for the JID, sets only
 * the changed values and calls update(). The observer is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.timer.TimerListActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.ActionSheet;

/**
 * 彩光灯详情界面
 */
public class LightHueActivity extends MainDeviceActivity implements SeekBar.OnSeekBarChangeListener {
	private static final boolean DEBUG = true;
	private static final String TAG = LightHueActivity.class.getSimpleName();

	private CheckBox mCheckBox;
	private TextView mLightStateTextView;
	/**
	 * Both bars use 0..100 progress, and only their release is acted on, in onStopTrackingTouch.
	 */
	private SeekBar mBrightnessSeekbar;
	private SeekBar mSaturationSeekbar;
	private Bitmap mBitmap;
	private ImageView mRgbImageView, mRgbMidImageView;
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Last touch point on the ring view, reused as a pixel position in the ring bitmap, so view
	 * and bitmap pixels are treated as the same grid.
	 */
	private int x;// 色环上点的坐标
	private int y;
	private RelativeLayout mMidLightLayout;
	/**
	 * Mode as last read from the row, one of the LightService MODE_ constants; a touch on the ring
	 * sets it to MODE_HUE.
	 */
	private int mode;
	/**
	 * hue is in degrees, saturation a 0..1 fraction and brightness a 0..100 percent, matching how
	 * updateLightServiceView converts the row's integers.
	 */
	private float hue;
	private float saturation;
	private int brightness;
	private GradientDrawable mGradientDrawable;
	private int color;
	private User mUser;
	private Uri mLightUri;

	/**
	 * The Handler is created with the activity object on the main thread, so onChange runs there
	 * and may touch views directly.
	 */
	private ContentObserver mLightContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			updateLightServiceView();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = User.get(this);

		// Looks the light up by device JID; when no row matches, one holding only the JID is
		// inserted and its returned URI kept, so later queries and the observer use that single
		// row.
		Cursor c = getContentResolver().query(LightMetaData.CONTENT_URI, null,
				LightMetaData.JID + "=?", new String[] { mDevice.getJid() },
				null);
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex(LightMetaData._ID));
			mLightUri = ContentUris.withAppendedId(LightMetaData.CONTENT_URI,
					id);
		} else {
			ContentValues values = new ContentValues();
			values.put(LightMetaData.JID, mDevice.getJid());
			mLightUri = getContentResolver().insert(LightMetaData.CONTENT_URI,
					values);
		}
		c.close();

		setContentView(R.layout.activity_light_hue);
		setTitle(mDevice.getName());
		setRightButtonText(R.string.action_menu);
		mMidLightLayout = (RelativeLayout) findViewById(R.id.midLightLayout);
		mBrightnessSeekbar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		mSaturationSeekbar = (SeekBar) findViewById(R.id.saturationSeekBar);
		mLightStateTextView = (TextView) findViewById(R.id.lightState);
		mBrightnessSeekbar.setOnSeekBarChangeListener(this);
		mSaturationSeekbar.setOnSeekBarChangeListener(this);
		mRgbMidImageView = (ImageView) findViewById(R.id.rgbMidImageView);
		mRgbImageView = (ImageView) findViewById(R.id.rgbMidRingImageView);

		// The ring bitmap is sampled on touch, so its width and height bound the touch coordinates
		// that are accepted.
		mBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_rgb_light_mid_ring)).getBitmap();
		bitmapWidth = mBitmap.getWidth();
		bitmapHeight = mBitmap.getHeight();
		// The saturation bar's drawable is kept so its gradient can be recoloured on each refresh.
		mGradientDrawable = (GradientDrawable) mSaturationSeekbar
				.getProgressDrawable();
		// Each gesture sends a colour on down, at most once per 400 ms while moving, and once more
		// on up or cancel; returning true keeps the later events of the gesture coming.
		mRgbImageView.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last send, shared by the down and move events of one gesture to throttle
			// sending.
			private long time;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					time = System.currentTimeMillis();
					x = (int) event.getX();
					y = (int) event.getY();
					// Touches may land outside the bitmap, where getPixel would throw, so such
					// points are ignored.
					if (x >= 0 && x < bitmapWidth && y < bitmapHeight
							&& y >= 0) {
						mode = LightService.MODE_HUE;
						updateLightColor(mBitmap.getPixel(x, y));
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// 移动时限制发送频率
					if (System.currentTimeMillis() - time > 400) {
						time = System.currentTimeMillis();
						x = (int) event.getX();
						y = (int) event.getY();
						if (x >= 0 && x < bitmapWidth && y < bitmapHeight
								&& y >= 0) {
							mode = LightService.MODE_HUE;
							updateLightColor(mBitmap.getPixel(x, y));
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				// The release point is sent regardless of the 400 ms window, so the light ends on
				// the colour last touched when that point lies on the bitmap.
				case MotionEvent.ACTION_UP:
					x = (int) event.getX();
					y = (int) event.getY();
					if (x >= 0 && x < bitmapWidth && y < bitmapHeight
							&& y >= 0) {
						mode = LightService.MODE_HUE;
						updateLightColor(mBitmap.getPixel(x, y));
					}

					break;

				default:
					break;
				}
				return true;
			}
		});

		mCheckBox = (CheckBox) findViewById(R.id.onOffSwitch);
		// Fills the views once before registering the observer, which only reports later changes.
		updateLightServiceView();

		getContentResolver().registerContentObserver(mLightUri, false,
				mLightContentObserver);
	}

	/**
	 * Turns a ring pixel into a hue and sends only that; fully transparent (0) and black pixels
	 * send nothing. Example: pure red gives hue 0, pure green 120. setHue also sets the service
	 * object's on flag and MODE_HUE.
	 */
	private void updateLightColor(int p) {
		if (0 != p && Color.BLACK != p) {
			float[] hsv = new float[3];
			Color.colorToHSV(p, hsv);
			hue = hsv[0];
			Log.i("info","hue = "+hue);

			LightService lightService = new LightService(mDevice.getJid());
			lightService.setHue(hue);
			lightService.update();
		}
	}

	/**
	 * call when user change light state
	 */
	private void updateLightState() {

		int s = mSaturationSeekbar.getProgress() > 0 ? mSaturationSeekbar
				.getProgress() : 1;
		int lightSeekbarProgress = mBrightnessSeekbar.getProgress() > 0 ? mBrightnessSeekbar
				.getProgress() : 1;
		brightness = lightSeekbarProgress;
		saturation = s / 100f;
		LightService lightService = new LightService(mDevice.getJid());
		lightService.setOn(true);
		lightService.setMode(mode);
		lightService.setSaturation(saturation);
		lightService.setBrightness(brightness / 100f);
		lightService.update();
	}

	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(mDevice.getName());
	}

	/**
	 * update light views
	 */
	private void updateLightServiceView() {

		// The observer can still fire while the activity is closing; the query and view updates
		// are skipped then.
		if (isFinishing()) {
			return;
		}
		Cursor c = getContentResolver().query(mLightUri, null, null, null, null);

		// Every view update sits inside this branch, so nothing changes when the row is missing;
		// saturation becomes a 0..1 fraction while brightness stays a percent.
		if (c.moveToFirst()) {
			boolean on = c.getInt(c.getColumnIndex(LightMetaData.ON)) == 1;
			mode = c.getInt(c.getColumnIndex(LightMetaData.MODE));
			hue = c.getInt(c.getColumnIndex(LightMetaData.HUE));
			saturation = c.getInt(c.getColumnIndex(LightMetaData.SATURATION))/100f;
			brightness = c.getInt(c.getColumnIndex(LightMetaData.BRIGHTNESS));
			// The saturation slider takes the stored percent directly.
			mSaturationSeekbar.setProgress(c.getInt(c.getColumnIndex(LightMetaData.SATURATION)));

		String msg = "";
		int saturationSeekBarColor = Color.WHITE;

		mCheckBox.setChecked(on);
		// Maps brightness to an HSV value in 0.6..1.0 so the preview never goes fully dark: 0
		// gives 0.6, 50 gives 0.8, 100 gives 1.0.
		float value = 0.6f + (float)(brightness) * 0.4f / 100.0f;
		// An off light shows the off icon and an empty brightness slider, while the preview colour
		// still uses the stored hue and saturation.
		if (!on) {
			mCheckBox.setText(R.string.off);
			msg = getString(R.string.light_off);
			mRgbMidImageView.setBackgroundResource(R.drawable.ic_light_close);
			mBrightnessSeekbar.setProgress(0);
		} else {
			mBrightnessSeekbar.setProgress(brightness);
			mRgbMidImageView
					.setBackgroundResource(R.drawable.ic_lighting_light_mid);
			float[] hsv_data = new float[3];
			mCheckBox.setText(R.string.on);
			// Preset modes replace the stored hue and saturation with those of a fixed colour for
			// the preview: yellow gives hue 60 and saturation 1, white gives saturation 0. Only
			// MODE_HUE keeps the stored hue and tints the saturation bar.
			switch (mode) {
			case LightService.MODE_WARM:
				msg = getString(R.string.rgb_light_yellow);
				Color.colorToHSV(Color.YELLOW, hsv_data);
				hue = hsv_data[0];
				saturation = hsv_data[1];
				saturationSeekBarColor = Color.WHITE;
				break;
			case LightService.MODE_COLD:
				msg = getString(R.string.rgb_light_white);
				Color.colorToHSV(Color.WHITE, hsv_data);
				hue = hsv_data[0];
				saturation = hsv_data[1];
				saturationSeekBarColor = Color.WHITE;
				break;
			case LightService.MODE_MIX:
				msg = getString(R.string.rgb_light_lighting);
				Color.colorToHSV(Color.parseColor("#FFFF99"), hsv_data);
				hue = hsv_data[0];
				saturation = hsv_data[1];
				saturationSeekBarColor = Color.WHITE;
				break;
			case LightService.MODE_HUE:
				msg = getString(R.string.light_hue);
				// The bar's right end is the stored hue at full saturation and the current value,
				// so the white-to-colour gradient shows what the slider selects.
				saturationSeekBarColor = Color.HSVToColor(new float[] { hue,
						1.0f, value });
				break;
			default:
				break;
			}

		}
		mLightStateTextView.setText(msg);
		// Recolouring failures are printed and ignored so the preview background below is still
		// set.
		try {
			mGradientDrawable
					.setColors(new int[] { Color.WHITE, saturationSeekBarColor});
			mSaturationSeekbar.setProgressDrawable(mGradientDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		float[] values = new float[] { hue, saturation, value };
		// Preview background combines hue, saturation and the brightness-derived value.
		mMidLightLayout.setBackgroundColor(Color.HSVToColor(values));

	
		}
		c.close();
	}

	/**
	 * Sends the checkbox's checked state as it stands when the click arrives; the button is
	 * disabled for 300 ms so repeated taps in that time send nothing.
	 */
	public void onSwitchClick(final View view) {
		LightService lightService = new LightService(mDevice.getJid());
		lightService.setOn(mCheckBox.isChecked());
		lightService.update();
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Sends warm mode only; setMode also sets the service object's on flag. Same 300 ms tap guard
	 * as the switch.
	 */
	public void onYellowLightClick(final View view) {
		LightService lightService = new LightService(mDevice.getJid());
		lightService.setMode(LightService.MODE_WARM);
		lightService.update();
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Cold mode, with the same 300 ms tap guard.
	 */
	public void onWhiteLightClick(final View view) {
		LightService lightService = new LightService(mDevice.getJid());
		lightService.setMode(LightService.MODE_COLD);
		lightService.update();
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Mixed mode, with the same 300 ms tap guard.
	 */
	public void onLightingClick(final View view) {
		LightService lightService = new LightService(mDevice.getJid());
		lightService.setMode(LightService.MODE_MIX);
		lightService.update();
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Dragging sends nothing; values go out only when the finger lifts.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * One command per release, built from the released bar: progress 0..100 becomes a 0..1
	 * fraction.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		LightService lightService = new LightService(mDevice.getJid());
		switch (seekBar.getId()) {
		case R.id.saturationSeekBar:
			lightService.setSaturation(seekBar.getProgress()/100.0f);
			lightService.update();
			break;
		case R.id.brightnessSeekBar:
			// A brightness bar at 0 sends 0.01 rather than 0; setBrightness turns that into the
			// integer 1.
			lightService.setBrightness(seekBar.getProgress() == 0 ? 0.01f
							: seekBar.getProgress() / 100.0f);
			lightService.update();
			break;
		}

	}

	/**
	 * Action sheet entries open device info, timers, delay and the effect list.
	 */
	@Override
	protected void onRightButtonClick(View v) {
		final ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightHueActivity.this, DeviceInfoActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_timer, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LightHueActivity.this, TimerListActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.delay_title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LightHueActivity.this, DelayActivity.class);
                startActivity(intent);
            }
        });
		// List index maps in order to breathing, chameleon and both combined, so the order of
		// R.array.light_effects must match; any other index sends nothing.
		actionSheet.addMenuItem(R.string.effect_title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	String[] effects = getResources().getStringArray(R.array.light_effects);
                new AlertDialog.Builder(LightHueActivity.this).setItems(effects,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	LightService lightService = new LightService(mDevice.getJid());
                                switch (which) {
                                case 0:
                                    lightService.setEffect(LightService.EFFECT_BREATHING);
                                    lightService.update();

                                    break;
                                case 1:
                                	lightService.setEffect(LightService.EFFECT_CHAMELEON);
                                    lightService.update();

                                    break;
                                case 2:
                                	lightService.setEffect(LightService.EFFECT_BREATHING_CHAMELEON);
                                    lightService.update();
                                    break;

                                default:
                                    break;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
		actionSheet.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the observer registered in onCreate so the resolver stops calling back into this
		// finished activity.
		getContentResolver().unregisterContentObserver(mLightContentObserver);
	}

}

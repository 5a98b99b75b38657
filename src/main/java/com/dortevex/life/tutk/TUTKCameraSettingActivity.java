/*
 * Shows and changes a TUTK camera's settings over IO control messages. On each resume, if channel
 * 0 is connected, it sends a batch of queries to the camera held by TUTKCameraActivity. The
 * library calls receiveIOCtrlData with each reply, and that method passes it to the handler by
 * message type. The handler decodes the little-endian payload and updates the labels and buttons.
 * The click handlers show pick lists, update their label at once and send the matching set
 * request. The last device info and timezone replies set the storage row, the timezone value and
 * which upgrade buttons work.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class TUTKCameraSettingActivity extends NavigationBarActivity implements IRegisterIOTCListener {
	private TUTKCamera mCamera;
	private TextView mVideoFlipTextView;
	private TextView mVideoQualityTextView;
	private TextView mVideoEviromentTextView;
	private TextView mMotionDetectionTextView;
	private TextView mEventNotificationTextView;
	private TextView mRecordModeTextView;
	private TextView mModelTextView;
	private TextView mVersionTextView;
	private TextView mVenderTextView;
	private TextView mTotalSizeTextView;
	private TextView mFreeSizeTextView;
	private TextView mTimezoneTextView;
	
	/**
	 * Offset from GMT taken from the timezone reply and passed to the timezone screen. It stays 0
	 * until that reply arrives.
	 */
	private int mGMTDiff;
	
	/**
	 * Built while the activity is being constructed, so messages run on the UI thread. This lets
	 * camera replies from library threads update views without further locking.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			String[] strArray;
			switch (msg.what) {
			case 787: // recording mode
				// The record type is the little-endian int at offset 4 and indexes the
				// recording_mode labels.
				int recordType = Packet.byteArrayToInt_Little(data, 4);
				if(recordType < 3) {
					mRecordModeTextView.setText(getResources().getStringArray(R.array.recording_mode)[recordType]);
				}
				break;
			case 807: // motion detection sensitivity
				strArray = getResources().getStringArray(R.array.motion_detection);
				int sensitivity = Packet.byteArrayToInt_Little(data, 4);
				// The sensitivity is bucketed into the five motion_detection labels: 0, 1–35,
				// 36–65, 66–95 and above 95. For example, 50 falls in the third bucket and shows
				// strArray[2].
				if(sensitivity == 0) {
					mMotionDetectionTextView.setText(strArray[0]);
				} else if(sensitivity <= 35) {
					mMotionDetectionTextView.setText(strArray[1]);
				} else if(sensitivity <= 65) {
					mMotionDetectionTextView.setText(strArray[2]);
				} else if(sensitivity <= 95) {
					mMotionDetectionTextView.setText(strArray[3]);
				} else {
					mMotionDetectionTextView.setText(strArray[4]);
				}
				
				// Each motion reply also sets the event notification label to the fourth entry,
				// whatever the sensitivity.
				mEventNotificationTextView.setText(getResources().getStringArray(R.array.event_notification)[3]);
				break;
			case 817: // device info
				// Payload layout: model in bytes 0–15, vendor in 16–31, version int at 32, total
				// size at 40 and free size at 44, all little-endian.
				byte[] bytModel=new byte[16];
				byte[] bytVender=new byte[16];
				System.arraycopy(data, 0, bytModel, 0, 16);
				System.arraycopy(data, 16, bytVender, 0, 16);
	// -------------------------------    model
				String model=TUTKUtils.getString(bytModel);
				mModelTextView.setText(model);

	// -------------------------------    vender
				String vender=TUTKUtils.getString(bytVender);
				mVenderTextView.setText(vender);
				 
	// -------------------------------    version
				int version = Packet.byteArrayToInt_Little(data, 32);
				mVersionTextView.setText(TUTKUtils.getVersion(version));
				
	// -------------------------------    free size
				int free=Packet.byteArrayToInt_Little(data, 44);
				mFreeSizeTextView.setText(free+"MB");
	// -------------------------------   total size
				int total = Packet.byteArrayToInt_Little(data, 40);
				mTotalSizeTextView.setText(total + "MB");
	// -------------------------------  sd state
				if(total > 0) {
					findViewById(R.id.storageLinearLayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.storageLinearLayout).setVisibility(View.GONE);
				}
				
				break;
				
			case 819:
				// a non-zero status is followed by the video quality update
				if(data[0] != 0) {
					// The quality byte runs from 1 to 5 and maps to label index quality - 1. A
					// value of 3 shows the third video_quality entry.
					int quality = data[4];
					if(quality >= 1 && quality <= 5) {
						mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[quality - 1]);
					}
				}
				break;
			case 835:
				// request the wifi list again after 30 seconds
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCamera.sendIOCtrl(0, 
								832, 
								AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
					}
				}, 30 * 1000);
				break;
			case 883: // video flip mode
				// The flip mode byte at offset 4 is used directly as an index into video_flip, so
				// only 0 through 3 are shown.
				int videoMode = data[4];
				if(videoMode >= 0 && videoMode <= 3) {
					mVideoFlipTextView.setText(getResources().getStringArray(R.array.video_flip)[videoMode]);
				}
				break;
			case 867: // environment mode
				// Only 0 through 3 are valid indexes into environment_mode. Any other byte leaves
				// the label unchanged.
				int curMode = data[4];
				if(curMode >= 0 && curMode <= 3) {
					mVideoEviromentTextView.setText(getResources().getStringArray(R.array.environment_mode)[curMode]);
				}
				break;
			case 897: // format sd card result
				if(data[4] == 0) {
					Toast.makeText(TUTKCameraSettingActivity.this, 
							getText(R.string.tips_format_sdcard_success).toString(), 
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TUTKCameraSettingActivity.this, 
							getText(R.string.tips_format_sdcard_failed).toString(), 
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 803: // video quality
				// It uses the same 1-based mapping as the status-prefixed quality reply: the byte
				// minus one gives the label index.
				int streamCtrl = data[4];
				if(streamCtrl >= 1 && streamCtrl <= 5) {
					mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[streamCtrl - 1]);
				}
				break;
			case 929: // timezone
				// Payload layout: size at 0, support flag at 4 (true only when it equals 1), GMT
				// offset at 8 and a 256-byte name at 12, which together need at least 268 bytes.
				byte[] bytCb=new byte[4];
				System.arraycopy(data, 0, bytCb, 0, 4);
				int cbSize=Packet.byteArrayToInt_Little(bytCb, 0);
				Log.e("camera", "cbSize="+cbSize);

				byte[] bytIsSupportGMT=new byte[4];
				System.arraycopy(data, 4, bytIsSupportGMT, 0, 4);
				boolean isSupportGMT=(Packet.byteArrayToInt_Little(bytIsSupportGMT, 0)==1);
				Log.e("camera", "isSupportGMT="+isSupportGMT);

				byte[] bytGMT=new byte[4];
				System.arraycopy(data, 8, bytGMT, 0, 4);
				// Saved for onTimezoneClick, which passes this value to the timezone screen.
				mGMTDiff=Packet.byteArrayToInt_Little(bytGMT, 0);
				Log.e("camera", "GMT="+ mGMTDiff);

				byte[] bytstrGMT=new byte[256];
				System.arraycopy(data, 12, bytstrGMT, 0, 256);
				String strGMT=TUTKUtils.getString(bytstrGMT);
				Log.e("camera", "strGMT="+strGMT);

				// The timezone button becomes clickable only when the camera reports support. It
				// starts disabled in onCreate.
				findViewById(R.id.timezoneButton).setClickable(isSupportGMT);
				mTimezoneTextView.setText(strGMT);
				
				break;
				
			case 8263: { // 获取更新的固件信息
				byte[] bytUiVersion = new byte[16];
				byte[] bytSysVersion = new byte[16];
				// Both ints are read before the length check, so the payload needs at least 8
				// bytes.
				int forceUpgrade = Packet.byteArrayToInt_Little(data, 0);
				int found = Packet.byteArrayToInt_Little(data, 4);

				// The UI version (bytes 8–23) and system version (bytes 24–39) are read only when
				// the payload reaches 40 bytes. A shorter reply leaves the labels and buttons as
				// they are.
				if (data.length >= 40) {
					System.arraycopy(data, 8, bytUiVersion, 0, 16);
					System.arraycopy(data, 24, bytSysVersion, 0, 16);
					TextView systemVersionTextView = (TextView)findViewById(R.id.systemVersionTextView);
					systemVersionTextView.setText(TUTKUtils.getString(bytSysVersion));
					TextView uiVersionTextView = (TextView)findViewById(R.id.uiVersionTextView);
					uiVersionTextView.setText(TUTKUtils.getString(bytUiVersion));
					
					// found chooses which upgrades are offered: 1 enables system only, 2 enables
					// UI only, 3 enables both, and any other value disables both and hides both
					// "new" markers.
					switch(found) {
					default:
						findViewById(R.id.systemUpgradeButton).setClickable(false);
						findViewById(R.id.new1TextView).setVisibility(View.GONE);
						findViewById(R.id.UIUpgradeButton).setClickable(false);
						findViewById(R.id.newTextView).setVisibility(View.GONE);
						break;
					case 1:
						findViewById(R.id.systemUpgradeButton).setClickable(true);
						findViewById(R.id.new1TextView).setVisibility(View.VISIBLE);
						findViewById(R.id.UIUpgradeButton).setClickable(false);
						findViewById(R.id.newTextView).setVisibility(View.GONE);
						break;
					case 2:
						findViewById(R.id.systemUpgradeButton).setClickable(false);
						findViewById(R.id.new1TextView).setVisibility(View.GONE);
						findViewById(R.id.UIUpgradeButton).setClickable(true);
						findViewById(R.id.newTextView).setVisibility(View.VISIBLE);
						break;
					case 3:
						findViewById(R.id.systemUpgradeButton).setClickable(true);
						findViewById(R.id.new1TextView).setVisibility(View.VISIBLE);
						findViewById(R.id.UIUpgradeButton).setClickable(true);
						findViewById(R.id.newTextView).setVisibility(View.VISIBLE);
						break;
					}
				}

			}
				break;
			}

			super.handleMessage(msg);
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutkcamera_setting);
		
		mVideoQualityTextView = (TextView) findViewById(R.id.videoQualityTextView);
		mVideoFlipTextView = (TextView) findViewById(R.id.videoFlipTextView);
		mVideoEviromentTextView = (TextView) findViewById(R.id.videoEviromentTextView);
		mMotionDetectionTextView = (TextView) findViewById(R.id.motionDetectionTextView);
		mEventNotificationTextView = (TextView) findViewById(R.id.eventNotificationTextView);
		mRecordModeTextView = (TextView) findViewById(R.id.recordModeTextView);
		mModelTextView = (TextView)findViewById(R.id.modelTextView);
		mVersionTextView = (TextView)findViewById(R.id.versionTextView);
		mVenderTextView = (TextView)findViewById(R.id.venderTextView);
		mTotalSizeTextView = (TextView)findViewById(R.id.totalSizeTextView);
		mFreeSizeTextView = (TextView)findViewById(R.id.freeSizeTextView);
		mTimezoneTextView = (TextView)findViewById(R.id.timezoneTextView);
		
		// The camera comes from TUTKCameraActivity, so that screen must have set it up before this
		// one opens.
		mCamera = TUTKCameraActivity.getCamera();
		mCamera.registerIOTCListener(this);
		
		findViewById(R.id.timezoneButton).setClickable(false);
		
		findViewById(R.id.systemUpgradeButton).setClickable(false);
		findViewById(R.id.UIUpgradeButton).setClickable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queries are sent only when channel 0 is connected, so a disconnected camera leaves the
		// labels as laid out. They are re-sent on every resume, so returning from the timezone
		// screen refreshes them.
		if (mCamera.isChannelConnected(0)) {
			mCamera.sendIOCtrl(0, 802,
					AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq
							.parseContent(0));
			mCamera.sendIOCtrl(0, 882,
					AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq
							.parseContent(0));
			mCamera.sendIOCtrl(0, 866,
					AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq
							.parseContent(0));
			mCamera.sendIOCtrl(0, 806,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq
							.parseContent(0));
			mCamera.sendIOCtrl(0, 786,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq
							.parseContent(0));
			mCamera.sendIOCtrl(0, 816,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			mCamera.sendIOCtrl(0, 928,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			
			mCamera.sendIOCtrl(0, 8262,
					AVIOCTRLDEFs.SMsgAVIoctrlGetUpdateReq.parseContent(0));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the camera from calling into a destroyed activity.
		mCamera.unregisterIOTCListener(this);
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Every screen started from here gets this activity's camera UID extra copied onto its
		// intent, including the timezone screen.
		intent.putExtra("com.dortevex.life.tutk.EXTRA_UID", getIntent().getStringExtra("com.dortevex.life.tutk.EXTRA_UID"));
		super.startActivity(intent);
	}
	
	/**
	 * The list position is 0-based while the camera's quality value is 1-based, so which + 1 is
	 * sent. The third item, for example, sends 3.
	 */
	public void onVideoQualityClick(View view) {
		new AlertDialog.Builder(this)
			.setItems(R.array.video_quality, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[which]);
					int streamCtrl = which + 1;
					mCamera.sendIOCtrl(0, 800,
							AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte)streamCtrl));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public void onVideoFlipClick(View view) {
		new AlertDialog.Builder(this)
			.setItems(R.array.video_flip, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The label changes before the camera answers. The position sent matches the
					// index the handler uses when a flip reply arrives.
					mVideoFlipTextView.setText(getResources().getStringArray(R.array.video_flip)[which]);
					mCamera.sendIOCtrl(0, 880,
							AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(0, (byte)which));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public void onVideoEviromentClick(View view) {
		new AlertDialog.Builder(this)
			.setItems(R.array.environment_mode, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mVideoEviromentTextView.setText(getResources().getStringArray(R.array.environment_mode)[which]);
					mCamera.sendIOCtrl(0, 864,
							AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(0, (byte)which));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public void onMotionDetectionClick(View view) {
		new AlertDialog.Builder(this)
			.setItems(R.array.motion_detection, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMotionDetectionTextView.setText(getResources().getStringArray(R.array.motion_detection)[which]);
					// The value sent comes from motion_detection_values at the same position.
					// Replies map back to a label through the sensitivity ranges in the handler,
					// not through this array.
					int alarmSensitivity = getResources().getIntArray(R.array.motion_detection_values)[which];
					mCamera.sendIOCtrl(0, 804,
							AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(0, alarmSensitivity));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public void onEventNotificationClick(View view) {
	}
	
	public void onRecordModeClick(View view) {
		new AlertDialog.Builder(this)
			.setItems(R.array.recording_mode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRecordModeTextView.setText(getResources().getStringArray(R.array.recording_mode)[which]);
					// The list position is sent as the record type, matching the index the handler
					// reads back.
					mCamera.sendIOCtrl(0, 784,
							AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(0, which));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/**
	 * Formats at once with no confirmation dialog. A success or failure toast appears when the
	 * camera's result reaches the handler.
	 */
	public void onFormatSDCardClick(View view) {
		mCamera.sendIOCtrl(0, 896, 
				AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
	}
	
	public void onTimezoneClick(View view) {
		Intent intent = new Intent(this, TUTKTimezoneActivity.class);
		// Passes the last GMT offset the camera reported, or 0 if no timezone reply has arrived.
		intent.putExtra("timezone", mGMTDiff);
		startActivity(intent);
	}
	
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel,
			int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Only the "data" entry and msg.what are read by the handler. The message type goes in
		// what so the handler can switch on it.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveExtraInfo(Camera camera, int avChannel, int infoId,
			int infoValue, int resultCode) {
	}
	
	public void onSystemUpgradedClick(View view) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.tips_update_newversion)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses the same request as the update query in onResume but with argument 1.
					// The button is clickable only when the last update reply offered a system
					// upgrade.
					mCamera.sendIOCtrl(0, 8262,
							AVIOCTRLDEFs.SMsgAVIoctrlGetUpdateReq.parseContent(1));
					// The warning is shown right after sending, without waiting for any reply from
					// the camera.
					new AlertDialog.Builder(TUTKCameraSettingActivity.this)
					.setMessage(R.string.tips_updateing_wraning)
					.setNegativeButton(android.R.string.ok, null)
					.show();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	public void onUIUpgradedClick(View view) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.tips_update_newversion)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Argument 2 is used here. This button is clickable only when the last update
					// reply offered a UI upgrade.
					mCamera.sendIOCtrl(0, 8262,
							AVIOCTRLDEFs.SMsgAVIoctrlGetUpdateReq.parseContent(2));
					new AlertDialog.Builder(TUTKCameraSettingActivity.this)
					.setMessage(R.string.tips_updateing_wraning)
					.setNegativeButton(android.R.string.ok, null)
					.show();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
}

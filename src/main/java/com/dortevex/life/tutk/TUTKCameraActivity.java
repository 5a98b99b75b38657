/*
 * Shows the live video of one camera, identified by the current device's serial number, and lets
 * the user listen, talk, take snapshots, record, flip the image, change quality and pan the
 * camera. onCreate builds a TUTKCamera, registers this activity as its listener, connects with
 * stored or default credentials and sends a batch of status queries. onResume and onPause attach
 * and detach the video monitor and audio. Camera callbacks wrap each code and payload in a Message
 * for the handler, so fields and views are updated on the main thread in one switch. Rotation
 * rebuilds the view tree through the two setup methods, and updateCameraConnectedView then enables
 * or disables controls from mStatus.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.widget.ActionSheet;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MRegisterMonitiorListener;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Also acts as the monitor listener through registerMonitor in onResume; its receiveMonitorInfo
 * callback does nothing.
 */
public class TUTKCameraActivity extends MainDeviceActivity implements IRegisterIOTCListener, MRegisterMonitiorListener{
	private static final boolean DEBUG = false;
	private static final String TAG = "TUTKCameraActivity";

	/** Camera Status: Snapshot has been Scanned  */
	private static final int STS_SNAPSHOT_SCANED = 98;
	/** Camera Status: Change Channel StreamInfo */
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = STS_SNAPSHOT_SCANED + 1;

	/**
	 * Synchronized list of stream definitions; the handler empties it when a message of type 809
	 * arrives.
	 */
	private List<AVIOCTRLDEFs.SStreamDef> mStreamDefs = Collections.synchronizedList(new ArrayList<AVIOCTRLDEFs.SStreamDef>());

	/**
	 * Upper-cased serial number of mDevice. It is the connection id, the key prefix for stored
	 * credentials, the folder name for snapshots and recordings, and the EXTRA_UID value on every
	 * started activity.
	 */
	private String mCameraUID;
	/**
	 * Defaults that stay in use until onCreate finds a stored account for this UID or the user
	 * confirms the login dialog.
	 */
	private String mCameraAccount = "admin", mCameraPassword = "123456";
	private User mUser;
	/**
	 * Channel used for display, audio, recording, PTZ and per-channel callbacks; callbacks for
	 * other channels are ignored. Connecting and the start-up queries pass channel 0 directly.
	 */
	private int mSelectedChannel = 0;
	
	private String mConnStatus = "";
	/**
	 * Last session or channel result code posted to the handler, or 0 while reconnecting. Value 2
	 * is treated as connected by updateCameraConnectedView and the fling handler, and values above
	 * 2 show the play image.
	 */
	private int mStatus;

	/**
	 * Listening and speaking are kept mutually exclusive by the click handlers. Listening starts
	 * as true, so audio begins on the first onResume.
	 */
	private boolean mListening = true;	// 是否正在监听
	private boolean mSpeaking = false;	// 是否正在说话
	private boolean mRecording = false;	// 是否正在录像
	
	/**
	 * Size of the last valid frame seen in receiveFrameData.
	 */
	private int mVideoWidth, mVideoHeight;
	/**
	 * Bit rate from receiveFrameInfo; the handler turns it into the network quality label.
	 */
	private long mVideoBPS;
	private int mVideoFPS;
	/**
	 * One-based quality level, clamped to 1..5 before it is used as level - 1 to index the
	 * video_quality array.
	 */
	private int mVideoQuality;
	/**
	 * Either 0 or 1. onFlipClick toggles it locally, then byte 4 of the 883 reply replaces it with
	 * the device's value.
	 */
	private int mVideoFlip;
	private int mOnlineNm;		// 在線人數
	private int mFrameCount;	// 幀數
	private int mIncompleteFrameCount;	// 不完整幀數统计

	/**
	 * Static so getCamera can hand it out without an instance; each onCreate overwrites it with
	 * the new instance's camera.
	 */
	private static TUTKCamera mCamera;
	/**
	 * Camera created by this instance; onDestroy uses it rather than the shared static field.
	 */
	private TUTKCamera mOwnCamera;
	/**
	 * Video view from the current layout. Every layout setup replaces it, so it must be detached
	 * before a rebuild and reattached after.
	 */
	private CustomMonitor monitor;
	private TextView mNetworkQualityTextView;
	private ImageView mListenImageView;
	private TextView mVideoQualityTextView;
	private CheckBox mSpeakCheckBox;
	private TextView mSnapshotTextView;
	private CheckBox mVideoRecordCheckBox;
	private TextView mPtzTextView;
	private TextView mFlipTextView;
	private ProgressBar mVideoProgressBar;
	private ImageView mVideoPlayImageView;
	private ImageView mVideoSnapshotImageView;
	
	private View mRecordLayout;
	private ImageView mRecordPointImageView;
	private TextView mRecordTimeTextView;
	/**
	 * Wall-clock start of the current recording, read by the timer runnable.
	 */
	private long mRecordStartTime;

	private ImageView mLetLeftImageView;
	private ImageView mLetRightImageView;
	private ImageView mLetUpImageView;
	private ImageView mLetDownImageView;
	
	/**
	 * Ids of the four PTZ arrow views. onRotateClick looks them up each time, so the current
	 * layout's views are the ones affected.
	 */
	private int[] mPTZIds = new int[] {R.id.letLeftImageView, R.id.letRightImageView, R.id.letUpImageView, R.id.letDownImageView};

	/**
	 * Cleared in onDestroy. The reconnect worker checks it before each stage, so a destroyed
	 * activity stops driving the camera.
	 */
	private boolean mFlag = true;
	/**
	 * Hides the snapshot thumbnail; posted 3 s after each successful snapshot.
	 */
	private Runnable mVideoSnapshotRunnable = new Runnable() {
		
		@Override
		public void run() {
			mVideoSnapshotImageView.setVisibility(View.GONE);
		}
	};

	/**
	 * Recording timer. While mRecording is true it blinks the dot, shows the elapsed time and
	 * reposts itself every 1000 ms. Once recording stops, its next run hides the layout and does
	 * not repost.
	 */
	private Runnable mVideoRecordRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mRecording) {
				mRecordLayout.setVisibility(View.VISIBLE);
				if (mRecordPointImageView.getVisibility() != View.VISIBLE) {
					mRecordPointImageView.setVisibility(View.VISIBLE);
				} else {
					mRecordPointImageView.setVisibility(View.INVISIBLE);
				}
				// 显示时间
				long time = System.currentTimeMillis() - mRecordStartTime;
				// Elapsed time is split into fields: 3,725,000 ms gives s=5, m=2, h=1, shown as
				// "1:02:05". Under an hour the hour part is dropped, so 65,000 ms shows "01:05".
				int s = (int) (time / 1000 % 60);
				int m = (int) (time / 1000 / 60 % 60);
				int h = (int) (time / 1000 / 60 / 60);
				String timeText = "";
				if (h > 0) {
					timeText += h + ":";
				}
				if (m == 0) {
					timeText += "00:";
				} else if (m < 10) {
					timeText += "0" + m + ":";
				} else {
					timeText += m + ":";
				}
				if (s == 0) {
					timeText += "00";
				} else if (s < 10) {
					timeText += "0" + s;
				} else {
					timeText += s;
				}
				mRecordTimeTextView.setText(timeText);
				handler.postDelayed(this, 1000);
			} else {
				mRecordLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Current visibility of the landscape overlay controls; taps on the monitor toggle it.
	 */
	private int mLandscapeViewVisibility = View.VISIBLE;
	/**
	 * Auto-hides the landscape controls; posted 5 s after they are shown.
	 */
	private Runnable mLandscapeViewGoneRunnable = new Runnable() {
		
		@Override
		public void run() {
			setLandscapeViewVisibility(View.GONE);
		}
	};
	
	/**
	 * Attached to the monitor in both layouts. A tap hides the PTZ arrows and a fling shows a
	 * single arrow; every callback returns false.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mLetLeftImageView.setVisibility(View.GONE);
			mLetRightImageView.setVisibility(View.GONE);
			mLetUpImageView.setVisibility(View.GONE);
			mLetDownImageView.setVisibility(View.GONE);
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		// Acts only while mStatus is 2, and the fling must travel more than 100 px. Horizontal
		// tests run first, so a diagonal fling past 100 px on both axes shows a horizontal arrow.
		// Moving left shows the right arrow and moving right shows the left one. Moving up shows
		// the down arrow and moving down shows the up one.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (mStatus == 2) {	// 在线状态
				if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 0) {
					// right to left swipe
					mLetLeftImageView.setVisibility(View.GONE);
					mLetRightImageView.setVisibility(View.VISIBLE);
					mLetUpImageView.setVisibility(View.GONE);
					mLetDownImageView.setVisibility(View.GONE);
				} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 0) {
					// left to right swipe
					mLetLeftImageView.setVisibility(View.VISIBLE);
					mLetRightImageView.setVisibility(View.GONE);
					mLetUpImageView.setVisibility(View.GONE);
					mLetDownImageView.setVisibility(View.GONE);
				} else if ((e1.getY() - e2.getY()) > 100 && Math.abs(velocityY) > 0) {
					// down to up swipe
					mLetLeftImageView.setVisibility(View.GONE);
					mLetRightImageView.setVisibility(View.GONE);
					mLetUpImageView.setVisibility(View.GONE);
					mLetDownImageView.setVisibility(View.VISIBLE);
				} else if ((e2.getY() - e1.getY()) > 100 && Math.abs(velocityY) > 0) {
					// up to down swipe
					mLetLeftImageView.setVisibility(View.GONE);
					mLetRightImageView.setVisibility(View.GONE);
					mLetUpImageView.setVisibility(View.VISIBLE);
					mLetDownImageView.setVisibility(View.GONE);
				}
			}
			return false;
		}

	};
	
	/**
	 * Created on the main thread by the field initializer, so handleMessage runs there and may
	 * touch views. msg.what is either a session/channel result code or an IO-control type number,
	 * and both go through this one switch. Any payload is stored under the "data" key.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Null for session and channel messages, which carry no byte array.
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			
			switch (msg.what) {
			case 1:
				// Codes 1 and 2 only record the status and refresh the views; 2 enables the
				// controls.
				mStatus = msg.what;
				updateCameraConnectedView();
				break;
			case 2:
				//update current status
				mStatus = msg.what;
				updateCameraConnectedView();
				break;
			// Codes 3, 6 and 8 each stop an active recording and cancel its timer before
			// refreshing the views.
			case 3:
				mStatus = msg.what;
				Toast.makeText(TUTKCameraActivity.this, R.string.connstus_disconnect, Toast.LENGTH_SHORT).show();
				// 检查是否录像中，如果是录像中，则停止录制
				if (mRecording) {
					mCamera.StopRecordvideo();
					mRecording = false;
					mRecordLayout.setVisibility(View.GONE);
					handler.removeCallbacks(mVideoRecordRunnable);
				}
				updateCameraConnectedView();
				
				break;
			case 4:
				mStatus = msg.what;
				Toast.makeText(TUTKCameraActivity.this, R.string.connstus_unknown_device, Toast.LENGTH_SHORT).show();
				updateCameraConnectedView();
				break;
			// Code 5 opens the credentials dialog; confirming it saves the values and reconnects.
			case 5:
				mStatus = msg.what;
				updateCameraConnectedView();
				showLoginView();
				break;
			// Code 6 stops recording and then runs a full reconnect.
			case 6:
				mStatus = msg.what;
				// 检查是否录像中，如果是录像中，则停止录制
				if (mRecording) {
					mCamera.StopRecordvideo();
					mRecording = false;
					mRecordLayout.setVisibility(View.GONE);
					handler.removeCallbacks(mVideoRecordRunnable);
				}
				updateCameraConnectedView();
				onReconnectClick(null);
				break;
			case 8:
				mStatus = msg.what;
				Toast.makeText(TUTKCameraActivity.this, R.string.connstus_connection_failed, Toast.LENGTH_SHORT).show();
				// 检查是否录像中，如果是录像中，则停止录制
				if (mRecording) {
					mCamera.StopRecordvideo();
					mRecording = false;
					mRecordLayout.setVisibility(View.GONE);
					handler.removeCallbacks(mVideoRecordRunnable);
				}
				updateCameraConnectedView();
				break;
			case STS_SNAPSHOT_SCANED:
				Toast.makeText(TUTKCameraActivity.this, R.string.tips_snapshot_ok, Toast.LENGTH_SHORT).show();
				break;
			// Maps bit rate to one of three network_quality labels. Above 50 picks index 0, 21 to
			// 50 picks index 1, and anything lower picks index 2; for example, 30 gives index 1.
			case STS_CHANGE_CHANNEL_STREAMINFO:
				if (mNetworkQualityTextView != null) {
					int i;
					if (mVideoBPS > 50) {
						i = 0;
					} else if (mVideoBPS > 20) {
						i = 1;
					} else {
						i = 2;
					}
					mNetworkQualityTextView.setText(getResources().getStringArray(R.array.network_quality)[i]);
				}
				break;
			// Reply to the quality request 800. Shows the locally chosen level, then sends 802 so
			// the 803 reply supplies the device's actual level.
			case 801:
				// 设置画质的响应，重新查询当前画质
				if (mVideoQuality < 1) {
					mVideoQuality = 1;
				}
				if (mVideoQualityTextView != null) {
					mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[mVideoQuality - 1]);	//View level
				}
				
				mCamera.sendIOCtrl(0, 802, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mSelectedChannel));
				break;
			// Byte 4 of the 803 payload is the level. It is clamped to 1..5 so the array index
			// stays in 0..4; for example, 0 becomes 1 and 7 becomes 5.
			case 803:
				// 当前画质
				if (data != null && data.length > 4) {
					mVideoQuality = data[4];
					if (mVideoQuality < 1) {
						mVideoQuality = 1;
					} else if (mVideoQuality > 5) {
						mVideoQuality = 5;
					}
					if (mVideoQualityTextView != null) {
						mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[mVideoQuality - 1]);	//View level
					}
				}
				break;
			case 809:
				mStreamDefs.clear();
				break;
			// Needs at least 36 bytes. TUTKUtils.getVersion turns the little-endian int at offset
			// 32 into a string, which is written to this device's row under "version".
			case 817:
				// 设备信息：固件版本
				if (data != null && data.length >= 36) {
					String verBin = TUTKUtils.getVersion(Packet.byteArrayToInt_Little(data, 32));
					
					ContentValues values = new ContentValues();
					values.put("version", verBin);
					getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, mDevice.getId()), values, null, null);
				}
				break;
			// The first little-endian int is the record count, and records of
			// SWifiAp.getTotalSize() bytes start at offset 4. In each record, the first 32 bytes
			// hold the SSID and byte 35 holds a status. The first record with status 1 has its
			// SSID saved to the device row, and the loop stops. The loop also stops once a
			// record's first 36 bytes, starting at 4 + i * recordSize, would run past the array.
			case 833: {
				// WiFi AP 列表，保存已连接的SSID
				int total = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
				int recordSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				if (total > 0 && data.length >= 40) {
					byte[] temp;
					for (int i = 0; i < total && 4 + i * recordSize + 36 <= data.length; i++) {
						temp = new byte[32];
						System.arraycopy(data, 4 + i * recordSize, temp, 0, 32);
						byte status = data[4 + i * recordSize + 35];
						if (status == 1) {
							ContentValues values = new ContentValues();
							values.put("ssid", TUTKUtils.getString(temp));
							getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, mDevice.getId()), values, null, null);
							break;
						}
					}
				}
				break;
			}
			// Types 837 and 839 both carry the SSID in the first 32 bytes and save it to the
			// device row.
			case 837:
			case 839:
				// 当前WiFi
				if (data != null && data.length >= 32) {
					byte[] temp = new byte[32];
					System.arraycopy(data, 0, temp, 0, 32);
					
					ContentValues values = new ContentValues();
					values.put("ssid", TUTKUtils.getString(temp));
					getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, mDevice.getId()), values, null, null);
				}
				break;
			// Reply to the flip request 880. Sends 882 so the 883 reply stores the mode the device
			// actually uses.
			case 881:
				// 设置翻转的响应，重新查询视频模式
				mCamera.sendIOCtrl(0, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(mSelectedChannel));
				break;
			case 883:
				if (data != null && data.length > 4) {
					mVideoFlip = data[4];
				}
				break;
			// The event type is the little-endian int at offset 16, or 0 when fewer than 20 bytes
			// arrive. Types 1 to 3 show a toast and post a system notification with the same text;
			// other types are ignored.
			case 8191: {
				// 事件通知
				int eventType = (data != null && data.length >= 20) ? Packet.byteArrayToInt_Little(data, 16) : 0;
				switch (eventType) {
				case 1:
					Toast.makeText(TUTKCameraActivity.this, R.string.evttype_motion_detection, Toast.LENGTH_SHORT).show();
					sendNotification(mDevice.getName(), getString(R.string.evttype_motion_detection));
					break;
				case 2:
					Toast.makeText(TUTKCameraActivity.this, R.string.evttype_video_lost, Toast.LENGTH_SHORT).show();
					sendNotification(mDevice.getName(), getString(R.string.evttype_video_lost));
					break;
				case 3:
					Toast.makeText(TUTKCameraActivity.this, R.string.evttype_io_alarm, Toast.LENGTH_SHORT).show();
					sendNotification(mDevice.getName(), getString(R.string.evttype_io_alarm));
					break;
				}
				break;
			}
			}
		}
	};

	
	/**
	 * mDevice must already be set by the parent's onCreate, since the title and the UID come from
	 * it. The layout is chosen from the display rotation, where 0 or 180 degrees means portrait,
	 * and is set up before connecting so the handler has views to update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setSwipe(false);
		setContentView(R.layout.activity_tutkcamera_portrait);
		setTitle(mDevice.getName());
		setRightButtonText(R.string.action_menu);
		
		mUser = User.get(this);
		mCameraUID = mDevice.getSerialNumber().toUpperCase();
		
		// 从User中获取用户名跟密码
		String account = mUser.getString(mCameraUID + "_ACCOUNT");
		// Credentials are stored per camera under "<UID>_ACCOUNT" and "<UID>_PASSWORD"; the
		// password is read only when an account was stored.
		if (account != null) {
			mCameraAccount = account;
			mCameraPassword = mUser.getString(mCameraUID + "_PASSWORD");
		}
		
		// From here on, getCamera returns this instance's camera.
		mCamera = new TUTKCamera();
		mOwnCamera = mCamera;
		mCamera.registerIOTCListener(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = display.getOrientation();
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			// 竖屏模式
			setupViewInPortraitLayout();
		} else {
			setupViewInLandscapeLayout();
		}
		Log.e("tag", mCameraUID);
		// connect and then start on channel 0 must come before the IO-control queries.
		// onReconnectClick repeats the same sequence, so changes here should be mirrored there.
		mCamera.connect(mCameraUID);
		mCamera.start(0, mCameraAccount, mCameraPassword);

		//Starting Check  stream and audio info 
		mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		//Starting get device basic info
		mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		//Starting get device audio out format.
		mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
		//Starting check stream ctrl info
		mCamera.sendIOCtrl(0, 802, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
		
		// List WiFi AP 并获取默认WiFi
		mCamera.sendIOCtrl(0, 832, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		
		// Last start-up query: the video mode, whose 883 reply fills mVideoFlip.
		mCamera.sendIOCtrl(0, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(0));
	}

	/**
	 * Menu of five screens. Each entry goes through the startActivity override, so every one
	 * receives the camera UID.
	 */
	@Override
	protected void onRightButtonClick(View v) {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TUTKCameraActivity.this, DeviceInfoActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkcamera_setting, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TUTKCameraActivity.this, TUTKCameraSettingActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkvideo_record, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TUTKCameraActivity.this, TUTKVideoRecordActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkcamera_snapshot, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TUTKCameraActivity.this, TUTKCameraSnapshotActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkcamera_event, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TUTKCameraActivity.this, TUTKCameraEventActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.show();
	}
	
	/**
	 * Starts the video on the selected channel, binds the monitor to the camera and resumes
	 * whichever audio direction was active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mCamera.startShow(mSelectedChannel);
		monitor.attachCamera(mCamera, mSelectedChannel);
		monitor.registerMonitor(this);
		if (mListening) {
			mCamera.startListening(mSelectedChannel);
		}
		
		if (mSpeaking) {
			mCamera.startSpeaking(mSelectedChannel);
		}
	}

	/**
	 * Undoes onResume in reverse order: audio first, then the monitor, then stopShow. The
	 * mListening and mSpeaking flags are kept, so onResume restores the same audio state.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// 檢查是不是還在對話
		if (mSpeaking) {
			mCamera.stopSpeaking(mSelectedChannel);
		}
		
		// 檢查還有沒有在監聽
		if (mListening) {
			mCamera.stopListening(mSelectedChannel);
		}
		monitor.unregisterMonitor(this);
		monitor.deattachCamera();
		mCamera.stopShow(mSelectedChannel);
	}

	/**
	 * Clears mFlag first so a reconnect still running in the background skips its remaining
	 * stages. Removes the three posted runnables so none run after destruction. Recording is
	 * stopped on the camera this instance owns.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFlag = false;
		handler.removeCallbacks(mVideoRecordRunnable);
		handler.removeCallbacks(mLandscapeViewGoneRunnable);
		handler.removeCallbacks(mVideoSnapshotRunnable);
		mOwnCamera.unregisterIOTCListener(this);
		if (mRecording) {
			mOwnCamera.StopRecordvideo();
		}
		// The disconnect is done on a background thread. mOwnCamera is the camera this instance
		// created, so a newer instance's camera is left alone.
		runOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				mOwnCamera.disconnect();
			}
		});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Every activity started from here gets the UID under "com.dortevex.life.tutk.EXTRA_UID",
	 * including the screens opened from the action sheet.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.putExtra("com.dortevex.life.tutk.EXTRA_UID", mCameraUID);
		super.startActivity(intent);
	}
	
	/**
	 * Keeps the title in step with renames of the device.
	 */
	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}

	@Override
	public void onDeviceStatusChange(boolean online) {
	}
	
	/**
	 * Returns the camera of the most recently created instance, or null before any onCreate.
	 */
	public static TUTKCamera getCamera() {
		return mCamera;
	}

	/**
	 * Needs a valid SD card. The shutter sound plays, and releases its player on completion, even
	 * if the snapshot then fails. The file goes to DIR_PATH_SNAPSHOT/<UID>/IMG_....jpg. The
	 * thumbnail appears only when Snapshot returns a bitmap and saveImage writes it; it is shown
	 * from a copy reloaded through decodeSampledBitmapFromResource.
	 */
	public void onSnapshotClick(View view) {
		if (TUTKUtils.isSDCardValid()) {
			// 播放声音
			MediaPlayer mp = MediaPlayer.create(this, R.raw.snapshot);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
			
			File file = new File(TUTKUtils.DIR_PATH_SNAPSHOT + File.separator + mCameraUID + File.separator + getImageFileNameWithTime());
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			Bitmap bmp = mCamera.Snapshot(mSelectedChannel);
			if (bmp != null && saveImage(file.getAbsolutePath(), bmp)) {
				mVideoSnapshotImageView.setVisibility(View.VISIBLE);
				// Removing before posting restarts the 3 s window when snapshots are taken in
				// quick succession.
				mVideoSnapshotImageView.removeCallbacks(mVideoSnapshotRunnable);
				mVideoSnapshotImageView.postDelayed(mVideoSnapshotRunnable, 3000);
				bmp = TUTKCameraSnapshotActivity.decodeSampledBitmapFromResource(file.getAbsolutePath(), 140);
				mVideoSnapshotImageView.setImageBitmap(bmp);
			} else {
				Toast.makeText(this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The CheckBox has already toggled itself on click, so its state is set explicitly. It ends up
	 * true only on the start path, which returns early, and false after stopping or when there is
	 * no SD card. Starting records to DIR_PATH_RECORD/<UID>/VIDEO_....mp4, shows 00:00 and posts
	 * the timer one second later.
	 */
	public void onVideoRecordClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		if (mRecording) {
			mRecording = false;
			handler.removeCallbacks(mVideoRecordRunnable);
			mRecordLayout.setVisibility(View.GONE);
			// 播放声音
			MediaPlayer mp = MediaPlayer.create(this, R.raw.video_record);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
			mCamera.StopRecordvideo();
		} else {
			if (TUTKUtils.isSDCardValid()) {
				// 播放声音
				MediaPlayer mp = MediaPlayer.create(this, R.raw.video_record);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
				File file = new File(TUTKUtils.DIR_PATH_RECORD + File.separator + mCameraUID + File.separator + getMP4FileNameWithTime());
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				mCamera.StartRecordvideo(file.getAbsolutePath());
				mRecording = true;
				mRecordTimeTextView.setText("00:00");
				mRecordLayout.setVisibility(View.VISIBLE);
				mRecordStartTime = System.currentTimeMillis();
				handler.postDelayed(mVideoRecordRunnable, 1000);
				checkBox.setChecked(true);
				return;
			} else {
				// SD卡不可用
				Toast.makeText(this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
			}
		}
		checkBox.setChecked(false);
	}
	
	/**
	 * Starting to speak needs a connected channel and stops listening first, deselecting the
	 * listen icon. If the channel is not connected, the box is forced back to unchecked.
	 */
	public void onSpeakClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		if (mSpeaking) {
			// 正在讲话，停止说话
			mSpeaking = false;
			mCamera.stopSpeaking(mSelectedChannel);
		} else {
			// 是否能对讲
			if (mCamera.isChannelConnected(mSelectedChannel)) {
				// 停止监听
				mListening = false;
				mCamera.stopListening(mSelectedChannel);
				mListenImageView.setSelected(false);
				
				mSpeaking = true;
				mCamera.startSpeaking(mSelectedChannel);
			} else {
				mSpeaking = false;
			}
		}
		checkBox.setChecked(mSpeaking);
	}
	
	/**
	 * Mirror of onSpeakClick: starting to listen stops speaking and unchecks the speak box. The
	 * icon's selected state always ends equal to mListening.
	 */
	public void onListeningClick(View view) {
		if (mListening) {
			// 正在监听，停止听
			mListening = false;
			mCamera.stopListening(mSelectedChannel);
		} else {
			// 是否能监听
			if (mCamera.isChannelConnected(mSelectedChannel)) {
				// 停止讲话
				mSpeaking = false;
				mCamera.stopSpeaking(mSelectedChannel);
				mSpeakCheckBox.setChecked(false);
				
				mListening = true;
				mCamera.startListening(mSelectedChannel);
			} else {
				mListening = false;
			}
		}
		mListenImageView.setSelected(mListening);
	}
	
	/**
	 * Toggles between 0 and 1 and sends 880, but only while the channel is connected. The 881
	 * reply triggers a re-query, so mVideoFlip ends up as the device reports.
	 */
	public void onFlipClick(View view) {
		if (mCamera.isChannelConnected(mSelectedChannel)) {
			if (mVideoFlip == 1) {
				mVideoFlip = 0;
			} else {
				mVideoFlip = 1;
			}
			mCamera.sendIOCtrl(mSelectedChannel, 880, AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mSelectedChannel, (byte)mVideoFlip));
		}
	}
	
	/**
	 * Toggles the four PTZ arrows as a group. If any arrow is visible, all are hidden; otherwise
	 * the landscape controls are hidden and all arrows shown.
	 */
	public void onRotateClick(View view) {
		boolean anyVisible = false;
		for (int id: mPTZIds) {
			if (findViewById(id).getVisibility() == View.VISIBLE) {
				anyVisible = true;
				break;
			}
		}
		if (anyVisible) {
			for (int id: mPTZIds) {
				findViewById(id).setVisibility(View.GONE);
			}
		} else {
			setLandscapeViewVisibility(View.GONE);
			for (int id: mPTZIds) {
				findViewById(id).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Forces landscape, then after 5 s returns to sensor orientation so rotating the phone works
	 * again.
	 */
	public void onLandscapeClick(View view) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}, 5000);
	}
	
	/**
	 * Same pattern as onLandscapeClick, forcing portrait for 5 s.
	 */
	public void onPortraitClick(View view) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}, 5000);
	}
	
	/**
	 * The chosen position is zero-based and the level one-based, so the third item sends level 3
	 * with command 800. The 801 reply then re-queries the real level.
	 */
	public void onVideoQualityClick(View view) {
		new AlertDialog.Builder(this).setItems(R.array.video_quality, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mVideoQuality = which + 1;
				mCamera.sendIOCtrl(mSelectedChannel, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(mSelectedChannel, (byte) mVideoQuality));
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	/**
	 * Sets status 0 so updateCameraConnectedView shows the progress bar, then rebuilds the session
	 * on a background thread. The worker stops recording, audio and video, stops the channel and
	 * disconnects. It then connects, starts, resends the start-up queries, and restarts the video
	 * and the active audio direction. mFlag is checked before each stage, and view changes are
	 * posted back with runOnUiThread.
	 */
	public void onReconnectClick(View view) {
		mStatus = 0;
		updateCameraConnectedView();
		runOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				if (mFlag) {
					if (mRecording) {
						mCamera.StopRecordvideo();
						mRecording = false;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								handler.removeCallbacks(mVideoRecordRunnable);
								mRecordLayout.setVisibility(View.GONE);
							}
						});
					}
					if (mListening) {
						mCamera.stopListening(mSelectedChannel);
					}
					if (mSpeaking) {
						mCamera.stopSpeaking(mSelectedChannel);
					}
					mCamera.stopShow(mSelectedChannel);
					mCamera.stop(mSelectedChannel);
				}
				if (mFlag) {
					mCamera.disconnect();
				}
				if (mFlag) {
					mCamera.connect(mCameraUID);
					mCamera.start(0, mCameraAccount, mCameraPassword);
					//Starting Check  stream and audio info 
					mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
					//Starting get device basic info
					mCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					//Starting get device audio out format.
					mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
					//Starting check stream ctrl info
					mCamera.sendIOCtrl(0, 802, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0));
					
					// List WiFi AP 并获取默认WiFi
					mCamera.sendIOCtrl(0, 832, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
					mCamera.sendIOCtrl(0, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(0));
					
					mCamera.startShow(mSelectedChannel);
					if (mListening) {
						mCamera.startListening(mSelectedChannel);
					}
					if (mSpeaking) {
						mCamera.startSpeaking(mSelectedChannel);
					}
				}
			}
		});
	}
	
	/**
	 * The four PTZ buttons send command 4097 on the selected channel and differ only in the first
	 * byte: 3 here, 1 for up, 6 for right and 2 for down.
	 */
	public void onLetCameraLeftClick(View view) {
		// 设置PTZ速度为8级
		mCamera.sendIOCtrl(mSelectedChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
	}
	
	public void onLetCameraUpClick(View view) {
		// 设置PTZ速度为8级
		mCamera.sendIOCtrl(mSelectedChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
	}
	
	public void onLetCameraRightClick(View view) {
		// 设置PTZ速度为8级
		mCamera.sendIOCtrl(mSelectedChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
	}
	
	public void onLetCameraDownClick(View view) {
		// 设置PTZ速度为8级
		mCamera.sendIOCtrl(mSelectedChannel, 4097, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
	}
	
	/**
	 * The old layout's monitor is detached before the setup method replaces the view tree, and the
	 * newly bound monitor is attached afterwards. An orientation that is neither landscape nor
	 * portrait keeps the old views but still reattaches.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		monitor.deattachCamera();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupViewInLandscapeLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupViewInPortraitLayout();
		}
		monitor.attachCamera(mCamera, mSelectedChannel);
	}
	
	/**
	 * Goes fullscreen, keeps the screen on and hides the action bar. Every view field is rebound
	 * because setContentView discards the previous tree. The controls start visible and hide after
	 * 5 s; a tap on the monitor toggles them and re-arms the timer only when showing them.
	 */
	private void setupViewInLandscapeLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_tutkcamera_landscape);
		
		mNetworkQualityTextView = (TextView) findViewById(R.id.networkQualityTextView);
		mListenImageView = (ImageView) findViewById(R.id.listenImageView);
		
		mVideoQualityTextView = (TextView) findViewById(R.id.videoQualityTextView);
		mSpeakCheckBox = (CheckBox) findViewById(R.id.speakCheckBox);
		mSnapshotTextView = (TextView) findViewById(R.id.snapshotTextView);
		mVideoRecordCheckBox = (CheckBox) findViewById(R.id.videoRecordCheckBox);
		mPtzTextView = (TextView) findViewById(R.id.ptzTextView);
		mFlipTextView = (TextView) findViewById(R.id.flipTextView);
		
		mVideoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		mVideoPlayImageView = (ImageView) findViewById(R.id.videoPlayImageView);
		mVideoSnapshotImageView = (ImageView) findViewById(R.id.videoSnapshotImageView);
		
		mRecordLayout = findViewById(R.id.recordLayout);
		mRecordPointImageView = (ImageView) findViewById(R.id.recordPointImageView);
		mRecordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);

		mLetLeftImageView = (ImageView) findViewById(R.id.letLeftImageView);
		mLetRightImageView = (ImageView) findViewById(R.id.letRightImageView);
		mLetUpImageView = (ImageView) findViewById(R.id.letUpImageView);
		mLetDownImageView = (ImageView) findViewById(R.id.letDownImageView);
		
		monitor = (CustomMonitor) findViewById(R.id.monitor);
		monitor.setMaxZoom(3f);
		setLandscapeViewVisibility(View.VISIBLE);
		handler.postDelayed(mLandscapeViewGoneRunnable, 5000);
		updateCameraConnectedView();
		monitor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handler.removeCallbacks(mLandscapeViewGoneRunnable);
				if (mLandscapeViewVisibility == View.VISIBLE) {
					mLandscapeViewVisibility = View.GONE;
				} else {
					mLandscapeViewVisibility = View.VISIBLE;
					handler.postDelayed(mLandscapeViewGoneRunnable, 5000);
				}
				setLandscapeViewVisibility(mLandscapeViewVisibility);
			}
		});
		monitor.setOnGestureListener(mGestureListener);
	}

	/**
	 * Also records the visibility in mLandscapeViewVisibility. Both views are null-checked because
	 * a layout may lack them.
	 */
	private void setLandscapeViewVisibility(int visibility) {
		mLandscapeViewVisibility = visibility;
		View view = findViewById(R.id.portraitImageView);
		if (view != null) {
			view.setVisibility(visibility);
		}
		view = findViewById(R.id.bottomLinearLayout);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Portrait counterpart of the landscape setup. It leaves fullscreen, shows the action bar and
	 * rebinds the same fields, without the auto-hide timer or the tap toggle.
	 */
	private void setupViewInPortraitLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();
		setContentView(R.layout.activity_tutkcamera_portrait);

		mNetworkQualityTextView = (TextView) findViewById(R.id.networkQualityTextView);
		mListenImageView = (ImageView) findViewById(R.id.listenImageView);
		
		mVideoQualityTextView = (TextView) findViewById(R.id.videoQualityTextView);
		mSpeakCheckBox = (CheckBox) findViewById(R.id.speakCheckBox);
		mSnapshotTextView = (TextView) findViewById(R.id.snapshotTextView);
		mVideoRecordCheckBox = (CheckBox) findViewById(R.id.videoRecordCheckBox);
		mPtzTextView = (TextView) findViewById(R.id.ptzTextView);
		mFlipTextView = (TextView) findViewById(R.id.flipTextView);
		
		mVideoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		mVideoPlayImageView = (ImageView) findViewById(R.id.videoPlayImageView);
		mVideoSnapshotImageView = (ImageView) findViewById(R.id.videoSnapshotImageView);
		
		mRecordLayout = findViewById(R.id.recordLayout);
		mRecordPointImageView = (ImageView) findViewById(R.id.recordPointImageView);
		mRecordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);

		mLetLeftImageView = (ImageView) findViewById(R.id.letLeftImageView);
		mLetRightImageView = (ImageView) findViewById(R.id.letRightImageView);
		mLetUpImageView = (ImageView) findViewById(R.id.letUpImageView);
		mLetDownImageView = (ImageView) findViewById(R.id.letDownImageView);
		
		monitor = (CustomMonitor) findViewById(R.id.monitor);
		monitor.setMaxZoom(3f);
		monitor.setOnGestureListener(mGestureListener);

		updateCameraConnectedView();
	}
	
	/** 
	 * Update UI Display Information and Button Enable
	 */
	public void updateCameraConnectedView() {
		// Status 2 enables the controls and syncs them with the audio and recording flags. Any
		// other status disables them, shows the progress bar and hides the record layout. The
		// quality is clamped each time because it indexes the video_quality array at level - 1.
		// The arrows are hidden at the end without null checks, so this must run only after a
		// setup method has bound them.
		if (mStatus == 2) {
			if (mListenImageView != null) {
				mListenImageView.setEnabled(true);
				mListenImageView.setSelected(mListening);
			}
			
			if (mVideoQualityTextView != null) {
				mVideoQualityTextView.setEnabled(true);
				if (mVideoQuality < 1) {
					mVideoQuality = 1;
				} else if (mVideoQuality > 5) {
					mVideoQuality = 5;
				}
				mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[mVideoQuality - 1]);	//View level
			}
			if (mSpeakCheckBox != null) {
				mSpeakCheckBox.setEnabled(true);
				mSpeakCheckBox.setChecked(mSpeaking);
			}
			if (mSnapshotTextView != null) {
				mSnapshotTextView.setEnabled(true);
			}
			if (mVideoRecordCheckBox != null) {
				mVideoRecordCheckBox.setEnabled(true);
				mVideoRecordCheckBox.setChecked(mRecording);
			}
			if (mRecordLayout != null) {
				if (mRecording) {
					mRecordLayout.setVisibility(View.VISIBLE);
				} else {
					mRecordLayout.setVisibility(View.GONE);
				}
			}
			if (mPtzTextView != null) {
				mPtzTextView.setEnabled(true);
			}
			if (mFlipTextView != null) {
				mFlipTextView.setEnabled(true);
			}
		} else {
			if (mVideoProgressBar != null) {
				mVideoProgressBar.setVisibility(View.VISIBLE);
			}
			if (mNetworkQualityTextView != null) {
				mNetworkQualityTextView.setText("--");
			}
			if (mListenImageView != null) {
				mListenImageView.setEnabled(false);
			}
			if (mVideoQualityTextView != null) {
				mVideoQualityTextView.setEnabled(false);
				if (mVideoQuality < 1) {
					mVideoQuality = 1;
				} else if (mVideoQuality > 5) {
					mVideoQuality = 5;
				}
				mVideoQualityTextView.setText(getResources().getStringArray(R.array.video_quality)[mVideoQuality - 1]);	//View level
			}
			if (mSpeakCheckBox != null) {
				mSpeakCheckBox.setEnabled(false);
			}
			if (mSnapshotTextView != null) {
				mSnapshotTextView.setEnabled(false);
			}
			if (mVideoRecordCheckBox != null) {
				mVideoRecordCheckBox.setEnabled(false);
			}
			if (mPtzTextView != null) {
				mPtzTextView.setEnabled(false);
			}
			if (mFlipTextView != null) {
				mFlipTextView.setEnabled(false);
			}
			if (mRecordLayout != null) {
				mRecordLayout.setVisibility(View.GONE);
			}
		}
		
		// Codes above 2, such as 3, 4 and 8, which the handler reports as disconnect, unknown
		// device and connection failure, swap the spinner for the play image. Codes 0 to 2 keep
		// the play image hidden.
		if(mStatus > 2){
			if (mVideoProgressBar != null) {
				mVideoProgressBar.setVisibility(View.GONE);
			}
			if (mVideoPlayImageView != null) {
				mVideoPlayImageView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mVideoPlayImageView != null) {
				mVideoPlayImageView.setVisibility(View.GONE);
			}
		}
		
		mLetLeftImageView.setVisibility(View.GONE);
		mLetRightImageView.setVisibility(View.GONE);
		mLetUpImageView.setVisibility(View.GONE);
		mLetDownImageView.setVisibility(View.GONE);
	}
	
	/*----------Implements interface IRegisterIOTCListener----------*/
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// Only frames of the selected channel count. A non-null, unrecycled bitmap updates the
		// tracked size and, while the progress bar is still shown, hides it through runOnUiThread
		// so the view changes on the main thread.
		if (avChannel == mSelectedChannel) {	// Display videos only for the selected channel.
			if (bmp != null && !bmp.isRecycled()) {
				// Track the video size
				if (bmp.getWidth() != mVideoWidth || bmp.getHeight() != mVideoHeight) {
					mVideoWidth = bmp.getWidth();
					mVideoHeight = bmp.getHeight();
				}
				if (mVideoProgressBar != null && mVideoProgressBar.getVisibility() != View.GONE) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (mVideoProgressBar != null) {
								mVideoProgressBar.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		// Stores the stream statistics for the selected channel and posts
		// STS_CHANGE_CHANNEL_STREAMINFO so the handler refreshes the network quality label on the
		// main thread.
		if (avChannel == mSelectedChannel) {
			mVideoFPS = frameRate;
			mVideoBPS = bitRate;
			mOnlineNm = onlineNm;
			mFrameCount = frameCount;
			mIncompleteFrameCount = incompleteFrameCount;
			Bundle bd = new Bundle();
			bd.putInt("avChannel", avChannel);
			Message msg = Message.obtain(); 
			msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Forwards the selected channel's result code as msg.what, feeding the same status cases
		// as receiveSessionInfo.
		if (avChannel == mSelectedChannel) {
			Bundle bd = new Bundle();
			bd.putInt("avChannel", avChannel);
			Message msg = Message.obtain(); 
			msg.what = resultCode;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Session codes are not tied to a channel and carry an empty bundle, so the handler sees
		// null data.
		Bundle bd = new Bundle();
		Message msg = Message.obtain(); 
		msg.what = resultCode;
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Every IO-control reply is forwarded with its type as msg.what and its payload under
		// "data". Types 1 and 4 are also logged.
		Bundle bd = new Bundle();
		bd.putInt("avChannel", avChannel);
		bd.putByteArray("data", data);
		Message msg = Message.obtain(); 
		msg.what = avIOCtrlMsgType;
		msg.setData(bd);
		handler.sendMessage(msg);
		
		switch (avIOCtrlMsgType) {
		case 1:
			Log.e(TAG, "receiveIOCtrlData::eventType=AVIOCTRL_EVENT_MOTIONDECT");
			break;
		case 4:
			Log.e(TAG, "receiveIOCtrlData::eventType=AVIOCTRL_EVENT_MOTIONPASS");
			break;
		}
		
	}

	@Override
	public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
	}

	@Override
	public void receiveMonitorInfo(int avChannel, int frameCount, int incompleteFrameCount) {
	}
	

	/************* Help Functions **************/
	private void sendNotification(String name, String message){
		// Uses the public Notification fields with default sound, vibration and lights, and opens
		// HomeActivity when tapped. The id is the current time in ms cast to int, so alerts posted
		// at different moments do not replace each other.
		Notification noti = new Notification();
		// 这个将出现在手机顶部
		noti.icon = R.drawable.ic_device_camera_online;
		// 这个出现在滚动条下面
		noti.tickerText = getString(R.string.device_ticker_text);
		noti.when = System.currentTimeMillis();
		noti.defaults = Notification.DEFAULT_ALL;
		Intent intent = new Intent(this, HomeActivity.class);
		noti.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify((int)System.currentTimeMillis(), noti);
	}

	private void showLoginView() {
		// Prefills the username with the current account. OK stores both values under the UID keys
		// read in onCreate and reconnects; Cancel changes nothing.
		View conentView = getLayoutInflater().inflate(R.layout.dialog_tutk_camera_login, null);
		final TextView usernameEditText = (TextView) conentView.findViewById(R.id.usernameEditText);
		final TextView passwordEditText = (TextView) conentView.findViewById(R.id.passwordEditText);
		usernameEditText.setText(mCameraAccount);
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_username_password_title)
			.setView(conentView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCameraAccount = usernameEditText.getText().toString();
					mCameraPassword = passwordEditText.getText().toString();
					mUser.setString(mCameraUID + "_ACCOUNT", mCameraAccount);
					mUser.setString(mCameraUID + "_PASSWORD", mCameraPassword);
					onReconnectClick(null);
				}
				
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void addImageGallery(File file) {
		// Registers the saved JPEG path with the MediaStore images table.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private boolean saveImage(String fileName, Bitmap frame) {
		// Returns false for a null or empty name without touching disk. Otherwise it writes the
		// frame as JPEG at quality 90, truncating any existing file. On any exception the stream
		// is closed and the finally block returns false. Only a successful write registers the
		// file with the gallery and returns true.
		boolean result = false;
		boolean bErr = false;
		if (fileName != null && fileName.length() > 0) {
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(fileName, false);
				frame.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				outStream.flush();
				outStream.close();
				result = true;
			} 
			catch (Exception ex) {
				bErr = true;
				System.out.println("saveImage(.): " + ex.getMessage());
			} 
			finally {
				if (bErr) {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					return false;
				}
			}
			addImageGallery(new File(fileName));
		}
		return result;
	}
	
	private static String getImageFileNameWithTime() {
		// Builds IMG_yyyyMMdd_HHmmss.jpg from local time, zero-padding each field below 10.
		// Calendar months are zero-based, hence the +1, so month index 2 becomes "03".
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append("IMG_");
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append(".jpg");
		return sb.toString();
	}
	
	private static String getMP4FileNameWithTime() {
		// Same layout as the image name, with a VIDEO_ prefix and an .mp4 suffix.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append("VIDEO_");
		sb.append(year);
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		if (day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');
		if (hour < 10) {
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10) {
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10) {
			sb.append('0');
		}
		sb.append(second);
		sb.append(".mp4");
		return sb.toString();
	}
	
		
	/**
	 * Maps mode 0, 1 and 2 to the p2p, relay and lan strings, and any other value to the none
	 * string.
	 */
	private String getSessionMode(int mode){
		String retStr;
		if(mode == 0){
			retStr = getText(R.string.connmode_p2p).toString();
		}else if(mode == 1){
			retStr = getText(R.string.connmode_relay).toString();
		}else if(mode == 2){
			retStr = getText(R.string.connmode_lan).toString();
		}else{
			retStr = getText(R.string.connmode_none).toString();
		}
		return retStr;
	}
}

/*
 * Lists the events a camera logged over the last seven days. onCreate takes the camera held by
 * TUTKCameraActivity, registers a listener and sends a list-events request covering now minus
 * PERIOD up to now. The reply is handed to showEvents through runOnUiThread, and onDestroy
 * unregisters the listener.
 */
package com.dortevex.life.tutk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The events the live view's camera logged in the last week, newest first.
 */
public class TUTKCameraEventActivity extends NavigationBarActivity {
	/**
	 * 7 × 24 × 3600 × 1000 gives 604800000 ms, one week.
	 */
	private static final long PERIOD = 7 * 24 * 3600 * 1000L;

	private final List<String> mEvents = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private TUTKCamera mCamera;

	private final IRegisterIOTCListener mListener = new IRegisterIOTCListener() {
		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int type, final byte[] data) {
			// The length check guarantees the count field at offset 4 can be read before
			// showEvents touches it.
			if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP && data != null && data.length >= 8) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showEvents(data);
					}
				});
			}
		}

		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
		}

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		}

		@Override
		public void receiveExtraInfo(Camera camera, int avChannel, int eventType, int recvFrame, int dispFrame) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_tutkcamera_event);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mEvents);
		ListView listView = new ListView(this);
		listView.setAdapter(mAdapter);
		setContentView(listView);
		// The camera of the live view this screen was opened from.
		mCamera = TUTKCameraActivity.getCamera();
		mCamera.registerIOTCListener(mListener);
		long now = System.currentTimeMillis();
		mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(Camera.DEFAULT_AV_CHANNEL, now - PERIOD, now, (byte) 0, (byte) 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without unregistering, the camera would keep calling mListener and showEvents for a
		// closed screen.
		mCamera.unregisterIOTCListener(mListener);
	}

	/** Reply 793: count int@4, then 8-byte records from 8, UTC seconds int@+0 and event byte@+4. */
	private void showEvents(byte[] data) {
		DateFormat format = DateFormat.getDateTimeInstance();
		mEvents.clear();
		int count = Packet.byteArrayToInt_Little(data, 4);
		// Stops at the stated count or at the last whole record, whichever comes first: a 24-byte
		// reply claiming 3 records yields two, at offsets 8 and 16.
		for (int i = 0, at = 8; i < count && at + 8 <= data.length; i++, at += 8) {
			// Seconds become milliseconds for Date; 1000L keeps the multiplication in long.
			long time = Packet.byteArrayToInt_Little(data, at) * 1000L;
			// Inserting at index 0 reverses the reply's order in the list.
			mEvents.add(0, format.format(new Date(time)) + "  " + TUTKUtils.getEventType(this, data[at + 4], false));
		}
		mAdapter.notifyDataSetChanged();
	}
}

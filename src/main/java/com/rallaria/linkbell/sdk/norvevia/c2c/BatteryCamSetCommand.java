/*
 * Builds a BCAM_SET request from a BatteryCamParam and checks the BCAM_SET_ACK reply field by
 * field, filling a new BatteryCamParam as it goes. Transport failures (result types -1 to -7) and
 * each failed field check post their own negative code to a ResultHandler. A reply that passes
 * every check posts lineId with the parsed parameters. The handler then calls onSuccess or onError
 * on its looper thread, and subclasses override these hooks to get the outcome.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

public class BatteryCamSetCommand implements
		C2CCommandTask.ProtocolResultListener, CommandDispatcher.Command {

	private static final String TAG = BatteryCamSetCommand.class.getSimpleName();
	/**
	 * All three go into the request and must come back unchanged in reply fields 1, 2 and 3.
	 */
	private int sequence, channel, purpose;
	private Peer peer;
	private BatteryCamParam cameraParam;
	private ResultHandler handler;

	public BatteryCamSetCommand(int sequence, int channel, @NonNull Peer peer,
								@NonNull BatteryCamParam param, int purpose) {
		// @NonNull is not enforced at runtime, so nulls are rejected here before any field is set.
		if (peer == null) throw new NullPointerException("peer is null");
		if (param == null) throw new NullPointerException("param is null");
		this.sequence = sequence;
		this.channel = channel;
		this.peer = peer;
		cameraParam = param;
		this.purpose = purpose;
		// The handler binds to the looper of the thread that builds this command, so it must be
		// built on a thread that has one.
		handler = new ResultHandler(this);
	}

	@Override
	public final int getType() {
		return 2;
	}

	@Override
	@Deprecated
	public final String getData() {
		return "";
	}

	@Override
	@Deprecated
	public final int getLineId() {
		return Integer.MIN_VALUE;
	}

	@Override
	public final Peer getPeer() {
		return peer;
	}

	/**
	 * Builds the BCAM_SET command: sequence, channel and purpose followed by
	 * the camera parameters, each value terminated by ';'.
	 */
	@Override
	public final String getExtra() {
		// For example, sequence 5, channel 0, purpose 1, PIR sensitivity 3, PIR on and SD
		// recording off start the string as "BCAM_SET=5;0;1;3;1;0;". The request carries 13
		// values, and the reply carries those plus a notification interval.
		StringBuilder builder = new StringBuilder();
		builder.append("BCAM_SET").append("=")
				.append(sequence + ";" + channel + ";").
				append(purpose + ";").
				append(String.valueOf(cameraParam.getPirSensitivity()) + ";").
				append((cameraParam.isPirEnabled() ? "1;" : "0;")).
				append((cameraParam.isSdRecordEnabled() ? "1;" : "0;")).
				append(cameraParam.getWorkMode() + ";").
				append(cameraParam.getSdRecordDuration() + ";").
				append(cameraParam.getBatteryWarnLevel() + ";").
				append(cameraParam.getAwakeDuration() + ";").
				append(cameraParam.getBatteryLife() + ";").
				append(cameraParam.getTimeZone() + ";").
				append(cameraParam.getAcFreq() + ";");
		return builder.toString();
	}

	@Override
	public final void onProtocolAck(C2CCommandTask task, int peerId, int result) {
	}

	@Override
	public final void onProtocolResult(C2CCommandTask task, int lineId,
			int resultType, String peerId, String recvdMsg) {
		Log.v(TAG, "result: get command line ID(" + lineId + "), type("
				+ resultType + "), peerId(" + peerId + "), msg(" + recvdMsg
				+ ")");
		// A do/while(false) with a label lets every failed check leave at once; inside the switch
		// only the labelled break gets past the switch itself.
		_Loop: do {
			// Error types map to -8001..-8007, with -6 going to -8003 and -3 to -8004. Any other
			// type, such as 0 for an ack, moves on to parsing.
			switch (resultType) {
			case -1:
				handler.sendEmptyMessage(-8001);
				break _Loop;
			case -2:
				handler.sendEmptyMessage(-8002);
				break _Loop;
			case -6:
				handler.sendEmptyMessage(-8003);
				break _Loop;
			case -3:
				handler.sendEmptyMessage(-8004);
				break _Loop;
			case -4:
				handler.sendEmptyMessage(-8005);
				break _Loop;
			case -5:
				handler.sendEmptyMessage(-8006);
				break _Loop;
			case -7:
				handler.sendEmptyMessage(-8007);
				break _Loop;
			}
			// Check peer id
			if (!peer.getPeerId().equals(peerId)) {
				// On a peer mismatch nothing is posted, so neither onSuccess nor onError runs for
				// this reply.
				Log.e(TAG, "peerId is not match, send(" + peer.getPeerId() + "), recv(" + peerId
						+ ")");
				// ignore parse command
				break;
			}
			// Check command format
			SparseArray<String> list = CommandDispatcher.parseParams(recvdMsg);
			// Filled one field at a time and handed out only after all fourteen values pass.
			BatteryCamParam param = new BatteryCamParam();
			// Field 0 must be the tag, and the size check then requires the tag plus 14 values, 15
			// entries in all.
			if (!list.get(0).equals("BCAM_SET_ACK")) {
				Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + recvdMsg + ")");
				handler.sendEmptyMessage(-8111);
				break;
			} else if (list.size() != 15) {
				Log.e(TAG, "result: receive command item size is not match. need size(15), msg("
						+ recvdMsg + " [" + list.size() + "])");
				handler.sendEmptyMessage(-8015);
				break;
			}
			// Check sequence
			String rspSequence = list.get(1);
			// Compared as text, so a reply of "05" fails against a sequence of 5.
			if (!rspSequence.equals(String.valueOf(sequence))) {
				Log.e(TAG, "result: receive 'sequence' is not match, send(" + sequence + "), recv("
						+ rspSequence + ")");
				handler.sendEmptyMessage(-8013);
				break;
			}
			// Check channel
			String rspChannel = list.get(2);
			if (!rspChannel.equals(String.valueOf(channel))) {
				Log.e(TAG, "result: receive 'channel' is not match, send(" + channel + "), recv("
						+ rspChannel + ")");
				handler.sendEmptyMessage(-8014);
				break;
			}
			// Check purpose
			String rspPurpose = list.get(3);
			if (!rspPurpose.equals(String.valueOf(purpose))) {
				Log.e(TAG, "result: receive 'purpose' is not match, send(" + purpose + "), recv("
						+ rspPurpose + ")");
				handler.sendEmptyMessage(-8112);
				break;
			}
			// Check pirSensitivity
			try {
				int pirSensitivity = Integer.valueOf(list.get(4));
				// Accepts 0 to 5 inclusive; a non-numeric value gets the same code, -8113.
				if (pirSensitivity > 5 || pirSensitivity < 0) {
					Log.e(TAG, "result: 'PIR sensitivity' is not match specification ("
							+ pirSensitivity + ")");
					handler.sendEmptyMessage(-8113);
					break;
				}
				param.setPirSensitivity(pirSensitivity);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'PIR sensitivity' format fail, not numbers (" + list.get(4)
						+ ")");
				handler.sendEmptyMessage(-8113);
				break;
			}
			// Check flipMode
			try {
				int flipMode = Integer.valueOf(list.get(5));
				if (flipMode != 0 && flipMode != 1) {
					Log.e(TAG, "result: 'flip mode' is not match specification (" + flipMode + ")");
					handler.sendEmptyMessage(-8114);
					break;
				}
				// Field 5 sits where the request puts the PIR flag and is stored with
				// setPirEnabled: 1 gives true, 0 gives false.
				param.setPirEnabled(flipMode == 0 ? false : true);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'flip mode' format fail, not numbers (" + list.get(5)
						+ ")");
				handler.sendEmptyMessage(-8114);
				break;
			}
			// Check sdRecordEnable
			try {
				int sdRecordEnable = Integer.valueOf(list.get(6));
				// Only 0 or 1 pass.
				if (sdRecordEnable != 0 && sdRecordEnable != 1) {
					Log.e(TAG, "result: 'recording mode' is not match specification ("
							+ sdRecordEnable + ")");
					handler.sendEmptyMessage(-8115);
					break;
				}
				param.setSdRecordEnabled(sdRecordEnable == 0 ? false : true);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'recording mode' format fail, not numbers (" + list.get(6)
						+ ")");
				handler.sendEmptyMessage(-8115);
				break;
			}
			// Check workMode
			try {
				int workMode = Integer.valueOf(list.get(7));
				// Only 0, 1 or 2 pass.
				if (workMode != 0 && workMode != 1 && workMode != 2) {
					Log.e(TAG, "result: 'night vision mode' is not match specification ("
							+ workMode + ")");
					handler.sendEmptyMessage(-8116);
					break;
				}
				param.setWorkMode(workMode);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'night vision mode' format fail, not numbers ("
						+ list.get(7) + ")");
				handler.sendEmptyMessage(-8116);
				break;
			}
			// Check sdRecordDuration
			try {
				int sdRecordDuration = Integer.valueOf(list.get(8));
				// Accepts 10 to 180 inclusive; 9 and 181 fail with -8117.
				if (sdRecordDuration < 10 || sdRecordDuration > 180) {
					Log.e(TAG, "result: 'recording duration' is not match specification ("
							+ sdRecordDuration + ")");
					handler.sendEmptyMessage(-8117);
					break;
				}
				param.setSdRecordDuration(sdRecordDuration);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'recording duration' format fail, not numbers ("
						+ list.get(8) + ")");
				handler.sendEmptyMessage(-8117);
				break;
			}
			// Check batteryWarnLevel
			try {
				int batteryWarnLevel = Integer.valueOf(list.get(9));
				// Accepts 1 to 99 inclusive.
				if (batteryWarnLevel < 1 || batteryWarnLevel > 99) {
					Log.e(TAG, "result: 'recording duration' is not match specification ("
							+ batteryWarnLevel + ")");
					handler.sendEmptyMessage(-8118);
					break;
				}
				param.setBatteryWarnLevel(batteryWarnLevel);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'recording duration' format fail, not numbers ("
						+ list.get(9) + ")");
				handler.sendEmptyMessage(-8118);
				break;
			}
			// Check awakeDuration
			try {
				int awakeDuration = Integer.valueOf(list.get(10));
				// Accepts 0 or 3 to 180: a 2 fails, while a 0 passes.
				if (awakeDuration != 0 && (awakeDuration < 3 || awakeDuration > 180)) {
					Log.e(TAG, "result: 'awake duration' is not match specification ("
							+ awakeDuration + ")");
					handler.sendEmptyMessage(-8119);
					break;
				}
				param.setAwakeDuration(awakeDuration);
			} catch (NumberFormatException e) {
				Log.e(TAG,
						"result: parse 'awake duration' format fail, not numbers (" + list.get(10)
								+ ")");
				handler.sendEmptyMessage(-8119);
				break;
			}
			// Check batteryLife
			try {
				int batteryLife = Integer.valueOf(list.get(11));
				// Values above 200 are clamped first, so a reply of 250 is stored as 200 and only
				// negative values fail.
				if (batteryLife > 200) batteryLife = 200;
				if (batteryLife < 0 || batteryLife > 200) {
					Log.e(TAG, "result: 'battery life' is not match specification (" + batteryLife
							+ ")");
					handler.sendEmptyMessage(-8121);
					break;
				}
				param.setBatteryLife(batteryLife);
			} catch (NumberFormatException e) {
				Log.e(TAG,
						"result: parse 'battery life' format fail, not numbers ("
								+ list.get(11) + ")");
				handler.sendEmptyMessage(-8121);
				break;
			}
			// Check time zone
			try {
				// Any integer is stored here; there is no range check.
				param.setTimeZone(Integer.valueOf(list.get(12)));
			} catch (NumberFormatException e) {
				Log.e(TAG,
						"result: parse 'time zone' format fail, not numbers ("
								+ list.get(12) + ")");
				handler.sendEmptyMessage(-8122);
				break;
			}
			// Check ac power frequency
			try {
				int freq = Integer.valueOf(list.get(13));
				// Only 1 or 2 pass.
				if (freq != 1 && freq != 2) {
					Log.e(TAG, "result: 'ac freq' is not match specification ("
							+ freq + ")");
					handler.sendEmptyMessage(-8123);
					break;
				}
				param.setAcFreq(freq);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'ac freq' format fail, not numbers ("
						+ list.get(13) + ")");
				handler.sendEmptyMessage(-8123);
				break;
			}
			// Check notify interval
			try {
				int notifyInterval = Integer.valueOf(list.get(14));
				// Any value of zero or more passes.
				if (notifyInterval < 0) {
					Log.e(TAG, "result: 'notification interval' is not match specification ("
							+ notifyInterval + ")");
					handler.sendEmptyMessage(-8124);
					break;
				}
				param.setNotifyInterval(notifyInterval);
			} catch (NumberFormatException e) {
				Log.e(TAG, "result: parse 'notification interval' format fail, not numbers ("
						+ list.get(14) + ")");
				handler.sendEmptyMessage(-8124);
				break;
			}

			Message msg = handler.obtainMessage();
			// On success, what is lineId. The handler treats any what >= 0 as success, so a
			// negative lineId would reach onError.
			msg.what = lineId;
			msg.obj = param;
			handler.sendMessage(msg);
		} while (false);
	}

	/**
	 * Runs on the handler's thread; does nothing unless overridden.
	 */
	protected void onSuccess(BatteryCamSetCommand cmd, BatteryCamParam cameraParam) {
	}

	/**
	 * The argument is the negative code that was posted (-8001..-8007 or -80xx/-81xx), not a line
	 * id.
	 */
	protected void onError(int lineId) {
	}

	/**
	 * A static class that reaches its command only through the owner field.
	 */
	private static class ResultHandler extends Handler {
		private BatteryCamSetCommand owner;

		public ResultHandler(BatteryCamSetCommand ownerCommand) {
			owner = ownerCommand;
		}

		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			default:
				// Codes of zero or more carry a BatteryCamParam in msg.obj; negative codes carry
				// nothing.
				if (what >= 0) {
					owner.onSuccess(owner, (BatteryCamParam) msg.obj);
				} else {
					owner.onError(what);
				}
				break;
			}
		}
	}
}

/*
 * Records video and audio frames into an MP4 file through one shared MP4Context. create reserves a
 * task slot and initialises the encoder on first use. open validates a RecordParam, creates the
 * file and starts a writer thread. writeVideo and writeAudio queue frames that the writer thread
 * drains into the container. close stops the thread and finishes the file, and release frees the
 * slot, releasing the encoder once no task remains; calls are expected in the order create, open,
 * writes, close, release.
 */
package com.rallaria.linkbell.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.ntilmpeg.mp4.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.MP4Context;
import com.norvevia.ntilmpeg.mp4.MP4VideoInfo;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoRecordingTask {
	private static final String tag = VideoRecordingTask.class.getSimpleName();
	/**
	 * Only one task can exist at a time; create fails with -7001 while it is held, and the encoder
	 * is initialised with this many slots.
	 */
	private static final int MAX_TASK_SIZE = 1;
	/**
	 * Shared encoder handle, created by the first create and released when the last task is
	 * released.
	 */
	private static MP4Context mp4Context;
	/**
	 * Live tasks; their taskIndex values are the slots passed to each MP4Context call.
	 */
	private static HashSet<VideoRecordingTask> tasks = new HashSet<VideoRecordingTask>();

	private int taskIndex;
	/**
	 * Non-null exactly while the task is open; isOpen and both write methods rely on it.
	 */
	private RecordParam recordParam;
	/**
	 * Holds frames waiting for the writer thread, bounded at 512 so producers never block and
	 * offer simply fails when full. Each bundle holds the codec at key 0, data at 1, length at 2,
	 * offset at 3, and for video the key-frame flag at 4.
	 */
	private ArrayBlockingQueue<SparseArray<Object>> dataQueue;
	private WriteThread writeThread;

	/**
	 * Recording settings handed to open. Every numeric field starts at Integer.MIN_VALUE, so any
	 * value left unset fails open's checks; the object can also travel in a Parcel.
	 */
	public static class RecordParam implements Parcelable {
		private String path;
		private int videoCodec;
		private int videoWidth;
		private int videoHeight;
		private int videoFps;
		private int audioCodec;
		private int audioSampleRate;
		private int audioChannels;

		public RecordParam() {
			this.path = "";
			this.videoCodec = Integer.MIN_VALUE;
			this.videoWidth = Integer.MIN_VALUE;
			this.videoHeight = Integer.MIN_VALUE;
			this.videoFps = Integer.MIN_VALUE;
			this.audioCodec = Integer.MIN_VALUE;
			this.audioSampleRate = Integer.MIN_VALUE;
			this.audioChannels = Integer.MIN_VALUE;
		}

		public void setPath(String path) {
			// A null path is stored as an empty string, which open rejects with -7013.
			this.path = (null == path ? "" : path);
		}

		public void setVideoCodec(int videoCodec) {
			this.videoCodec = videoCodec;
		}

		public void setVideoWidth(int videoWidth) {
			this.videoWidth = videoWidth;
		}

		public void setVideoHeight(int videoHeight) {
			this.videoHeight = videoHeight;
		}

		public void setVideoFps(int videoFps) {
			this.videoFps = videoFps;
		}

		public void setAudioCodec(int audioCodec) {
			this.audioCodec = audioCodec;
		}

		public void setAudioSampleRate(int audioSampleRate) {
			this.audioSampleRate = audioSampleRate;
		}

		public void setAudioChannels(int audioChannels) {
			this.audioChannels = audioChannels;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match readParam exactly, since Parcel values are read back by
			// position.
			dest.writeString(path);
			dest.writeInt(videoCodec);
			dest.writeInt(videoWidth);
			dest.writeInt(videoHeight);
			dest.writeInt(videoFps);
			dest.writeInt(audioCodec);
			dest.writeInt(audioSampleRate);
			dest.writeInt(audioChannels);
		}

		@SuppressWarnings("rawtypes")
		public static final Creator<RecordParam> CREATOR = new Creator() {
			public RecordParam readParam(Parcel source) {
				RecordParam param = new RecordParam();
				param.path = source.readString();
				param.videoCodec = source.readInt();
				param.videoWidth = source.readInt();
				param.videoHeight = source.readInt();
				param.videoFps = source.readInt();
				param.audioCodec = source.readInt();
				param.audioSampleRate = source.readInt();
				param.audioChannels = source.readInt();
				return param;
			}

			public RecordParam[] arrayOf(int size) {
				return new RecordParam[size];
			}

			@Override
			public Object createFromParcel(Parcel source) {
				return readParam(source);
			}

			@Override
			public Object[] newArray(int size) {
				return arrayOf(size);
			}
		};
	}

	public static class RecordException extends Exception {
		private int errorCode;

		public RecordException(String detailedMessage, int errorCode) {
			super(detailedMessage);
			this.errorCode = errorCode;
		}
	}

	private VideoRecordingTask(int taskIndex) {
		this.taskIndex = taskIndex;
		dataQueue = new ArrayBlockingQueue<SparseArray<Object>>(512);
	}

	/**
	 * Throws -7001 when all slots are taken and -7004 if encoder initialisation fails; otherwise
	 * the new task is registered and the encoder is ready.
	 */
	public static VideoRecordingTask create() throws RecordException {
		if (MAX_TASK_SIZE == tasks.size()) {
			String detailedMessage = "task already full, max task size" + " (" + MAX_TASK_SIZE + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7001);
		}

		// find task index
		int taskIndex = 0;
		// Picks the lowest slot index not used by a live task; with one slot this can only be 0.
		for (int i = 0; i < MAX_TASK_SIZE; i++) {
			boolean spare = true;
			for (VideoRecordingTask task : tasks) {
				if (task.taskIndex == i) {
					spare = false;
					break;
				}
			}
			if (spare) {
				taskIndex = i;
				break;
			}
		}

		VideoRecordingTask task = new VideoRecordingTask(taskIndex);
		if (!tasks.add(task)) {
			String detailedMessage = "add task to queue fail!";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7003);
		}

		// The encoder is initialised lazily; on failure the new task is removed again so it does
		// not keep the slot.
		if (null == mp4Context) {
			mp4Context = MP4Context.getInstance();
			int ret = mp4Context.encoderInit(MAX_TASK_SIZE);
			if (ret < 0) {
				mp4Context = null;
				tasks.remove(task);
				String detailedMessage = "MP4 container library encoder initialize fail" + " (" + ret + ")";
				Log.e(tag, detailedMessage);
				throw new RecordException(detailedMessage, -7004);
			}
		}

		Log.d(tag, "task created");
		return task;
	}

	/**
	 * Returns false if the task is not registered. A still-open task is closed first, and the
	 * encoder is released when the set becomes empty.
	 */
	public static boolean release(VideoRecordingTask task) {
		boolean ok = false;

		if (tasks.remove(task)) {
			if (null != task.recordParam) {
				Log.w(tag, "task is not close, to do close the task");
				task.close();
			}
			if (0 == tasks.size() && null != mp4Context) {
				mp4Context.encoderRelease();
				mp4Context = null;
			}

			ok = true;
			Log.d(tag, "task released");
		} else {
			Log.w(tag, "task not found");
		}

		return ok;
	}

	/**
	 * Checks every parameter before touching the container, each failure with its own code, then
	 * creates the file in this task's slot and starts the writer thread. recordParam is set last,
	 * so writes are accepted only once the file exists.
	 */
	public synchronized void open(RecordParam param) throws RecordException {
		if (null == param) {
			String detailedMessage = "record parameter is null";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7000);
		}

		String path = param.path;
		int videoCodec = param.videoCodec;
		int videoWidth = param.videoWidth;
		int videoHeight = param.videoHeight;
		int videoFps = param.videoFps;
		int audioCodec = param.audioCodec;
		int audioSampleRate = param.audioSampleRate;
		int audioChannels = param.audioChannels;
		if (path.isEmpty()) {
			String detailedMessage = "path is empty";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7013);
		}
		// 1: H264, 3: MPEG4
		if (videoCodec < 0 || 1 != videoCodec && 3 != videoCodec) {
			String detailedMessage = "video codec is not supported" + " (" + videoCodec + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7005);
		}
		if (videoWidth <= 0) {
			String detailedMessage = "video width is zero or negative" + " (" + videoWidth + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7006);
		}
		if (videoHeight <= 0) {
			String detailedMessage = "video height is zero or negative" + " (" + videoHeight + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7007);
		}
		if (videoFps <= 0) {
			String detailedMessage = "video fps is zero or negative" + " (" + videoFps + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7008);
		}
		// 10: ADTS AAC, 11: other audio
		if (audioCodec < 0 || 10 != audioCodec && 11 != audioCodec) {
			String detailedMessage = "audio codec is not supported" + " (" + audioCodec + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7010);
		}
		if (audioSampleRate <= 0) {
			String detailedMessage = "audio sample rate is zero or negative" + " (" + audioSampleRate + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7011);
		}
		// Accepts only 1 or 2 channels; for example 6 fails with -7012.
		if (audioChannels <= 0 || audioChannels > 2) {
			String detailedMessage = "audio channel count is zero or negative or over 2" + " (" + audioChannels
					+ ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7012);
		}

		MP4VideoInfo videoInfo = new MP4VideoInfo(videoCodec, videoWidth, videoHeight, videoFps);
		MP4AudioInfo audioInfo = new MP4AudioInfo(audioCodec, audioSampleRate,
				2, audioChannels);
		int ret = mp4Context.createFile(taskIndex, path, videoInfo, audioInfo);
		if (ret < 0) {
			String detailedMessage = "mp4 container library create file fail" + " (" + ret + ")";
			Log.e(tag, detailedMessage);
			throw new RecordException(detailedMessage, -7013);
		}

		writeThread = new WriteThread();
		writeThread.start();

		recordParam = param;
	}

	/**
	 * Tags the frame with the configured audio codec so the writer chooses writeAdtsAAC or
	 * writeAudio. Returns false, dropping the frame, if the task is not open or the queue is full.
	 * The array is queued by reference, so the caller should not overwrite it before the writer
	 * thread consumes it.
	 */
	public boolean writeAudio(byte[] data, int len, int offset) {
		boolean ok = false;

		if (null == recordParam) {
			Log.w(tag, "not call open api");
		} else {
			SparseArray<Object> dataBundle = new SparseArray<Object>(4);
			dataBundle.put(0, recordParam.audioCodec);
			dataBundle.put(1, data);
			dataBundle.put(2, len);
			dataBundle.put(3, offset);
			ok = dataQueue.offer(dataBundle);
			if (!ok) {
				Log.w(tag, "write audio data fail, queue full");
			}
		}

		return ok;
	}

	/**
	 * Same as writeAudio, plus the key-frame flag at key 4, which the writer reads for both video
	 * codecs.
	 */
	public boolean writeVideo(byte[] data, int len, int offset, boolean isKeyFrame) {
		boolean ok = false;

		if (null == recordParam) {
			Log.w(tag, "not call open api");
		} else {
			SparseArray<Object> dataBundle = new SparseArray<Object>(4);
			dataBundle.put(0, recordParam.videoCodec);
			dataBundle.put(1, data);
			dataBundle.put(2, len);
			dataBundle.put(3, offset);
			dataBundle.put(4, isKeyFrame);

			ok = dataQueue.offer(dataBundle);
			if (!ok) {
				Log.w(tag, "write video data fail, queue full");
			}
		}

		return ok;
	}

	public synchronized boolean isOpen() {
		return null != recordParam;
	}

	/**
	 * Returns false if the task is not open. Otherwise it sets the stop flag, interrupts the
	 * writer and waits up to 5 seconds, then finishes the file. A writeDone failure is only logged
	 * and still returns true. Frames still queued are discarded, and clearing recordParam makes
	 * later writes fail.
	 */
	public synchronized boolean close() {
		boolean ok = true;

		if (!isOpen()) {
			Log.e(tag, "not open, can not close");
			ok = false;
		} else {
			writeThread.stopRequested = true;
			writeThread.interrupt();
			try {
				writeThread.join(5000);
			} catch (InterruptedException e) {
				Log.w(tag, "join write data task interrupted!");
			}

			int ret = mp4Context.writeDone(taskIndex);
			if (ret < 0) {
				String detailedMessage = "mp4 container library write done fail" + " (" + ret + ")";
				Log.e(tag, detailedMessage);
			}

			dataQueue.clear();
			recordParam = null;
		}

		return ok;
	}

	private class WriteThread extends Thread {
		boolean stopRequested;
		boolean volWritten;

		@Override
		public void run() {
			stopRequested = false;
			volWritten = false;

			// The loop exits when take is interrupted, or once both the stop flag and the
			// interrupt status are set; close causes both.
			while (!stopRequested || !isInterrupted()) {
				SparseArray<Object> dataBundle = null;
				try {
					dataBundle = dataQueue.take();
				} catch (InterruptedException e) {
					break;
				}

				// The codec at key 0 picks the container call: 1 H264, 3 MPEG4, 10 ADTS AAC, 11
				// other audio.
				int codec = (Integer) dataBundle.get(0);
				byte[] data = (byte[]) dataBundle.get(1);
				int len = (Integer) dataBundle.get(2);
				int offset = (Integer) dataBundle.get(3);
				if (1 == codec) {
					boolean isKeyFrame = (Boolean) dataBundle.get(4);
					int ret = mp4Context.writeH264(taskIndex, data, len, offset, isKeyFrame);
					if (ret < 0) {
						String detailedMessage = "mp4 container library write H264 fail" + " (" + ret + ")";
						Log.e(tag, detailedMessage);
					}
				} else if (3 == codec) {
					boolean isKeyFrame = (Boolean) dataBundle.get(4);
					// For MPEG4 the first key frame is also written as the VOL header. Until that
					// succeeds, each frame is skipped with a warning; for example, non-key frames
					// that arrive before the first key frame are dropped.
					if (!volWritten && isKeyFrame) {
						int ret = mp4Context.writeVOL(taskIndex, data, len);
						if (ret < 0) {
							String detailedMessage = "mp4 container library wirte VOL fail";
							Log.e(tag, detailedMessage);
						} else {
							volWritten = true;
						}
					}
					if (volWritten) {
						int ret = mp4Context.writeFrame(taskIndex, data, len, offset, isKeyFrame);
						if (ret < 0) {
							String detailedMessage = "mp4 container library write frame fail" + " (" + ret + ")";
							Log.e(tag, detailedMessage);
						}
					} else {
						String detailedMessage = "not writen vol header yet";
						Log.w(tag, detailedMessage);
					}
				}

				else if (10 == codec) {
					int ret = mp4Context.writeAdtsAAC(taskIndex, data, len, offset);
					if (ret < 0) {
						String detailedMessage = "mp4 container library write adts aac fail" + " (" + ret + ")";
						Log.e(tag, detailedMessage);
					}
				} else if (11 == codec) {
					int ret = mp4Context.writeAudio(taskIndex, data, len, offset);
					if (ret < 0) {
						String detailedMessage = "mp4 container library write audio fail" + " (" + ret + ")";
						Log.e(tag, detailedMessage);
					}
				} else {
					String detailedMessage = "not supported codec type, can not write data on task!"
							+ " codec(" + codec + ")";
					Log.e(tag, detailedMessage);
				}
			}
		}
	}
}

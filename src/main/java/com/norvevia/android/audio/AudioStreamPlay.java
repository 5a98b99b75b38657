package com.norvevia.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioStreamPlay is based on AudioTrack with fewer features and for most, 
 * allows streaming data to be written in small chunks called in runnable, just 
 * like play a mp3 file. Basically, the algorithm for playback would be:
 * <pre class="prettyprint"> 
 * int stream_type = AudioStreamPlay.TYPE_HANDSET;
 * int sampleRate = 8000;
 * int channel = AudioStreamPlay.CHANNEL_MONO;
 * final AudioStreamPlay speaker;
 * 
 * speaker = AudioStreamPlay.create(stream_type,
 *                         sampleRate, channel);
 * speaker.play(); 
 * while(streaming)
 * 	 speaker.push(audioData, 0, audioData.length);
 * speaker.stop();
 * speaker.release();
 * </pre>
 * 
 * support stream line:
 * <ul><li>{@link #TYPE_HANDSET}</li>
 * <li>{@link #TYPE_SPEAKER}</li></ul>
 * 
 * @see android.media.AudioTrack
 */

public class AudioStreamPlay extends AudioTrack {
	
	private static final String TAG = AudioStreamPlay.class.getSimpleName();
	
	/** the audio was play on the phone handset. */
	public static final int TYPE_HANDSET = AudioManager.STREAM_VOICE_CALL;
	
	/** the audio was play on the speaker instead of output to the 
	 * earphone. */
	public static final int TYPE_SPEAKER = AudioManager.STREAM_MUSIC;
	
	/** support max three stream line working at the same time. */
	public static final int MAX_STREAM_LINE = 3;
	
	/** single channel, or mono sound audio. */
	public static final int CHANNEL_MONO = AudioFormat.CHANNEL_OUT_MONO;
	
	/** two channels or stereo. */
	public static final int CHANNEL_STEREO = AudioFormat.CHANNEL_OUT_STEREO;
	
	/** max queue size, the value is 20 default. */
	public final static int MAX_QUEUE_SIZE = 20;
	
	/** version string, public to the utility program. */
	public static final String VERSION = "2.0.1";
	
	/** version code. */
	public static final int VERSION_CDOE = 1506161;
	
	private ArrayBlockingQueue<SparseArray<?>> mAudioFrameQueue;
	/**
	 * Static registry of live players keyed by audio session id. Its size enforces
	 * MAX_STREAM_LINE, and entries leave it only in release().
	 */
	private static SparseArray<AudioStreamPlay> mAudioStreamPlayMap;
	
	private ExecutorService mExecutorService;
	
	private ArrayBlockingQueue<SparseArray<?>> mAudioFrameQueueInShort;
	
	private AudioStreamPlay(int streamType, int sampleRateInHz,
			   int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		
		// Queues and workers are built only after the base constructor succeeds. The workers start
		// at once and block in take() until push() supplies data.
		mAudioFrameQueue = new ArrayBlockingQueue<SparseArray<?>>(MAX_QUEUE_SIZE);
		
		mAudioFrameQueueInShort = new ArrayBlockingQueue<SparseArray<?>>(MAX_QUEUE_SIZE);
		
		// One thread per writer is needed: both block in take(), so with fewer threads one queue
		// would never be drained.
		mExecutorService = Executors.newFixedThreadPool(2);
		mExecutorService.submit(new FrameWriter());
		mExecutorService.submit(new ShortFrameWriter());

	}
	
	/**
	 * To create a new AudioStreamPlay.
	 *  
	 * @param streamType Specify the audio stream line, the only can be one of 
	 * <ul>
	 * <li>{@link #TYPE_HANDSET}</li>
	 * <li>{@link #TYPE_SPEAKER}</li>
	 * </ul>  
	 * 
	 * @param sampleRateInHz Specify the sample rate, one of 8000, 11025,
	 * 16000 or 44100 Hz. 
	 * {@link AudioStreamCapture}
	 * 
	 * @param channelConfig Tell the device config two channel or mono, in the
	 * case of mono, will make the musical effects or dub sound that occur in 
	 * both side of your earphone or in mobile speaker. In the case of stereo, 
	 * will play two track that different in left side or right side. 
	 * 
	 * @return a new AudioStreamPlay results in the STATE_INITIALIZED state,
	 * or null if the underlying audio track could not be created.
	 * 
	 * @throws IllegalStateException If three player instances already exist.  
	 * <p>on success, the status of the newly create instance shall be in the
	 * STATE_INITIALIZED state.
	 * 
	 * @throws IllegalArgumentException in case of invalid parameter.
	 * 
	 * @see android.media.AudioTrack
	 */
	public static AudioStreamPlay create(int streamType, 
						int sampleRateInHz, int channelConfig) {
		
		// The limit is checked before the arguments, so a fourth create() throws
		// IllegalStateException even for invalid input.
		if (mAudioStreamPlayMap != null && 
			mAudioStreamPlayMap.size() == MAX_STREAM_LINE) {
			throw new IllegalStateException("max stream line is 3");
		}
		
		if (streamType != TYPE_HANDSET && streamType != TYPE_SPEAKER) {
			final String msg = "mode (" + streamType + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		if (sampleRateInHz != 8000 && sampleRateInHz != 11025 && 
			sampleRateInHz != 16000 && sampleRateInHz != 44100) {
			final String msg = "sampleRate (" + sampleRateInHz + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		if (channelConfig != CHANNEL_MONO && channelConfig != CHANNEL_STEREO) {
			final String msg = "channel (" + channelConfig + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		// default use sixteen bit PCM.
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		// get minimum buffer size.
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz
                                 , channelConfig, audioFormat);
		
		AudioStreamPlay instance = null;
		
		try {
			int mode = AudioTrack.MODE_STREAM;
			
			instance = new AudioStreamPlay(streamType, 
					sampleRateInHz, channelConfig, 
					audioFormat, minBufferSize, mode);
			
			if (instance.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "create audio track failed, state uninitialized");
				instance.mExecutorService.shutdownNow();
				return null;
			}
			
			int sessionId = instance.getAudioSessionId();
			
			Log.i(TAG, "create new instance 'AudioStreamPlay'"
							+ ", sessionId = " + sessionId);
			
			Log.d(TAG, ">> sampleRate = " + sampleRateInHz 
					 + ", channel = " + channelConfig 
						+ ", format = " + audioFormat);
			
			// The map is created after the first construction succeeds, so a failed construction
			// adds nothing to it.
			if (mAudioStreamPlayMap == null) {
				mAudioStreamPlayMap = new SparseArray<AudioStreamPlay>(MAX_STREAM_LINE);
			}
			
			// save reference. 
			mAudioStreamPlayMap.append(sessionId, instance);
		
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "create audio track 'IllegalArgumentException'");
			Log.v(TAG, ">> " + e.getMessage());
		}
		
		return instance;
	}
	
	/**
	 * Push an audio frame, for example one got from AudioStreamCapture,
	 * to be written to this player.
	 * <p>Only the amount of data represented by {@code length} starting at
	 * {@code offset} is written, not necessarily a whole framed buffer.
	 * 
	 * @param frameData:
	 * 			the audio data you got.
	 * 
	 * @param offset:
	 * 			the start offset expressed in bytes in frameData.
	 * 
	 * @param length:
	 * 			the number of bytes to be written in frameData.
	 * 
	 * @return
	 * 			-1 indicates failure, or Positive, number of elements in 
	 * 			the queue.
	 * 
	 */
	public int push(byte[] frameData, int offset, int length) {
		int result = -1;
		// Frames pushed while not playing, for example before play() or after stop(), are refused
		// with -1.
		if (getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

			// construct data object
			@SuppressWarnings("unchecked")
			SparseArray<Object> msgObj = new SparseArray<Object>();
			// The caller's array itself is queued, not a copy, so it must not be refilled until
			// the writer thread has written it.
			msgObj.put(0, frameData);
			msgObj.put(1, offset);
			msgObj.put(2, length);
			
			try {
				// add() does not block. With 20 frames waiting, this frame is dropped and -1 is
				// returned; on success the result is 1 to 20.
				mAudioFrameQueue.add(msgObj);
			} catch(IllegalStateException e) {
				Log.e(TAG, "add audio frame to queue fail, queue full");
				return result;
			} catch(NullPointerException e) {
				Log.e(TAG, "add audio frame to queue fail, frame is null");
				Log.v(TAG, ">> " + e.getMessage());
				return result;
			}
			result = mAudioFrameQueue.size();
		}
		
		return result;
	}
	
	/**
	 * Push a short precision PCM frame to this player.
	 * <p>
	 * {@link android.media.AudioTrack#write(short[] audioData, int offsetInShorts,
	 *     int sizeInShorts)} is the implement.
	 * <p>
	 * the parameter similar to the AudioTrack.write, means the frame size are 
	 * also written in shorts.
	 * 
	 * @param frameData:
	 * 			the audio data you got.
	 * 
	 * @param offset:
	 * 			the start offset expressed in shorts in frameData.
	 * 
	 * @param length:
	 * 			the number of shorts to be written in frameData.
	 * 
	 * @return
	 * 			return -1 indicates failure, or Positive, number of elements in 
	 * 			the queue.
	 * 
	 */
	public int push(short[] frameData, int offset, int length) {
			
		int result = -1;
		if (getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

			// construct data object
			@SuppressWarnings("unchecked")
			SparseArray<Object> msgObj = new SparseArray<Object>();
			msgObj.put(0, frameData);
			msgObj.put(1, offset);
			msgObj.put(2, length);
				
			try {
				// Short frames have their own queue and writer, so frames pushed here have no
				// ordering relative to those from the byte push().
				mAudioFrameQueueInShort.add(msgObj);
			} catch(IllegalStateException e) {
				Log.e(TAG, "add audio frame to queue fail, queue full");
				return result;
			} catch(NullPointerException e) {
				Log.e(TAG, "add audio frame to queue fail, frame is null");
				Log.v(TAG, ">> " + e.getMessage());
				return result;
			}
			result = mAudioFrameQueueInShort.size();
		}
			
		return result;
	}

	@Override
	public void release() {
		try {
			// The workers are stopped before super.release(). Waiting is capped at 5 seconds and
			// the result is only logged.
			mExecutorService.shutdownNow();
    		boolean state = mExecutorService.awaitTermination(5, TimeUnit.SECONDS);
    		Log.d(TAG, "await termination return = " + state);
		} catch (InterruptedException e) {
			Log.e(TAG, "await termination InterruptedException");
			Log.v(TAG, ">> " + e.getMessage());
		} finally {
			mExecutorService = null;
		}
		
		mAudioFrameQueue.clear();
		mAudioFrameQueue = null;
		
		mAudioFrameQueueInShort.clear();
		mAudioFrameQueueInShort = null;
		
		final int sessionId = getAudioSessionId();
		
		// Removing the entry frees a slot for create(). The id is read and removed before the base
		// release.
		mAudioStreamPlayMap.delete(sessionId);
		
		super.release();
		Log.i(TAG, "released 'AudioStreamPlay', sessionId = " + sessionId);
	}
	
	/**
	 * Take audio frame from queue(BlockingQueue), this will block when there is
     * no more input elements in the queue.
	 * 
	 * <p>writes the byte frames to this player.
	 */
	private class FrameWriter implements Callable<Void> {

		@Override
		public Void call() {
			Log.d(TAG, "TakeAudioFrameRun started");
			// set the thread priority
        	android.os.Process.setThreadPriority(
              android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			while (!mExecutorService.isShutdown()) {
            	/*
            	 * Blocks on the ArrayBlockingQueue until it has data, 
            	 * then retrieve audio frame from the queue.
            	 */
				try {
					@SuppressWarnings("unchecked")
					SparseArray<Object> msgObj = (SparseArray<Object>) 
											mAudioFrameQueue.take();
			    	final byte[] frameData = (byte[]) msgObj.get(0);
			    	final int offset = (Integer) msgObj.get(1);
			    	final int length = (Integer) msgObj.get(2);
					
			    	// In stream mode this write blocks until the data is handed to the track, so
			    	// playback paces how fast the queue drains.
			    	int result = write(frameData, offset, length);
			    	// A failed write is only logged, and that frame is lost.
			    	if (result < 0) {
			    		if (result == AudioTrack.ERROR_BAD_VALUE) {
			    			Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-2)");
			        	} else if (result == AudioTrack.ERROR_INVALID_OPERATION) {
			        		Log.e(TAG, "write audio frame error, ERROR_INVALID_OPERATION (-3)");
			        	} else if (result == AudioTrack.ERROR) {
			        		Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-1)");
			        	} else {
			        		Log.e(TAG, "write audio frame error, return = " + result);
			        	}
			    	}
				} catch (InterruptedException e) {
					Log.e(TAG, "take audio frame occur InterruptedException");
					// The interrupt from shutdownNow during take() ends the loop at once.
					break;
				}
			}
			
			Log.d(TAG, "TakeAudioFrameRun stop");
			
			return null;
		}
		
	}
	
	/**
	 * Take audio frame from queue(BlockingQueue), this will block when there is
     * no more input elements in the queue.
	 * 
	 * <p>writes the short frames to this player.
	 */
	private class ShortFrameWriter implements Callable<Void> {

		@Override
		public Void call() {
			Log.d(TAG, "TakeAudioFrameRunInShort started");
			// set the thread priority
        	android.os.Process.setThreadPriority(
              android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			while (!mExecutorService.isShutdown()) {
	          	/*
	          	 * Blocks on the ArrayBlockingQueue until it has data, 
	          	 * then take out there and writing to this player.
	          	 */
				try {
					@SuppressWarnings("unchecked")
					SparseArray<Object> msgObj = (SparseArray<Object>) 
								mAudioFrameQueueInShort.take();
					
			    	short[] audioData = (short[]) msgObj.get(0);
			    	int offsetInShorts = (Integer) msgObj.get(1);
			    	int sizeInShorts = (Integer) msgObj.get(2);
			    	
			    	// Offset and size here count shorts, not bytes.
			    	int result = write(audioData, offsetInShorts, sizeInShorts);
			    	if (result < 0) {
			    		if (result == AudioTrack.ERROR_INVALID_OPERATION) {
			    			Log.e(TAG, "write audio frame error, ERROR_INVALID_OPERATION (-3)");
			        	} else if (result == AudioTrack.ERROR_BAD_VALUE) {
			        		Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-2)");
			        	} else if (result == AudioTrack.ERROR) {
			        		Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-1)");
			        	} else {
			        		Log.e(TAG, "write audio frame error, return = " + result);
			        	}
			    	}
				} catch (InterruptedException e) {
					Log.e(TAG, "take audio frame occur InterruptedException");
					break;
				}
			}
			
			Log.d(TAG, "TakeAudioFrameRunInShort stop");
			
			return null;
		}
		
	}
}

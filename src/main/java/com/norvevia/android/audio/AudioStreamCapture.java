package com.norvevia.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The AudioStreamCapture feature allows you to get audio data frame by frame
 * on memory buffer from mobile microphone in real-time. 
 * <p>With this ability, you can deal with those data as you want.
 * <p>To create an instance of this feature, use the static method 
 * {@link #create(int, int, int, int)} to create AudioStreamCapture 
 * that's ready for use.
 * <p>
 * To record audio data:
 * <pre class="prettyprint">
 * int streamSource = AudioStreamCapture.SOURCE_MIC;
 * int sampleRate = 44100;
 * int channel = AudioStreamCapture.CHANNEL_MONO;
 * int frameSize = AudioStreamCapture.FRAME_SIZE_512;
 * AudioStreamCapture streamCapture = AudioStreamCapture.create(
 *                           streamSource, sampleRate, channel, frameSize);
 * 
 * // get audio frames by inherits the interface 
 * // {@link AudioStreamCapture.Callback}
 * streamCapture.setRecordListener(myCallback);
 * streamCapture.start();
 * </pre>
 * <p>To terminate recording and free up resources earlier, call 
 * {@link #stop()}.
 * 
 */

public class AudioStreamCapture extends AudioRecord {
	
	private static final String TAG = AudioStreamCapture.class.getSimpleName();
	
	/** mobile building-in microphone. */
	public static final int SOURCE_MIC = MediaRecorder.AudioSource.MIC;
	
	/** mobile associate device, the default audio source. */
	public static final int SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
	
	/** mobile building-in camcorder audio source, its purpose was optimized
	 * for camcorder audio recording. */
	public static final int SOURCE_CAMERA = MediaRecorder.AudioSource.CAMCORDER;
	
	/** single channel or mono, that will make the audio stream recorded the 
	 * same in both side of your earphone or in mobile speaker. */
	public static final int CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
	
	/** two channels or stereo, that will record audio data different in left 
	 * side or right side. */
	public static final int CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;
	
	/** default 512 bytes audio frame. */
	public static final int FRAME_SIZE_512 = 512;
	
	/** max queue size, the value is 20 default. */
	public final static int MAX_QUEUE_SIZE = 20;
	
	/** version string, public to the utility program. */
	public static final String VERSION = "2.0.1";
	
	/** version code. */
	public static final int VERSION_CDOE = 1506181;
	
	/** the value mark the instance has already initialize or not. */
	private static boolean mInitialize = false;
	
	private ArrayBlockingQueue<SparseArray<Object>> mAudioFrameQueue;
	private ExecutorService mExecutorService;
	/**
	 * This counter is never reset, so sequence numbers keep rising across stop() and start() on
	 * one instance.
	 */
	private int mFrameSeq;
	private int mFrameSizeInByte;
	
	public AudioStreamCapture(int audioSource, int sampleRateInHz,
            int channelConfig, int audioFormat, int bufferSizeInBytes,
            int frameSizeInByte) {
		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
		mFrameSizeInByte = frameSizeInByte;
	}
	
	/**
	 * Use the mobile microphone to get audio frames in real-time as a memory 
	 * buffer, and you may specify a frame size conveniently which you want to.
	 *
	 * @param audioSource Specify the audio source type, one of
	 * <ul>
	 *   <li>{@link AudioStreamCapture#SOURCE_MIC}</li>
	 *   <li>{@link AudioStreamCapture#SOURCE_DEFAULT}</li>
	 *   <li>{@link AudioStreamCapture#SOURCE_CAMERA}</li>
	 * </ul>
	 *
	 * @param sampleRateInHz The sample rate expressed in Hertz. 
	 * <p>one of 
	 * <ul>
	 *   <li>8000 Hz (telephony)</li>
	 *   <li>11025 Hz (low quality low)</li>
	 *   <li>16000 Hz (VoIP, for example Skype)</li>
	 *   <li>44100 Hz (CD quality)</li>
	 * </ul>
	 *
	 * @param channelConfig Describes the configuration of the audio
	 * channels. See {@link AudioFormat#CHANNEL_IN_MONO} and {@link
	 * AudioFormat#CHANNEL_IN_STEREO}
	 *
	 * @param frameSizeInByte Only 512 Bytes ({@link #FRAME_SIZE_512}) is accepted.
	 * 
	 * @return the newly created AudioStreamCapture instance, or null if the
	 * underlying audio record could not be created.
	 * @throws IllegalStateException If an recorder instances have created.  
	 * <p>on success, the status of the newly create instance shall be in the
	 * STATE_INITIALIZED state.
	 * 
	 * @throws IllegalArgumentException in case of invalid parameter.
	 * 
	 * @see android.media.AudioRecord
	 */
	public static AudioStreamCapture create(int audioSource, int sampleRateInHz
				                  , int channelConfig, int frameSizeInByte) {
		
		// This static flag allows only one instance between create() and release(). The check runs
		// before any argument is validated, and stop() alone does not clear it.
		if (mInitialize) {
			final String msg = "alread initialize 'AudioStreamCapture'";
			Log.e(TAG, msg);
			throw new IllegalStateException("already initialize object");
		}
		
		if (audioSource != SOURCE_MIC &&
			audioSource != SOURCE_DEFAULT &&
			audioSource != SOURCE_CAMERA) {
			final String msg = "source (" + audioSource + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		if (sampleRateInHz != 8000 &&
		   sampleRateInHz != 11025 &&
		   sampleRateInHz != 16000 &&
		   sampleRateInHz != 44100) {
			final String msg = "sampleRate (" + sampleRateInHz + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		if (channelConfig != CHANNEL_MONO && 
			channelConfig != CHANNEL_STEREO) {
			final String msg = "channel (" + channelConfig + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		if (frameSizeInByte != FRAME_SIZE_512) {
			final String msg = "frameSize (" + frameSizeInByte + ") invalid";
			throw new IllegalArgumentException(msg);
		}
		
		// default use sixteen bit PCM.
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		// get minimum buffer size.
		final int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz
                                       , channelConfig, audioFormat);
		
		AudioStreamCapture instance = null;
		
		// When the AudioRecord constructor rejects the arguments, null is returned and the flag
		// stays false, so create() can be called again.
		try {
			instance = new AudioStreamCapture(audioSource, 
					sampleRateInHz, channelConfig, audioFormat, 
					minBufferSize, frameSizeInByte);
			if (instance.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "create audio record failed, not initialized");
				instance.release();
				return null;
			}
			mInitialize = true;
			
			Log.i(TAG, "create new instance 'AudioStreamCapture'");
			Log.d(TAG, ">> sampleRate = " + sampleRateInHz 
					 + ", channel = " + channelConfig);
			Log.d(TAG, ">> format = " + audioFormat 
					 + ", frameSize = " + frameSizeInByte + " bytes");
			
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "create audio record 'IllegalArgumentException'");
			Log.v(TAG, ">> " + e.getMessage());
		}
		
		return instance;
	}
	
	@Override
	public void release() {
		super.release();
		// Clearing the flag here is what lets create() build a new instance.
		mInitialize = false;
		
		Log.i(TAG, "released 'AudioStreamCapture'");
	}
	
	/**
	 * In order to record audio stream, the API requires 
	 * the callback interface to be implement, in one word, 
	 * Application developer should implement the interface 
	 * to get audio frame.  
	 * <p>As AudioStreamCapture was based on AudioRecord, you may
	 * maybe compare the two APIs, they both has some commons methods.
	 * 
	 * @see android.media.AudioRecord
	 */
	public interface Callback {
		
		/**
		 * A callback can be notified when <b>a new frame</b> 
		 * was been recorded from devices' audio source. 
		 * 
		 * @param frameData	the frame buffer recording by AudioStreamCapture,
		 * 					containing 16 bit PCM data.
		 * 
		 * @param length    the number of bytes read into frameData.
		 * 
		 * @param timeBase  the timestamp base corresponding to current frame.
		 * 
		 * @param seq		the sequence number for the frame. 
		 * 
		 * @param remain	the number of frames remaining in the queue, in case you
		 * 					want to know, or tunnel in a poor network.
		 */
		 public void onAudioDataCapture(byte[] frameData, int length,
	             int timeBase, int seq, int remain);

	}
	
	private Callback callback;
	
	/**
	 * Register the listener to be called when the audio frame recording. 
	 * @param callback  receives the recorded audio frames.
	 */
	public void setRecordListener(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * It is equivalent to {@link AudioRecord#startRecording()}.
	 * <p>Your application start capture audio stream from device. It got the frame 
	 * buffer, length, timestamp base and sequence number, depending on how the 
	 * app developer treat the audio stream, you can deal with that data as you 
	 * want.
	 * <p>At this point, we maintain an ArrayBlockingQueue as the between the 
	 * producers and consumers, which FIFO (first-in-first-out). 
	 * you can get audio frame by callback interface 
	 * {@link Callback#onAudioDataCapture(byte[], int, int, int, int)}.
	 * @throws IllegalStateException
	 * 			throw an RuntimeException in case of state exceptions.	
	 */
	public void start() {
		startRecording();
	}

	@Override
	public void startRecording() {
		// The queue and pool are rebuilt on every start, after the base recording has begun.
		super.startRecording();
		if (getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			Log.e(TAG, "start recording failed, state = " + getRecordingState());
			return;
		}
		mAudioFrameQueue = new ArrayBlockingQueue<SparseArray<Object>>(MAX_QUEUE_SIZE);
		// The pool needs exactly two threads, one per task. The dispatcher loops in take() until
		// shutdown, so with one thread the reader would never run.
		mExecutorService = Executors.newFixedThreadPool(2);
		
		mExecutorService.submit(new FrameDispatcher());
		mExecutorService.submit(new AudioReader());
		
		Log.i(TAG, "start recording");
	}
	
	/**
	 * Stop recording.
	 * <p>
	 * In your application, should always call {@code stop(); release()}
	 * to ensure that releasing audio source so that other application can 
	 * use it.
	 */
	@Override
	public void stop() {
		// Worker teardown happens only while recording; otherwise only the base stop() runs.
		final int state = getRecordingState();
		if (state == AudioRecord.RECORDSTATE_RECORDING) {
			
			try {
				// shutdownNow interrupts both workers, and each loop ends on its next isShutdown()
				// check. Waiting is capped at 5 seconds and the result is only logged.
				mExecutorService.shutdownNow();
	    		boolean terminated = mExecutorService
	    				.awaitTermination(5, TimeUnit.SECONDS);
				Log.d(TAG, "await termination return = " + terminated);
			} catch (InterruptedException e) {
				Log.e(TAG, "await termination InterruptedException");
				Log.v(TAG, ">> " + e.getMessage());
			} finally {
				mExecutorService = null;
			}
			
			// Frames still queued are discarded, not delivered.
			mAudioFrameQueue.clear();
			mAudioFrameQueue = null;
		}
		
		super.stop();
	}
	
	/**
	 * Read audio frame from system device and put it into the queue.
	 * 
	 * <p>The following keys are stored in the sparse array.
	 * <ul>
	 * <li>0: frame data</li>
	 * <li>1: frame length</li>
	 * <li>2: timestamp</li>
	 * <li>3: frame sequence</li>
	 * </ul>
	 */
	
	private class AudioReader implements Callable<Void> {

		@Override
		public Void call() {
			
			Log.d(TAG, "ReadAudioFromDevice started");
			// set the thread priority
        	android.os.Process.setThreadPriority(
        			android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			while (!mExecutorService.isShutdown()) {
				
        		// A new buffer is needed for every frame. The array is handed to the queue and
        		// later to the callback, so reusing one would overwrite frames not yet delivered.
        		final byte[] audio = new byte[mFrameSizeInByte];
        		
        		// can be full, empty, or in between.
        		final int size = read(audio, 0, mFrameSizeInByte);
        		// Keeps the low 31 bits of the millisecond clock so the value is never negative.
        		// It wraps about every 24.8 days (2^31 ms).
        		final int timestamp = (int) System.currentTimeMillis() 
        				                   & Integer.MAX_VALUE;
        		// The number is taken before the size check, so a failed read skips a number and
        		// the callback sees a gap.
        		final int sequence = mFrameSeq++;
        		
        		// read data 512 Byte
                if (size < 0) {
                	if (size == AudioRecord.ERROR_BAD_VALUE) {
                		Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-2)");
                	} else if (size == AudioRecord.ERROR_INVALID_OPERATION) {
                		Log.e(TAG, "write audio frame error, ERROR_INVALID_OPERATION (-3)");
                	} else if (size == AudioRecord.ERROR) {
                		Log.e(TAG, "write audio frame error, ERROR_BAD_VALUE (-1)");
                	} else {
                		Log.e(TAG, "write audio frame error, return = " + size);
                	}
                	
                	// A failed read is dropped without queuing anything.
                	continue;
                }
        		
        		final SparseArray<Object> msgObj = new SparseArray<Object>();
        		msgObj.put(0, audio);
        		msgObj.put(1, size);
        		msgObj.put(2, timestamp);
        		msgObj.put(3, sequence);
        		
        		try {
        			// add() does not wait. With 20 frames already queued, the new frame is dropped
        			// and capture goes on. At 8000 Hz mono 16-bit PCM, a 512-byte frame is 32 ms,
        			// so a full queue holds 640 ms.
        			mAudioFrameQueue.add(msgObj);
        		} catch(IllegalStateException e) {
        			Log.e(TAG, "add audio frame to queue fail, queue full");
        		} catch(NullPointerException e) {
        			Log.e(TAG, "add audio frame to queue fail, frame is null");
        			Log.e(TAG, ">> " + e.getMessage());
        		}
        	
        	}
			
			Log.d(TAG, "ReadAudioFromDevice stop");
			
			return null;
		}	
	}

	/**
	 * Take audio frame from queue(BlockingQueue), this will block when there is
     * no more input elements in the queue, we deliver the result by callback.
	 * 
	 * <p>frame data, length, timestamp and sequence are read from the
	 * sparse array keys 0 to 3.
	 */
	private class FrameDispatcher implements Callable<Void> {

		@Override
		public Void call() {
			
			Log.d(TAG, "TakeAudioFrameInByte started");
			// set the thread priority
        	android.os.Process.setThreadPriority(
        			android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			while (!mExecutorService.isShutdown()) {
            	/*
            	 * Blocks on the ArrayBlockingQueue until it has data, 
            	 * then retrieve audio frame from the queue.
            	 */
				try {
					final SparseArray<Object> data = mAudioFrameQueue.take();
					
	            	// Keys 0 to 3 and their types must match what AudioReader puts; any other type
	            	// under a key fails the cast.
	            	final byte[] audio = (byte[]) data.get(0);
	            	final int size = (Integer) data.get(1);
	            	final int timestamp = (Integer) data.get(2);
	            	final int sequence = (Integer) data.get(3);
	            	
	            	// The callback field is read on every frame, so a listener set after start()
	            	// takes effect. With no listener set, frames are taken and dropped.
	            	if (callback != null) {
	            		// This call runs on the dispatcher thread at urgent audio priority. A slow
	            		// callback lets the queue fill, which makes the reader drop frames. The
	            		// remaining count excludes the frame being delivered.
	            		callback.onAudioDataCapture(audio, size, timestamp, sequence,
	            				mAudioFrameQueue.size());
	            	}
				} catch (InterruptedException e) {
					// The interrupt from shutdownNow lands here, and the loop then ends on the
					// isShutdown() check.
					Log.e(TAG, "take audio frame occur InterruptedException");
				}
			}
			
			Log.d(TAG, "TakeAudioFrameInByte stop");
			
			return null;
		}
	}
}

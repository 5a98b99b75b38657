/*
 * Connects an IAudioStream to the app for a voice call: captured frames go to
 * Callbacks.onAudioRecorded, and incoming playback samples are cut into fixed-size frames in a
 * RingBuffer. Playback waits until enough frames are buffered, then feeds the stream one frame per
 * onPlaybackFinished callback. Session and tone starts set AudioManager mode, speakerphone,
 * microphone mute and Bluetooth SCO, and the stop paths put them back to normal defaults. Tones
 * are read from asset PCM files and played through a separate AudioTrack. initial must run before
 * startSession or playbackEnqueue, because it creates the AudioManager and buffer and registers
 * the stream callback.
 */
package com.norvevia.app.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public  class PhoneAudio {
	private static final String TAG = "PhoneAudio";
	private static final boolean DEBUG = false;
	private Context mContext;
	private AudioManager mAudioManager;
	private int oldMode;
	private int currentMode;
	private boolean oldSpeakerphoneOn;
	private boolean currentSpeakerphoneOn;
	private boolean oldMicrophoneMute;
	private boolean currentMicrophoneMute;
	/**
	 * Frames that must be buffered before playback starts or restarts. With 320-byte frames at
	 * 8000 Hz, each frame is 160 samples (20 ms), so 5 frames is 100 ms.
	 */
	public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320;
    /**
     * Ring slot count; RingBuffer keeps one slot empty, so 30 slots hold at most 29 frames.
     */
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;
    /**
     * Passed to configureEchoCancellation as the filter length, together with ECHO_BUFFER_NUMBER
     * as the buffer count.
     */
    private static final int FILTER_SIZE_IN_SAMPLES = 2400;
    private static final int ECHO_BUFFER_NUMBER = 500;
	public static final int DEFAULT_SAMPLE_RATE = 8000;
	private int SampleRate = DEFAULT_SAMPLE_RATE; // sample rate in Hz; the audio stream takes it in 1/1000 Hz units
	private IAudioStream mAudioStream;
	private int mJitterSizeInFrames = DEFAULT_JITTER_SIZE_IN_FRAMES; 
	private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;
	private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES; 
	private RingBuffer mPlayerBuffer; // buffer for playback audio pregather
	private Object mCloseSessionLock = new Object(); //avoid that the session is closed while audio is being enqueued
	private Thread RingBackToneThread = null;
	private volatile boolean RingBackTonePlaying = false;
	private AudioTrack AudioTrackTone;
	/**
	 * Holds the tail of an enqueued chunk that did not fill a whole frame, kept until the next
	 * enqueue completes it. startSession sizes it to one frame.
	 */
	private short[] mRemainingPlaybackData;
    private int mRemainingPlaybackDataLength;
    
    private Callbacks mCallback;
	
	public interface Callbacks {
		public void onAudioRecorded(short[] audioData);
		public void onAudioPlayed(short[] audioData);
	}
	
	interface PlaybackListener {
		public void onFramePlayed(short[] audioData);
	}
    private PlaybackListener mOnPlaybackListener;
    private boolean mIsAudioStreaming;
	/**
	 * True while the stream has no frame in flight; the next enqueue that brings the ring up to
	 * the jitter size clears it and restarts playback.
	 */
	private boolean mIsWaitingForPlayback;
	
	  /**
	   * Static, so the Looper preparation below is attempted at most once across all instances.
	   */
	  static private boolean m_calledLooperAlready=false;
	
	  /**
	   * Prepares a Looper on the calling thread before the first adapter lookup. The
	   * RuntimeException Looper.prepare throws when the thread already has one is printed and
	   * ignored.
	   */
	  private BluetoothAdapter getDefaultBluetoothAdapter(){
		  if(!m_calledLooperAlready)
		  {
			  try
			  {
				  Looper.prepare();
			  }
			  catch(RuntimeException ex){
				  ex.printStackTrace();
			  }
			  
			  m_calledLooperAlready=true;
		  }
		  return  BluetoothAdapter.getDefaultAdapter();
	  }
	private boolean checkBluetooth(){
		BluetoothAdapter bluetoothAdapter = getDefaultBluetoothAdapter();
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
		      return true;
		else{
			return false;
		}
	}
	/**
	 * Does nothing unless an adapter exists and is enabled. Exceptions from the SCO calls are
	 * swallowed, so a failure leaves routing unchanged without notice.
	 */
	private void enableBluetooth(boolean value){
		if(checkBluetooth()){
			if(value){
				try{
				  mAudioManager.setBluetoothScoOn(true);
				  mAudioManager.startBluetoothSco();
				}catch(Exception ex){}
			} else{
				try{
				  mAudioManager.setBluetoothScoOn(false);
				  mAudioManager.stopBluetoothSco();
				}catch(Exception ex){}
			}
		}
	}
	
    /**
     * Only stores the stream and callback; initial must still be called before use.
     */
    public PhoneAudio(IAudioStream audio, Callbacks callback){
    	mCallback = callback;
    	mAudioStream = audio;
    }
    
    public int getFrameSizeInSamples() {
        return frameSizeInSamples();
    }
    private int frameSizeInSamples() {
        // For example, 320 bytes give 160 samples.
        return mFrameSizeInBytes / 2; // 16bit-LE > 2byte = sizeof(short)
    }
        
	public int getJitterSize() {
    	return mJitterSizeInFrames;
    }
    public void setJitterSize(int jitterSize) {
    	mJitterSizeInFrames = jitterSize;
    }
    public int getFrameSizeInBytes() {
        return mFrameSizeInBytes;
    }
    public void initial(Context context) {
    	initial(context, DEFAULT_SAMPLE_RATE, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }
    /**
     * Sets up the ring with one frame per slot and registers the record/playback callback. Echo
     * cancellation gets the rate in 1/1000 Hz, so 8000 Hz is passed as 8000000.
     */
    public void initial(Context context, int sampleRate, int frameSizeInBytes, int playbackBufferFrames) {
    	mContext = context;
    	mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	SampleRate = sampleRate;
    	mFrameSizeInBytes = frameSizeInBytes;
    	mPlaybackBufferFrames = playbackBufferFrames;
        int frameSizeInSamples = frameSizeInBytes / 2; // 16bit-LE > 2byte = sizeof(short)
        mPlayerBuffer = new RingBuffer(frameSizeInSamples, mPlaybackBufferFrames); // bufferSizeInSamples
        
        mAudioStream.setCallback(mOnAudioStreamCallbackForRecordAndPlayback);
        mAudioStream.configureEchoCancellation(
        		sampleRate * 1000, frameSizeInSamples, FILTER_SIZE_IN_SAMPLES, ECHO_BUFFER_NUMBER);
    	mAudioStream.setEchoCancellationOn(true);
    }
	
    public void playbackEnqueue(short[] audioData) {
    	playbackEnqueue(audioData, 0, audioData.length);
    }
    /**
     * Samples arriving while no session runs are dropped. mIsAudioStreaming is checked again
     * inside the lock because stopSession may clear it while this call waits, and the lock keeps
     * the stream from stopping mid-enqueue.
     */
    public void playbackEnqueue(short[] audioData, int offset, int length) {
    	if (mIsAudioStreaming) {
    		synchronized (mCloseSessionLock) {
    			trace("sendAudioOut start");
    			if (mIsAudioStreaming) {
	            	writePlayerRingBuffer(audioData, offset, length);
	            	// Playback starts only once jitter frames are buffered; later frames are
	            	// pulled by onPlaybackFinished.
	            	if (mIsWaitingForPlayback && mPlayerBuffer.getFrameCount() >= mJitterSizeInFrames) {
	            		trace("start playback audio ");
	            		mIsWaitingForPlayback = false;
	            		playbackNextFrame();
	            	}
	            	trace("sendAudioOut end");
    			}
            }
    	}
    }
    /**
     * write audio data of length which isn't adequate with frame size to buffer. 
     * @param audioData
     * @param offset
     * @param length
     */
    private void writePlayerRingBuffer(short[] audioData, int offset, int length) {
        // When the ring is full, the incoming samples are discarded.
        if (!mPlayerBuffer.isFull()) {
            // Fast path only when there is no leftover and the chunk is exactly one frame.
            if (mRemainingPlaybackDataLength !=0 || length != frameSizeInSamples()) {
                short[] playbackData;
                // Example with 160-sample frames: a leftover of 50 plus 300 new samples gives 350,
                // which is 2 frames (320 samples) with 30 samples kept as the new leftover.
                if (mRemainingPlaybackDataLength > 0) { // There is a small piece of playback data that need to be processed.
                    playbackData = new short[mRemainingPlaybackDataLength + length];
                    System.arraycopy(mRemainingPlaybackData, 0, playbackData, 0, mRemainingPlaybackDataLength);
                    System.arraycopy(audioData, offset, playbackData, mRemainingPlaybackDataLength, length);
                    mRemainingPlaybackDataLength = 0;
                } else {
                    playbackData = new short[length];
                    System.arraycopy(audioData, offset, playbackData, 0, length);
                }

                int playbackFrames = playbackData.length / frameSizeInSamples();
                int remainingPlaybackSamples= playbackData.length % frameSizeInSamples();
                
                for (int i=0; i < playbackFrames; ++i) {
                    mPlayerBuffer.write(playbackData, frameSizeInSamples() * i, frameSizeInSamples());
                    // If the ring fills mid-loop, the rest of the frames and the remainder are
                    // dropped; the old leftover was already cleared above.
                    if (mPlayerBuffer.isFull()) {
                        return;
                    }
                }
                
                if (remainingPlaybackSamples > 0) {
                    // The remainder is always shorter than one frame, so it fits the one-frame
                    // leftover array.
                    System.arraycopy(playbackData, frameSizeInSamples() * playbackFrames, 
                    		mRemainingPlaybackData, 0, remainingPlaybackSamples);
                    mRemainingPlaybackDataLength = remainingPlaybackSamples;
                }
            } else { // write exactly as same as audio data of framesize
            	mPlayerBuffer.write(audioData, offset, length);
            }
        }
    }
    /**
     * Caller must ensure the ring is not empty, since read throws otherwise. The listener sees the
     * frame before the stream does, and a stream error becomes an unchecked exception.
     */
    private void playbackNextFrame() {
    	trace("playbackNextFrame start");
        short[] audioData = mPlayerBuffer.read();
        if (audioData.length != frameSizeInSamples()) {
            throw new RuntimeException("wrong frame size. frameSamples=" + 
        			frameSizeInSamples() + " but audioData.length=" + audioData.length);
        }
		// play back the audio
    	try
    	{
    		trace("playbackNextFrame 2");
    		if (mOnPlaybackListener != null) {
    			mOnPlaybackListener.onFramePlayed(audioData);
    		}
    		trace("playbackNextFrame 3");
    		mAudioStream.write(audioData, 0, audioData.length);
    		trace("playbackNextFrame 4");
    	} 
    	catch (AudioStreamException exception)
    	{
    		throw new RuntimeException("unhandled exception.", exception);
    	}
    	trace("playbackNextFrame start end");
    }
    /**
     * The stream calls onCapureFrame per captured frame and onPlaybackFinished after each written
     * frame. The second drives the playback chain: it writes the next frame or marks playback as
     * waiting so the next enqueue restarts it.
     */
    private IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback =
    		new IAudioStream.AudioStreamCallback() {
    	@Override
    	public void onCapureFrame(short[] capturedFrame) {
    		// When muted, the recorder still gets one frame per capture, but filled with low-level
    		// noise instead of real samples.
    		if (currentMicrophoneMute) {
        		mCallback.onAudioRecorded(whiteNoise());
        	}else{
        		mCallback.onAudioRecorded(capturedFrame);
        	}
        	
        }
    	@Override
        public void onPlaybackFinished() {
    		trace("onPlaybackFinished start");
        	if (!mPlayerBuffer.isEmpty()) { // if has buffered data
        		trace("onPlaybackFinished >> playbackNextFrame");
        		playbackNextFrame();
        	} else {
        		trace("onPlaybackFinished >> buffer is empty.");
        		// The buffer ran dry; playback resumes only after the jitter size is reached
        		// again.
        		mIsWaitingForPlayback = true;
        	}
            trace("onPlaybackFinished end");
        }
    };
    /**
     * Reads byte pairs little-endian; for example bytes 0x01, 0x02 become 0x0201 (513). An odd
     * available count drops the last byte.
     */
    private short[] toShortArray(byte[] data, int offset, int available) {
		byte[] dataNew = new byte[available];
		System.arraycopy(data, offset, dataNew, 0, available);
		ByteBuffer bb = ByteBuffer.wrap(dataNew);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		short[] shortData = new short[dataNew.length / 2];
		ShortBuffer sb = bb.asShortBuffer();
		sb.get(shortData);
		return shortData;
	}
    
    /**
     * enqueue 16bit-LE PCM audio bytes for playback
     */
    public void playbackEnqueue(byte[] data, int offset, int available) {
    	playbackEnqueue(toShortArray(data, offset, available));
    }
    /************************************************* use audio stream ***************************************************************/
    public void startSession(){
    	startSession(mode());
    }
    /**
     * Any running session is stopped first, so starting twice restarts cleanly. The ring and
     * leftover are reset before streaming begins, and mIsAudioStreaming becomes true only after
     * startStreaming succeeds.
     */
    public void startSession(int mode){ 
        trace("startSession start");
        stopSession();
        
		AudioSettingsChangeAndCheckSpeaker(mode);
		enableBluetooth(true);  
		
		try 
		{
			mPlayerBuffer.reset();
			// Playback stays off until enqueued data reaches the jitter size.
			mIsWaitingForPlayback = true;
			mRemainingPlaybackData = new short[frameSizeInSamples()];
	        mRemainingPlaybackDataLength = 0;
	        mAudioStream.startStreaming(SampleRate * 1000, frameSizeInSamples());
            mIsAudioStreaming = true;
		} 
		catch (AudioStreamException exception)
		{
			throw new RuntimeException("unhandled exception", exception);
		}
        trace("startSession end");
    }
    /**
     * The flag is cleared before the lock is taken, so enqueue calls blocked on the lock see false
     * and skip. The lock itself waits for an enqueue already in progress.
     */
    public void stopSession() {
        trace("stopSession start");
        if (mIsAudioStreaming) {
        	mIsAudioStreaming = false;
		        synchronized (mCloseSessionLock) {
		        	try 
		    		{
		    			mAudioStream.stopStreaming();
		    		} 
		    		catch (AudioStreamException exception)
		    		{
		    			throw new RuntimeException("unhandled exception.", exception);
		    		}
		        	trace("stop >> recover the audio settings.");
		        	AudioSettingsRecover();
		        	trace("stop >> end");
		        	enableBluetooth(false);
		        }
		    trace("stopSession end");
        }
    }
    private void volumeRaise(){
    	throw new RuntimeException("unimplemented");
    }
    private void volumeLower(){
    	throw new RuntimeException("unimplemented");
    }
   
    /**
     * Picks MODE_IN_CALL for two specific device model strings and MODE_IN_COMMUNICATION
     * otherwise.
     */
    private int mode(){
    	return (Build.MODEL.equals("D6503") || Build.MODEL.equals("ASUS_Z00ED")) ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION;
    }
    /**
     * The old values are fixed to normal mode, speaker off and unmuted rather than read from the
     * system, so recovery always restores these defaults. Speaker off without keepBluetooth also
     * turns SCO on when it is not already on.
     */
    private void AudioSettingsChange(int mode){
    	oldMode = AudioManager.MODE_NORMAL;
    	oldSpeakerphoneOn = false;
    	oldMicrophoneMute = false;
    	currentMode = mode;
    	mAudioManager.setMode(currentMode);
    	currentSpeakerphoneOn = false;
    	currentMicrophoneMute = false;
    	setSpeakerphoneOn(false, false);
    	setMicrophoneMute(false);
    	mAudioManager.setMicrophoneMute(false);
    }
    /**
     * Changes only the mode, leaving speakerphone and mute as they are.
     */
    private void AudioSettingsChangeAndCheckSpeaker(int mode){
    	oldMode = AudioManager.MODE_NORMAL;
    	oldSpeakerphoneOn = false;
    	oldMicrophoneMute = false;
    	currentMode = mode;
    	mAudioManager.setMode(currentMode);
    }
    /**
     * Passes keepBluetooth as true so that turning the speaker off here does not re-enable SCO.
     */
    private void AudioSettingsRecover(){
    	oldMode = AudioManager.MODE_NORMAL;
    	mAudioManager.setMode(oldMode);
    	oldSpeakerphoneOn = false;
    	oldMicrophoneMute = false;
    	currentSpeakerphoneOn = oldSpeakerphoneOn;
    	currentMicrophoneMute = oldMicrophoneMute;
    	currentMode = oldMode;
    	setSpeakerphoneOn(oldSpeakerphoneOn, true);
    	setMicrophoneMute(oldMicrophoneMute);
    }
    /**
     * Reapplies the cached mode, mute and speaker values wherever the system has drifted from
     * them, so the getters report what this class last set.
     */
    private void correctAudioSettings(){
    	if(currentMicrophoneMute != mAudioManager.isMicrophoneMute()){
    		mAudioManager.setMicrophoneMute(currentMicrophoneMute);
    	}
    	if(currentMode != mAudioManager.getMode()){
    		mAudioManager.setMode(currentMode);
    	}
    	if(currentSpeakerphoneOn != mAudioManager.isSpeakerphoneOn()){
    		mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
    	}
    }
   
    public void setSpeakerphoneOn(boolean value){
    	setSpeakerphoneOn(value, false);
    }
    /**
     * Turning the speaker on drops SCO. Turning it off re-enables SCO unless SCO is already on or
     * keepBluetooth is set.
     */
    private void setSpeakerphoneOn(boolean value, boolean keepBluetooth){
    	trace("setSpeakerphoneOn = " + value);
    	trace("getMode = " + currentMode);
    	if(value && mAudioManager.isBluetoothScoOn()){
    		enableBluetooth(false);
    	} else if(!value && !mAudioManager.isBluetoothScoOn() && !keepBluetooth){
    		enableBluetooth(true);
    	}
    	currentSpeakerphoneOn = value;
    	mAudioManager.setSpeakerphoneOn(value);
    }
    public boolean isSpeakerphoneOn() {
    	trace("isSpeakerphoneOn currentSpeakerphoneOn = " + currentSpeakerphoneOn);
    	correctAudioSettings();
    	trace("isSpeakerphoneOn mAudioManager.isSpeakerphoneOn() = " + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }
    public void setMicrophoneMute(boolean value) {
    	trace("setMicrophoneMute = " + value);
    	currentMicrophoneMute = value;
    	mAudioManager.setMicrophoneMute(value);
    }
    /**
     * Math.random()*10-5 lies in [-5, 5), and the short cast truncates toward zero, so samples
     * fall between -5 and 4.
     */
    private short[] whiteNoise(){
    	short[] data = new short[mFrameSizeInBytes / 2];
    	for(int i = 0; i<data.length;i++){
    		data[i] = (short)(Math.random()*10 - 5);
    	}
    	return data;
    }
    public boolean isMicrophoneMute() {
    	trace("isMicrophoneMute = " + currentMicrophoneMute);
    	correctAudioSettings();
    	trace("isMicrophoneMute = " + mAudioManager.isMicrophoneMute());
        return mAudioManager.isMicrophoneMute();
    }
    public AudioManager getAudioManager() {
    	return mAudioManager;
    }
    /**
     * Package-private hook that sees each frame just before it is written to the stream.
     */
    void setOnPlaybackListener(PlaybackListener listener) {
    	mOnPlaybackListener = listener;
    }
	private static void trace(String string) {
        if (DEBUG) {
            Log.v(TAG, string);
        }
    }

    public void startRingBackTone(){
    	startRingBackTone(AudioManager.MODE_NORMAL);
    }
    /**
     * Guarded by RingBackTonePlaying, so a second call while the tone plays does nothing. A
     * static-mode track sized to the whole file loops from 0 to the sample count; -1 repeats
     * without end, and 16000 bytes would loop every 8000 frames, one second at 8000 Hz.
     */
    public void startRingBackTone(int mode) {
    	if(!RingBackTonePlaying){
    		byte[] RingBackTone = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
    		RingBackTonePlaying = true;
        	
        	AudioSettingsChangeAndCheckSpeaker(mode);
        	
        	enableBluetooth(true);
        	int bufferSize = RingBackTone.length;
        	AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DEFAULT_SAMPLE_RATE, 
        			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
        			bufferSize, AudioTrack.MODE_STATIC);
        	AudioTrackTone.reloadStaticData();
        	AudioTrackTone.write(RingBackTone, 0, RingBackTone.length);
        	int loop = RingBackTone.length / 2; // loop end in frames (16bit mono)
        	AudioTrackTone.setLoopPoints(0, loop, -1);
        	AudioTrackTone.play();
    	}
	}
    public void stopRingBackTone() {
    	stopRingBackTone(true);
	}
    /**
     * With recover false, the audio settings stay as the tone left them and only the track and SCO
     * are released.
     */
    private void stopRingBackTone(boolean recover){
        if (RingBackTonePlaying) {
        	RingBackTonePlaying = false;
        	AudioTrackTone.release();
        	AudioTrackTone = null;
        	enableBluetooth(false);
        	if(recover)
        		AudioSettingsRecover();
        }
    }
    
    //load a whole asset file into memory
    private byte[] loadAssetsFile(String fileName) {
    	// An IOException becomes an unchecked exception; the stream is closed in finally whether
    	// or not reading succeeded.
    	InputStream inputStream = null;
    	try {
			inputStream = mContext.getAssets().open(fileName);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
            return buffer;
		} catch (IOException e) {
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    public void startDialWaitingTips(){
    	startDialWaitingTips(AudioManager.MODE_IN_CALL);
    }
    public void startDialWaitingTips(int mode){
		// A tip starts only while no tip thread is running on this instance.
		if(RingBackToneThread == null || !RingBackToneThread.isAlive()){
			// If the asset cannot be read, the array stays null and the method logs and returns
			// before touching audio settings.
			byte[] DialWaitingTips = null;
			RingBackTonePlaying = true;
			try{
				InputStream inputStream =  mContext.getAssets().open("dial_waiting_8000Hz.pcm");
				DialWaitingTips = new byte[inputStream.available()];
				inputStream.read(DialWaitingTips);
				inputStream.close();
			} catch (IOException e) {
			}
			if(DialWaitingTips==null){
				Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
				return;
			}

			AudioSettingsChange(mode);
			final byte[] toneData = DialWaitingTips;
        	// A stream-mode track with the minimum buffer; the thread's blocking write feeds it
        	// the whole file.
        	int bufferSize = AudioTrack.getMinBufferSize(8000, 
        	AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, 
        			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
        			bufferSize, AudioTrack.MODE_STREAM);
        	enableBluetooth(true);
            // Captured in a final local so the thread releases the track it was given even if
            // AudioTrackTone is later replaced.
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable()
            {
                public void run()
                {
                  
                	// Plays the file once, then releases the track and turns SCO off on this
                	// background thread.
                	track.play();
                	track.write(toneData, 0, toneData.length);
                    
                	track.release();
                	enableBluetooth(false);
                }
            });
 
            RingBackToneThread.start();
	    }
	}
    public void startRemoteOfflineTips(){
    	startRemoteOfflineTips(AudioManager.MODE_IN_CALL);
    }
    /**
     * Same setup as the dial-waiting tip, but the thread repeats the whole file while
     * RingBackTonePlaying stays true. Once it is cleared, the thread finishes the current write
     * and releases the track.
     */
    public void startRemoteOfflineTips(int mode){
		if(RingBackToneThread == null || !RingBackToneThread.isAlive()){
			byte[] RemoteOfflineTips = null;
			RingBackTonePlaying = true;
			try{
				InputStream inputStream =  mContext.getAssets().open("remote_offline_8000Hz.pcm");
				RemoteOfflineTips = new byte[inputStream.available()];
				inputStream.read(RemoteOfflineTips);
				inputStream.close();
			} catch (IOException e) {
			}
			if(RemoteOfflineTips==null){
				Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
				return;
			}

			AudioSettingsChange(mode);
			final byte[] toneData = RemoteOfflineTips;
        	int bufferSize = AudioTrack.getMinBufferSize(8000, 
        	AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, 
        			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
        			bufferSize, AudioTrack.MODE_STREAM);
        	enableBluetooth(true);
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable()
            {
                public void run()
                {
                  
                	track.play();
                	while(RingBackTonePlaying)
                		track.write(toneData, 0, toneData.length);
                	track.release();
                	enableBluetooth(false);
                }
            });
 
            RingBackToneThread.start();
	    }
	}
    public void startRemoteBusyTips(){
    	startRemoteBusyTips(AudioManager.MODE_IN_CALL);
    }
	/**
	 * Identical to the remote-offline tip except for the asset played in the loop.
	 */
	public void startRemoteBusyTips(int mode){
		if(RingBackToneThread == null || !RingBackToneThread.isAlive()){
			byte[] RemoteBusyTips = null;
			RingBackTonePlaying = true;
			try{
				InputStream inputStream =  mContext.getAssets().open("remote_busy_8000Hz.pcm");
				RemoteBusyTips = new byte[inputStream.available()];
				inputStream.read(RemoteBusyTips);
				inputStream.close();
			} catch (IOException e) {
			}
			if(RemoteBusyTips==null){
				Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
				return;
			}

			AudioSettingsChange(mode);
			final byte[] toneData = RemoteBusyTips;
        	int bufferSize = AudioTrack.getMinBufferSize(8000, 
        	AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	AudioTrackTone = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, 
        			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
        			bufferSize, AudioTrack.MODE_STREAM);
        	enableBluetooth(true);
            final AudioTrack track = AudioTrackTone;
            RingBackToneThread = new Thread(new Runnable()
            {
                public void run()
                {
                  
                	track.play();
                	while(RingBackTonePlaying)
                		track.write(toneData, 0, toneData.length);
                	track.release();
                	enableBluetooth(false);
                }
            });
 
            RingBackToneThread.start();
	    }
	}
}

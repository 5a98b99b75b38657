/*
 * Runs a live video call screen for one device: it connects over a peer-to-peer line, shows the
 * incoming video and audio, can record it, and offers snapshot, two-way talk and door unlock. The
 * fragment arguments carry the device identity and login. onCreateView builds the UI, starts the
 * shared MediaDecoder and calls connectDevice. PeerConnector's result either enables the controls
 * and installs MediaStreamHandler or sends the error code to reportConnectError. Incoming frames
 * go from MediaStreamHandler into the decoder, or straight into PhoneAudio for PCM, and the
 * decoder calls PlaybackListener back to render video and play decoded audio. Timer, decoder and
 * worker threads reach the main thread through VideoHandler messages 0 to 4, and phoneAudio is
 * shared across threads under audioLock; ending a call goes through terminateConnection and its
 * TerminateConnectionTask.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.app.audio.PhoneAudio;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.media.IAudioStream;
import com.norvevia.media.NativeAudioStream;
import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.AudioCapture;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.BatteryCamSetCommand;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.norvevia.c2c.CaliInfoParam;
import com.rallaria.linkbell.sdk.norvevia.c2c.CommandDispatcher;
import com.rallaria.linkbell.sdk.norvevia.c2c.MediaDecoder;
import com.rallaria.linkbell.sdk.norvevia.c2c.Peer;
import com.rallaria.linkbell.sdk.norvevia.c2c.PlaybackController;
import com.rallaria.linkbell.sdk.norvevia.c2c.VideoPlayer;
import com.rallaria.linkbell.sdk.util.AnimationHelper;
import com.rallaria.linkbell.sdk.util.BitmapCache;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;
import com.rallaria.linkbell.sdk.util.FileUtils;
import com.rallaria.linkbell.sdk.util.SaveSnapshotTask;
import com.rallaria.linkbell.sdk.util.ToastUtil2;
import com.rallaria.linkbell.sdk.util.VideoRecordingTask;
import com.rallaria.linkbell.sdk.util.VideoRecordingTask.RecordException;
import com.rallaria.linkbell.sdk.util.VideoRecordingTask.RecordParam;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.CustomDialog;
import com.rallaria.linkbell.sdk.widget.PromptDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass. Use the {@link VideoFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class VideoFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes the arguments under and that onCreate reads them back
     * from; a change must be made in both places.
     */
    private final static String DEV_NAME        = "DEV_NAME";
    private final static String DEV_UID         = "UID";
    private final static String DEV_USERNAME    = "USERNAME";
    private final static String DEV_PASSWORD    = "PASSWORD";
    private final static String DEV_LOCK_ID     = "LOCKID";

    // the fragment initialization parameters
    private String devName;
    /**
     * Device identity and login copied from the arguments in onCreate; password is also
     * overwritten when the user enters a new one after an unauthorized connect error.
     */
    private String uid;
    private String userName;
    private String password;
    private String lockId;

    /**
     * Line id of the latest connect attempt, static so it is shared by every instance;
     * PeerConnector.onResult compares a late result against it to tell a stray line from the
     * current one, and onTerminated puts it back to -1.
     */
    private static int sharedLineId = -1;
    /**
     * Connection line of this fragment, -1 when there is none; many paths (talk, audio start,
     * reconnect, fullscreen, end call) check lineId >= 0 before acting. connectDevice sets it and
     * onTerminated clears it only when the ended line matches.
     */
    private int lineId = -1;

    private RelativeLayout playerContainer;
    private BatteryView batteryView;
    private Button refreshButton;
    private Button playButton;
    private Button recordButton;
    private Button endCallButton;
    private Button snapButton;
    private Button talkButton;
    private Button openLockButton;

    private LinearLayout portraitController;
    // Indicate view mode, 1 is full screen
    private int viewMode;

    private View rootView;
    private RelativeLayout loadingLayout;
    private View loadingView;
    private RelativeLayout osdLayout;
    private FrameLayout playerLayout;
    private TextView deviceNameView;
    private TextView bitrateView;
    private TextView fpsView;
    private TextView recordTimeView;
    private View separatorView;
    private LinearLayout connectedDeviceLayout;

    private OnFragmentInteractionListener fragmentListener;
    /**
     * Connection manager obtained in connectDevice and cleared in onDestroy; the audio capture
     * listener and onAudioRecorded check it for null before sending frames.
     */
    private C2CManager c2cHandle;
    private VideoPlayer player;
    private MediaDecoder mediaStreamer;
    private BitmapCache bitmapSaver;
    private ProgressDialog progressDialog;
    private PeerConnector connectHandler;
    private ProtocolMessageHandler protocolCallback;
    private PlaybackListener playbackListener;
    private TalkListener talkListener;
    /**
     * AudioCapture singleton whose frames the listener in onCreateView sends on the current line;
     * streaming starts in onResult after a successful connect and stops in onDestroy.
     */
    private AudioCapture frameCapture;
    private int shutterSoundId;
    private SoundPool soundPool;
    private Vibrator vibrator;
    private DoorbellReceiver doorbellReceiver;
    private BatteryCamParam batteryParam;
    private CaliInfoParam caliInfoParam;
    private PhoneAudio phoneAudio = null;
    private static IAudioStream audioStream;
    private final boolean hasAudio = false;
    private final int bufferLimit = 100; // ms
    private final int audioFrameMs = 20; // ms
    private final int jitterFrameMs = 20; // ms

    /**
     * Timestamp and index of outgoing microphone frames; onAudioRecorded advances the timestamp by
     * the samples in each frame and the index by one.
     */
    private int audioTimestamp = 0;
    private int audioFrameIndex = 0;

    /**
     * speakerMuted gates every playbackEnqueue, notTalking is cleared only when
     * TalkListener.onStopped reports a started talk, and microphoneStarted keeps the first-frame
     * callbacks from requesting the microphone again.
     */
    private boolean speakerMuted = false;
    private boolean notTalking = true;
    private boolean microphoneStarted = false;

    private boolean ready;

    private Peer peer;
    /**
     * Sequence number passed to each battery command, incremented after every submit whether it
     * succeeded or not.
     */
    private int commandSequence = 0;
    /**
     * Counts gathered by the stream callbacks during one second; dispatchMessage case 0 shows them
     * and resets both to zero.
     */
    private int frameCount = 0;
    private int bitrateBytes = 0;

    private Timer previewTimer;

    /**
     * Stream parameters read by buildRecordParam; payload type and frame rate come from the first
     * video frame, width and height from PlaybackListener.onVideo.
     */
    private int videoPayloadType;
    private int videoWidth;
    private int videoHeight;
    private int videoFrameRate;

    /**
     * Audio payload type comes from the first audio frame and is also used as the payload type of
     * frames from AudioCapture; sample rate and channel count are set by startAudioPlayback.
     */
    private int audioPayloadType;
    private int audioSampleRate;
    private int audioChannelCount;

    private File recordFile;
    private VideoRecordingTask recordingTask;
    /**
     * True from TerminateConnectionTask.onPreExecute until onTerminated; while set, audio playback
     * is not started, the microphone is not enabled and recorded audio is not sent.
     */
    private boolean terminating = false;
    /**
     * Automatic reconnects made by reportConnectError for the brand retry case; pressing refresh
     * sets it back to zero.
     */
    private int retryCount = 0;

    /**
     * Guards creation, use and teardown of phoneAudio, which the decoder thread, the network
     * callback thread and the main thread all reach.
     */
    private Object audioLock = new Object();
    /**
     * All messages to the main thread go through this handler; codes are 0 stats refresh, 1 start
     * microphone, 2 reconnect, 3 unlock success, 4 unlock failure.
     */
    private VideoHandler handler = new VideoHandler(this);

    GestureDetector gestureDetector;
    private Runnable hideOsdTask;
    private View.OnClickListener buttonClickListener;
    private PhoneAudio.Callbacks audioCallbacks;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the device name, id, login and lock id into the arguments Bundle so they survive
     * fragment re-creation; onCreate unpacks them.
     */
    public static VideoFragment newInstance(String deviceName, String uid, String username, String password, String lockId) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(DEV_NAME, deviceName);
        args.putString(DEV_UID, uid);
        args.putString(DEV_USERNAME, username);
        args.putString(DEV_PASSWORD, password);
        args.putString(DEV_LOCK_ID, lockId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves a snapshot bitmap in the background through SaveSnapshotTask and reports the integer
     * result on the main thread.
     */
    private class SnapshotTask extends SaveSnapshotTask {
        public SnapshotTask(Context context, String devId, Bitmap bitmap) {
            super(context, devId, bitmap);
        }

        /**
         * A result of 0 shows the success toast; any other value is appended in brackets to the
         * failure text, e.g. 5 gives the fail string followed by "(5)". Either way the snap button
         * is deselected.
         */
        protected void showSnapshotResult(Integer result) {
            if (result == 0) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT).show();
            } else {
                String strResult = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Log.e("LinkBell", "Snap fail:" + strResult);
                Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
            }

            snapButton.setSelected(false);
        }

        @Override
        protected void onPostExecute(Integer o) {
            showSnapshotResult(o);
        }
    }

    /**
     * Updates the recording time label once a second; the timer is static, so one recording clock
     * exists at a time no matter how many fragments exist.
     */
    private static class RecordTimerTask extends TimerTask {
        private static Timer recordTimer;

        private int elapsed;
        private TextView timeView;

        public RecordTimerTask(TextView timeView) {
            this.timeView = timeView;
        }

        /**
         * Cancelling drops the whole Timer, so the next start creates a new task whose count
         * starts again at zero.
         */
        public static void cancelRecordTimer() {
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
        }

        /**
         * Does nothing when a timer is already running, so repeated calls keep the first clock;
         * the first tick runs at once and shows 00:00:00.
         */
        public static void startRecordTimer(TextView timeView) {
            if (recordTimer == null) {
                recordTimer = new Timer();
                recordTimer.schedule(new RecordTimerTask(timeView), 0, 1000);
            }
        }

        @Override
        public void run() {
            // 格式化为01:02:03
            int hour = elapsed / 3600;
            // Worked example: elapsed 3725 gives hour 3725/3600 = 1, minute 125/60 = 2 and second
            // 5, shown as "REC 01:02:05".
            int minute = elapsed % 3600 / 60;
            int second = elapsed % 60;
            final String timeString = String.format(Locale.getDefault(), "REC %02d:%02d:%02d", hour, minute, second);

            // run executes on the Timer thread, so the text is posted to the view's thread rather
            // than set directly.
            timeView.post(new Runnable() {
                public void run() {
                    timeView.setText(timeString);
                }
            });

            // Counted after the text is built, so the label shows the seconds completed before
            // this tick.
            elapsed++;
        }
    }

    /**
     * Holds the fragment only through a weak reference so queued or delayed messages do not keep
     * it alive; it is bound to the looper of the thread that constructs the fragment.
     */
    private static class VideoHandler extends Handler {
        private WeakReference<VideoFragment> ref;
        public VideoHandler(VideoFragment fragment) {
            ref = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            VideoFragment fragment = ref.get();
            // Every message is handed to dispatchMessage, which switches on the message code.
            fragment.dispatchMessage(msg);
        }
    }

    /**
     * Starts a TerminateConnectionTask for the given line; result chooses what onTerminated does
     * afterwards: 0 finishes the activity, 1 shows the play button, 2 shows refresh, 4 keeps
     * loading for a retry, and 3 has no UI branch.
     */
    private synchronized void terminateConnection(int lineId, int result) {
        Log.d("LinkBell", "terminateConnection");

        TerminateConnectionTask task = new TerminateConnectionTask(lineId);
        task.execute(new Integer[]{result});
    }

    /**
     * Creates PhoneAudio lazily on the first audio frame; callers hold audioLock and the lock is
     * taken again here, which Java allows because monitors are reentrant.
     */
    private void startAudioPlayback(int rate, int frameSize, int channelCount) {
        Log.d("LinkBell", "onAudioStreamingStart initialize PhoneAudio frameSize=" + frameSize + " sampleRate=" + rate + " channelCount="+channelCount);

        // Only mono is handled; callers pass 1 for PCM and the decoder's channel count for AAC, so
        // stereo decoded audio ends in this exception.
        if (channelCount != 1)
            throw new RuntimeException("unimplemented channelCount="+channelCount);

        try {
            audioStream = NativeAudioStream.getInstance();
        } catch (Exception ex) {

        }

        synchronized(audioLock) {
            phoneAudio = new PhoneAudio(audioStream, audioCallbacks);
            phoneAudio.initial(getActivity().getApplicationContext(), rate, frameSize, jitterFrameMs);
            int timeMs = 100;
            // Jitter size in frames for 100 ms of 16-bit audio, computed left to right in
            // integers: 16000 Hz with 640-sample frames gives 1600*2/640 = 5, and 11025 Hz with
            // 441-sample frames gives 2204/441 = 4.
            int nJitterSize = rate * timeMs/1000 * 2 / frameSize;
            phoneAudio.setJitterSize(nJitterSize);
            phoneAudio.startSession();
            phoneAudio.setSpeakerphoneOn(true);
        }

        // Stored so buildRecordParam can describe AAC audio; before playback has started these
        // stay 0.
        audioSampleRate = rate;
        audioChannelCount = channelCount;
    }

    /**
     * Asks the server to push notifications for this device to this app; the token depends on
     * GlobalConfig.serverArea, and nothing is sent if the token or package name is empty.
     */
    private void sendNotification(String did, String password) {
        String token = "";
        // For the TYPE_C2C area a fixed token is used; otherwise the token saved in private
        // preferences under a key that includes the current domain, empty if never saved.
        if ( GlobalConfig.serverArea == C2CManager.TYPE_C2C ) {
            token = "LinkBell";
        } else {
            SharedPreferences preferences = getActivity().getSharedPreferences("GCM_INFO", Activity.MODE_PRIVATE);
            token = preferences.getString("GCM_TOKEN_" + GlobalConfig.currentDomain, "");
            Log.e("LinkBell", "GCM token:" + token);
        }

        String packageName = getActivity().getPackageName();

        if(TextUtils.isEmpty(token)){
            Log.e("LinkBell", "GCM token is empty");
        }

        if(TextUtils.isEmpty(packageName)){
            Log.e("LinkBell", "PackageName is null or empty");
        }

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(packageName)) {

            Log.e("LinkBell", "setNotification:" + did + ", type:" + GlobalConfig.serverArea + ",token:" + token);
            c2cHandle.sendNotification(GlobalConfig.serverArea, token, did, 4, password, packageName);
        }
    }

    /**
     * Converts 16-bit PCM to the little-endian byte layout sent to the device; 3 samples become 6
     * bytes, and sample 0x0102 becomes bytes 0x02, 0x01.
     */
    private byte[] toBytes(short[] shorts) {
        ByteBuffer buffer = ByteBuffer.allocate(shorts.length * 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (short n : shorts) {
            buffer.putShort(n);
        }
        return buffer.array();
    }

    // Samples in a 40 ms frame
    private int frameSizeFor(int nSampleRate) {
        // Examples: 16000 Hz gives 640 samples, 8000 Hz gives 320 and 11025 Hz gives 441, since
        // integer division drops 0.
        return nSampleRate * 40/1000;
    }

    /**
     * Shows a toast whenever the app broadcasts the doorbell action while this fragment exists;
     * onDestroy unregisters it.
     */
    private void registerDoorbellReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.doorbell_pressed");
        doorbellReceiver = new DoorbellReceiver();
        getActivity().registerReceiver(doorbellReceiver, filter);
    }

    /**
     * Switches to full screen: the player fills its parent, portrait controls and OSD are hidden,
     * and any pending OSD hide is cancelled so it cannot fire on a hidden view.
     */
    private void enterFullscreen() {
        viewMode = 1;

        LinearLayout.LayoutParams videoWrapperParams = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
        videoWrapperParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoWrapperParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerContainer.setLayoutParams(videoWrapperParams);

        portraitController.setVisibility(View.GONE);

        handler.removeCallbacks(hideOsdTask);
        osdLayout.setVisibility(View.GONE);
        deviceNameView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        connectedDeviceLayout.setVisibility(View.GONE);

        // Requests landscape and then runs the configuration handler at once with the current
        // configuration.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Returns to portrait: the player gets a 16:9 box, controls and OSD come back, and the OSD is
     * hidden again after 3 seconds.
     */
    private void exitFullscreen() {
        viewMode = 0;
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Read while still in landscape, so the height is the short side that becomes the portrait
        // width; for 1080 it gives a player height of 1080*9/16 = 607.
        int width = metrics.heightPixels;

        LinearLayout.LayoutParams videoWrapperParams = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
        videoWrapperParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        videoWrapperParams.height = (int)(width * 9f/16f);;
        playerContainer.setLayoutParams(videoWrapperParams);

        portraitController.setVisibility(View.VISIBLE);

        osdLayout.setVisibility(View.VISIBLE);
        deviceNameView.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);
        connectedDeviceLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsdTask);
        // Removing before posting keeps a single pending hide, so the OSD stays for a full 3
        // seconds from now.
        handler.postDelayed(hideOsdTask, 3000L);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Asks for the unlock password; a blank entry after trimming only shows a toast, otherwise the
     * SDK's unlock listener is called on a new thread.
     */
    private void showUnlockDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.input_unlock_password_layout, null);
        final EditText etUnlockPssword = (EditText) view.findViewById(R.id.et_unlock_password);

        builder.setTitle(getString(R.string.input_unlock_dialog));
        builder.setCustomView(view);
        builder.setPositiveButton(getString(R.string.btn_ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String unlockPassword = etUnlockPssword.getText().toString().trim();
                        if (unlockPassword.isEmpty()) {
                            Toast.makeText(getActivity(), getString(R.string.unlock_password_empty_alert), Toast.LENGTH_SHORT).show();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.setMessage(getString(R.string.door_unlocking));
                                progressDialog.show();
                            }

                            // The listener call runs off the main thread and reports back through
                            // handler messages 3 or 4, which dismiss the progress dialog and toast
                            // on the main thread; a missing listener counts as failure.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (LinkBellSdk.getInstance().getDoorUnlockListener() != null) {
                                        int nRet = LinkBellSdk.getInstance().getDoorUnlockListener().onDoorUnlock(uid, lockId, unlockPassword);
                                        if (nRet == 0) {
                                            handler.sendEmptyMessage(3);
                                        } else {
                                            handler.sendEmptyMessage(4);
                                        }
                                    } else {
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            }).start();
                        }
                    }
                });

        builder.setNegativeButton(getString(R.string.btn_cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Starts a new connection: it asks the RF wakeup listener to wake the device, creates a fresh
     * Peer and PeerConnector, registers a new protocol callback and starts connecting with a 30
     * second timeout.
     */
    private void connectDevice() {
        Log.d("LinkBell", "Start connect to device");

        if (LinkBellSdk.getInstance().getRFWakeupListener() != null) {
            LinkBellSdk.getInstance().getRFWakeupListener().onRequestRFWakeup(uid, lockId);
        }

        c2cHandle = C2CManager.getInstance2();
        peer = new Peer();
        connectHandler = new PeerConnector();
        // The earlier callback is removed before the new one is added so repeated reconnects do
        // not leave several handlers registered for protocol types 15 and 16.
        if (protocolCallback != null) {
            c2cHandle.removeProtocolCallback(protocolCallback);
        }
        protocolCallback = new ProtocolMessageHandler();
        c2cHandle.addProtocolCallback(protocolCallback, new int[]{15, 16});

        if (!connectHandler.isConnecting()) {
            peer.setPeerId(uid);
            peer.setAccount(userName);
            peer.setPassword(password);

            // The returned line is stored both per instance and in the static sharedLineId that
            // onResult checks against.
            lineId = connectHandler.startConnect(peer);
            sharedLineId = lineId;
            Log.d("LinkBell", "Start connect to device:" + uid + ",mLineId=" + lineId);

            // Runs right after connect starts, with the same device id and password used for the
            // connection.
            sendNotification(uid, password);
        }
    }

    /**
     * Describes the stream for recording and returns null when any part is still unknown;
     * setTalking also uses it, so talk stays unavailable until video and audio payload types have
     * been seen.
     */
    private RecordParam buildRecordParam() {
        RecordParam param = new RecordParam();
        // videoPayloadType starts at Integer.MIN_VALUE from onCreate, so before the first video
        // frame neither codec matches and null is returned.
        if (C2CHandle.PayloadType.H264 == videoPayloadType) {
            param.setVideoCodec(1);
        } else if (C2CHandle.PayloadType.MPEG4 == videoPayloadType) {
            param.setVideoCodec(3);
        } else {
            Log.e("LinkBell", "Video Payload type:" + videoPayloadType + " unknown");
            return null;
        }
        // Width, height and frame rate start at 0, which passes these checks, so only negative
        // values are rejected.
        if (videoFrameRate >= 0) {
            param.setVideoFps(videoFrameRate);
        } else {
            Log.e("LinkBell", "mVideoFrameRate:" + videoFrameRate + " unknown");
            return null;
        }
        if (videoWidth >= 0) {
            param.setVideoWidth(videoWidth);
        } else {
            Log.e("LinkBell", "mVideoWidth:" + videoWidth + " unknown");
            return null;
        }
        if (videoHeight >= 0) {
            param.setVideoHeight(videoHeight);
        } else {
            Log.e("LinkBell", "mVideoHeight:" + videoHeight + " unknown");
            return null;
        }

        // AAC takes rate and channels from startAudioPlayback; the PCM types use fixed rates
        // matching MediaStreamHandler, all mono.
        if (C2CHandle.PayloadType.AAC == audioPayloadType) {
            param.setAudioCodec(10);
            if (audioSampleRate >= 0 && audioChannelCount >= 0) {
                param.setAudioSampleRate(audioSampleRate);
                param.setAudioChannels(audioChannelCount);
            } else {
                Log.e("LinkBell", "mAudioSampleRate:" + audioSampleRate + " unknown");
                return null;
            }
        } else if (C2CHandle.PayloadType.PCM_8K == audioPayloadType) {
            param.setAudioCodec(11);
            param.setAudioSampleRate(8000);
            param.setAudioChannels(1);
        } else if (C2CHandle.PayloadType.PCM_11K == audioPayloadType) {
            param.setAudioCodec(11);
            param.setAudioSampleRate(11025);
            param.setAudioChannels(1);
        } else if (C2CHandle.PayloadType.PCM_16K == audioPayloadType) {
            param.setAudioCodec(11);
            param.setAudioSampleRate(16000);
            param.setAudioChannels(1);
        } else {
            Log.e("LinkBell", "mAudioPayloadType:" + audioPayloadType + " unknown");
            return null;
        }

        return param;
    }

    /**
     * Back in full screen only leaves full screen; otherwise a live line is ended with result 0,
     * which finishes the activity after disconnecting, and without a line the activity finishes at
     * once.
     */
    public void handleBack() {
        if (viewMode == 1) {
            exitFullscreen();
        } else {
            if (lineId >= 0) {
                connectHandler.stopRequested = true;
                terminateConnection(lineId, 0);
            } else {
                if ( getActivity() != null ) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Stops talk only when a TalkListener exists and drops it, so a second call does nothing and a
     * later enable creates a new one.
     */
    public void disableMicrophone(int lineId) {
        if (talkListener != null) {
            talkListener.stopPlayback(lineId);
            talkListener = null;
            microphoneStarted = false;
            Log.d("LinkBell", "disableMicrophone");
        }
    }

    /**
     * Does nothing while a TalkListener exists, which makes repeated start requests, such as
     * message 1 from both first video and first audio, harmless.
     */
    public void enableMicrophone(int lineId, int codec, int sampleRate, int channel) {
        if (talkListener == null) {
            talkListener = new TalkListener();
            talkListener.startPlayback(lineId, codec, sampleRate, channel);
            microphoneStarted = true;
            Log.d("LinkBell", "enableMicrophone, lineId:" + lineId);
        }
    }

    /**
     * Runs on the main thread; every branch that touches views checks getActivity first except the
     * unlock toasts.
     */
    public void dispatchMessage(Message message) {
        switch (message.what) {
            case 0: {
                if (getActivity() != null) {
                    // Values cover one second because the preview timer sends code 0 every 1000
                    // ms: 25000 bytes shows as 25000*8/1000 = 200kbps.
                    bitrateView.setText(bitrateBytes * 8 / 1000 + "kbps");
                    fpsView.setText(frameCount + "fps");
                    bitrateBytes = 0;
                    frameCount = 0;
                }
                break;
            }

            case 2: {
                if (getActivity() != null) {
                    refreshButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    // The player is unpaused because TerminateConnectionTask.onPreExecute pauses
                    // it; a reconnect only starts when no line is open.
                    player.setPause(false);
                    if (lineId < 0) { connectDevice(); }
                    else { Log.e("LinkBell", "mLineId>0"); }
                } else {
                    Log.e("LinkBell", "Activity is destroyed");
                }
                break;
            }

            // Sent by PlaybackListener after the first decoded frame; it enables talk through
            // setTalking on the main thread.
            case 1: {
                Log.d("LinkBell", "Start MIC");

                if (getActivity() != null) {
                    setTalking(null, true);
                }
                break;
            }

            case 3: {
                if (progressDialog != null) { progressDialog.dismiss(); }
                Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                break;
            }

            case 4: {
                if (progressDialog != null) { progressDialog.dismiss(); }
                Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Runs SnapshotTask with the given bitmap; the result toast appears later on the main thread.
     */
    public void saveSnapshot(String devId, Bitmap bitmap) {
        new SnapshotTask(getActivity(), devId, bitmap).execute(new Void[0]);
    }

    /**
     * Returns false only when buildRecordParam fails, which makes the talk button undo its
     * selection; starting also needs an open line and no termination in progress.
     */
    protected boolean setTalking(View v, boolean talking) {
        boolean result = true;
        if (buildRecordParam() != null) {
            if (talking) {
                if (lineId >= 0 && !terminating) {
                    Log.e("LinkBell", "mLineId:" + lineId + ",mIsTerminating:" + terminating);
                    // Codec 7 at 16000 Hz mono for the talk stream; onAudioRecorded sends frames
                    // with the same payload type 7.
                    enableMicrophone(lineId, 7, 16000, 1);
                } else {
                    Log.e("LinkBell", "lineId < 0, no need to start microphone");
                }
            } else {
                disableMicrophone(lineId);
            }
        } else {
            Log.e("LinkBell", "Get media param fail");
            result = false;
        }

        return result;
    }

    /**
     * Can be called when nothing is recording: the indicator is hidden, an open task is closed and
     * released, and a kept file is passed to FileUtils.scanMediaFile once and forgotten.
     */
    public void stopRecording() {
        hideRecordingIndicator();

        if (recordingTask != null && recordingTask.isOpen()) {
            recordingTask.close();
            VideoRecordingTask.release(recordingTask);
            recordingTask = null;
        }

        if (recordFile != null) {
            FileUtils.scanMediaFile(getContext(), recordFile);
            recordFile = null;
        }
    }

    /**
     * Returns true when the requested change took effect; the record button keeps its new
     * selection only on true.
     */
    protected boolean toggleRecording(View v, boolean isRecording) {
        boolean result = false;

        RecordParam param = buildRecordParam();
        if (param == null) {
            Toast.makeText(getActivity(), R.string.GettingMediaInformationFail, Toast.LENGTH_SHORT).show();
        } else {
            if (isRecording) {
                Log.d("LinkBell", "Start record");
                try {
                    File dir = FileUtils.getRecordDir(getContext(), FileUtils.getAppName(getContext()));
                    if (dir != null) {
                        // The file is named from the current time with an mp4 extension inside the
                        // app's record directory.
                        recordFile = new File(dir, FileUtils.buildFileName(null, "mp4", System.currentTimeMillis()));
                        param.setPath(recordFile.getAbsolutePath());
                        recordingTask = VideoRecordingTask.create();
                        recordingTask.open(param);

                        showRecordingIndicator();
                        result = true;
                    } else {
                        Log.e("LinkBell", "Get record directory fail");
                        Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (RecordException e) {
                    // A failed open still goes through stopRecording, which drops any partly
                    // opened task. An unopened task is released here and the file is not scanned.
                    if (recordingTask != null && !recordingTask.isOpen()) {
                        VideoRecordingTask.release(recordingTask);
                        recordingTask = null;
                    }
                    recordFile = null;
                    stopRecording();

                    Log.e("LinkBell", "Start record fail:" + e.getMessage());
                    Toast.makeText(getContext(), R.string.StartRecordFail, Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d("LinkBell", "Stop record");
                stopRecording();
                result = true;
            }
        }

        return result;
    }

    /**
     * Starts the shared record clock and shows its label; the clock keeps ticking until
     * hideRecordingIndicator cancels it.
     */
    public void showRecordingIndicator() {
        RecordTimerTask.startRecordTimer(recordTimeView);
        recordTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space in the layout.
     */
    public void hideRecordingIndicator() {
        RecordTimerTask.cancelRecordTimer();
        recordTimeView.setVisibility(View.INVISIBLE);
    }

    /**
     * The host activity must implement OnFragmentInteractionListener or attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Without arguments the identity fields stay null; the payload types are set to a sentinel so
     * recording and talk stay unavailable until real frames arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            devName = getArguments().getString(DEV_NAME);
            uid = getArguments().getString(DEV_UID);
            userName = getArguments().getString(DEV_USERNAME);
            password = getArguments().getString(DEV_PASSWORD);
            lockId = getArguments().getString(DEV_LOCK_ID);

            Log.d("LinkBell", "VideoFragment onCreate, uid:" + uid + ",userName:" + userName);
        }

        videoPayloadType = Integer.MIN_VALUE;
        audioPayloadType = Integer.MIN_VALUE;
    }

    /**
     * Builds the screen, starts media and audio plumbing and begins connecting; the controls stay
     * disabled until onResult reports a connected line.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
            view = inflater.inflate(R.layout.fragment_video_zjt, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_video, container, false);
        }

        rootView = view;
        separatorView = view.findViewById(R.id.view_seperator);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.player_loading_layout);
        loadingView = view.findViewById(R.id.player_loading_layout);
        playButton = (Button) view.findViewById(R.id.player_center_iv);
        refreshButton = (Button) view.findViewById(R.id.player_fail_refresh);
        recordButton = (Button) view.findViewById(R.id.btn_record);
        endCallButton = (Button) view.findViewById(R.id.btn_end_call);
        snapButton = (Button) view.findViewById(R.id.btn_snap);
        talkButton = (Button) view.findViewById(R.id.btn_talk);
        openLockButton = (Button) view.findViewById(R.id.btn_open_lock);
        deviceNameView = (TextView) view.findViewById(R.id.tv_connected_device_name);
        bitrateView = (TextView) view.findViewById(R.id.tv_bitrate);
        fpsView = (TextView) view.findViewById(R.id.tv_video_fps);
        batteryView = (BatteryView) view.findViewById(R.id.bv_battery);
        recordTimeView = (TextView) view.findViewById(R.id.tv_record_time);
        playerContainer = (RelativeLayout) view.findViewById(R.id.layout_player_container);
        playerLayout = (FrameLayout) view.findViewById(R.id.layout_player);
        portraitController = (LinearLayout) view.findViewById(R.id.layout_player_controller_portrait);
        osdLayout = (RelativeLayout) view.findViewById(R.id.layout_video_osd);
        connectedDeviceLayout = (LinearLayout) view.findViewById(R.id.layout_connected_device_name);

        // Caches the first decoded frame as the device thumbnail.
        bitmapSaver = new BitmapCache(getActivity().getApplicationContext());

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        frameCapture = AudioCapture.getInstance();
        // Outgoing frames are sent only while a manager exists and a line is open; others are
        // dropped.
        frameCapture.setFrameListener(new AudioCapture.FrameListener() {
            @Override
            public void onFrame(byte[] buf, int len, int timestamp, int frameIndex) {
                if (c2cHandle != null) {
                    if (lineId >= 0) {
                        c2cHandle.putAudioData(lineId, buf, len, timestamp, frameIndex, 0, audioPayloadType);
                    }
                }
            }
        });

        // Shutter sound for snapshots; onDestroy releases the pool.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        shutterSoundId = soundPool.load(getActivity(), R.raw.camera_click, 1);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        LinearLayout.LayoutParams videoContainerParams = (LinearLayout.LayoutParams) playerContainer.getLayoutParams();
        videoContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Player box at 16:9 of the screen width, e.g. 1080 px wide gives 607 px high.
        videoContainerParams.height = (int)(width * 9f/16f); // 16:9
        playerContainer.setLayoutParams(videoContainerParams);

        refreshButton.setOnClickListener(buttonClickListener);
        playButton.setOnClickListener(buttonClickListener);
        recordButton.setOnClickListener(buttonClickListener);
        endCallButton.setOnClickListener(buttonClickListener);
        snapButton.setOnClickListener(buttonClickListener);
        talkButton.setOnClickListener(buttonClickListener);
        openLockButton.setOnClickListener(buttonClickListener);
        // These controls need a connected line and are enabled in PeerConnector.onResult.
        recordButton.setEnabled(false);
        snapButton.setEnabled(false);
        talkButton.setEnabled(false);
        openLockButton.setEnabled(false);

        registerDoorbellReceiver();

        // Sends message 0 every second so the bitrate and fps labels refresh; cancelled in
        // onDestroy.
        previewTimer = new Timer();
        previewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 1000);

        deviceNameView.setText(devName);

        player = new VideoPlayer(getActivity());
        playerLayout.addView(player);

        // Touches go to the gesture detector for single and double taps; returning true consumes
        // every event so later events of the gesture still arrive.
        player.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }

                return true;
            }
        });

        // The decoder is a shared instance, so it is initialized and started only if not already,
        // and this fragment's listener is added for both video and audio.
        mediaStreamer = MediaDecoder.getInstance();
        if (!mediaStreamer.isInitialized()) {
            mediaStreamer.initialize(false);
        }

        playbackListener = new PlaybackListener();
        mediaStreamer.addVideoListener(playbackListener);
        mediaStreamer.addAudioListener(playbackListener);

        if (!mediaStreamer.isStarted()) {
            mediaStreamer.start();
        }

        batteryParam = new BatteryCamParam();
        caliInfoParam = new CaliInfoParam();
        caliInfoParam.setServerAddress("");
        caliInfoParam.setServerPort("");
        caliInfoParam.setDeviceName("");
        caliInfoParam.setCalibrationKey("");
        caliInfoParam.setDeviceId("");
        caliInfoParam.setCalibrationValue("");
        caliInfoParam.setTimestamp("");
        caliInfoParam.setChecksum("");
        if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
            batteryView.setVisibility(View.GONE);
        }

        // Shows the loading view while the first connection is made; reportConnectError or
        // onResult replace it.
        playButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // Start connect to device
        if (lineId < 0) {
            connectDevice();
        } else {
            Log.e("LinkBell", "LineId:" + lineId + ", no need to connect");
        }

        // Application-wide flag that this screen is open; onDestroy clears it.
        LinkBellApplication.isInVideoPage = true;

        return view;
    }

    /**
     * Tears down in order: receiver, timers, pending messages 0, 1 and 2 and the OSD hide,
     * recording, sounds, connection callbacks, capture, speaker audio under audioLock, and finally
     * the shared decoder.
     */
    @Override
    public void onDestroy() {
        Log.d("LinkBell", "VideoFragment onDestroy");

        if (doorbellReceiver != null) {
            getActivity().unregisterReceiver(doorbellReceiver);
            doorbellReceiver = null;
        }

        if (previewTimer != null) {
            previewTimer.cancel();
            previewTimer = null;
        }

        // Removed so no queued stats refresh, talk start or reconnect runs against a destroyed
        // fragment.
        handler.removeMessages(0);
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.removeCallbacks(hideOsdTask);
        stopRecording();

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // The media callback is cleared before the manager reference is dropped, so stream
        // callbacks stop reaching this fragment.
        if(c2cHandle != null){
            c2cHandle.setMediaCallback((C2CHandle.MediaStreamCallback) null);
            c2cHandle.removeProtocolCallback(protocolCallback);
            c2cHandle = null;
        }

        protocolCallback = null;

        if (frameCapture != null) {
            frameCapture.stopStreaming();
        }

        synchronized(audioLock) {
            if(phoneAudio != null){
                phoneAudio.stopSession();
                phoneAudio = null;
            }
        }

        // Stopped before its listeners are removed and the decoder released.
        if (mediaStreamer != null) {
            if (mediaStreamer.isStarted()) {
                mediaStreamer.stop();
            }
            if (mediaStreamer.isInitialized()) {
                mediaStreamer.removeVideoListener(playbackListener);
                mediaStreamer.removeAudioListener(playbackListener);
                mediaStreamer.release();
            }
        }

        playbackListener = null;
        mediaStreamer = null;

        LinkBellApplication.isInVideoPage = false;

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * Leaving the screen ends the call: speaker audio stops, and an open line is ended with result
     * 0, which finishes the activity; without a line the activity finishes directly.
     */
    @Override
    public void onStop() {
        Log.d("LinkBell", "VideoFragment onStop");
        synchronized(audioLock) {
            if(phoneAudio != null){
                phoneAudio.stopSession();
                phoneAudio = null;
            }
        }

        if (lineId >= 0) {
            connectHandler.stopRequested = true;
            terminateConnection(lineId, 0);
        } else {
            Log.d("LinkBell", "Finish activity");
            if ( getActivity() != null ) {
                getActivity().finish();
            }
        }

        super.onStop();
    }

    /**
     * Marker the host activity must implement; onAttach checks it and onDetach drops the
     * reference.
     */
    public interface OnFragmentInteractionListener {

    }

    /**
     * Registered in connectDevice for protocol types 15 and 16; type 15 sets protocolReady, and
     * every message returns null.
     */
    private class ProtocolMessageHandler implements C2CHandle.ProtocolMessageCallback {
        boolean protocolReady;

        @Override
        public Object receiveProtocolMessage(int peerId, int protocolType, int subEvent, Bundle bundle) {
            if (15 == protocolType) {
                protocolReady = true;
            } else if (16 == protocolType) {
                if (!ready) {
                }
            }
            return null;
        }
    }

    /**
     * Receives raw frames from the connection on the manager's callback thread, records the first
     * payload types, feeds playback or the decoder, and copies frames into an open recording.
     */
    private class MediaStreamHandler implements C2CHandle.MediaStreamCallback {
        private boolean firstVideoSeen;
        private boolean firstAudioSeen;
        private boolean otherAudioSeen;

        /**
         * PCM goes straight to PhoneAudio; the first frame starts playback at the given rate
         * unless the call is ending, and frames while muted are dropped.
         */
        private void playAudioFrame(byte[] data, int len, int sampleRate, int number) {
            if (lineId >= 0) {
                synchronized (audioLock) {
                    if (phoneAudio == null && !terminating) {
                        int frameSize = frameSizeFor(sampleRate);
                        startAudioPlayback(sampleRate, frameSize, number);
                    }
                    if (phoneAudio != null && !speakerMuted) {
                        phoneAudio.playbackEnqueue(data, 0, len);
                    }
                }
            }
        }

        @Override
        public void receiveAudioStream(int peerId, byte[] data, int len, int audioCode, int timestamp, int nArg4) {
            // Only the first frame sets the payload type, so a later change of codec is not picked
            // up by recording or outgoing audio.
            if(!firstAudioSeen){
                firstAudioSeen = true;
                audioPayloadType = audioCode;
            }

            bitrateBytes += len;
            // PCM at 8000, 11025 or 16000 Hz is played directly as mono.
            if (PCM_8K == audioCode) {
                playAudioFrame(data, len, 8000, 1);
            } else if (PCM_11K == audioCode) {
                playAudioFrame(data, len, 11025, 1);
            } else if (PCM_16K == audioCode) {
                playAudioFrame(data, len, 16000, 1);
            } else if (AAC == audioCode) {
                if (mediaStreamer.isStarted()) {
                    mediaStreamer.putAudio(data, len, audioCode, timestamp, nArg4);
                }
            } else if(!otherAudioSeen){
                otherAudioSeen = true;
            }

            // The field is read once into a local so the open check and the write act on the same
            // task even if stopRecording clears the field meanwhile.
            VideoRecordingTask task = recordingTask;
            if (task != null && task.isOpen()) {
                task.writeAudio(data, len, timestamp);
            }
        }

        @Override
        public void receiveVideoStream(int peerId, byte[] data, int len, int videoCode, int nArg4, int fps, int keyFrame, int isIFrame) {
            // Payload type and frame rate are taken once from the first frame and used by
            // buildRecordParam.
            if(!firstVideoSeen){
                firstVideoSeen = true;

                videoPayloadType = videoCode;
                videoFrameRate = fps;
            }

            // Frames count towards bitrate and fps only when the decoder accepted them with a
            // positive size; rejected frames still reach an open recording.
            if (mediaStreamer.isStarted()) {
                int size = mediaStreamer.putVideo(data, len, videoCode, nArg4, fps, keyFrame, isIFrame);
                if (size > 0) {
                    bitrateBytes += len;
                    frameCount++;
                }
            }

            if (recordingTask != null && recordingTask.isOpen()) {
                // Frames flagged as key frames are marked so in the recording.
                recordingTask.writeVideo(data, len, nArg4, keyFrame != 0);
            }
        }
    }

    /**
     * Tracks the talk session on the open line; talkPending lets TerminateConnectionTask wait
     * until the talk request has finished before closing the line.
     */
    private class TalkListener extends PlaybackController {
        /**
         * Set in onStarted and cleared in onStopped or onError.
         */
        private boolean talkPending = false;

        @Override
        protected void onStarted(int lineId, boolean started) {
            talkPending = true;
        }

        /**
         * Undoes the talk button toggle by selecting the opposite of the requested state, shows
         * the error with its code, and still asks the device for battery level.
         */
        @Override
        protected void onError(int lineId, boolean started, int error) {
            Log.e("LinkBell", (started ? "Start" : "Stop") + " talk fail, reason:" + error + ", lineId:" + lineId);
            talkPending = false;
            if (getActivity() != null) {
                talkButton.setSelected(!started);
                String errorStr = getString(R.string.StartTalkFail) + "(" + error + ")";

                // This one code is shown as a fixed remote reject text instead of the generic
                // failure.
                if (-65523 == error) {
                    errorStr = "Remote reject";
                }
                Toast.makeText(getActivity(), errorStr, Toast.LENGTH_SHORT).show();
            }

            // Sends a battery query after each talk result; its onSuccess updates the battery
            // view.
            BatteryLifeCommand command = new BatteryLifeCommand(commandSequence, 0, peer, batteryParam, 0);
            if (!CommandDispatcher.getInstance().submit(command)) {
                Log.d("LinkBell", "Send command to get battery life fail");
            }

            commandSequence++;
        }

        /**
         * Blocks the calling thread, here TerminateConnectionTask's worker, until talkPending
         * clears or the limit runs out.
         */
        public void waitRemotePlayComplete() {
            int count = 0;
            final int MAX_WAIT = 300; // 100ms per attempt, total 30 seconds

            // Wait 'RemotePlay' command complete firstly
            while (count < MAX_WAIT && talkPending) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }
            // On timeout only a log is written and termination carries on.
            if (count >= MAX_WAIT) {
                Log.e("LinkBell", "Wait RemotePlay command complete timeout");
            }
        }

        /**
         * Marks talk as running or stopped, which decides whether onAudioRecorded sends microphone
         * frames, and syncs the talk button.
         */
        @Override
        protected void onStopped(int lineId, boolean started) {
            Log.d("LinkBell", "Start/Stop talk success, lineId:" + lineId + ",enable:" + started);
            talkPending = false;
            if (started) {
                notTalking = false;
            } else {
                notTalking = true;
            }
            if (getActivity() != null) {
                talkButton.setSelected(started);
            }
            BatteryLifeCommand command = new BatteryLifeCommand(commandSequence, 0, peer, batteryParam, 0);
            if (!CommandDispatcher.getInstance().submit(command)) {
                Log.d("LinkBell", "Send command to get battery life fail");
            }

            commandSequence++;
        }
    }

    /**
     * Drives one connect attempt and turns its outcome into UI state; stopRequested tells a late
     * success that the user has already ended the call.
     */
    private class PeerConnector extends com.rallaria.linkbell.sdk.norvevia.c2c.PeerConnector {

        private int lineIdResult = 0;

        /**
         * Set when the user ends the call or an error is reported, cleared by startConnect;
         * onResult ends any stray line that comes back while it is set.
         */
        public boolean stopRequested = false;

        /**
         * Maps a negative connect code to a message, ends the attempt, then either asks for a new
         * password on -2, retries automatically for some codes with the zjt brand, or shows
         * refresh with the message.
         */
        private void reportConnectError(int errorCode, Peer peer) {
            if (getActivity() == null)
                return;

            String error;
            switch (errorCode) {
                case -2:
                    error = getString(R.string.Unauthorized);
                    break;
                case -120:
                    error = getString(R.string.Camera_Offline);
                    break;
                case -16:
                    error = getString(R.string.Relay_No_Response);
                    break;
                case -15:
                    error = getString(R.string.Relay_Fail);
                    break;
                case -140:
                    error = getString(R.string.Camera_No_Response);
                    break;
                case -11:
                    error = getString(R.string.Local_Busy);
                    break;
                case -130:
                    error = getString(R.string.Camera_Busy);
                    break;
                case -20:
                    error = getString(R.string.Socket_Error);
                    break;
                case -14:
                    error = getString(R.string.Timeout);
                    break;
                case -18:
                    error = getString(R.string.Invalid_Args);
                    break;
                case -17:
                    error = getString(R.string.Unavailable);
                    break;
                case -30:
                    error = getString(R.string.No_Resource);
                    break;
                case -4:
                    error = getString(R.string.Server_Disconnect);
                    break;
                default:
                    error = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" + error);
            // Stop is requested before terminating so a success that still arrives for this
            // attempt is not treated as live.
            loadingLayout.setVisibility(View.GONE);
            connectHandler.stopRequested = true;
            if(errorCode == -2) {
                terminateConnection(lineId, 2);
                PromptDialog.Builder builder = new PromptDialog.Builder(getContext());
                builder.setMessage(R.string.PasswordErrorPrompt);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.password_error_edit, null);
                builder.setCustomView(view);
                // Retry stores the trimmed password in the device database and in the field, then
                // posts message 2, which reconnects once the line has been cleared.
                builder.setPositiveButton(R.string.btn_retry,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.dismiss();
                                EditText editText = (EditText) view.findViewById(R.id.et_password_error_edit_password);
                                String passwd = editText.getText().toString().trim();
                                ContentValues cv = new ContentValues(); //实例化一个ContentValues用来装载待更新的数据
                                cv.put("devType", 0);
                                cv.put("devName", devName);
                                cv.put("uid", uid);
                                cv.put("userName", userName);
                                cv.put("password", passwd);
                                cv.put("notification", 0);
                                cv.put("lockId", lockId);
                                password = passwd;
                                DeviceDatabase database = new DeviceDatabase(getContext());
                                try {
                                    database.update(cv, uid);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    database.close();
                                }
                                handler.sendEmptyMessage(2);
                            }
                        });
                builder.setNegativeButton(R.string.btn_cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel leaves the refresh button showing the unauthorized
                                // message; result 2 has already made it visible.
                                playButton.setVisibility(View.GONE);
                                refreshButton.setText(getString(R.string.Unauthorized) + "," + getString(R.string.Refresh));
                            }
                        });
                PromptDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
                    // The post-increment lets retries run while the count is 0 to 14, so 15
                    // retries follow; the 16th failure falls through to refresh. Only offline, no
                    // response and timeout codes are retried.
                    if (retryCount++ < 15 && (errorCode == -120 || errorCode == -140 || errorCode == -14)) {
                        terminateConnection(lineId, 4);
                        playButton.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);

                        if (LinkBellSdk.getInstance().getRFWakeupListener() != null) {
                            LinkBellSdk.getInstance().getRFWakeupListener().onRequestRFWakeup(uid, lockId);
                        }

                        // After result 4 keeps loading visible, the device is woken again and
                        // message 2 reconnects 5 seconds later.
                        handler.sendEmptyMessageDelayed(2, 5000L);

                    } else {
                        terminateConnection(lineId, 2);
                        playButton.setVisibility(View.GONE);
                        refreshButton.setText(error + "," + getString(R.string.Refresh));
                    }
                } else {
                    terminateConnection(lineId, 2);
                    playButton.setVisibility(View.GONE);
                    refreshButton.setText(error + "," + getString(R.string.Refresh));
                }


            }
        }

        @Override
        protected void onStarted(int lineId, Peer peer) {

        }

        /**
         * Clears stopRequested and starts connecting with a 30000 ms timeout; the returned line id
         * is stored and returned.
         */
        public int startConnect(Peer peer) {
            Log.d("LinkBell", "Start connect to peer:" + peer.getPeerId());
            stopRequested = false;
            lineIdResult = super.start2(peer, 30000);
            return lineIdResult;
        }

        /**
         * A non-negative id is a connected line; a negative value is the error code passed to
         * reportConnectError.
         */
        @Override
        protected void onResult(int lineId, int transmissionMode, Peer peer) {
            Log.d("LinkBell", "Connect to peer result, lineId:" + lineId + ", transmissionMode:" + transmissionMode);
            if (lineId >= 0) {
                // A success after the user ended the call: it is ended with result 3 only when it
                // is not the current shared line, and result 3 changes no views in onTerminated.
                if (stopRequested) {
                    if (lineId != sharedLineId) {
                        Log.w("LinkBell", "Terminate the unexist connection, lineId:" + lineId + ",mCurLineId:" + sharedLineId);
                        terminateConnection(lineId, 3);
                    } else {
                        Log.w("LinkBell", "No need to terminate connection for lineId:" + lineId);
                    }
                } else {
                    // Installs a fresh MediaStreamHandler, so the first-frame flags start over on
                    // each connection, then enables the controls and starts sending captured
                    // audio.
                    c2cHandle.setMediaCallback(new MediaStreamHandler());
                    loadingLayout.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    snapButton.setEnabled(true);
                    talkButton.setEnabled(true);
                    openLockButton.setEnabled(true);

                    if (frameCapture != null) {
                        frameCapture.startStreaming();
                    }
                }
            } else {
                reportConnectError(lineId, peer);
            }
        }

        @Override
        protected void onFinished(Peer peer, boolean stopped) {
            Log.d("LinkBell", "onConnectCancelled");

            if (!stopped) {
                if ( getActivity() != null ) {
                    getActivity().finish();
                }
            } else {
                reportConnectError(-14, null);
            }
        }
    }

    /**
     * Battery query for the connected peer; each talk result submits one through
     * CommandDispatcher.
     */
    private class BatteryLifeCommand extends BatteryCamSetCommand {
        public BatteryLifeCommand(int sequence, int nChannel, @NonNull Peer peer, @NonNull BatteryCamParam value, int nTimeout){
            super(sequence, nChannel, peer, value, nTimeout);
        }

        @Override
        protected void onError(int error) {
            Log.e("LinkBell", "BatteryCamGetCommand onCommandFail, errorCode:" + error);
        }

        /**
         * Shows the battery percent, briefly shows the OSD and hides it after 3 seconds.
         */
        @Override
        protected void onSuccess(BatteryCamSetCommand command, BatteryCamParam param) {
            Log.d("LinkBell", "onGetBatteryLifeCommandSuccess:" + param.getBatteryLife());
            batteryView.setBatteryPercent(param.getBatteryLife());
            osdLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(hideOsdTask, 3000L);
        }
    }

    /**
     * Receives decoded frames from the shared MediaDecoder; video is drawn on the player and audio
     * goes to PhoneAudio.
     */
    private class PlaybackListener implements MediaDecoder.AudioListener, MediaDecoder.VideoListener {
        private int lastWidth;
        private int lastHeight;

        /**
         * Besides drawing, the first frame is saved at 176x320 as "Thumbnail_" plus the device id
         * and, if talk is not on yet and a line is open, message 1 is sent.
         */
        @Override
        public void onFirstVideo(byte[] data, int dataSize, int width, int height) {
            onVideo(data, dataSize, width, height);
            // Save thumbnail
            Bitmap bitmap = player.getBitmap(176, 320);
            if (bitmap != null) {
                bitmapSaver.put(bitmap, "Thumbnail_" + uid, false);
            }
            if (!microphoneStarted && lineId >= 0) {
                Log.d("LinkBell", "========On first video frame decoded, start mic");
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onVideo(byte[] data, int dataSize, int width, int height) {
            // The size is copied only when it changes, and it gives buildRecordParam the real
            // decoded dimensions.
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;

                videoWidth = width;
                videoHeight = height;
            }

            player.renderFrame(data, dataSize, width, height);
        }

        @Override
        public void onFirstAudio(short[] audio, int dataSize, int timestamp, int sampleRate, int channelCount) {
            onAudio(audio, dataSize, timestamp, sampleRate, channelCount);
            if (!microphoneStarted && lineId >= 0) {
                Log.d("LinkBell", "On first audio frame decoded, start mic");
                handler.sendEmptyMessage(1);
            }
        }

        /**
         * Same lazy start as for PCM but with the decoder's rate and channel count; a channel
         * count other than 1 makes startAudioPlayback throw.
         */
        @Override
        public void onAudio(short[] data, int dataSize, int timestamp, int sampleRate, int channelCount) {
            synchronized (audioLock) {
                if(phoneAudio == null && lineId >= 0 && !terminating) {
                    int frameSize = frameSizeFor(sampleRate);
                    startAudioPlayback(sampleRate, frameSize, channelCount);
                }
                if (phoneAudio != null && !speakerMuted) {
                    phoneAudio.playbackEnqueue(data, 0, dataSize);
                }
            }
        }
    }

    /**
     * Closes a line off the main thread: onPreExecute freezes the UI, the background step waits
     * for talk and closes the line, and onTerminated applies the result code.
     */
    private class TerminateConnectionTask extends AsyncTask {
        private int resultCode = 0;
        private int lineId = 0;

        public TerminateConnectionTask(int lineId){
            this.lineId = lineId;
        }

        /**
         * The first parameter is the result code; the wait for the talk request can block up to 30
         * seconds before the line is closed.
         */
        protected Void terminateInBackground(Integer... params) {
            resultCode = params[0];

            if (talkListener != null) {
                Log.d("LinkBell", "Start wait remote play command complete");
                talkListener.waitRemotePlayComplete();
                Log.d("LinkBell", "Remote play command completed");
            }

            C2CManager c2cHandle = C2CManager.getInstance2();
            int result = c2cHandle.terminateConnection2(lineId);
            Log.d("LinkBell", "terminate connection, return = " + result + ", mLocalLineId = " + lineId);
            return null;
        }

        /**
         * Clears the fragment's line only if this task closed that line, so ending a stray line
         * leaves the current one in place; terminating is cleared in every case.
         */
        protected void onTerminated(Void res) {
            if (getActivity() != null && progressDialog != null) {
                progressDialog.dismiss();
            }

            if(lineId == VideoFragment.this.lineId) {
                VideoFragment.this.lineId = -1;
                sharedLineId = -1;
            }

            lineId = -1;
            terminating = false;

            // Result 0 stops the player and finishes the activity; 1 shows play; 2 stops the
            // player and shows refresh; 4 stops the player and leaves loading visible for the
            // scheduled retry.
            if (resultCode == 0) {
                player.stop();
                if ( getActivity() != null ) {
                    getActivity().finish();
                }
            } else if (resultCode == 1) {
                loadingView.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            } else if (resultCode == 2) {
                player.stop();
                loadingView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            } else if (resultCode == 4) {
                player.stop();
                playButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return terminateInBackground((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onTerminated((Void)o);
        }

        /**
         * Runs on the main thread before the background step: termination starts, recording is
         * closed so the file is finished before the line goes, and the player is paused.
         */
        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.GONE);
            terminating = true;
            if (getActivity() != null) {
                progressDialog.setMessage(getString(R.string.DisconnectingDot3));
                progressDialog.show();
            }

            stopRecording();
            player.setPause(true);
        }
    }

    /**
     * Receives the doorbell action registered in registerDoorbellReceiver and shows the brand's
     * doorbell text in a toast.
     */
    private class DoorbellReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( getActivity() != null ) {
                if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
                    ToastUtil2.show2(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                } else {
                    ToastUtil2.show2(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }
            }
        }
    }

    {
        // Built during construction with getActivity() as context; the player's touch listener
        // feeds it.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
            //判断双击事件
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // Double tap enters full screen only with an open line, but leaves full screen at
                // any time.
                if (viewMode == 0) {
                    if (lineId >= 0) {
                        enterFullscreen();
                    }
                } else {
                    exitFullscreen();
                }

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Single tap works only in portrait: a shown OSD hides at once, and a hidden one
                // slides in, but only with an open line, and hides after 3 seconds.
                if (viewMode == 0) {
                    if (osdLayout != null) {
                        if (osdLayout.getVisibility() == View.VISIBLE) {
                            handler.removeCallbacks(hideOsdTask);
                            handler.post(hideOsdTask);
                        } else {
                            if (lineId >= 0) {
                                handler.removeCallbacks(hideOsdTask);
                                osdLayout.setVisibility(View.VISIBLE);
                                AnimationHelper.translateView(osdLayout, 0, 0, -1, 0, 300);
                                handler.postDelayed(hideOsdTask, 3000L);
                            }
                        }
                    }
                }

                return super.onSingleTapConfirmed(e);
            }
        });
    }

    {

        // Slides the OSD up by one of its heights over 400 ms and sets it GONE.
        hideOsdTask = new Runnable() {

            @Override
            public void run() {

                AnimationHelper.translateView(osdLayout, 0, 0, 0, -1, 400);
                osdLayout.setVisibility(View.GONE);
            }
        };
    }

    {
        // One listener for all control buttons; selection state holds the toggle of record and
        // talk and is undone when the action fails.
        buttonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == playButton) {
                    refreshButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    player.setPause(false);
                    connectDevice();

                } else if (v == refreshButton) {
                    refreshButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    player.setPause(false);
                    connectDevice();
                    retryCount = 0;

                } else if (v == recordButton) {
                    // The button is selected before the action and reverted if toggleRecording
                    // returns false; a successful change vibrates for 50 ms.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        if (!toggleRecording(v, true)) {
                            v.setSelected(false);
                        } else {
                            vibrator.vibrate(50);
                        }
                    } else {
                        v.setSelected(false);
                        if (!toggleRecording(v, false)) {
                            v.setSelected(true);
                        } else {
                            vibrator.vibrate(50);
                        }
                    }
                } else if (v == endCallButton) {
                    // Same as handleBack outside full screen: an open line is ended with result 0,
                    // else the activity finishes.
                    if (lineId >= 0) {
                        connectHandler.stopRequested = true;
                        terminateConnection(lineId, 0);
                    } else {
                        if ( getActivity() != null ) {
                            getActivity().finish();
                        }
                    }
                } else if (v == snapButton) {
                    // A selected snap button ignores taps; it is selected, the bitmap is saved in
                    // the background, and it is deselected again right away and also by
                    // SnapshotTask.
                    if (!v.isSelected()) {
                        soundPool.play(shutterSoundId, 1, 1, 0, 0, 1);
                        v.setSelected(true);
                        saveSnapshot(peer.getPeerId(), player.getBitmap());
                        snapButton.setSelected(false);
                    }
                } else if (v == talkButton) {
                    // Talk toggles the same way as record, but without vibration.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        if (!setTalking(v, true)) {
                            v.setSelected(false);
                        }
                    } else {
                        v.setSelected(false);
                        if (!setTalking(v, false)) {
                            v.setSelected(true);
                        }
                    }

                } else if (v == openLockButton) {
                    showUnlockDialog();
                }
            }
        };
    }

    {
        // Microphone frames from PhoneAudio go to the device while talk is on; played frames are
        // ignored.
        audioCallbacks = new PhoneAudio.Callbacks() {

            @Override
            public void onAudioPlayed(short[] audio) {
            }

            @Override
            public void onAudioRecorded(short[] audio) {
                // Frames are sent only while talk is active, the manager and line exist and no
                // termination runs; otherwise they are dropped and the timestamp does not move.
                if (!notTalking && c2cHandle != null && lineId >= 0 && !terminating) {
                    int result;

                    byte[] bytes = toBytes(audio);
                    // A negative result is only logged, and the timestamp and index still advance.
                    result = c2cHandle.putAudioData(lineId, bytes, bytes.length, audioTimestamp, audioFrameIndex, 0, 7);
                    if (result < 0) {
                        Log.w("LinkBell", "onAudioRecorded send audio frame to remote fail (" + result + ")");
                    }

                    // The timestamp counts samples: with 640-sample frames the sent timestamps are
                    // 0, 640, 1280.
                    audioTimestamp = audioTimestamp + audio.length;
                    ++audioFrameIndex;
                }
            }
        };
    }
}

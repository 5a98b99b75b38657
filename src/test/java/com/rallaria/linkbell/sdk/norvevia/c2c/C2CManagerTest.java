/*
 * Tests the shared C2CManager singleton against door-bell peers. The first test sends text
 * commands with a password and checks the replies. The second connects, captures the first audio
 * and video payloads, then feeds them to VideoCodec and Faad. Setup and teardown pair initialize2
 * with release only when this test did the initialising.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Against the door bells of the C2C stand-in (stubs/jni).
 */
@RunWith(RobolectricTestRunner.class)
public class C2CManagerTest {
    private static final String BELL = "A1B2C3D4@usdoorbell.linkbl.net";
    /**
     * A singleton, so state survives between tests; hence the guarded init and release.
     */
    private final C2CManager c2c = C2CManager.getInstance2();
    private String reply;
    private int code;
    private byte[] picture;
    private int width, height;
    private boolean started;

    @Before
    public void start() {
        try {
            // An IllegalStateException leaves started false, so stop() does not release a manager
            // that another test initialised.
            started = c2c.initialize2("ntut.norvevia.net") == 0;
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @After
    public void stop() {
        if (started) {
            c2c.release();
        }
    }

    /**
     * The asserts read reply and code straight after execute(), so they need the listener to have
     * fired by then; code holds whichever callback ran last, the ack result or the result type.
     */
    private void send(String password, String command) {
        new C2CCommandTask(BELL, "admin", password, command, new C2CCommandTask.ProtocolResultListener() {
            public void onProtocolAck(C2CCommandTask task, int lineId, int result) {
                code = result;
            }

            public void onProtocolResult(C2CCommandTask task, int lineId, int type, String peerId, String msg) {
                code = type;
                reply = msg;
            }
        }).execute();
    }

    @Test
    public void theBellAnswersCommandsFromItsState() {
        send("12345678", "DEV_INFO=7;0;");
        assertEquals("DEV_INFO_ACK=7;0;" + BELL + ";DoorBell;DB01;1.0.0;3;1;127.0.0.1", reply);
        // No assert after this set; its values are the ones the next command's ack must echo back.
        send("12345678", "BCAM_SET=2;0;1;4;1;0;0;60;15;30;80;8;1;");
        send("12345678", "BCAM_SET=3;0;0;0;0;0;0;10;1;0;0;0;2;");
        // The ack carries the fields stored by the sequence-2 set (4;1;0;0;60;15;30;80;8;1), not
        // the values sent with sequence 3, so a third field of 0 reads the settings rather than
        // writing them.
        assertEquals("BCAM_SET_ACK=3;0;0;4;1;0;0;60;15;30;80;8;1;60", reply);
        send("12345678", "BCAM_SET=4;0;1;3;1;0;0;30;20;10;80;8;2;");
        // The same command with a wrong password must end with code -2.
        send("wrong", "DEV_INFO=8;0;");
        assertEquals(-2, code);
    }

    @Test
    public void aConnectedBellSendsWhatTheDecodersTurnIntoPictureAndSound() throws Exception {
        final byte[][] frames = new byte[2][];
        // Counts one video and one audio payload; each callback keeps only its first one, and
        // copyOf trims it to len bytes.
        final CountDownLatch got = new CountDownLatch(2);
        c2c.setMediaCallback(new C2CHandle.MediaStreamCallback() {
            public void receiveAudioStream(int line, byte[] data, int len, int payload, int a, int b) {
                if (frames[1] == null) {
                    frames[1] = Arrays.copyOf(data, len);
                    got.countDown();
                }
            }

            public void receiveVideoStream(int line, byte[] data, int len, int payload, int a, int b, int c, int d) {
                if (frames[0] == null) {
                    frames[0] = Arrays.copyOf(data, len);
                    got.countDown();
                }
            }
        });
        int line = c2c.connect(BELL, "admin", "12345678");
        assertTrue(got.await(5, TimeUnit.SECONDS));
        // The connection is closed and the callback detached before decoding, so no later payload
        // can overwrite the captured frames.
        c2c.terminateConnection2(line);
        c2c.setMediaCallback(null);

        VideoCodec codec = VideoCodec.getInstance();
        // initial() and setVideoCallback come before decode, as the decoded frame is reported only
        // through the callback.
        codec.initial();
        codec.setVideoCallback(new VideoCallback() {
            public void onVideoDecoded(byte[] yuv, int size, int w, int h, int number) {
                picture = yuv;
                width = w;
                height = h;
            }
        });
        codec.decode(frames[0], frames[0].length, 35, 1, 0, 1, 10);
        assertEquals(320, width);
        assertEquals(240, height);
        // The Y plane takes 320*240 = 76800 bytes, so index 76830 is byte 30 of the plane that
        // follows it.
        assertEquals(44, picture[320 * 240 + 30]); // U of the second (yellow) bar
        Integer rate = new Integer(0);
        // init() is called before the first decode.
        Faad.init();
        assertEquals(640, Faad.decode(frames[1], frames[1].length, rate).length);
        assertEquals(16000, rate.intValue());
    }
}

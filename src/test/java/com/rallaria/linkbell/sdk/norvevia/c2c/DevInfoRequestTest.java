/*
 * Builds a DevInfoRequest with sequence 5 and feeds replies straight into onProtocolResult,
 * bypassing the network. The main looper is then idled so the request's callbacks run before the
 * asserts check the parsed fields or the error code.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevInfoRequestTest {
    private DevInfoParam info;
    private int error;

    private void reply(String peer, String msg) {
        // The anonymous subclass stores the parsed result or the error code in the test's fields.
        DevInfoRequest request = new DevInfoRequest(5, 0, new Peer().setPeerId("AB12CD34@x"), new DevInfoParam(), 0) {
            @Override
            protected void onDevInfo(DevInfoRequest r, DevInfoParam p) {
                info = p;
            }

            @Override
            protected void onError(int code) {
                error = code;
            }
        };
        // The first constructor argument, 5, appears as the command's sequence.
        assertEquals("DEV_INFO=5;0;", request.getExtra());
        request.onProtocolResult(null, 3, 0, peer, msg);
        // Runs whatever the request posted to the main looper, so info and error are set before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheDeviceInfoReply() {
        // The name, model and address are taken from the fourth, fifth and last fields after the
        // peer id.
        reply("AB12CD34@x", "DEV_INFO_ACK=5;0;AB12CD34@x;Front;M8;1.0.2;3;1;10.0.0.9");
        assertEquals("Front", info.getName());
        assertEquals("M8", info.getModel());
        assertEquals("10.0.0.9", info.getIpAddress());
    }

    @Test
    public void rejectsAnotherSequenceOrABadNumber() {
        // Sequence 6 answering request 5, with the last field missing, must give -8013; error
        // keeps the last value, so the next call must overwrite it.
        reply("AB12CD34@x", "DEV_INFO_ACK=6;0;AB12CD34@x;Front;M8;1.0.2;3;1");
        assertEquals(-8013, error);
        reply("AB12CD34@x", "DEV_INFO_ACK=5;0;AB12CD34@x;Front;M8;1.0.2;x;1");
        assertEquals(-8123, error);
    }
}

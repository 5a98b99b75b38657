/*
 * Exercises the SDK's device table alone: two bells are added, one is renamed, the list is read
 * back, and deleting an unknown uid returns false.
 */
package com.rallaria.linkbell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LinkBellApplication.class)
public class LinkBellSdkTest {

    @Test
    public void keepsTheHostsCamerasInTheDeviceTable() throws Exception {
        LinkBellSdk sdk = LinkBellSdk.getInstance();
        com.dortevex.life.Start.field(LinkBellSdk.class, "binder").set(sdk, null); // no service in this process
        sdk.addDeviceToDevList("AB12CD34@x", "Front", "pw1", "lock7");
        sdk.addDeviceToDevList("BC23DE45@x", "Back", "pw2", null);
        sdk.changeDevNameInDevList("AB12CD34@x", "Gate");

        List<LinkBellSdk.DeviceItemInfo> list = sdk.getDeviceList();
        assertEquals(2, list.size());
        // The later-added bell comes first, so the renamed one is at index 1, still holding its
        // password and lock id; the second bell was added with a null lock.
        assertEquals("BC23DE45@x", list.get(0).mUid);
        assertEquals("Gate", list.get(1).mDevName);
        assertEquals("pw1", list.get(1).mPassword);
        assertEquals("lock7", list.get(1).mLockId);
        assertFalse(sdk.deleteDevice("XX00@x"));
    }
}

/*
 * Unit tests for DeviceUtil's lookups over the device descriptions, which are loaded from the
 * devices XML resource before each test, and for how Device works out its udid. They check that
 * model lookups ignore case and fall back to null or the default icon for unknown models. They
 * also check how service properties are found and whether they are readable or writable, how a
 * device's access point SSID is recognised and turned into a udid, and that an explicitly set udid
 * takes priority over the jid.
 */
package com.dortevex.life.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.dortevex.life.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {

    private Context mContext;

    @Before
    public void load() {
        mContext = RuntimeEnvironment.getApplication();
        // Each test starts from a fresh load of R.xml.devices, so every description comes from
        // that file.
        DeviceUtil.loadConfig(mContext, R.xml.devices);
    }

    @Test
    public void describesModelsIgnoringCase() {
        Bundle plug = DeviceUtil.getDeviceDescription("JD-PMET01");
        assertEquals("plug", plug.getString("type"));
        String[] actions = mContext.getResources().getStringArray(plug.getInt("timerActions"));
        // timerActions and timerLabels hold array resource ids, and each action has a matching
        // label, so the two arrays have the same length.
        assertEquals(mContext.getResources().getStringArray(plug.getInt("timerLabels")).length, actions.length);
        assertEquals(6, mContext.getResources().getStringArray(
                DeviceUtil.getDeviceDescription("jd-ltswh01").getInt("timerActions")).length);
        assertTrue(DeviceUtil.isSupportDevice("sps-913a"));
        assertNull(DeviceUtil.getDeviceDescription("nope"));
        assertNull(DeviceUtil.getDeviceName(null));
        // Unknown models get the default icon rather than null.
        assertEquals(R.drawable.ic_device_default, DeviceUtil.getDeviceIcon("nope"));
        // the door bell overrides the camera type's icons
        assertEquals(R.drawable.ic_device_doorbell_online, DeviceUtil.getDeviceIcon("jd-dbl01"));
        // The two-argument form with false selects the offline icon.
        assertEquals(R.drawable.ic_device_camera_offline, DeviceUtil.getDeviceIcon("IPCAM", false));
        assertEquals(3, DeviceUtil.getDeviceInfos("Humidifier").size());
    }

    @Test
    public void searchesPropertiesByType() {
        // The result names the service and carries the service's own bundle plus a datas list of
        // values.
        Bundle on = DeviceUtil.searchServiceProperty("jd-l5c", "com.dortevex.life.on");
        assertEquals("light", on.getString("serviceName"));
        assertEquals("light", on.getBundle("service").getString("name"));
        List<Bundle> datas = on.getParcelableArrayList("datas");
        assertEquals("true", datas.get(0).getString("value"));
        Bundle mode = (Bundle) DeviceUtil.searchServicePropertys("jd-dlrj45", "com.dortevex.life.mode").get(0);
        assertEquals("3", ((Bundle) mode.getParcelableArrayList("datas").get(0)).getString("value"));
        // jd-ctn91 has no on property, yet its cSta type is writable.
        assertNull(DeviceUtil.searchServiceProperty("jd-ctn91", "com.dortevex.life.on"));
        assertTrue(DeviceUtil.hasWriteablePropertyType("jd-ctn91", "com.dortevex.life.cSta"));
        // PIR1's on property is readable but not writable, while IPCAM's is not readable at all.
        assertFalse(DeviceUtil.hasWriteablePropertyType("PIR1", "com.dortevex.life.on"));
        assertTrue(DeviceUtil.hasReabchablePropertyType("pir1", "com.dortevex.life.on"));
        assertFalse(DeviceUtil.hasReabchablePropertyType("IPCAM", "com.dortevex.life.on"));
    }

    @Test
    public void accessPoints() {
        assertTrue(DeviceUtil.isNewDevice("JDplug_abc123"));
        assertFalse(DeviceUtil.isNewDevice("HomeWiFi"));
        // The udid is the part after the underscore: JDplug_abc123 gives abc123.
        assertEquals("abc123", DeviceUtil.getUDID("JDplug_abc123"));
    }

    @Test
    public void udidFallsBackToJidLocalpart() {
        Device device = new Device();
        device.setJid("abc@localhost/IoT");
        // With no udid set, the jid's local part is used: abc@localhost/IoT gives abc, dropping
        // the host and the resource.
        assertEquals("abc", device.getUDID());
        device.setUDID("xyz");
        assertEquals("xyz", device.getUDID());
    }
}

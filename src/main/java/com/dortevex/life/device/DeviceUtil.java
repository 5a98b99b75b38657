package com.dortevex.life.device;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.dortevex.life.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static view of the device catalogue (res/xml/devices.xml). A {@code <type>} element holds the
 * attributes and services its {@code <device>} models share; a device's own attributes win.
 * Attributes become Bundle entries: resource references as int ids, "widget" as the id of the
 * layout it names, everything else as strings. Models are matched ignoring case.
 */
public class DeviceUtil {

    /** Unconfigured devices open an access point "JD..._udid". */
    private static final String AP_PREFIX = "JD";

    private static final Map<String, Bundle> DEVICES = new LinkedHashMap<String, Bundle>();

    public static void loadConfig(Context context, int xmlRes) {
        XmlResourceParser p = context.getResources().getXml(xmlRes);
        try {
            Bundle type = null, service = null;
            ArrayList<Bundle> services = null, propertys = null, datas = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                Bundle b = attributes(context, p);
                switch (p.getName()) {
                    case "type":
                        type = b;
                        type.putParcelableArrayList("services", services = new ArrayList<Bundle>());
                        break;
                    case "device":
                        Bundle device = new Bundle(type);
                        device.putAll(b);
                        DEVICES.put(key(device.getString("model")), device);
                        break;
                    case "service":
                        service = new Bundle(b);
                        b.putParcelableArrayList("propertys", propertys = new ArrayList<Bundle>());
                        services.add(b);
                        break;
                    case "property":
                        b.putString("serviceName", service.getString("name"));
                        b.putBundle("service", service);
                        b.putParcelableArrayList("datas", datas = new ArrayList<Bundle>());
                        propertys.add(b);
                        break;
                    case "data":
                        datas.add(b);
                        break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad device catalogue", e);
        } finally {
            p.close();
        }
    }

    private static Bundle attributes(Context context, XmlResourceParser p) {
        Bundle b = new Bundle();
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String name = p.getAttributeName(i);
            int res = p.getAttributeResourceValue(i, 0);
            if (res != 0) {
                b.putInt(name, res);
            } else if (name.equals("widget")) {
                b.putInt(name, context.getResources().getIdentifier(p.getAttributeValue(i),
                        "layout", context.getPackageName()));
            } else {
                b.putString(name, p.getAttributeValue(i));
            }
        }
        return b;
    }

    private static String key(String model) {
        return model == null ? null : model.toLowerCase(Locale.US);
    }

    /**
     * Keys: model, type, name, icon, iconOffline, widget, timerActions, timerLabels and services;
     * null for a model the catalogue does not know.
     */
    public static Bundle getDeviceDescription(String model) {
        return model == null ? null : DEVICES.get(key(model));
    }

    public static List<Bundle> getDeviceInfos(String type) {
        List<Bundle> infos = new ArrayList<Bundle>();
        for (Bundle device : DEVICES.values()) {
            if (device.getString("type").equalsIgnoreCase(type)) {
                infos.add(device);
            }
        }
        return infos;
    }

    public static boolean isSupportDevice(String model) {
        return getDeviceDescription(model) != null;
    }

    public static String getDeviceName(String model) {
        Bundle device = getDeviceDescription(model);
        return device == null ? null : device.getString("name");
    }

    public static int getDeviceIcon(String model) {
        return getDeviceIcon(model, true);
    }

    public static int getDeviceIcon(String model, boolean online) {
        Bundle device = getDeviceDescription(model);
        return device == null ? R.drawable.ic_device_default : device.getInt(online ? "icon" : "iconOffline");
    }

    /**
     * Every property of the model whose propertyType matches, in catalogue order; each carries
     * serviceName and a service Bundle {name, description, serviceType}.
     */
    public static List<Bundle> searchServicePropertys(String model, String propertyType) {
        List<Bundle> found = new ArrayList<Bundle>();
        Bundle device = getDeviceDescription(model);
        if (device != null) {
            for (Bundle service : device.<Bundle>getParcelableArrayList("services")) {
                for (Bundle property : service.<Bundle>getParcelableArrayList("propertys")) {
                    if (propertyType.equals(property.getString("propertyType"))) {
                        found.add(property);
                    }
                }
            }
        }
        return found;
    }

    public static Bundle searchServiceProperty(String model, String propertyType) {
        List<Bundle> found = searchServicePropertys(model, propertyType);
        return found.isEmpty() ? null : found.get(0);
    }

    /** True when a property of this type can be read (permission readonly or readwrite). */
    public static boolean hasReabchablePropertyType(String model, String propertyType) {
        for (Bundle property : searchServicePropertys(model, propertyType)) {
            if (property.getString("permission").startsWith("read")) {
                return true;
            }
        }
        return false;
    }

    /** True when a property of this type can be set (any permission but readonly). */
    public static boolean hasWriteablePropertyType(String model, String propertyType) {
        for (Bundle property : searchServicePropertys(model, propertyType)) {
            if (!"readonly".equals(property.getString("permission"))) {
                return true;
            }
        }
        return false;
    }

    /** An access point named "JD..." is an unconfigured device. */
    public static boolean isNewDevice(String ssid) {
        return ssid != null && ssid.startsWith(AP_PREFIX);
    }

    /** The udid a device access point carries after its first "_". */
    public static String getUDID(String apSsid) {
        return apSsid.substring(apSsid.indexOf('_') + 1);
    }
}

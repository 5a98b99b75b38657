/*
 * Adds mDNS discovery to the one-step Wi-Fi configuration manager: JmDNS watches two service types
 * and reports devices to a single listener. A newly seen service is first asked to resolve; once
 * resolved, it is parsed into a DeviceInfo and passed to onDeviceFound. A removed service is
 * parsed the same way and passed to onDeviceLost. startBonjour creates the JmDNS instance lazily,
 * and stopBonjour removes both listeners, closes the instance and clears it so a later start
 * builds a new one.
 */
package com.dortevex.life.videogo;

import android.content.Context;

import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.hikvision.wifi.configuration.DeviceInfo.DevceState;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class VideogoSmartConfig extends OneStepWifiConfigurationManager {
    private JmDNS jmDNS;
    private static final String HTTP_TYPE = "_http._tcp.local.";
    private static final String SMART_TYPE = "_smart._tcp.local.";

    public VideogoSmartConfig(Context context, String maskIpAddress) {
        super(context, maskIpAddress);
    }

    DeviceDiscoveryListener discoveryListener = null;

    public void setDeviceDiscoveryListener(DeviceDiscoveryListener listener) {
        discoveryListener = listener;
    }

    private ServiceListener mServiceListener = new ServiceListener() {
        public void serviceResolved(ServiceEvent ev) {
            ev.getDNS().getServiceInfo(ev.getType(), ev.getName());
            DeviceInfo devInfo = parseServiceEvent(ev);
            if (discoveryListener != null)
                discoveryListener.onDeviceFound(devInfo);
        }

        public void serviceRemoved(ServiceEvent ev) {
            ev.getDNS().getServiceInfo(ev.getType(), ev.getName());
            DeviceInfo devInfo = parseServiceEvent(ev);
            if (discoveryListener != null)
                discoveryListener.onDeviceLost(devInfo);
        }

        public void serviceAdded(ServiceEvent event) {
            // Added events carry no address yet; requesting resolution leads to serviceResolved
            // once the details arrive.
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }
    };

    public void startBonjour() {
        try {
            if (jmDNS == null) {
                jmDNS = JmDNS.create();
            }
            jmDNS.addServiceListener(HTTP_TYPE, mServiceListener);
            jmDNS.addServiceListener(SMART_TYPE, mServiceListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopBonjour() {
        if (jmDNS != null) {
            jmDNS.removeServiceListener(HTTP_TYPE, mServiceListener);
            jmDNS.removeServiceListener(SMART_TYPE, mServiceListener);
            try {
                jmDNS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmDNS = null;
        }
    }

    public void startSmartBonjour() {

    }

    public void stopSmartBonjour() {

    }

    /**
     * Name, port and IP come from the event; the other fields come from the name split on "&", so
     * "Cam&C6&123456&WIFI" gives type C6, serial 123456 and state WIFI. Missing parts leave those
     * fields unset.
     */
    private DeviceInfo parseServiceEvent(ServiceEvent ev) {
        ServiceInfo serviceInfo = ev.getInfo();
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setName(ev.getName());
        devInfo.setPort(serviceInfo.getPort());
        devInfo.setIp(serviceInfo.getHostAddress());
        String[] array = ev.getName().split("&");
        if (array.length >= 2) {
            devInfo.setType(array[1]);
        }
        if (array.length >= 3) {
            devInfo.setSerialNo(array[2]);
        }
        if (array.length >= 4) {
            devInfo.setState(getState(array[3]));
        }
        return devInfo;
    }

    /**
     * Matching ignores letter case; ALARMREPORT maps to REPORT, and any unrecognised text falls
     * back to NOTH.
     */
    private DevceState getState(String string) {
        DevceState state = DevceState.NOTH;
        if (string.equalsIgnoreCase("NOTH")) {
            state = DevceState.NOTH;
        } else if (string.equalsIgnoreCase("WIFI")) {
            state = DevceState.WIFI;
        } else if (string.equalsIgnoreCase("PLAT")) {
            state = DevceState.PLAT;
        } else if (string.equalsIgnoreCase("ALARMREPORT")) {
            state = DevceState.REPORT;
        }
        return state;
    }
}

/*
 * Holds a device's Wi-Fi station settings as an IoTService named "station". The setters store the
 * SSID and password in local fields and also in the service's string values through putString.
 * parseValue copies ssid, password and a numeric status back out of a received service.
 */
package com.dortevex.life.iot;

import org.jivesoftware.smack.XMPPConnection;

public class Station extends IoTService {
    private static final String NAME = "station";
    private static final String NAMESPACE = "http://wwww.dortevex.com.cn/station";
    public Station() {
        super(NAME);
    }

    public Station(String jid) {
        super(NAME, jid);
    }

    public Station(String jid, XMPPConnection connection) {
        super(NAME, jid, connection);
    }

    /**
     * The order matches the integer codes decoded in parseValue, from 0 for IDLE to 5 for GOT_IP.
     */
    enum Status {
        IDLE,
        CONNECTING,
        WRONG_PASSWORD,
        NO_AP_FOUND,
        CONNECT_FAIL,
        GOT_IP
    }

    private Status status;
    private static final String SSID = "ssid";
    private String mSSID;
    private static final String PASSWORD = "password";
    private String mPassword;
    private static final String STATUS = "status";

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
        putString(SSID, ssid);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
        putString(PASSWORD, password);
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public void parseValue(IoTService config) {
        mSSID = config.getString(SSID);
        mPassword = config.getString(PASSWORD);
        int s = config.getInt(STATUS);
        switch (s) {
            case 0:
                status = Status.IDLE;
                break;
            case 1:
                status = Status.CONNECTING;
                break;
            case 2:
                status = Status.WRONG_PASSWORD;
                break;
            case 3:
                status = Status.NO_AP_FOUND;
                break;
            case 4:
                status = Status.CONNECT_FAIL;
                break;
            case 5:
                status = Status.GOT_IP;
                break;
        }
    }
}

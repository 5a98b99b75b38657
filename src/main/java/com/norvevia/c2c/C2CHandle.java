package com.norvevia.c2c;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public final class C2CHandle {
    static {
        // Loaded when the class is initialized, before any native method can run. If the library
        // cannot be loaded, class initialization fails with UnsatisfiedLinkError and later uses of
        // the class fail as well.
        System.loadLibrary("ntil-android-c2c");
    }
    private static final String LOG_TAG = C2CHandle.class.getSimpleName();
    /**
     * Holds the single instance, created lazily by getInstance. The constructor is private, so
     * there is no other way to get one.
     */
    private static C2CHandle c2cHandle = null;
    private MediaStreamCallback mMediaStreamCallback;
    private StreamCommandCallback mStreamCommandCallback;
    private StreamStateCallback mStreamStateCallback;
    private ProtocolMessageCallback mProtocolMessageCallback;
    private boolean mLogEnabled;
    private boolean mUseVersion2 = false;
    private boolean mLocalAuthenticationEnabled;

    private C2CHandle()
    {
    }

    /**
     * Copy-on-write: every add or remove copies the backing array, while iteration reads a
     * snapshot. The dispatch loops therefore never throw ConcurrentModificationException, and a
     * listener added or removed during dispatch is not seen by a loop already running. Because
     * this is a set, adding an equal listener twice keeps one entry, so it is called once per
     * event.
     */
    private CopyOnWriteArraySet<C2CListener> listenerSet = new CopyOnWriteArraySet<C2CListener>();

    /**
     * Add C2C listener.
     *
     * @param listener
     */
    public synchronized void addListener(C2CListener listener) {
        // A listener already present, by equals, is not added a second time.
        listenerSet.add(listener);
    }

    /**
     * Check this C2C listener was added to this {@link C2CHandle} or not.
     * <p>
     * If the listener was added, it will return true, otherwise it returns false.
     *
     * @param listener
     *            which you want to check.
     * @return if the listener was added, it will return true, otherwise it
     *         returns false.
     */
    public synchronized boolean isAddedListener(C2CListener listener) {
        return listenerSet.contains(listener);
    }

    /**
     * Remove C2C listener if the listener was added to this {@link C2CHandle}.
     * If the listener wasn't add on it, this method will do nothing.
     *
     * @param listener
     *            which you want to be removed.
     */
    public synchronized void removeListener(C2CListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Java-side version constants, returned by getModuleVersion and logged by getInstance.
     * getSDKVersion asks the native library instead, so the two are independent and can differ.
     */
    public static final String VERSION = "2.2.3";
    public final static int BUILD = 2230000;
    public final static int DEV_CODE = 1609051;

    /**
     * Get instance of C2C handler.
     *
     * @return instance of C2C
     */
    public static C2CHandle getInstance() {

        if (c2cHandle == null) {
            // This version line calls Log directly, so it is printed regardless of setLogEnabled.
            // It appears only when the instance is first created.
            Log.i(LOG_TAG, "Version is "+VERSION + ", Build " + BUILD + ", DEV_CODE "+ DEV_CODE);
            c2cHandle = new C2CHandle();
        }
        return c2cHandle;
    }

    /**
     * Used to get detail version of C2C SDK
     *
     * @return
     */
    private native String getVersionString();

    /**
     * Return C2C SDK version string
     *
     * @return version string
     */
    public String getSDKVersion() {
        return getVersionString();
    }

    @Deprecated
    public String getModuleVersion() {
        return C2CHandle.VERSION;
    }

    /**
     * Get the maximum number of supported media lines.
     *
     * @return the maximum number of media lines
     */
    public native int getMaxSupportedMediaLine();

    /**
     * Initialize without server, account and password.
     *
     * @return the native result code
     */
    public int initialize() {
        // Passes empty strings, not null, for all three native arguments.
        int return_value = _initialize("", "", "");
        logInfo(String.format("initialize without parameters, return = %d", return_value));
        return return_value;
    }

    /**
     * Initialize with server, account and password.
     *
     * @param server
     *            : the connect server
     *
     * @param account
     *            account for register
     *
     * @param password
     *            account's password.
     *
     * @return the native result code
     * @see C2CHandle#deInitialize()
     */
    public int initialize(String server, String account, String password) {
        int return_value = _initialize(server, account, password);
        // The password is never written to the log; only *** appears. Nothing is logged at all
        // unless logging is enabled.
        logInfo(String.format("initialize, return = %d, server = %s, account = %s, password = ***",
                return_value, server, account));
        return return_value;
    }

    /**
     * See {@link #initialize(C2CInitInfo)}
     */
    @Deprecated
    public int initialize2(C2CInitInfo info) {
        // Behaves exactly like initialize(C2CInitInfo), including its null checks.
        return initialize(info);
    }

    /**
     * Initialize with the given information.
     *
     * @param info
     *            : the information for initialize C2C module, must not be null and must hold a
     *            {@link C2CAVBufferSetup}.
     * @return the native result code
     * @see C2CInitInfo
     */
    public int initialize(C2CInitInfo info) {
        // Both checks run before the native call, so _initialize2 never receives a null info or a
        // null buffer setup.
        if (info == null) {
            throw new NullPointerException("C2CInitInfo could not is null");
        }
        C2CAVBufferSetup avBufferSetup = info.avBufferSetup;
        if (avBufferSetup == null) {
            throw new NullPointerException("C2CAVBufferSetup could not is null");
        }
        int return_value = _initialize2(info);
        // The summary is built from getters after the native call has returned.
        logInfo("initialized" +
                ", return = " + return_value +
                "\n>> max line = " + info.getMaxLine() +
                "\n>> server = " + info.serverAddr +
                "\n>> account = " + info.regAccount +
                "\n>> password = ***" +
                "\n>> max video frames = " + avBufferSetup.getMaxVideoFrames() +
                ", max video size = " + avBufferSetup.getMaxVideoSize() +
                "\n>> max audio frames = " + avBufferSetup.getMaxAudioFrames() +
                ", max audio size = " + avBufferSetup.getMaxAudioSize());
        return return_value;
    }

    /**
     * De-initialize the C2C module.
     *
     * @return the native result code
     * @see C2CHandle#initialize(String, String, String)
     */
    public int deInitialize() {
        int return_value = _deInitialize();
        logInfo("deInitialized, return = " + return_value);
        return return_value;
    }

    /**
     * To register with service provider.
     *
     * @param service
     *            : the connect server
     *
     * @param acc
     *            login account
     *
     * @param pwd
     *            login password
     * @return the native result code
     * @see C2CHandle#startRegisterProcess(String, String, String, String)
     */
    public int startRegisterProcess(String service, String acc, String pwd) {
        int return_value = _startRegisterProcess(service, acc, pwd);
        logInfo("start register process, server = " + service + ", account = " + acc +
                ", password = ***");
        return return_value;
    }

    /**
     * To register with service provider.
     *
     * @param service
     *            : the connect server
     *
     * @param acc
     *            login account
     *
     * @param pwd
     *            login password
     *
     * @param memo
     *            the registration token
     *
     * @return the native result code
     * @see C2CHandle#startRegisterProcess(String, String, String)
     */
    public int startRegisterProcess(String service, String acc, String pwd, String memo) {
        int return_value = _startRegisterProcess2(service, acc, pwd, memo);
        logInfo("start register process, server = " + service + ", account = " + acc +
                ", password = ***, token = " + memo);
        return return_value;
    }

    /**
     * To disconnected from service provider.
     *
     * @return
     * @see C2CHandle#startRegisterProcess(String, String, String)
     */
    public int startLogoutProcess() {
        int return_value = _startLogoutProcess();
        logInfo("startLogoutProcess");
        return return_value;
    }

    /**
     * Whether register finished.
     *
     * @return whether register finished.
     */
    public native boolean isRegistrationDone();

    /*************************** Audio and Video *****************************/
    /**
     * I frame type.
     */
    public static final int FRAME_TYPE_I = 1;

    /**
     * P frame type.
     */
    public static final int FRAME_TYPE_P = 0;

    /**
     * IDR frame type.
     */
    public static final int FRAME_TYPE_IDR = 2;

    /**
     * Payload type of G711_U.
     */
    @Deprecated
    public static final int G711_U = 0;

    /**
     * Payload type of ADPCM.
     */
    @Deprecated
    public static final int ADPCM = 5;

    /**
     * Payload type of PCM_8K.
     */
    @Deprecated
    public static final int PCM_8K = 4;

    /**
     * Payload type of ADPCM_11K.
     */
    @Deprecated
    public static final int ADPCM_11K = 10;

    /**
     * Payload type of ADPCM_16K.
     */
    @Deprecated
    public static final int ADPCM_16K = 11;

    /**
     * Payload type of PCM_11K.
     */
    @Deprecated
    public static final int PCM_11K = 6;

    /**
     * Payload type of PCM_16K.
     */
    @Deprecated
    public static final int PCM_16K = 7;

    /**
     * Payload type of G711_A.
     */
    @Deprecated
    public static final int G711_A = 8;

    /**
     * Payload type of G711_16.
     */
    @Deprecated
    public static final int G711_16 = 9;

    /**
     * Payload type of G729.
     */
    @Deprecated
    public static final int G729 = 18;

    /**
     * Payload type of H263.
     */
    @Deprecated
    public static final int H263 = 34;

    /**
     * Payload type of H264.
     */
    @Deprecated
    public static final int H264 = 35;

    /**
     * Payload type of MPEG4.
     */
    @Deprecated
    public static final int MPEG4 = 30;

    /**
     * Payload type of AAC.
     */
    @Deprecated
    public static final int AAC = 96;

    /**
     * Payload type of JPG.
     */
    @Deprecated
    public static final int JPG = 26;

    /**
     * Payload type of JPEG.
     */
    @Deprecated
    public static final int JPEG = 26;

    /**
     * Enable the CSBC library.
     */
    public void enableCSBCLib() {
        _enableCSBCLib();
    }

    /*************************** The advanced transmission *****************************/

    /**
     * Set the fast connection preferred flag.
     *
     * @param enable indicate to set fast connection preferred flag, while true means set on
     * @return the native result code
     */
    public native int setFastConnection (boolean enable);

    /**
     * Set the underlying socket buffer size.
     *
     * @param bufferSize the socket buffer size
     *
     * @return the native result code
     */
    public native int setDefaultSocketBufferSize(int bufferSize);

    /**
     * To enable or disable the low bandwidth mode of a media line.
     *
     * @param mediaLine the media line id
     * @param enable enable flag
     *
     * @return the native result code
     */
    public native int setLowBandwidthMode(int mediaLine, boolean enable);

    /**
     * To set the packet loss event trigger duration.
     *
     * @param warnDuration the packet loss event warning duration
     *
     * @return the native result code
     */
    public native int setPacketLossEventTriggerDuration (int warnDuration);

    /**
     * If you want set up relay session first, you must set
     * true, or you need to set false.
     *
     * @param enable
     *            : true mean set up relay session first.
     * @return the native result code
     */
    public native int setTcpRelayFirst(boolean enable);

    /**
     * Reset the media buffer of the given media line.
     *
     * @param mediaLine the media line id
     */
    public native void mediaBufferReset(int mediaLine);

    /*********************** Call-flow ********************************/

    /**
     * Use the version 2 native methods for
     * {@link #sendCommandByProtocol(String, String, String, String)} and
     * {@link #sendCommandByProtocolViaConnection(int, String)}.
     */
    public void enableVersion2() {
        // The Java flag and the native switch are set together. The flag drives the routing in
        // sendCommandByProtocol and in sendCommandByProtocolViaConnection.
        mUseVersion2 = true;
        _enableVersion2();
    }

    /**
     * Enable or disable local authentication.
     *
     * @see C2CHandle#setLocalAuthentication(String, String, int)
     * @param enable enable local authentication after set to true, otherwise disable it.
     */
    public void setLocalAuthenticationEnabled(boolean enable) {
        // The native state is changed first, then the value is cached.
        // isLocalAuthenticationEnabled reports this cached value and does not ask the native side,
        // so it reflects only calls made through this method or its deprecated alias.
        _enableLocalAuthentication(enable);
        mLocalAuthenticationEnabled = enable;
        logInfo("set local authentication enabled is " + enable);
    }

    /**
     * @see #setLocalAuthenticationEnabled(boolean)
     */
    @Deprecated
    public void enableLocalAuthentication(boolean enable) {
        // Same as setLocalAuthenticationEnabled, including the update of the cached flag.
        setLocalAuthenticationEnabled(enable);
    }

    /**
     * Check Is local authentication enabled.
     *
     * @return <b>true</b> while local authentication is enabled or false while disabled
     */
    public boolean isLocalAuthenticationEnabled() {
        return mLocalAuthenticationEnabled;
    }

    /**
     * Used to set local password for authentication.
     *
     * @param account local account who will be set
     * @param password password associate with account
     * @param authId the authentication id
     *
     * @return the native result code
     *
     * @see C2CHandle#isLocalAuthenticationEnabled()
     * @see C2CHandle#getAuthLevel(int)
     */
    public int setLocalAuthentication(String account, String password, int authId) {
        int result = _setLocalAuthentication(account, password, authId);
        logInfo("set local authentication" + ", return = " + result + ", account = " + account +
                ", password = ***, id = " + authId);
        return result;
    }

    /**
     * Be used to get the authentication level by given authentication id (auth-id)
     *
     * @param authId the authentication id
     * @return the authentication level
     */
    public int getAuthLevel(int authId) {
        return _getAuthLevel(authId);
    }

    /**
     * Generate password for UID.
     *
     * @param peerId the specified UID
     *
     * @return the password
     */
    public String getRegistrationPassword(String peerId) {
        String password = _getRegistrationPassword(peerId);
        logInfo("get registration password = ***, uid = " + peerId);
        return password;
    }

    /**
     * Generate UID by peerIdPrefix and domain.
     *
     * @param peerIdPrefix the UID prefix
     * @param domain the domain
     *
     * @return the UID
     */
    public String getRegistrationUID(String peerIdPrefix, String domain) {
        String uid = _getRegistrationUID(peerIdPrefix, domain);
        logInfo("get registration uid" + " = " + uid + ", suffix = " + peerIdPrefix + ", domain = "
                + domain);
        return uid;
    }

    /**
     * Query the transmission mode of the given media line.
     *
     * @param mediaLine the media line id
     * @return the transmission mode
     */
    public native int queryTransmissionMode(int mediaLine);

    /**
     * To stop all current media sessions.
     */
    public native void stopAllMediaSession();

    /**
     * To stop the specified media session.
     *
     * @param mediaLine the media line id
     */
    public native void stopMediaSession(int mediaLine);

    /**
     * To determine whether any media session is alive.
     *
     * @return true if any media session is alive
     */
    public native boolean isAnyMediaSessionAlive();

    /**
     * To determine whether the media session of the given media line is alive.
     *
     * @param mediaLine the media line id
     * @return true if the media session is alive
     */
    public native boolean isMediaSessionAlive(int mediaLine);

    /**
     * To accept current request.
     *
     * @param mediaLine the media line id of current session
     *
     * @return the native result code
     */
    public native int acceptCurrentRequest(int mediaLine);

    /**
     * To reject current request.
     *
     * @param mediaLine the media line id of current session
     *
     * @return the native result code
     */
    public native int rejectCurrentRequest(int mediaLine);

    /**
     * Release the socket control of the given media line.
     *
     * @param mediaLine the media line id
     *
     * @return the native result code
     */
    @Deprecated
    public native int releaseSocketControl(int mediaLine);

    /**
     * Same as {@link #sendCommandByProtocolViaConnection(int, String)}.
     */
    @Deprecated
    public int startGetResource(int mediaLine, String extension) {
        // Delegates, so it follows the same enableVersion2 routing as
        // sendCommandByProtocolViaConnection.
        return sendCommandByProtocolViaConnection(mediaLine, extension);
    }

    public native int getReferenceRandomString(int line, String buf, int max);

    /******************************* Notifications *******************************/

    /**
     * Set the notification.
     *
     * @param notifyId
     *            notification id
     * @param code
     *            notification code, must not be negative
     * @return the native result code
     */
    public int setNotification(String notifyId, String peerId, int code) {
        // Forwards with null user, password and appendix, which selects the plain native call.
        return setNotification(notifyId, peerId, null, null, code, null);
    }

    /**
     * Set the notification.
     *
     * @param notifyId
     *            notification id
     * @param code
     *            notification code, must not be negative
     * @param appendix
     *            notification appendix information
     * @return the native result code
     */
    public int setNotification(String notifyId, String peerId, int code, String appendix) {
        // Forwards with null user and password, which selects the appendix-only native call when
        // appendix is non-null.
        return setNotification(notifyId, peerId, null, null, code, appendix);
    }

    /**
     * Set the notification.
     *
     * @param notifyId
     *            notification id
     * @param code
     *            notification code, must not be negative
     * @param appendix
     *            notification appendix information
     * @param user
     *            the notification user name
     * @param password
     *            the notification password
     * @return the native result code
     */
    public int setNotification(String notifyId, String peerId, String user, String password, int code,
            String appendix) {
        // Checked in Java so that no native variant receives a null notifyId.
        if (notifyId == null) {
            throw new NullPointerException("'notifyId' can not be null");
        }

        // Zero is accepted; only negative codes are refused.
        if (code < 0) {
            throw new IllegalArgumentException("'code' can not be negative value");
        }

        // Picks the native variant from the optional values that are present. A null appendix
        // always selects the shortest call and drops user and password, even if they were given.
        // With an appendix, user and password are passed only when at least one of them is
        // non-null; if just one is set, the other is passed as null.
        if (appendix == null) {
            return _setNotification(notifyId, peerId, code);
        } else if (user == null && password == null) {
            return _setNotification2(notifyId, peerId, code, appendix);
        } else {
            return _setNotification3(notifyId, peerId, user, password, code, appendix);
        }
    }

    /**
     * Set the notification by provider.
     *
     * @param data the provider data, must not be null
     * @return the native result code
     */
    public int setNotificationByProvider(String data, int checksum) {
        // Only data is checked; checksum is passed through as given.
        if (data == null) {
            throw new NullPointerException("obj is null");
        }

        return _setNotificationByProvider(data, checksum);
    }

    /**
     * Set the C2C notification.
     *
     * @param notifyId
     *            notification id
     * @param peerId
     *            sender's id
     * @param code
     *            notification code, must not be negative
     * @return the native result code
     */
    public int setC2CNotification(String notifyId, String peerId, int code) {
        // Forwards with null user, password and appendix, which selects the plain native call.
        return setC2CNotification(notifyId, peerId, null, null, code, null);
    }

    /**
     * Set the C2C notification.
     *
     * @param notifyId
     *            notification id
     * @param peerId
     *            sender's id
     * @param code
     *            notification code, must not be negative
     * @param appendix
     *            append info
     * @return the native result code
     */
    public int setC2CNotification(String notifyId, String peerId, int code, String appendix) {
        // Forwards with null user and password, which selects the appendix-only native call when
        // appendix is non-null.
        return setC2CNotification(notifyId, peerId, null, null, code, appendix);
    }

    /**
     * Set the C2C notification.
     *
     * @param notifyId
     *            notification id
     * @param appendix
     *            notification appendix information
     * @param user
     *            the notification user name
     * @param password
     *            the notification password
     * @return the native result code
     */
    public int setC2CNotification(String notifyId, String peerId, String user, String password,
            int code, String appendix) {
        if (notifyId == null) {
            throw new NullPointerException("'notifyId' can not be null");
        }

        if (code < 0) {
            throw new IllegalArgumentException("'code' can not be negative value");
        }

        // Same selection as setNotification. No appendix means the three-argument call, whatever
        // user and password hold. An appendix with both credentials null means the appendix-only
        // call. Anything else means the full call.
        if (appendix == null) {
            return _setC2CNotification(notifyId, peerId, code);
        } else if (user == null && password == null) {
            return _setC2CNotification2(notifyId, peerId, code, appendix);
        } else {
            return _setC2CNotification3(notifyId, peerId, user, password, code, appendix);
        }
    }

    /**
     * To refresh the register process.
     *
     * @return the native result code
     *
     * @see C2CHandle#startRegisterProcess(String, String, String)
     */
    public int refreshRegisterProcess() {
        return _refreshRegisterProcess();
    }

    /**
     * To redo registration.
     *
     * @return the native result code
     */
    public native int redoRegistration();

    /**
     * Query the notification.
     *
     * @return the native result code
     */
    public int queryNotification(String host, String sender) {
        return _queryNotification(host, sender);
    }

    /**
     * To reset all notifications.
     *
     * @return the native result code
     */
    public int resetAllNotification() {
        return _resetAllNotification();
    }

    /**
     * Send alert message.
     *
     * @param targetTitled target UID indicate the destination receiver
     * @param messageType the sending message type
     * @param customInfo custom defined information
     *
     * @return the native result code
     */
    public native int sendAlert(String targetTitled, int messageType, String customInfo);

    /**
     * Send a notification to the designated user.
     *
     * @return the native result code
     */
    public int sendNotification2DesignatedUser(String peerId, String obj, int port,
            String appended) {
        return _sendNotification2DesignatedUser(peerId, obj, port, appended);
    }

    /************************** Commands ****************************/

    /**
     * Initial session.
     * @param remoteController indicate the remote controller
     * @param callerAccount the caller account
     * @param callerPassword the caller password
     * @return the native result code
     */
    public int startConnection(String remoteController, String callerAccount,
            String callerPassword) {
        // Defaults to a null call message and no enforced relay.
        return startConnection(remoteController, callerAccount, callerPassword, null, false);
    }

    /**
     * Initialize the new session with specified controller.
     *
     * @param remoteController indicate the remote controller
     * @param callerAccount the caller account
     * @param callerPassword the caller password
     * @param callMsg the additional information for caller
     * @return the native result code
     */
    public int startConnection(String remoteController, String callerAccount,
            String callerPassword, String callMsg) {
        return startConnection(remoteController, callerAccount, callerPassword, callMsg, false);
    }

    /**
     * Initial session.
     * @param remoteController indicate the remote controller
     * @param callerAccount the caller account
     * @param callerPassword the caller password
     * @param callMsg the additional information for caller
     * @param enforceRelay the flag of connect using relay.
     *
     * @return the native result code
     */
    public int startConnection(String remoteController, String callerAccount,
            String callerPassword, String callMsg, boolean enforceRelay) {
        int return_value;
        // enforceRelay selects a separate native entry point; the other arguments are passed the
        // same way in both branches.
        if (enforceRelay) {
            return_value = _startConnectionEnforceRelay(remoteController, callerAccount,
                    callerPassword, callMsg);
            logInfo(
                    "start connection enforce relay"
                            + "\n>> return = " + return_value
                            + "\n>> peerId = " + remoteController
                            + "\n>> account = " + callerAccount
                            + "\n>> password = ***"
                            + "\n>> message = " + callMsg);
            return return_value;
        } else {
            return_value = _startConnection(remoteController, callerAccount, callerPassword,
                    callMsg);
            logInfo(
                    "start connection"
                            + "\n>> return = " + return_value
                            + "\n>> peerId = " + remoteController
                            + "\n>> authAccount = " + callerAccount
                            + "\n>> authPassword = ***"
                            + "\n>> callMsg = " + callMsg);
            return return_value;
        }
    }

    /**
     * Same as {@link #startConnection(String, String, String, String)} with the call message "p=2;".
     */
    @Deprecated
    public int prepareGetResource(String remoteController, String callerAccount,
            String callerPassword) {
        // Equivalent to startConnection with this fixed call message and no enforced relay.
        return startConnection(remoteController, callerAccount, callerPassword, "p=2;");
    }

    /**
     * Terminate current session.
     *
     * @param mediaLine the media line id
     *
     * @return the native result code
     */
    public int terminateConnection(int mediaLine) {
        int return_value = _terminateConnection(mediaLine);
        logInfo("terminate connection" + ", return = " + return_value + ", lineId = " + mediaLine);
        return return_value;
    }

    /**
     * Send command with byte array, using peer UID.
     *
     * @param remoteController indicate the remote controller
     * @param callerAccount the caller account
     * @param callerPassword the caller password
     * @param commandStructure the command data type
     * @param commandMessage the command message
     * @param commandLength the command length
     *
     * @return the native result code
     */
    @Deprecated
    public int sendCommandByProtocol(String remoteController, String callerAccount,
            String callerPassword, int commandStructure, byte[] commandMessage, int commandLength) {
        return sendCommandByProtocol_ByteArgs(remoteController, callerAccount, callerPassword,
                commandStructure, commandMessage, commandLength);
    }

    /**
     * Send command with string, using peer UID.
     *
     * @param remoteController indicate the remote controller
     * @param callerAccount the caller account
     * @param callerPassword the caller password
     * @param commandMessage the command message
     *
     * @return the native result code
     */
    public int sendCommandByProtocol(String remoteController, String callerAccount,
            String callerPassword, String commandMessage) {
        // Routing depends on enableVersion2. Once that has been called, the newer native entry
        // point is used; otherwise the older string variant is. Nothing in this class sets
        // mUseVersion2 back to false, so the choice holds for the rest of the instance's life.
        return mUseVersion2 ? _sendCommandByProtocol(remoteController, callerAccount,
                callerPassword, commandMessage)
                : sendCommandByProtocol_StringArgs(remoteController, callerAccount, callerPassword,
                        commandMessage);
    }

    /**
     * Send command with byte array, using the established line.
     *
     * @param lineId the media line id of the session
     * @param commandStructure the command data type
     * @param commandMessage the command message
     * @param commandLength the command length
     *
     * @return the native result code
     */
    @Deprecated
    public int sendCommandByProtocolViaConnection(int lineId, int commandStructure,
            byte[] commandMessage, int commandLength) {
        return sendCommandByProtocolViaConnection_ByteArgs(lineId, commandStructure, commandMessage,
                commandLength);
    }

    /**
     * Send command with string, using the established line.
     *
     * @param lineId the media line id of the session
     * @param commandMessage the command message
     *
     * @return the native result code
     */
    public int sendCommandByProtocolViaConnection(int lineId, String commandMessage) {
        return mUseVersion2 ? _sendCommandByProtocolViaConnection(lineId, commandMessage)
                : sendCommandByProtocolViaConnection_StringArgs(lineId, commandMessage);
    }

    /**
     * Using byte array to send with RTP command channel.
     *
     * @param commandStructure the command data type
     * @param commandMessage the command message
     * @param commandLength the command length
     * @return the native result code
     */
    @Deprecated
    public int sendCommandByRtp(int lineId, int commandStructure, byte[] commandMessage,
            int commandLength) {
        return sendCommandByRtp_ByteArgs(lineId, commandStructure, commandMessage,
                commandLength);
    }

    @Deprecated
    public int sendCommandByRtp(int lineId, String tag, String commandMessage) {
        return sendCommandByRtp_StringArgs(lineId, tag, commandMessage);
    }

    /**
     * Send command over the RTP command channel.
     *
     * @param lineId the media line id of the session
     * @param commandHeader the command header
     * @param commandMessage the command message
     *
     * @return the native result code
     */
    public int sendCommandByRtp(int lineId, String commandHeader, String commandMessage,
            boolean dropped) {
        return _sendCommandByRtp(lineId, commandHeader, commandMessage, dropped);
    }

    /**
     * Dispatches a command object by two numbers. getChannel() picks the route: 1 is RTP on a
     * line, 2 is the protocol addressed by peer id and login, and 3 is the protocol over an
     * established line. getCommandStructure() picks a string (1) or a byte array (2). The instance
     * types must agree with those numbers: channel 1 expects an RTPChannel and channels 2 and 3 a
     * ProtocolChannel; structure 1 expects a StringCommand and structure 2 a ByteArrayCommand. Any
     * other number throws IllegalArgumentException.
     */
    @Deprecated
    public int sendCommand(C2CChannel c2cChannel, C2CCommand c2cCommand){

        int return_value = 0;

        RTPChannel c2cRTPChannel = null;
        ProtocolChannel c2cPChannel = null;
        // A null channel matches neither instanceof test, so it ends in the ClassCastException
        // below.
        if(c2cChannel instanceof RTPChannel){
            c2cRTPChannel = (RTPChannel) c2cChannel;
        }else if (c2cChannel instanceof ProtocolChannel) {
            c2cPChannel = (ProtocolChannel) c2cChannel;
        }else{
            throw new ClassCastException("Could not find \"Channel\" class, you must implement the \"Channel\" class.");
        }

        StringCommand stringCommand = null;
        ByteArrayCommand byteArrayCommand = null;
        // Likewise, a null command ends in the ClassCastException below.
        if(c2cCommand instanceof StringCommand){
            stringCommand = (StringCommand) c2cCommand;
        }else if (c2cCommand instanceof ByteArrayCommand) {
            byteArrayCommand = (ByteArrayCommand) c2cCommand;
        }else{
            throw new ClassCastException("Could not find \"Command\" class, you must implement the \"Channel\" class.");
        }

        int channel = c2cChannel.getChannel();
        // command structure 1: string command, 2: byte array command
        int commandStructure = c2cCommand.getCommandStructure();

        if(1==channel){
            if(commandStructure==1){
                String cmdTag = stringCommand.getTag();
                String commandMessage = stringCommand.getCommand();
                // The string RTP route uses the deprecated tag-based overload, not the one taking
                // a dropped flag.
                return_value = sendCommandByRtp(c2cRTPChannel.getLine(), cmdTag, commandMessage);
            }else if(commandStructure == 2){
                int cmdType = byteArrayCommand.getDataType();
                byte[] commandMessage = byteArrayCommand.getData();
                int commandLength = byteArrayCommand.getLength();
                return_value = sendCommandByRtp(c2cRTPChannel.getLine(), cmdType, commandMessage, commandLength);
            }else {
                throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
            }
        }else if (2 == channel) {
            if(commandStructure == 1){
                String commandMessage = stringCommand.getCommand();
                // Channel 2 sends by peer id and login, so string commands follow the
                // enableVersion2 routing.
                return_value = sendCommandByProtocol(c2cPChannel.getPeerId(), c2cPChannel.getLoginAccount(), c2cPChannel.getLoginPassword(), commandMessage);
            }else if(commandStructure == 2){
                int cmdType = byteArrayCommand.getDataType();
                byte[] commandMessage = byteArrayCommand.getData();
                int commandLength = byteArrayCommand.getLength();
                return_value = sendCommandByProtocol(c2cPChannel.getPeerId(), c2cPChannel.getLoginAccount(), c2cPChannel.getLoginPassword(), cmdType, commandMessage, commandLength);
            }else {
                throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
            }
        }else if (3 == channel) {
            if(commandStructure == 1){
                String commandMessage = stringCommand.getCommand();
                // Channel 3 addresses the established line held by the ProtocolChannel, again
                // subject to the enableVersion2 routing for strings.
                return_value = sendCommandByProtocolViaConnection(c2cPChannel.getLine(), commandMessage);
            }else if(commandStructure == 2){
                int cmdType = byteArrayCommand.getDataType();
                byte[] commandMessage = byteArrayCommand.getData();
                int commandLength = byteArrayCommand.getLength();
                return_value = sendCommandByProtocolViaConnection(c2cPChannel.getLine(), cmdType, commandMessage, commandLength);
            }else {
                throw new IllegalArgumentException("Could not find the command identification, you must define the command type");
            }

        }else {
            throw new IllegalArgumentException("Could not find the channel identification, you must define the channel type");
        }

        return return_value;

    }

    /**
     * Set the QoS strictness of a media line, see the QOS_* constants.
     *
     * @return the native result code
     */
    public native int setStrictnessOfQoS (int cidOrLineId, int cidMaxByteValue);

    /**
     * Get the current timestamps.
     *
     * @return the current timestamps
     */
    public native long getCurrentTimestamps();

    /**
     * To send audio media data over the session.
     *
     * @param mediaLine the media line id of the session
     * @return the native result code
     */
    public native int audioPutInData(int mediaLine, byte[] frame, int frameLength, int payloadType, int payloadSubType,int samplePerSeconds, int milliSeconds);

    /* STREAM */
    /**
     * To send video data over the session.
     *
     * @param mediaLine the media line id of the session
     * @param frame the video frame data
     * @param frameLength the length of frame data
     * @param payloadType the payload type of the frame
     *
     * @return the native result code
     */
    public native int videoPutInData(int mediaLine, byte[] frame, int frameLength, int payloadType, int videoType, int videoWidth, int videoHeight,int frameTimeStamp, int frameRate, int isCodecBuffer);

    /**
     * Used to set the stream-callback interface handler.
     *
     * @param callback the MediaStreamCallback instance
     *
     * @see MediaStreamCallback
     */
    public void setMediaStreamCallback(MediaStreamCallback callback) {
        this.mMediaStreamCallback = callback;
    }

    /**
     * Callback which receives the audio and video streams.
     */
    public interface MediaStreamCallback extends PayloadType {
        /**
         * To indicate the P-FRAME type tag
         */
        public static final int FRAME_TYPE_P = 0;
        /**
         * To indicate the IDR-FRAME type tag
         */
        public static final int FRAME_TYPE_IDR = 2;
        /**
         * To indicate the I-FRAME type tag
         */
        public static final int FRAME_TYPE_I = 1;

        /**
         * This callback will pass the received audio frame.
         *
         * @param mediaLine the line id on which of current session
         * @param frame the audio frame will be received
         * @param frameLengths the length of frame data
         * @param payloadType the payload type id of current frame data
         * @param payloadSubType the payload sub type
         * @param samplePerSeconds the sample per seconds
         */
        public void receiveAudioStream(int mediaLine, byte[] frame, int frameLengths,
                        int payloadType, int payloadSubType, int samplePerSeconds);

        /**
         * This callback will pass the received video frame.
         *
         * @param mediaLine the line id on which of current session
         * @param frame the video frame will be received
         * @param frameLength the length of frame data
         */
        public void receiveVideoStream(int mediaLine, byte[] frame, int frameLength,
                        int frameType, int frameWidth, int frameHeight, int milliSeconds,
                        int timeStamps);

    }

    /**
     * Callback which receives the stream commands.
     */
    public static interface StreamCommandCallback {
        /**
         * Called when a stream command was received.
         *
         * @param mediaLine the line id on which of current session
         *
         * @return the response passed back to the native module
         */
        public String receiveCommandStream(int mediaLine, int version,
                        String requestor, String requestData);

        /**
         * Same values as the outer RTP_COMMAND_* constants; keep both sets equal.
         */
        public static final int RTP_COMMAND_MESSAGE = 128;
        public static final int RTP_COMMAND_ACK = 129;
        public static final int RTP_COMMAND_ERROR = 130;
        public static final int RTP_COMMAND_TIMEOUT = 131;
    }

    /**
     * @see StreamCommandCallback
     */
    public void setStreamCommandCallback(StreamCommandCallback callback) {
        this.mStreamCommandCallback = callback;
    }

    /**
     * The callback which receives the protocol messages.
     */
    public static interface ProtocolMessageCallback extends Message, SubEvent {
        /**
         * Called when a protocol message was received.
         *
         * @param sid the id associated with current callback
         * @param event one of {@link Message}
         * @param subEvent one of {@link SubEvent}
         * @param data the message data wrapped in {@link Bundle} format
         *
         * @return the object passed back to the native module
         */
        public Object receiveProtocolMessage(int sid, int event, int subEvent, Bundle data);
    }

    /**
     * @see ProtocolMessageCallback
     */
    public void setProtocolMessageCallback(ProtocolMessageCallback callback) {
        this.mProtocolMessageCallback = callback;
    }

    public static final int ALERT_TYPE_MOTION = 1;
    public static final int ALERT_TYPE_AUDIO = 2;

    /**
     * Indicate the RTP transport mode: UDP
     */
    public static final int NETWORK_MODE_UDP = 0;
    /**
     * Indicate the RTP transport mode: TCP
     */
    public static final int NETWORK_MODE_TCP = 1;
    /**
     * Indicate the RTP transport mode: UDP relay
     */
    public static final int NETWORK_MODE_UDP_RELAY = 2;

    /**
     * No Transmission Mode
     */
    public static final int TRANS_MODE_NONE = -1;
    /**
     * P2P Transmission Mode
     */
    public static final int TRANS_MODE_P2P = 0;
    /**
     * RELAY Transmission Mode
     */
    public static final int TRANS_MODE_RELAY = 1;
    /**
     * LAN Transmission Mode
     */
    public static final int TRANS_MODE_LAN = 2;

    /**
     * UDP relay Transmission Mode
     */
    public static final int TRANS_MODE_UDP_RELAY = 3;

    /**
     * Ordered from strictest (0) to loosest (4), with 2 as the default, for use with
     * setStrictnessOfQoS.
     */
    public static final int QOS_STRICTEST = 0;
    public static final int QOS_STRICT = 1;
    public static final int QOS_DEFAULT = 2;
    public static final int QOS_LOOSE = 3;
    public static final int QOS_LOOSEST = 4;

    public static final int RTP_COMMAND_MESSAGE = 128;
    public static final int RTP_COMMAND_ACK = 129;
    public static final int RTP_COMMAND_ERROR = 130;
    public static final int RTP_COMMAND_TIMEOUT = 131;

    /**
     * To setup the native debug message output.
     *
     * @param onOff
     *            : it is the enabling flag.
     * @return the native result
     * @see C2CHandle#setLogEnabled(boolean)
     */
    public native boolean showDebugMessage(boolean onOff);

    /**
     * The flag is stored before logging. Enabling therefore prints its message, while disabling
     * prints nothing, because logInfo already sees the flag as false.
     */
    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
        if (enabled) {
            logInfo("enabled the log to print.");
        } else {
            logInfo("disabled the log to print");
        }
    }

    public boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * These helpers print only while setLogEnabled(true) is in effect.
     */
    private void logError(String msg) {
        if (mLogEnabled) {
            Log.e(LOG_TAG, msg);
        }
    }

    private void logWarn(String msg) {
        if (mLogEnabled) {
            Log.w(LOG_TAG, msg);
        }
    }

    private void logInfo(String msg) {
        if (mLogEnabled) {
            Log.i(LOG_TAG, msg);
        }
    }

    private void logDebug(String msg) {
        if (mLogEnabled) {
            Log.d(LOG_TAG, msg);
        }
    }

    @Deprecated
    public native void enableExtension();

    /**
     * Set the registration polling mode.
     *
     * @return the native result code
     */
    public native int setRegistrationPollingMode(int isDisabled);

    /**
     * Get the maximum valid feedback size.
     */
    public native int getMaxValidFeedbackSize();

    /**
     * Get the maximum RTP command size.
     */
    public native int getMaxRtpCommandSize();

    /**
     * Get the maximum byte command size.
     */
    public native int getMaxByteCommandSize();

    /**
     * Send byte command to the peer.
     *
     * @param targetTitled the peer id, must not be null
     * @param byteCommand - command details, must not be null
     * @param byteCommandLength - number of bytes to send, between 0 and the array length
     * @return the native result code
     *
     * @see {@link #getMaxByteCommandSize()}
     */
    public int sendByteCommand(String targetTitled, String account, String password,
            byte[] byteCommand, int byteCommandLength) {
        // Checks run in this order. A null peer id or a null command throws. A null account or
        // password is replaced with an empty string and logged as a warning. Then the length is
        // range-checked. Each failure is logged before it is thrown, but only when logging is
        // enabled.
        if (targetTitled == null) {
            logError("sendByteCommand : peerId is null");
            throw new NullPointerException("sendByteCommand : peerId is null");
        }
        if (account == null) {
            logWarn("sendByteCommand : account is null");
            account = "";
        }
        if (password == null) {
            logWarn("sendByteCommand : password is null");
            password = "";
        }
        if (byteCommand == null) {
            logError("sendByteCommand : cmdMsg is null");
            throw new NullPointerException("sendByteCommand : cmdMsg is null");
        }
        // The length may range from 0 up to the array length inclusive. For a 10-byte array, 0 and
        // 10 are accepted, -1 throws IllegalArgumentException and 11 throws
        // IndexOutOfBoundsException.
        if (byteCommandLength < 0) {
            String errorMsg = "sendByteCommand : cmdSize is negative, cmdSize = "
                    + byteCommandLength;
            logError(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        if (byteCommandLength > byteCommand.length) {
            String errorMsg = "sendByteCommand : cmdMsg size over cmdMsg array, array length = "
                    + byteCommand.length + ", cmdSize = " + byteCommandLength;
            logError(errorMsg);
            throw new IndexOutOfBoundsException(errorMsg);
        }
        int return_value = _sendByteCommand(targetTitled, account, password, byteCommand,
                byteCommandLength);
        logDebug("send byte command" + ", return = " + return_value + ", peerId = " + targetTitled
                + ", account = " + account + ", password = ***, cmdSize = "
                + byteCommandLength);
        return return_value;
    }

    /**
     * Send byte command through connection.
     * @param lineId the media line id
     * @param byteCommand
     * @param byteCommandLength
     * @return the native result code
     */
    public int sendByteCommandViaConnection(int lineId, byte[] byteCommand, int byteCommandLength) {
        int return_value = _sendByteCommandViaConnection(lineId, byteCommand, byteCommandLength);
        logDebug("send byte command via connection" + ", return = " + return_value + ", line = "
                + lineId + ", cmdSize = " + byteCommandLength);
        return return_value;
    }

    public native int getDefaultSocketBufferSize();

    /**
     * Wraps a received video frame once and hands that same object to every registered C2CListener
     * in turn.
     */
    private void onVideoStreamProcess(int mediaLine, byte[] frame, int frameLength,
            int payloadType, int videoWidth, int videoHeight, int frameType, int milliSeconds) {
        // The fully qualified name is needed here. Inside this class the bare name PayloadType
        // means the nested constants interface, which has neither values() nor code. The loop does
        // not stop at the first hit, so the last matching constant wins. When no code matches, p
        // stays null and the frame is built with a null payload type.
        com.norvevia.c2c.PayloadType p = null;
        for (com.norvevia.c2c.PayloadType pt : com.norvevia.c2c.PayloadType.values()) {
            if (pt.code == payloadType) {
                p = pt;
            }
        }
        BaseVideoFrame vf = new BaseVideoFrame(mediaLine, frame, frameLength, frameType, p,
                videoWidth, milliSeconds, videoHeight);
        for (C2CListener listener : listenerSet) {
            listener.receiveVideo(vf);
        }
    }

    /**
     * Forwards only to the MediaStreamCallback; C2CListener objects are reached through
     * onVideoStreamProcess instead. With no callback set, the frame goes nowhere from here.
     */
    private void VideoStreamCallback(int mediaLine, byte[] frame, int frameLength, int payloadType,
            int videoWidth, int videoHeight, int milliSeconds, int timeStamps) {

        if (mMediaStreamCallback != null) {
            logDebug("[VideoStreamCallback] callback to 'receiveVideoStream' method");
            mMediaStreamCallback.receiveVideoStream(mediaLine, frame, frameLength, payloadType,
                    videoWidth, videoHeight, milliSeconds, timeStamps);
        }
    }

    private void onAudioFrame(int mediaLine, byte[] frame, int frameLength, int payloadType,
            int payloadSubType, int samplePerSeconds) {
        // The payload type starts as UNKNOWN, so an audio code matching no constant still yields a
        // non-null type. As in the video path, the last matching constant wins.
        com.norvevia.c2c.PayloadType p = com.norvevia.c2c.PayloadType.UNKNOWN;
        for (com.norvevia.c2c.PayloadType pt : com.norvevia.c2c.PayloadType.values()) {
            if (pt.code == payloadType) {
                p = pt;
            }
        }
        // One frame object is shared by every listener, as on the video path.
        BaseAudioFrame aaf = new BaseAudioFrame(mediaLine, frame, frameLength,
                p, payloadSubType, samplePerSeconds);
        for (C2CListener listener : listenerSet) {
            listener.receiveAudio(aaf);
        }
    }

    /**
     * Audio counterpart of VideoStreamCallback: it reaches only the MediaStreamCallback and does
     * nothing without one.
     */
    private void AudioStreamCallback(int mediaLine, byte[] frame, int frameLengths,
            int payloadType, int payloadSubType, int samplePerSeconds) {
        if (mMediaStreamCallback != null) {
            logDebug("[VideoStreamCallback] callback to 'receiveAudioStream' method");
            mMediaStreamCallback.receiveAudioStream(mediaLine, frame, frameLengths, payloadType,
                    payloadSubType, samplePerSeconds);
        }
    }

    /**
     * Turns the native event and its loose argument array into a Bundle for the
     * ProtocolMessageCallback, then returns whatever that callback returns. With no callback set,
     * nothing is built and null is returned. A null obj array, or an event not listed below, still
     * reaches the callback, but with an empty Bundle.
     */
    private Object ProtocolMessageCallback(int sid, int event, int subEvent, Object... obj) {

        Object return_value = null;
        if (mProtocolMessageCallback != null) {

            Bundle msgBundle = new Bundle();
            // Each branch reads obj by fixed position, so the array must hold at least as many
            // elements as that branch reads, in that order. A shorter array throws
            // ArrayIndexOutOfBoundsException, and an element of another type throws
            // ClassCastException at its cast.
            if (obj != null) {
                if (Message.C2C_REGISTER_DONE == event) {
                    // Null strings become "" and null integers become Integer.MIN_VALUE. A missing
                    // number therefore reads as -2147483648 rather than 0, which is a plausible
                    // authLevel or port.
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putString("token", obj[1] == null ? "" : (String) obj[1]);
                } else if (Message.C2C_OUTGOING_STATE == event && SubEvent.C2C_PROCESSING == subEvent) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putString("localId", obj[1] == null ? "" : (String) obj[1]);
                    msgBundle.putInt("authLevel", obj[2] == null ? Integer.MIN_VALUE
                            : (Integer) obj[2]);
                    msgBundle.putString("customInfo", obj[3] == null ? "" : (String) obj[3]);
                } else if (Message.C2C_INCOMING_STATE == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putString("localId", obj[1] == null ? "" : (String) obj[1]);
                    msgBundle.putInt("authLevel", obj[2] == null ? Integer.MIN_VALUE
                            : (Integer) obj[2]);
                    msgBundle.putString("customInfo", obj[3] == null ? "" : (String) obj[3]);
                } else if (Message.C2C_RELEASE_DONE == event) {
                    // Release done carries six values in this order: socket, mode, callee relay
                    // port, caller relay port, peer address, peer port.
                    msgBundle.putInt("socket", obj[0] == null ? Integer.MIN_VALUE : (Integer) obj[0]);
                    msgBundle.putInt("mode", obj[1] == null ? Integer.MIN_VALUE : (Integer) obj[1]);
                    msgBundle.putInt("relayCalleePort", obj[2] == null ? Integer.MIN_VALUE
                            : (Integer) obj[2]);
                    msgBundle.putInt("relayCallerPort", obj[3] == null ? Integer.MIN_VALUE
                            : (Integer) obj[3]);
                    msgBundle.putString("peerIPAddr", obj[4] == null ? "" : (String) obj[4]);
                    msgBundle.putInt("peerPort", obj[5] == null ? Integer.MIN_VALUE : (Integer) obj[5]);
                } else if (Message.C2C_COMMAND_MESSAGE == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putString("msg", obj[1] == null ? "" : (String) obj[1]);
                } else if (Message.C2C_COMMAND_ERROR == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                } else if (Message.C2C_COMMAND_ACK == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    // Unlike the other string fields, msg is stored as given, so the Bundle may
                    // hold null under this key.
                    msgBundle.putString("msg", (String) obj[1]);
                } else if (Message.C2C_RECV_ALERT == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putString("msg", obj[1] == null ? "" : (String) obj[1]);
                    msgBundle.putString("appendix", obj[2] == null ? "" : (String) obj[2]);
                } else if (Message.C2C_BYTE_ERROR == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                } else if (Message.C2C_BYTE_MESSAGE == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    // Byte payloads are stored as given, without a default, so the Bundle may hold
                    // null under msg.
                    msgBundle.putByteArray("msg", (byte[]) obj[1]);
                } else if (Message.C2C_BYTE_ACK == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putByteArray("msg", (byte[]) obj[1]);
                } else if (Message.C2C_SETUP_DONE == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    msgBundle.putInt("type", obj[1] == null ? Integer.MIN_VALUE : (Integer) obj[1]);
                } else if (Message.C2C_SETUP_ERROR == event) {
                    msgBundle.putString("peerId", obj[0] == null ? "" : (String) obj[0]);
                    // The error number is added only for the ERROR_OCCUR sub event. Other setup
                    // errors carry just peerId.
                    if (SubEvent.C2C_ERROR_OCCUR == subEvent) {
                        msgBundle.putInt("error",
                                obj[1] == null ? Integer.MIN_VALUE : (Integer) obj[1]);
                    }
                }
            }

            logDebug("[ProtocolMessageCallback] callback to 'receiveProtocolMessage' method");
            return_value = mProtocolMessageCallback.receiveProtocolMessage(sid, event, subEvent,
                    msgBundle);
        }

        return return_value;
    }

    private synchronized void ProtocolMessageNotification(int sid, String peerId, String msg) {
        NotificationPacket mNotificationPacket = new NotificationPacket(sid, peerId, msg);
        C2CEvent event = C2CEvent.C2C_RECV_ALERT;
        event.setLine(sid);
        event.setNotificationPacket(mNotificationPacket);
        callbackEvent(event);
    }

    /**
     * Does nothing when no StreamStateCallback is set.
     */
    private void StreamCloseCallback(int mediaLine) {
        if (mStreamStateCallback != null) {
            logDebug("[StreamCloseCallback] callback to 'onStopStart' method");
            mStreamStateCallback.onStreamStop(mediaLine);
        }
    }

    private void StreamStartCallback(int mediaLine) {
        if (mStreamStateCallback != null) {
            logDebug("[StreamStartCallback] callback to 'onStreamStart' method");
            mStreamStateCallback.onStreamStart(mediaLine);
        }
    }

    /**
     * Returns null when no StreamCommandCallback is set; otherwise the callback's answer is
     * returned unchanged.
     */
    private String StreamCommandCallback(int mediaLine, int version, String requestor,
            String requestData) {

        String return_value = null;
        if (mStreamCommandCallback != null) {
            logDebug("[StreamCommandCallback] callback to 'receiveCommandStream' method");
            return_value = mStreamCommandCallback.receiveCommandStream(mediaLine, version,
                    requestor, requestData);
        }

        return return_value;
    }

    /**
     * Holds this object's monitor while dispatching, the same lock taken by addListener,
     * removeListener and isAddedListener. Another thread changing listeners waits until every
     * listener here has returned. A listener on the same thread can still add or remove, because
     * the lock is reentrant. The running loop keeps iterating over the set as it was when
     * iteration began.
     */
    private synchronized void callbackCommand(C2CChannel channel, C2CCommand command) {
        for (C2CListener listener : listenerSet) {
            listener.receiveCommand(channel, command);
        }
    }

    /**
     * Same locking as callbackCommand. Every listener receives the same event object, one after
     * another on the calling thread.
     */
    private synchronized void callbackEvent(C2CEvent event) {
        for (C2CListener listener : listenerSet) {
            listener.receiveMessage(event);
        }
    }

    /**
     * The event is chosen from the payload's type. Call info uses eventCode, resource info always
     * becomes RELEASE_DONE, and extra info always becomes REGISTER_DONE. Any other object,
     * including null, is dropped and no listener is told.
     */
    private synchronized void callback_C2CObject(int line, Object obj, int eventCode, int subEventCode) {
        if (obj instanceof C2CCallInfo) {
            C2CCallInfo callInfo = (C2CCallInfo) obj;
            C2CEvent event = null;
            for (C2CEvent candidate : C2CEvent.values()) {
                if (eventCode == candidate.intValue()) {
                    event = candidate;
                }
            }
            event.setLine(line);
            // Of all sub event codes, only PROCESSING is attached to a call-info event; any other
            // clears the sub event left on it.
            if (C2CSubEvent.C2C_PROCESSING.code == subEventCode) {
                event.setSubEvent(C2CSubEvent.C2C_PROCESSING);
            } else {
                event.setSubEvent(null);
            }
            event.setCallInfo(callInfo);
            callbackEvent(event);
            return;
        }
        if (obj instanceof C2CResourceInfo) {
            C2CResourceInfo resourceInfo = (C2CResourceInfo) obj;
            C2CEvent event = C2CEvent.C2C_RELEASE_DONE;
            event.setLine(line);
            event.setResourceInfo(resourceInfo);
            callbackEvent(event);
        } else if (obj instanceof C2CExtraInfo) {
            C2CExtraInfo extraInfo = (C2CExtraInfo) obj;
            C2CEvent event = C2CEvent.C2C_REGISTER_DONE;
            event.setLine(line);
            event.setExtraInfo(extraInfo);
            callbackEvent(event);
        }
    }

    /**
     * Maps the raw event code to a C2CEvent by value and hands it to every listener. The lookup
     * loop does not stop early, so the last matching constant wins.
     */
    private synchronized void onMessage(int line, int eventCode, int subEventCode) {
        C2CEvent event = null;
        for (C2CEvent candidate : C2CEvent.values()) {
            if (candidate.intValue() == eventCode) {
                event = candidate;
            }
        }
        event.setLine(line);
        // A sub event code of 0 skips the lookup and clears any sub event left on the event.
        if (subEventCode != 0) {
            C2CSubEvent subEvent = null;
            for (C2CSubEvent candidate : C2CSubEvent.values()) {
                if (candidate.code == subEventCode) {
                    subEvent = candidate;
                }
            }
            event.setSubEvent(subEvent);
        } else {
            event.setSubEvent(null);
        }
        callbackEvent(event);
    }

    private void onRecvProtocolByteCommand(int line, int commandType, String peerId, int dataType,
            byte[] data, int length) {
        // Protocol commands carry the line and the peer id in their channel; RTP commands below
        // carry only the line.
        callbackCommand(new ProtocolChannel(line, peerId),
                new ByteArrayCommand(commandType, dataType, data, length));
    }

    private void onRecvProtocolStringCommand(int line, int commandType, String peerId,
            String commandMessage) {
        ProtocolChannel channel = new ProtocolChannel(line, peerId);
        StringCommand command = new StringCommand(commandMessage);
        // The received command type is applied after construction, through setComandType.
        command.setComandType(commandType);
        callbackCommand(channel, command);
    }

    private void onRecvRtpByteCommand(int line, int commandType, int dataType, byte[] data,
            int length) {
        callbackCommand(new RTPChannel(line), new ByteArrayCommand(commandType, dataType, data, length));
    }

    private void onRecvRtpStringCommand(int line, int commandType, String tag,
            String commandMessage) {
        RTPChannel channel = new RTPChannel(line);
        StringCommand command = new StringCommand(tag, commandMessage);
        command.setComandType(commandType);
        callbackCommand(channel, command);
    }

    public static interface StreamStateCallback {
        /**
         * Called when the media stream of a session started.
         *
         * @param mediaLine line id of current session
         */
        void onStreamStart(int mediaLine);

        /**
         * Called when the media stream of a session stopped.
         *
         * @param mediaLine
         */
        void onStreamStop(int mediaLine);
    }

    /**
     * To setup the callback for stream start and stop.
     *
     * @param callback
     *            : the callback instance.
     * @see StreamStateCallback
     */
    public void setStreamStateCallback(StreamStateCallback callback) {
        // The callback is stored before the native call is made. Passing null clears it, after
        // which the start and stop handlers do nothing, yet _streamingCallback is still called.
        this.mStreamStateCallback = callback;
        _streamingCallback();
    }

    private native void _streamingCallback();

    private native int sendCommandByProtocolViaConnection_StringArgs(int lineId, String commandMessage);

    private native int sendCommandByProtocolViaConnection_ByteArgs(int lineId, int commandStructure,
            byte[] commandMessage, int commandLength);

    @Deprecated
    private native int sendCommandByRtp_StringArgs(int lineId, String commandHeader, String commandMessage);

    @Deprecated
    private native int sendCommandByRtp_ByteArgs(int lineId, int commandStructure,
            byte[] commandMessage,
            int commandLength);

    private native int sendCommandByProtocol_StringArgs(String remoteController,
            String callerAccount,
            String callerPassword, String commandMessage);

    private native int sendCommandByProtocol_ByteArgs(String remoteController, String callerAccount,
            String callerPassword, int commandStructure, byte[] commandMessage, int commandLength);

    public static final int RECV_BY_PROTOCOL = 1;
    public static final int RECV_BY_RTP = 0;

    private native int _initialize(String MasterServer, String BKServer, String DomainSuffix);

    private native int _initialize2(C2CInitInfo C2CInitInfo);

    /************************* Notifications ***************************/
    private native int _setNotification(String pushHost, String peerId, int pushPort);

    private native int _setNotification2(String pushHost, String peerId, int pushPort,
            String appendInfo);

    private native int _setNotification3(String pushHost, String peerId, String user,
            String password, int pushPort, String appendInfo);

    private native int _setNotificationByProvider(String data, int checksum);

    private native int _setC2CNotification(String svrurl, String notify_id, int port);

    private native int _setC2CNotification2(String svrurl, String notify_id, int port,
            String alert_msg);

    private native int _setC2CNotification3(String svrurl, String notify_id, String username,
            String password, int port, String alertMsg);

    private native int _refreshRegisterProcess();

    private native int _sendNotification2DesignatedUser(String peerId, String obj, int port,
            String appended);

    /************
     * Register Start
     ****************/
    private native int _startRegisterProcess(String server, String account, String password);

    private native int _startRegisterProcess2(String server, String account, String password, String memo);

    private native int _setLocalAuthentication(String account, String password, int id);

    private native int _getAuthLevel(int account);

    private native String _getRegistrationPassword(String peerId);

    private native String _getRegistrationUID(String sn, String appType);

    private native void _enableVersion2();

    private native void _enableLocalAuthentication(boolean flag);

    private native void _enableCSBCLib();

    private native int _startLogoutProcess();

    private native int _deInitialize();

    /*****************************
     * Calling Start
     *****************************/
    private native int _startConnection(String remoteController,
            String callerAccount,
            String callerPassword, String callMsg);

    private native int _startConnectionEnforceRelay(String remoteController,
            String callerAccount,
            String callerPassword,
            String callMsg);

    private native int _terminateConnection(int lineId);

    private native int _queryNotification(String host, String sender);

    private native int _resetAllNotification();

    private native int _sendByteCommand(String peerId, String account, String password,
            byte[] byteCommand, int byteCommandLength);

    private native int _sendByteCommandViaConnection(int lineId, byte[] byteCommand,
            int byteCommandLength);

    private native int _sendCommandByRtp(int lineId, String commandHeader, String commandMessage,
            boolean dropped);

    private native int _sendCommandByProtocol(String peerId, String account, String password, String cmdMessage);

    private native int _sendCommandByProtocolViaConnection(int lineId, String cmdMessage);

    /**
     * Event codes that ProtocolMessageCallback compares against its event argument. They are
     * listed by name, not by value, and the values have gaps. Changing a value changes which
     * Bundle layout that event receives.
     */
    public interface Message {
        int C2C_ARDT_DONE = 32;
        int C2C_ARDT_FAIL = 33;
        int C2C_ARDT_REQ = 35;
        int C2C_BYTE_ACK = 41;
        int C2C_BYTE_ERROR = 40;
        int C2C_BYTE_MESSAGE = 39;
        int C2C_BYTE_PROCESS = 50;
        int C2C_CALL_TERMINATED = 16;
        int C2C_COMMAND_ACK = 22;
        int C2C_COMMAND_ERROR = 21;
        int C2C_COMMAND_MESSAGE = 20;
        int C2C_COMMAND_PROCESS = 49;
        int C2C_CONNECT_ERROR = 43;
        int C2C_CONNECT_P2P = 44;
        int C2C_CONNECT_RELAY = 45;
        int C2C_CONNECT_STATE = 42;
        int C2C_CONNECT_TIMEOUT = 17;
        int C2C_INCOMING_ERROR = 8;
        int C2C_INCOMING_STATE = 7;
        int C2C_INFO_ACK = 38;
        int C2C_INFO_ERROR = 53;
        int C2C_INFO_MSG = 37;
        int C2C_LAN_SCAN_ERROR = 19;
        int C2C_LAN_SCAN_TIMEOUT = 18;
        int C2C_LOGOUT_BY_SVR = 25;
        int C2C_LOGOUT_DONE = 51;
        int C2C_LOGOUT_FAIL = 52;
        int C2C_NOANSWER = 14;
        int C2C_NOTIFY_DONE = 46;
        int C2C_NOTIFY_ERROR = 47;
        int C2C_OUTGOING_ERROR = 6;
        int C2C_OUTGOING_STATE = 5;
        int C2C_P2P_MODE = 10;
        int C2C_PACKET_LOSS = 15;
        int C2C_QOS_LEVEL_DOWN = 23;
        int C2C_QOS_LEVEL_UP = 24;
        int C2C_RECV_404 = 12;
        int C2C_RECV_4XX = 31;
        int C2C_RECV_ALERT = 28;
        int C2C_RECV_BUSY = 13;
        int C2C_REGISTERING = 1;
        int C2C_REGISTER_AGAIN = 2;
        int C2C_REGISTER_DONE = 3;
        int C2C_REGISTER_FAIL = 4;
        int C2C_RELAY_MODE = 11;
        int C2C_RELEASE_DONE = 26;
        int C2C_RELEASE_FAIL = 27;
        int C2C_RELEASE_REQ = 34;
        int C2C_REMOTE_RSP = 9;
        int C2C_REQ_CANCELED = 36;
        int C2C_SERVICE_READY = 48;
        int C2C_SETUP_DONE = 29;
        int C2C_SETUP_ERROR = 30;
    }

    /**
     * JPEG and JPG share the code 26, so a received 26 cannot tell them apart. The values match
     * the deprecated constants of the outer class.
     */
    public interface PayloadType {
        int AAC = 96;
        int ADPCM = 5;
        int ADPCM_11K = 10;
        int ADPCM_16K = 11;
        int G711_16 = 9;
        int G711_A = 8;
        int G711_U = 0;
        int G729 = 18;
        int H263 = 34;
        int H264 = 35;
        int JPEG = 26;
        int JPG = 26;
        int MPEG4 = 30;
        int PCM_11K = 6;
        int PCM_16K = 7;
        int PCM_8K = 4;
    }

    /**
     * Sub event codes. C2C_SUCCESS is 0, which onMessage treats as no sub event at all.
     */
    public interface SubEvent {
        int C2C_BAD_FORMAT = 24;
        int C2C_BUFFER_OVERFLOW = 27;
        int C2C_ERROR_OCCUR = 1;
        int C2C_FORBIDDEN = 13;
        int C2C_GET_INFO_FAIL = 22;
        int C2C_INVALID_ACCOUNT = 3;
        int C2C_INVALID_ARGS = 18;
        int C2C_INVALID_FRAME = 26;
        int C2C_INVALID_STATE = 19;
        int C2C_LOCAL_BUSY = 11;
        int C2C_MESSAGE_TOO_LARGE = 12;
        int C2C_NEED_AUTH = 6;
        int C2C_NOT_ALLOWED = 23;
        int C2C_NO_RESOURCE = 30;
        int C2C_OP_DENIED = 29;
        int C2C_OP_PENDING = 33;
        int C2C_OUT_OF_MEMORY = 25;
        int C2C_PENDING_TIMEOUT = 34;
        int C2C_PROCESSING = 7;
        int C2C_REDIRECT = 28;
        int C2C_RELAY_FAIL = 15;
        int C2C_RELAY_NO_RESP = 16;
        int C2C_REMOTE_BUSY = 8;
        int C2C_REMOTE_NO_RESP = 10;
        int C2C_REMOTE_UNREACHED = 9;
        int C2C_SOCKET_ERROR = 20;
        int C2C_SRV_DISCONNECT = 4;
        int C2C_SRV_NO_RESP = 5;
        int C2C_STARTUP_FAIL = 21;
        int C2C_SUCCESS = 0;
        int C2C_SVR_FAIL = 31;
        int C2C_TIMEOUT = 14;
        int C2C_TRYING = 32;
        int C2C_UNAUTHORIZED = 2;
        int C2C_UNAVAILABLE = 17;
    }

}

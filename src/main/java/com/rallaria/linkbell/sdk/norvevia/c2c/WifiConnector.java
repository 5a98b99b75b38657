/*
 * Connects the device to a named Wi-Fi network by reacting to system broadcasts. startListening
 * registers the receiver; connect then records the target and starts a scan. When scan results
 * arrive, the receiver finds the target, derives its authentication mode and TKIP flag from the
 * capabilities string, adds a matching network configuration and switches to it. The connection is
 * confirmed when a network-state broadcast reports a connected Wi-Fi network with the target SSID,
 * which calls onConnected. A missing target or a failed switch calls onConnectFailed instead.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * WiFi连接类
 */
public final class WifiConnector {

    /**
     * 监听WiFi扫描及连接结果, 并连接指定的WiFi热点
     */
    public static abstract class WifiConnectReceiver extends BroadcastReceiver {

        private static final String TAG = WifiConnector.class.getSimpleName() + "." +
                WifiConnectReceiver.class.getSimpleName();

        /**
         * Guards every operation: connect and forgetNetwork return -4, and onReceive ignores
         * broadcasts, while this is false.
         */
        private boolean listening; // 是否已经开始监听

        private boolean waitingForSsid;

        private String ssid;

        private Context context;

        /**
         * Cleared when the target is missing from the scan, when adding or enabling the network
         * fails, when the scan cannot start, once the target SSID connects, or when listening stops.
         */
        private boolean connecting; // 连接状态, true表示正在连接

        /**
         * Set once addNetwork has been called, and cleared on a failed switch, on a confirmed
         * connection or in stopListening. Network-state broadcasts are ignored unless it is true.
         */
        private boolean networkAdded; // 已添加目标网络, 等待连接结果

        /**
         * Stored unquoted. It is compared raw against scan results, and in both raw and quoted
         * form against the connected SSID.
         */
        private String targetSsid;

        /**
         * Never null, because a null password is stored as an empty string.
         */
        private String targetPassword;

        /**
         * 0 none, 1 WEP, 2 WPA, 3 WPA2, taken from the last matching scan result and passed to
         * onConnected.
         */
        private int authMode;

        /**
         * 1 when the matching scan result's capabilities mention TKIP, otherwise 0.
         */
        private int tkipEnabled;

        /**
         * 标识连接的WiFi连接失败类型, 其值如下:
         * <ul>
         * <li>-5, target SSID connect fail</li>
         * <li>-6, target SSID is not found</li>
         * </ul>
         */
        public abstract void onConnectFailed(int error);

        /**
         * 标识 WiFi 连接成功
         *
         * @param wifi     WiFi 网络信息
         * @param authMode WiFi 认证模式 (0: NONE, 1: WEP, 2: WPA, 3: WPA2)
         * @param tkip     WiFi 加密模式 (0: NONE, 1: TKIP)
         */
        public abstract void onConnected(WifiInfo wifi, int authMode, int tkip);

        /**
         * 返回目标 SSID 的扫描结果及其认证模式
         */
        public abstract void onScanResult(ScanResult scanResult, int authMode);

        /**
         * WiFi 扫描失败处理
         *
         * @param error <ul>
         *              <li>-6, target SSID is not found</li>
         *              </ul>
         */
        public abstract void onScanFailed(int error);

        public WifiConnectReceiver(Context context) {
            this.context = context;
        }

        /**
         * WifiConfiguration expects SSIDs and text keys in double quotes; for example, Home
         * becomes "Home".
         */
        private String quote(String text) {
            return "\"" + text + "\"";
        }

        /**
         * 连接指定的WiFi热点, WiFi开关没有打开时该方法失败
         *
         * @param ssid     待连接的WiFi热点名称
         * @param password WiFi热点密码
         * @return <ul>
         * <li>-2, WiFi is not enabled</li>
         * <li>-3, start scan fail</li>
         * <li>-4, not start listen, cannot perform the operation</li>
         * </ul>
         */
        public synchronized int connect(@NonNull String ssid, @Nullable String password) {
            // Without forceEnabled, a call made while the Wi-Fi radio is off returns -2.
            return connect(ssid, password, false);
        }

        /**
         * 连接指定的WiFi热点, {@link WifiConnectReceiver#onConnected(WifiInfo, int, int)}
         * 或 {@link WifiConnectReceiver#onConnectFailed(int)} 方法将在后续得到调用
         *
         * @param ssid         待连接的WiFi热点名称
         * @param password     WiFi热点密码
         * @param forceEnabled WiFi开关没有打开时, 是否开启该开关
         * @return <ul>
         * <li>-2, WiFi is not enabled</li>
         * <li>-3, start scan fail</li>
         * <li>-4, not start listen, cannot perform the operation</li>
         * </ul>
         */
        public synchronized int connect(@NonNull String ssid, @Nullable String password,
                                        boolean forceEnabled) {

            // Return codes: -4 not listening, -1 a connect is already pending, -2 Wi-Fi is off and
            // not enabled, -3 the scan did not start, 0 the scan started.
            if (listening == false) {
                Log.e(TAG, "not start listen");
                return -4;
            }

            if (connecting) {
                Log.e(TAG, "already connecting, wait response");
                return -1;
            }

            // 获取当前WiFi开关状态
            WifiManager manager = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            int wifiState = manager.getWifiState();

            // 确认WiFi开关是否打开
            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                if (forceEnabled == false) {
                    Log.w(TAG, "WiFi is not enalbed");
                    return -2;
                }

                if (manager.setWifiEnabled(true) == false) {
                    Log.w(TAG, "enable WiFi fail");
                    return -2;
                } else {
                    Log.i(TAG, "force enable WiFi");
                }
            }

            // 连接状态: 已经在连接
            connecting = true;

            // 密码为空时置为空字符串
            targetSsid = ssid;

            // The target is recorded before the scan starts, because the scan-results broadcast
            // reads it.
            if (password == null)
                targetPassword = "";
            else
                targetPassword = password;

            // 启动扫描传入的热点, 并监听结果, 以获取认证和加密模式
            if (manager.startScan() == false) {
                Log.e(TAG, "start scan WiFi fail");
                // Cleared so that a later connect is not rejected as already pending.
                connecting = false;
                return -3;
            } else {
                Log.i(TAG, "connect SSID: " + ssid);
                // 0 only means the scan started; the outcome arrives later through onConnected or
                // onConnectFailed.
                return 0;
            }
        }

        /**
         * 连接指定的WiFi热点, {@link #onConnected(WifiInfo, int, int)} 方法或
         * {@link #onConnectFailed(int)} 方法将在后续得到调用
         *
         * @param ssid         待连接的WiFi热点名称
         * @param forceEnabled WiFi开关没有打开时,是否开启该开关
         * @return <ul>
         * <li>-2, WiFi is not enabled</li>
         * <li>-3, start scan fail</li>
         * <li>-4, not start listen, cannot perform the operation</li>
         * </ul>
         */
        public synchronized int connect(@NonNull String ssid, boolean forceEnabled) {
            return connect(ssid, null, forceEnabled);
        }

        /**
         * 开始监听WiFi扫描或连接的结果, WiFi热点连接请求在这个方法调用完成后才可生效
         */
        public synchronized void startListening() {

            // Registers once; a second call only logs, so one stopListening balances any number of
            // calls.
            if (listening == false) {
                IntentFilter itf = new IntentFilter();
                itf.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                itf.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                itf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(this, itf);
                listening = true;
            } else {
                Log.e(TAG, "already start listen");
            }
        }

        /**
         * 忘记WiFi热点网络, 不回调{@link #onConnected(WifiInfo, int, int)}、
         * {@link #onConnectFailed(int)}及{@link #onScanResult(ScanResult, int)}
         * {@link #onScanFailed(int)}方法
         *
         * @param ssid         待归还的WiFi热点名称
         * @param forceEnabled WiFi开关没有打开时,是否开启该开关
         * @return <ul>
         * <li>-2, WiFi is not enabled</li>
         * <li>-4, not start listen, cannot perform the operation</li>
         * </ul>
         */
        public synchronized int forgetNetwork(@NonNull String ssid, boolean forceEnabled) {

            WifiConfiguration config;
            WifiManager manager;
            int wifiState;

            // Uses the same -4 and -2 checks as connect but does not look at or change the
            // connecting state.
            if (listening == false) {
                Log.e(TAG, "not start listen");
                return -4;
            }

            // 获取当前WiFi开关状态
            manager = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            wifiState = manager.getWifiState();

            // 确认WiFi开关是否打开
            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                if (forceEnabled == false) {
                    Log.w(TAG, "WiFi is not enabled");
                    return -2;
                }

                if (manager.setWifiEnabled(true) == false) {
                    Log.w(TAG, "enable WiFi fail");
                    return -2;
                } else {
                    Log.i(TAG, "force enable WiFi");
                }
            }

            // 遍历所有WiFi热点, 找出目标热点并归还
            List<WifiConfiguration> configs = manager.getConfiguredNetworks();
            // A null list is reported as -2, the same code used when Wi-Fi is off.
            if (configs == null) {
                Log.w(TAG, "configured networks not available");
                return -2;
            }
            Iterator<WifiConfiguration> it = configs.iterator();
            int networkId;
            String configSsid;

            // Every saved configuration whose SSID matches the name, raw or quoted, is handled, so
            // duplicates are all removed.
            while (it.hasNext()) {

                config = it.next();
                networkId = config.networkId;
                configSsid = config.SSID;

                // 先启用该网络, 失败则跳过
                if ((configSsid.equals(ssid) || configSsid.equals(quote(ssid)))
                        && manager.enableNetwork(networkId, false) == false) {
                    // enableNetwork(id, false) must succeed before removal; a configuration it
                    // rejects stays saved.
                    Log.w(TAG, "enable network false fail, networkId = " + networkId);
                    continue;
                }

                if (configSsid.equals(ssid) || configSsid.equals(quote(ssid))) {

                    // 断开连接
                    if (manager.disconnect() == false)
                        Log.w(TAG, "disconnect WiFi fail");

                    // 移除网络
                    if (manager.removeNetwork(networkId) == false)
                        Log.w(TAG, "remove WiFi network fail");

                    if (manager.reconnect() == false)
                        Log.w(TAG, "reconnect WiFi fail");
                }
            }

            // Returns 0 even when no configuration matched.
            return 0;
        }

        /**
         * 停止监听WiFi扫描或连接的结果, 在Activity销毁前必须调用该方法
         */
        public synchronized void stopListening() {

            // Also clears connecting and networkAdded, so a pending connect is dropped without any
            // callback.
            if (listening) {
                context.unregisterReceiver(this);
                listening = false;
                connecting = false;
                networkAdded = false;
            } else {
                Log.e(TAG, "already stop listen");
            }
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            WifiInfo wifi;

            if (!listening) {
                Log.w(TAG, "not start listen, ignore the receive action");
                return;
            }

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // WiFi 开关状态变化不做处理

            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Scan results are acted on only while a connect is pending.
                if (connecting) {
                    WifiConfiguration config = null;
                    ScanResult scanResult;
                    Iterator<ScanResult> it;

                    int networkId = 0;
                    boolean containsTarget = false; // 是否找到传入的指定热点

                    WifiManager manager = (WifiManager)
                            this.context.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> scanResults = manager.getScanResults();
                    int mode = 0;

                    // 根据扫描查找目标SSID, 如果连接成功,告诉上层结果
                    it = scanResults.iterator();
                    while (it.hasNext()) {

                        // 遍历所有的SSID, 找到匹配的项
                        scanResult = it.next();
                        // The first result whose SSID equals the target exactly is used; scan
                        // SSIDs are unquoted, so targetSsid is compared raw.
                        if (scanResult.SSID.equals(targetSsid)) {

                            // 根据 capabilities 判断认证模式
                            String capabilities = scanResult.capabilities;

                            // WPA2 is tested before WPA because "WPA2" contains "WPA". For
                            // example, "[WPA2-PSK-CCMP][ESS]" gives 3 and "[WEP][ESS]" gives 1.
                            if (capabilities.contains("WPA2")) {
                                mode = 3;
                            } else if (capabilities.contains("WPA")) {
                                mode = 2;
                            } else if (capabilities.contains("WEP")) {
                                mode = 1;
                            } else {
                                mode = 0;
                            }

                            authMode = mode;

                            // TKIP is recorded apart from the mode, so
                            // "[WPA-PSK-TKIP][WPA2-PSK-TKIP]" gives mode 3 with tkip 1.
                            if (capabilities.contains("TKIP"))
                                tkipEnabled = 1;
                            else
                                tkipEnabled = 0;

                            containsTarget = true;
                            break;
                        }
                    }

                    if (containsTarget) {
                        config = new WifiConfiguration();
                        config.SSID = quote(targetSsid);

                        // 根据认证模式设置密码
                        if (mode == 1) { // WEP

                            // 如果是WEP密码，我们需要引号引起来
                            config.wepKeys[0] = quote(targetPassword);
                            // WEP puts the quoted key in slot 0, uses no key management and sets
                            // the group cipher to WEP40.
                            config.wepTxKeyIndex = 0;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                        } else if (mode == 2 || mode == 3) { // WPA/WPA2
                            // WPA and WPA2 both use a quoted pre-shared key; an empty password
                            // gives a pair of empty quotes.
                            config.preSharedKey = quote(targetPassword);
                        } else // OPEN
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        // 添加网络并连接, 失败时移除该网络
                        networkId = manager.addNetwork(config);
                        // From this point, network-state broadcasts are checked against the
                        // target.
                        networkAdded = true;

                        // Disconnect, enable (disabling other networks) and reconnect run in order
                        // and stop at the first failure. A null config marks success.
                        if (manager.disconnect() == false) {
                            Log.w(TAG, "disconnect WiFi fail");
                        } else if (manager.enableNetwork(networkId, true) == false) {
                            Log.w(TAG, "enable WiFi newwork fail");
                        } else if (manager.reconnect() == false) {
                            Log.w(TAG, "reconnect WiFi fail");
                        } else {
                            Log.i(TAG, "operation WiFi network success");
                            config = null; // successful
                        }

                        // 连接失败, 移除网络并通知上级
                        if (config != null) {
                            // On failure the added network is removed and both flags are cleared
                            // before onConnectFailed(-5), so the callback may call connect again.
                            networkAdded = false;
                            connecting = false;

                            if (manager.removeNetwork(networkId) == false)
                                Log.w(TAG, "remove WiFi network fail");

                            if (listening)
                                onConnectFailed(-5);
                        }
                    } else {
                        // -6 means no scan result matched the target SSID.
                        connecting = false;

                        Log.w(TAG, "target SSID is not found");
                        if (listening)
                            onConnectFailed(-6);
                    }

                } else if (waitingForSsid) {

                    boolean found = false;
                    int mode = 0;
                    ScanResult scanResult;

                    WifiManager manager = (WifiManager)
                            this.context.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> scanResults = manager.getScanResults();

                    // 根据扫描查找目标SSID, 并告诉上层结果
                    Iterator<ScanResult> it = scanResults.iterator();

                    while (it.hasNext()) {

                        // 遍历所有的SSID, 找到匹配的项
                        scanResult = it.next();
                        if (scanResult.SSID.equals(ssid)) {
                            found = true;

                            // 根据 capabilities 判断认证模式
                            String capabilities = scanResult.capabilities;

                            // Unlike the connect path, no match on WPA2, WPA or WEP leaves mode 0,
                            // and no TKIP flag is derived here.
                            if (capabilities.contains("WPA2"))
                                mode = 3;
                            else if (capabilities.contains("WPA"))
                                mode = 2;
                            else if (capabilities.contains("WEP"))
                                mode = 1;

                            onScanResult(scanResult, mode);
                            break;
                        }
                    }

                    if (!found)
                        onScanFailed(-6);

                }

            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                // 从返回的网络信息中获取连接网络的类型和连接状态
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                int networkType = networkInfo.getType(); // 1 代表 WiFi 热点网络
                boolean connected = networkInfo.isConnected();// 是否连接 WiFi

                // Only a connected Wi-Fi network, after a target network has been added, is
                // considered; all other network changes are ignored.
                if (networkAdded == false || connected == false ||
                        networkType != ConnectivityManager.TYPE_WIFI)
                    return;

                if (!listening) {
                    Log.w(TAG, "not start listen, ignore the receive action");
                    return;
                }

                wifi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // The connected SSID may be reported in double quotes, so both forms of the target
                // are accepted.
                String ssid = wifi.getSSID();

                // 在连接被添加的网络后, 返回的SSID应该完全匹配
                if (ssid.equals(targetSsid) || ssid.equals(quote(targetSsid))) {

                    Log.i(TAG, "WiFi connected, SSID: " + ssid + ", authMode = " + authMode);
                    if (listening)
                        onConnected(wifi, authMode, tkipEnabled);

                    // The flags are cleared only after onConnected returns, so a connect called
                    // from inside that callback still sees connecting as true and returns -1.
                    networkAdded = false;
                    connecting = false;
                }
            }
        }
    }
}

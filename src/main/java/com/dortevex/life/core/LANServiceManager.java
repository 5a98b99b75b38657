/*
 * Finds devices on the local Wi-Fi by broadcasting a DeviceDiscoveryIQ over UDP. Each parsed reply
 * is cached by sender address, and registered listeners on the main thread are told when a device
 * appears or disappears. A scan runs on a background thread, started directly or by a connectivity
 * broadcast. beginScan, isActiveScan and endScan share mSearching and mScanId, so a second scan is
 * refused while one is flagged, and a stopped scan cannot clear the flag of a newer one.
 * stopDiscovery, or a scan without a completed Wi-Fi connection, reports every cached device as
 * lost and empties the cache.
 */
package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevex.life.util.Async;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class LANServiceManager {

    public final static String LAN_SERVICE = "LanManager";

    private WifiManager mWiFiManager;
    /**
     * Every listener callback and cache-clearing pass is posted through this handler, so listeners
     * are always called on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * This field is volatile because stopDiscovery writes it without the lock that beginScan,
     * isActiveScan and endScan hold.
     */
    private volatile boolean mSearching;
    /**
     * This is the id of the latest scan. 0 is never issued, because beginScan returns 0 to mean
     * another scan is already flagged.
     */
    private int mScanId;
    private List<LanDiscoveryListener> listeners = new CopyOnWriteArrayList<LanDiscoveryListener>();
    /**
     * Entries are keyed by sender IP address string; each value is the parsed reply plus a "host"
     * entry. The scan thread, Async tasks and the main thread all read and write it.
     */
    private Map<String,Map<String,String>> mCache = new ConcurrentHashMap<String, Map<String,String>>();
    private Context mContext;

    public LANServiceManager(Context context) {
        mContext = context;
        mWiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver,filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change starts a scan unless one is flagged; the scan itself decides
            // whether Wi-Fi is usable.
            if(!mSearching){
                asyncDiscoveryServices();
            }
        }
    };

    public void addListener(LanDiscoveryListener listener){
        listeners.add(listener);
    }

    public void removeListener(LanDiscoveryListener listener){
        listeners.remove(listener);
    }

    public void asyncDiscoveryServices(){
        if(!mSearching){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    discoveryLanServices();
                }
            }).start();
        }
    }

    public interface LanDiscoveryListener {
        void onLanInfoFound(Map<String, String> serviceInfo);

        void onLanInfoLost(Map<String, String> serviceInfo);
    }

    /**
     * Forgets a host, so its next reply raises onLanInfoFound again; no lost callback is sent
     * here.
     */
    public void removeService(String host){
        mCache.remove(host);
    }

    public void discoveryLanServices() {
        final int scanId = beginScan();
        if(scanId != 0){
            // Scans only when Wi-Fi is on and the supplicant state is COMPLETED; otherwise the
            // else branch treats every cached device as gone.
            if (mWiFiManager.isWifiEnabled() && mWiFiManager.getConnectionInfo() != null && mWiFiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED){

                List<String> hosts = new ArrayList<String>();
                DatagramSocket udpSockect=null;
                try {
                    udpSockect=new DatagramSocket();

                    DeviceDiscoveryIQ iq = new DeviceDiscoveryIQ();
                    byte[] data = iq.toString().getBytes();
                    Log.e("DeviceManager",iq.toString());
                    // The packet is sent once to the limited broadcast address on UDP port 1024,
                    // and replies arrive on this socket's own local port.
                    DatagramPacket packet=new DatagramPacket(data,data.length, InetAddress.getByName("255.255.255.255"),1024);
                    // The timeout applies to each receive call on its own, so replies arriving
                    // less than 1500 ms apart keep the loop running until stopDiscovery or a newer
                    // scan.
                    udpSockect.setSoTimeout(1500);
                    udpSockect.send(packet);
                    // collect replies until the receive timeout ends the loop
                    while (isActiveScan(scanId)){
                        // A reply longer than 1024 bytes has its excess discarded, and the cut
                        // text is passed to parse as it is.
                        byte[] reciveBuffer=new byte[1024];
                        DatagramPacket reply=new DatagramPacket(reciveBuffer,reciveBuffer.length);
                        udpSockect.receive(reply);
                        String result = new String(reply.getData(), reply.getOffset(), reply.getLength());
                        final String host = reply.getAddress().getHostAddress();
                        Log.e("DeviceManager", "host:" + host + ",result=" + result);
                        // The host is recorded before parsing, so one whose reply fails to parse
                        // still counts as present and is not probed for loss below.
                        hosts.add(host);
                        try {
                            final Map<String, String> item = iq.parse(result);
                            item.put("host",host);
                            // Only the first reply from a host is cached and announced; later
                            // replies from a cached host do not update the entry.
                            if(mCache.get(host) == null){
                                mCache.put(host,item);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for(LanDiscoveryListener listener : listeners){
                                            listener.onLanInfoFound(item);
                                        }
                                    }
                                });
                            }
                        }catch(IOException | XmlPullParserException e){
                        }
                    }

                } catch (SocketException e) {
                } catch (UnknownHostException e) {
                } catch (IOException e) {
                } finally {
                    if(udpSockect!=null){
                        udpSockect.close();
                    }
                }

                Set<String> results = mCache.keySet();
                for(final String host:results){
                    // For example, if the cache holds A and B and only A replied, only B is
                    // probed, unless the scan was stopped or superseded in the meantime.
                    if(!hosts.contains(host) && isActiveScan(scanId)){
                        Async.run(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A host that answers the 4000 ms reachability test keeps its
                                    // entry; a false result or an IOException falls through to
                                    // removal.
                                    if(InetAddress.getByName(host).isReachable(4000)){
                                        return;
                                    }
                                } catch (IOException e) {
                                }
                                // remove returns null if another path already dropped the host, so
                                // each removal sends at most one lost callback.
                                final Map<String,String> item = mCache.remove(host);
                                if(item != null){
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for(LanDiscoveryListener listener : listeners){
                                                listener.onLanInfoLost(item);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else {
                // On the main thread, each cached device is reported lost, then the whole cache is
                // emptied.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Set<String> results = mCache.keySet();
                        for(String host:results){
                            Map<String,String> item = mCache.get(host);
                            if(item == null){
                                continue;
                            }
                            for(LanDiscoveryListener listener : listeners) {
                                listener.onLanInfoLost(item);
                            }
                        }
                        mCache.clear();
                    }
                });
            }
            // This is reset on every path, including socket errors, so later scans can start,
            // unless a newer scan has already taken over.
            endScan(scanId);
        }
    }

    private synchronized int beginScan(){
        if(mSearching){
            return 0;
        }
        mSearching = true;
        // Skips 0 on wraparound: from -1 the increment gives 0, which becomes 1.
        if(++mScanId == 0){
            mScanId = 1;
        }
        return mScanId;
    }

    /**
     * Returns false once stopDiscovery clears the flag or a newer scan holds the id.
     */
    private synchronized boolean isActiveScan(int scanId){
        return mSearching && mScanId == scanId;
    }

    /**
     * For example, scan 3 is stopped, scan 4 begins, and then scan 3 ends; the ids differ, so scan
     * 4 stays flagged.
     */
    private synchronized void endScan(int scanId){
        if(mScanId == scanId){
            mSearching = false;
        }
    }

    public void stopDiscovery(){
        // This is cleared without the lock. The running scan sees it through isActiveScan after
        // its current receive returns, and a new scan may begin at once.
        mSearching = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<String> results = mCache.keySet();
                for(String host:results){
                    Map<String,String> item = mCache.get(host);
                    if(item == null){
                        continue;
                    }
                    for(LanDiscoveryListener listener : listeners) {
                        listener.onLanInfoLost(item);
                    }
                }
                mCache.clear();
            }
        });
    }
}

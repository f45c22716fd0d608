/*
 * Runs a dedicated looper thread that receives telephony cell callbacks and keeps the latest cell
 * snapshot for other threads to copy. The constructor starts the thread, and run() prepares a
 * looper, creates the PhoneStateListener and loops until a message with what -1 quits it.
 * startListening and stopListening register and unregister that listener. Each callback rebuilds
 * the shared cellInfos through CellInfoUtils under lock, which copyCellInfos also holds while
 * copying.
 */
package com.quanolor.location.cell;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.List;

public class CellListener extends Thread implements Handler.Callback {

    /**
     * Guards cellInfos, which callbacks replace on the looper thread and copyCellInfos reads from
     * callers' threads.
     */
    private final Object lock = new Object();

    /**
     * Null until run() creates it, and startListening and stopListening do nothing while it is
     * null.
     */
    private PhoneStateListener listener;

    /**
     * Holds only the most recent event's cells, so info and location updates overwrite each other.
     */
    private WritableArray cellInfos = new WritableNativeArray();
    private TelephonyManager telephony;
    private boolean listening = false;

    public CellListener(TelephonyManager telephonyManager) {
        super("CellStateListener");

        this.telephony = telephonyManager;

        // When the constructor returns, run() may not yet have created listener.
        start();
    }

    public boolean isListening() {
        return listening;
    }

    public void copyCellInfos(WritableArray dst) {
        synchronized (lock) {
            for (int i = 0; i < cellInfos.size(); i++) {
                WritableMap map = new WritableNativeMap();
                // Merging into a fresh map gives dst its own copies instead of the maps held in
                // cellInfos.
                map.merge(cellInfos.getMap(i));
                dst.pushMap(map);
            }
        }
    }

    public void startListening() {
        if (listener != null && !listening) {
            // Each listen() call replaces the listener's events, so both are asked for in one call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                telephony.listen(listener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION);
            } else {
                telephony.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION);
            }
            listening = true;
        }
    }

    public void stopListening() {
        if (listener != null && listening) {
            telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
            listening = false;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Quitting this thread's looper ends run() and the thread; any other message is left
        // unhandled.
        if (msg.what == -1) {
            Looper.myLooper().quit();
            return true;
        }
        return false;
    }
        
    @Override
    public void run() {
        Looper.prepare();

        new Handler(Looper.myLooper(), this);


        // Created inside run() so that its callbacks are delivered on this thread's looper.
        listener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfoList) {
                if (cellInfoList == null) return;

                synchronized (lock) {
                    try {
                        // A fresh array is assigned before filling, so an error leaves an empty
                        // snapshot rather than a stale one.
                        cellInfos = new WritableNativeArray();
                        CellInfoUtils.putCellInfos(cellInfoList, cellInfos, "listener-info");
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }


            @SuppressWarnings("deprecation")
            @Override
            public void onCellLocationChanged(CellLocation location) {
                if (location == null) return;

                synchronized (lock) {
                    try {
                        cellInfos = new WritableNativeArray();
                        // The listener-location tag separates these entries from the listener-info
                        // ones above.
                        CellInfoUtils.putCellLocation(telephony.getNetworkOperator(), location, cellInfos, "listener-location");
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

        };

        Looper.loop();
    }

}

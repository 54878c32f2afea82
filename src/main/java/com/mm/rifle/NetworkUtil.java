/*
 * Reports whether any network on the device is in the CONNECTED state, returning false for a null
 * context or a missing ConnectivityManager. From Lollipop on, it walks getAllNetworks and asks for
 * each network's info. Older releases, and runtimes lacking those methods, use getAllNetworkInfo
 * instead.
 */
package com.mm.rifle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadSystemException;

public class NetworkUtil {
    /**
     * 检测当前Network是否可用
     * @param context context
     * @return Network可用则返回true，否则返回false
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Network[] networkArray = connectivityManager.getAllNetworks();
                if (networkArray != null) {
                    for (Network network : networkArray) {
                        NetworkInfo networkInfo = null;
                        // A failure for one network is ignored, so the others are still checked.
                        try {
                            networkInfo = connectivityManager.getNetworkInfo(network);
                        } catch (Exception e) {
                            // ignore
                        }
                        if (networkInfo != null) {
                            if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                                return true;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (NoSuchMethodError ignore) {
                // NoSuchMethodError means the per-network API is unavailable at runtime, so the
                // older array-based check is used.
                return hasConnectedNetworkInfo(connectivityManager);
            } catch (Throwable e) {
                RifleLog.logThrowable(e);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Only an exact DeadSystemException, on Nougat or later, counts as connected;
                    // any other error counts as not connected.
                    if (DeadSystemException.class.equals(e.getClass())) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return hasConnectedNetworkInfo(connectivityManager);
        }
        return false;
    }

    private static boolean hasConnectedNetworkInfo(ConnectivityManager connectivityManager) {
        NetworkInfo[] netWorkInfoArray;
        // Any exception from getAllNetworkInfo is treated as no connection.
        try {
            netWorkInfoArray = connectivityManager.getAllNetworkInfo();
        } catch (Exception e) {
            return false;
        }
        if (netWorkInfoArray != null) {
            for (int i = 0; i < netWorkInfoArray.length; i++) {
                // Stops at the first CONNECTED entry; an empty array yields false.
                if (netWorkInfoArray[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }
}

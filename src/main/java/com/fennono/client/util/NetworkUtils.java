/*
 * Treats the network as available whenever HttpChecker reports any current network type other than
 * NETWORK_TYPE_NONE.
 */
package com.fennono.client.util;

import android.content.Context;

import com.fennono.client.http.HttpChecker;

/**
 * Util operations for network
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        HttpChecker.NetworkType networkType = HttpChecker.getCurrentNetworkType(context);
        return !networkType.equals(HttpChecker.NetworkType.NETWORK_TYPE_NONE);
    }
}

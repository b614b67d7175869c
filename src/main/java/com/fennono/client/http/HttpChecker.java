/*
 * Classifies the device's active connection, answers whether the app may use the network, and
 * shows a modal notice when it may not. getCurrentNetworkType is the single source that the three
 * boolean checks build on. Only Wi-Fi and mobile count as usable, so OTHER behaves like NONE.
 * isNetworkAvailableWithCheckingWifi also consults Setting.isOnlyWifi, and narrows usable networks
 * to Wi-Fi when that returns true.
 */
package com.fennono.client.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;

import com.fennono.client.R;
import com.fennono.client.Setting;

public class HttpChecker {
	public enum NetworkType {
		NETWORK_TYPE_NONE,
		NETWORK_TYPE_WIFI,
		NETWORK_TYPE_MOBILE,
		NETWORK_TYPE_OTHER
	}
	
	public static NetworkType getCurrentNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		NetworkType type;
		// No active network, or one reported unavailable, counts as NONE. Any type other than
		// Wi-Fi or mobile maps to OTHER.
		if (info == null || !info.isAvailable()) {
			type = NetworkType.NETWORK_TYPE_NONE;
		} else {
			int typeInt = info.getType();
			if(ConnectivityManager.TYPE_WIFI == typeInt) {
				type = NetworkType.NETWORK_TYPE_WIFI;
			} else if(ConnectivityManager.TYPE_MOBILE == typeInt){
				type = NetworkType.NETWORK_TYPE_MOBILE;
			} else{
				type = NetworkType.NETWORK_TYPE_OTHER;
			}
		}
		return type;
	}
	
	
	/**
	 * When the Wi-Fi-only setting is off, this gives the same answer as isNetworkAvailable.
	 */
	public static boolean isNetworkAvailableWithCheckingWifi(Context context) {
		NetworkType currentType = getCurrentNetworkType(context);
		if (Setting.isOnlyWifi(context))
			return NetworkType.NETWORK_TYPE_WIFI.equals(currentType);
		else
			return (NetworkType.NETWORK_TYPE_MOBILE.equals(currentType) || NetworkType.NETWORK_TYPE_WIFI.equals(currentType));
	}
	
	public static boolean isNetworkAvailable(Context context) {
		NetworkType type = getCurrentNetworkType(context);
		return (NetworkType.NETWORK_TYPE_MOBILE.equals(type) || NetworkType.NETWORK_TYPE_WIFI.equals(type));
	}
	
	public static boolean isNetworkWifi(Context context) {
		NetworkType type = getCurrentNetworkType(context);
		return NetworkType.NETWORK_TYPE_WIFI.equals(type);
	}
	
	public static void showNetworkNotAvailableDialog(Activity activity) {
		showNetworkNotAvailableDialog(activity, null);
	}
	
	public static void showNetworkNotAvailableDialog(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
		final Dialog dialog = new Dialog(activity);
        // Window features must be requested before setContentView, so this step has to come first.
        // Clearing the decor background lets the inflated layout supply its own.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackgroundDrawable(null);
        View view = activity.getLayoutInflater().inflate(R.layout.network_not_available_dialog, null, false);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.setContentView(view);
        if (onDismissListener != null)
        	dialog.setOnDismissListener(onDismissListener);
        // Touching outside does not close the dialog, while the OK button dismisses it. A supplied
        // listener runs whenever the dialog is dismissed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
}

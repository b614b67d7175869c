/*
 * Shows toast messages from resource IDs or plain strings, in short or long duration, and logs
 * each text first. The success and failed variants append the localized success or failed string
 * to the description before display. Every overload ends in one of the two toastMsg methods.
 */
package com.fennono.client.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.fennono.client.R;

/**
 * Util operations for toast message
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void shortToastSuccessMsg(Context context, int desResId) {
        toastResultMsg(context, desResId, true, Toast.LENGTH_SHORT);
    }

    public static void shortToastSuccessMsg(Context context, String desText) {
        toastResultMsg(context, desText, true, Toast.LENGTH_SHORT);
    }

    public static void shortToastFailedMsg(Context context, int desResId) {
        toastResultMsg(context, desResId, false, Toast.LENGTH_SHORT);
    }

    public static void shortToastFailedMsg(Context context, String desText) {
        toastResultMsg(context, desText, false, Toast.LENGTH_SHORT);
    }

    public static void longToastSuccessMsg(Context context, int desResId) {
        toastResultMsg(context, desResId, true, Toast.LENGTH_LONG);
    }

    public static void longToastSuccessMsg(Context context, String desText) {
        toastResultMsg(context, desText, true, Toast.LENGTH_LONG);
    }

    public static void longToastFailedMsg(Context context, int desResId) {
        toastResultMsg(context, desResId, false, Toast.LENGTH_LONG);
    }

    public static void longToastFailedMsg(Context context, String desText) {
        toastResultMsg(context, desText, false, Toast.LENGTH_LONG);
    }

    /**
     * Both parts are resolved from resources and joined with no separator, so any spacing must
     * live in the strings themselves. For example, if desResId resolves to "Download" and the
     * success string to " succeeded", the toast reads "Download succeeded".
     */
    public static void toastResultMsg(Context context, int desResId, boolean isSuccess, int duration) {
        int resultResId = isSuccess ? R.string.success : R.string.failed;
        String msg = context.getResources().getString(desResId) + context.getResources().getString(resultResId);

        toastMsg(context, msg, duration);
    }

    /**
     * Same joining as the resource overload, with desText used verbatim as the prefix.
     */
    public static void toastResultMsg(Context context, String desText, boolean isSuccess, int duration) {
        int resultResId = isSuccess ? R.string.success : R.string.failed;
        String msg = desText + context.getResources().getString(resultResId);

        toastMsg(context, msg, duration);
    }

    public static void shortToastMsg(Context context, int resId) {
        toastMsg(context, resId, Toast.LENGTH_SHORT);
    }

    public static void shortToastMsg(Context context, String text) {
        toastMsg(context, text, Toast.LENGTH_SHORT);
    }

    public static void longToastMsg(Context context, int resId) {
        toastMsg(context, resId, Toast.LENGTH_LONG);
    }

    public static void longToastMsg(Context context, String text) {
        toastMsg(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Logs through android.util.Log directly under a fixed tag, so these lines ignore LogUtil's
     * level. The resource is looked up once for the log and again by Toast.makeText.
     */
    public static void toastMsg(Context context, int resId, int duration) {
        Log.i("FennonoClient", "toastMsg " + context.getResources().getString(resId));
        Toast.makeText(context, resId, duration).show();
    }

    public static void toastMsg(Context context, String text, int duration) {
        Log.i("FennonoClient", "toastMsg " + text);
        Toast.makeText(context, text, duration).show();
    }
}

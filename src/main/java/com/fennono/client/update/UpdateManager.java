/*
 * Checks for an app update and installs it in two background steps. checkUpdate starts a
 * CheckUpdateTask, which fetches JSON from Constants.UPDATE_URL and compares its versionCode with
 * the app's own version_code resource. If the server's version is newer, it shows a dialog, and
 * pressing OK starts a DownloadTask. That task saves the package in the update folder under the
 * data directory and opens it with the system installer. The only state shared with the tasks is
 * mCheckTask, which onPostExecute clears so that a later cancel does nothing.
 */
package com.fennono.client.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennono.client.Constants;
import com.fennono.client.R;
import com.fennono.client.Utils;
import com.fennono.client.util.LogUtil;
import com.fennono.client.util.PathUtil;
import com.fennono.client.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the server for the newest version, offers it when it is newer than this app, and
 * downloads and hands the package to the system installer.
 */
public class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();
    private static final String UPDATE_DIRECTORY = "update";

    /**
     * Told when a check starts and how it ended; not told anything after cancelCheckUpdate.
     */
    public interface UpdateCheckingListener {
        void onStartChecking();

        void onCheckingFinish(boolean isNewVerAvail);
    }

    private final Context mContext;
    private final UpdateCheckingListener mListener;
    /**
     * Set by checkUpdate and cleared by onPostExecute or cancelCheckUpdate; a second checkUpdate
     * call replaces it without cancelling the earlier task.
     */
    private CheckUpdateTask mCheckTask;

    public UpdateManager(Context context, UpdateCheckingListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void checkUpdate() {
        mCheckTask = new CheckUpdateTask();
        mCheckTask.execute(Constants.UPDATE_URL);
    }

    /**
     * Stops a check that is still running; its result is dropped.
     */
    public void cancelCheckUpdate() {
        if (mCheckTask != null) {
            // cancel(true) interrupts the worker thread where it can, and a cancelled AsyncTask
            // runs onCancelled instead of onPostExecute, so the listener never receives
            // onCheckingFinish.
            mCheckTask.cancel(true);
            mCheckTask = null;
        }
    }

    private Dialog createDialog(int layoutResId) {
        Dialog dialog = new Dialog(mContext);
        // requestFeature has to come before setContentView, because the window throws once its
        // content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);
        // Touches outside the dialog don't close it, so the user has to answer with one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void showUpdateAvailableDialog(final String apkUrl) {
        final Dialog dialog = createDialog(R.layout.update_available_dialog);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The download starts only after this dialog is dismissed; the download's own
                // progress dialog takes its place.
                new DownloadTask().execute(apkUrl);
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.fromFile points at the saved package, and the package-archive MIME type sends the
        // intent to the system installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is required when mContext is not an Activity, because starting an activity from
        // any other context needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns the package url when the server has a newer version, otherwise or on failure null.
     */
    class CheckUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mListener.onStartChecking();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Only the read timeout is set; the connect step uses the default timeout.
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                is.close();
                // For example, a body with versionCode 12 checked against an own version code of
                // 11 returns the url, while 11 or lower returns null. A missing key throws
                // JSONException, which the catch below turns into a failed check.
                JSONObject json = new JSONObject(baos.toString("UTF-8"));
                int versionCode = json.getInt("versionCode");
                int ownVersionCode = mContext.getResources().getInteger(R.integer.version_code);
                LogUtil.i(TAG, "server versionCode=" + versionCode + "; own versionCode=" + ownVersionCode);
                // The comparison is strictly greater-than, so an equal version code counts as no
                // update.
                return versionCode > ownVersionCode ? json.getString("url") : null;
            } catch (Exception e) {
                LogUtil.e(TAG, "checking failed: " + e);
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String apkUrl) {
            // Cleared before the listener runs, so a cancelCheckUpdate call after the result
            // arrives does nothing.
            mCheckTask = null;
            // The listener receives false both when there is no newer version and when the check
            // fails, because both cases arrive here as null.
            mListener.onCheckingFinish(apkUrl != null);
            if (apkUrl != null) {
                showUpdateAvailableDialog(apkUrl);
            }
        }
    }

    /**
     * Downloads the package into the app's update folder while the updating dialog shows its
     * progress, then installs it; returns null on failure.
     */
    class DownloadTask extends AsyncTask<String, Long, File> {
        private Dialog mDialog;
        private ProgressBar mProgressBar;
        private TextView mSizeText;
        private TextView mPercentText;

        @Override
        protected void onPreExecute() {
            mDialog = createDialog(R.layout.updating_dialog);
            mProgressBar = (ProgressBar) mDialog.findViewById(R.id.update_progress);
            mSizeText = (TextView) mDialog.findViewById(R.id.progress_size);
            mPercentText = (TextView) mDialog.findViewById(R.id.progress_percent);
            mDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            String url = params[0];
            // The file name is the part of the url after its last slash; for example, a url ending
            // in "/app-2.apk" is saved as app-2.apk inside the update folder.
            File file = new File(PathUtil.getDataDirectoryPath() + File.separator + UPDATE_DIRECTORY
                    + File.separator + url.substring(url.lastIndexOf('/') + 1));
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                InputStream is = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, and that value is
                // passed on unchanged as total.
                long total = conn.getContentLength();
                // Creates the update folder and its parents on first use. The result is ignored,
                // so a folder that can't be made shows up as an exception from FileOutputStream,
                // which the catch handles.
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                long done = 0;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    done += len;
                    // Each chunk of up to 4096 bytes publishes the running byte count together
                    // with the total, and AsyncTask delivers these to onProgressUpdate on the UI
                    // thread.
                    publishProgress(done, total);
                }
                fos.close();
                is.close();
                return file;
            } catch (Exception e) {
                LogUtil.e(TAG, "download failed: " + e);
                // Removes a partly written file so the failure leaves nothing in the update
                // folder.
                file.delete();
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            long done = values[0];
            long total = values[1];
            // Max and progress are both byte counts cast to int, so the bar's fill is done divided
            // by total. For example, 2,000,000 of 8,000,000 bytes fills a quarter.
            mProgressBar.setMax((int) total);
            mProgressBar.setProgress((int) done);
            mSizeText.setText(Utils.formatStorageSize(done) + "/" + Utils.formatStorageSize(total));
            // The multiplication is done in long, so large files don't overflow; for example,
            // 3,000,000 * 100 / 12,000,000 gives "25%".
            mPercentText.setText(done * 100 / total + "%");
        }

        @Override
        protected void onPostExecute(File apk) {
            mDialog.dismiss();
            if (apk == null) {
                // On failure only a toast appears; doInBackground has already deleted the partial
                // file.
                ToastUtil.shortToastMsg(mContext, R.string.download_fail);
            } else {
                install(apk);
            }
        }
    }
}

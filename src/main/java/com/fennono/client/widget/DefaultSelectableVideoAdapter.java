/*
 * Selectable video list that marks each row whose URL appears in a separate list of downloaded
 * items. That list can be swapped with setDownloadedVideos and is read again on every getView.
 * Swapping it does not notify the adapter, so rows show the new list only when they are next
 * bound.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennono.client.R;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.model.VideoItem;

import java.util.List;

public class DefaultSelectableVideoAdapter<I extends VideoItem> extends SelectableVideoAdapter<I> {

    private List<DownloadedItem> mDownloadedVideos;

    public DefaultSelectableVideoAdapter(Context context, List<I> videos, List<DownloadedItem> downloadedVideos) {
        super(context, videos);

        mDownloadedVideos = downloadedVideos;
    }

    public void setDownloadedVideos(List<DownloadedItem> downloadedVideos) {
        mDownloadedVideos = downloadedVideos;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.video_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        View downloadedIndicate = view.findViewById(R.id.downloaded_indicate);
        // show the indicator if the video is downloaded.
        final String videoUrl = mVideos.get(position).getUrl();
        // Linear scan by URL, so each row costs up to one pass over the downloaded list. For
        // example, with 50 downloaded items, a row that is not downloaded makes 50 comparisons.
        boolean isDownloaded = false;
        for (int i = 0; i < mDownloadedVideos.size(); ++i) {
            if (videoUrl.equals(mDownloadedVideos.get(i).getUrl())) {
                isDownloaded = true;
                break;
            }
        }
        if (isDownloaded) {
            downloadedIndicate.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so downloaded and other rows
            // share one layout.
            downloadedIndicate.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}

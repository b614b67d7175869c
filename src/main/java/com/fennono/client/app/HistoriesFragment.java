/*
 * Shows the playback history, loaded with the sort key played_time, in a list where a tap plays
 * that video through the application's PlayService. A clear button hands the removal of all
 * history entries to a WarningDialog, and a collapse control asks the hosting MainActivity to show
 * its content. The list is never updated directly after clearing: a ContentObserver on the history
 * URI posts reloadHistories onto the list's UI thread whenever the database changes.
 */
package com.fennono.client.app;

import android.database.ContentObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.model.DatabaseModel;
import com.fennono.client.model.HistoryItem;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.widget.HistoryAdapter;
import com.fennono.client.widget.LoadableContentContainer;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class HistoriesFragment extends Fragment {

    private PlayService mPlayService;
    private LoadableContentContainer mContentContainer;
    private ListView mListView;

    private HistoryAdapter mAdapter;
    private ContentObserver mHistoriesObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same lookup as in FavoritesFragment, so the application must return a PlayService for
        // PlayService.PLAY_SERVICE.
        mPlayService = (PlayService) getActivity().getApplicationContext().getSystemService(PlayService.PLAY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.histories_fragment, container, false);

        mContentContainer = (LoadableContentContainer) contentView.findViewById(R.id.histories_loadable);
        mListView = (ListView) contentView.findViewById(R.id.histories_content);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap is reported to analytics by video name and plays that single video.
                VideoItem video = mAdapter.getItem(position);
                MobclickAgent.onEvent(getActivity(), "history_play", video.getName());
                mPlayService.play(getActivity(), video);
            }
        });
        View clearHistories = contentView.findViewById(R.id.btn_clear_histories);
        clearHistories.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The removal and its analytics event are given to WarningDialog as a Runnable, so
                // nothing is deleted here; the list empties through mHistoriesObserver once the
                // database changes.
                new WarningDialog(getActivity(), 
                        R.string.clear_histories_warning_msg, 
                        new Runnable() {

                    @Override
                    public void run() {
                        ModelUtil.removeHistories(getActivity());
                        MobclickAgent.onEvent(getActivity(), "history_clear");
                    }
                }).show();
            }
        });
        View colleps = contentView.findViewById(R.id.histories_colleps);
        // The cast below requires the hosting activity to be a MainActivity.
        colleps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showContent();
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both null and an empty result make the container show its empty state.
        List<HistoryItem> histories = ModelUtil.loadHistorys(getActivity(), "played_time", true);
        mAdapter = new HistoryAdapter(getActivity(), histories);
        mListView.setAdapter(mAdapter);

        if (histories == null || histories.size() == 0) {
            mContentContainer.showEmpty();
        } else {
            mContentContainer.showContent();
        }

        // Reload histories when database content change.
        if (mHistoriesObserver == null) {
            // With a null handler onChange can arrive off the main thread, so the reload is posted
            // through the list view.
            mHistoriesObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadHistories();
                        }
                    });
                }
            };

            // Registered once with the observer, as onDestroy unregisters it once; a recreated
            // view is reached through mListView. Passing true also reports changes to URIs below
            // the history content URI, which includes clearing all entries.
            getActivity().getContentResolver().registerContentObserver(
                    DatabaseModel.History.CONTENT_URI, true, mHistoriesObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the observer here stops reloads once the fragment is destroyed.
        if (mHistoriesObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mHistoriesObserver);
        }
    }

    /**
     * Queries the history again, swaps it into the existing adapter and notifies the list, then
     * picks the empty or content state the same way onViewCreated does.
     */
    private void reloadHistories() {
        List<HistoryItem> histories = ModelUtil.loadHistorys(getActivity(), "played_time", true);
        mAdapter.setVideos(histories);
        mAdapter.notifyDataSetChanged();

        if (histories == null || histories.size() == 0) {
            mContentContainer.showEmpty();
        } else {
            mContentContainer.showContent();
        }
    }
}

/*
 * Shows the user's favorite videos, loaded with the sort key favorite_time, in a paged grid, and
 * hands them to the application's PlayService. The fragment has two modes. In normal mode a tap
 * plays one video, and the bottom buttons offer multi-select, play all in loop and play in random
 * order. In multi mode taps toggle selection and the buttons become start play and cancel.
 * enterToMultiMode and exitFromMultiMode swap the buttons by tag around the flag-only
 * enterMultiMode and exitMultiMode, and a ContentObserver on the favorites URI reloads the grid
 * whenever the database changes.
 */
package com.fennono.client.app;

import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.pagedview.GridPagedView;
import com.fennono.client.PlayMode;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.model.DatabaseModel;
import com.fennono.client.model.FavoriteItem;
import com.fennono.client.model.VideoItem;
import com.fennono.client.util.ModelUtil;
import com.fennono.client.widget.FavoriteAdapter;
import com.fennono.client.widget.LoadableContentContainer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritesFragment extends BaseFragment {
    private static final String TAG = "FennonoClient";
    private static final boolean DEBUG = true;

    /**
     * Each Action returns one of these from tag(), so removeBottomButton can take out exactly the
     * buttons of the mode being left.
     */
    private static final String TAG_MULTI_PLAY = "select";
    private static final String TAG_START_PLAY = "play";
    private static final String TAG_CANCEL_SELECTION = "cancel";
    private static final String TAG_PLAY_ALL = "all";
    private static final String TAG_PLAY_RANDOM = "radnom";
    private static final String TAG_BACK = "back";

    private PlayService mPlayService;

    private GridPagedView mGridPagedView;
    private TextView mEmptyMsg;
    private LoadableContentContainer mContentContainer;

    /**
     * True while taps toggle selection instead of playing; only enterMultiMode and exitMultiMode
     * change it, and the item click and back handlers read it.
     */
    private boolean mMultiMode;
    private Action mMultiPlay;
    private Action mCancelSelection;
    private Action mStartPlay;
    private Action mPlayAll;
    private Action mPlayRandom;

    /**
     * Created in onViewCreated and unregistered in onDestroy, together with the two observers
     * below.
     */
    private FavoriteAdapter mAdapter;
    private ContentObserver mFavoritesObserver;
    private DataSetObserver mAdapterDataSetObserver;

    @Override
    protected Drawable generateBackground() {
        return getActivity().getResources().getDrawable(R.drawable.favorites_bg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The play service is looked up by its name on the application context and cast, so
        // the application must return a PlayService for that name.
        mPlayService = (PlayService) getActivity().getApplicationContext().getSystemService(PlayService.PLAY_SERVICE);
    }

    @Override
    protected View onCreateContent(ViewStub contentStub) {
        contentStub.setLayoutResource(R.layout.favorite_pagedlist_container);
        View contentView = contentStub.inflate();

        mContentContainer = (LoadableContentContainer) contentView.findViewById(R.id.favorites_loadable);
        mGridPagedView = (GridPagedView) contentView.findViewById(R.id.favorites_content);
        // In multi mode a tap only flips the selection at that position; otherwise the video there
        // is reported to analytics by name and played on its own.
        mGridPagedView.setOnItemClickListener(new GridPagedView.OnItemClickListener() {
            @Override
            public void onItemClick(GridPagedView parent, View view, int position, long id) {
                if (mMultiMode) {
                    mAdapter.toggleSelected(position);
                } else {
                    VideoItem video = mAdapter.getItem(position);
                    MobclickAgent.onEvent(getActivity(), "favorite_play", video.getName());
                    mPlayService.play(getActivity(), video);
                }
            }
        });
        mEmptyMsg = (TextView) contentView.findViewById(R.id.favorites_empty);

        // These Action objects are kept in fields because exitFromMultiMode and enterToMultiMode
        // add the same instances again on every mode switch.
        mMultiPlay = new Action() {

            @Override
            public String tag() {
                return TAG_MULTI_PLAY;
            }

            @Override
            public void onAction() {
                enterToMultiMode();
            }
        };

        mStartPlay = new Action() {

            @Override
            public String tag() {
                return TAG_START_PLAY;
            }

            @Override
            public void onAction() {
                // getSelectedVideos gives null when the adapter is empty; with no selection a
                // toast is shown and multi mode stays on so the user can still pick videos.
                List<VideoItem> selectedVideos = getSelectedVideos();
                if (selectedVideos == null || selectedVideos.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_video_selected, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Analytics keys are list positions as strings, so three selected videos give keys
                // "0", "1" and "2" mapped to their names.
                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0, N = selectedVideos.size(); i < N; i++) {
                    map.put(String.valueOf(i), selectedVideos.get(i).getName());
                }
                MobclickAgent.onEvent(getActivity(), "favorite_multiplay", map);
                // Selected videos play in loop, then multi mode ends and the normal buttons come
                // back.
                mPlayService.multiPlay(getActivity(), selectedVideos, PlayMode.LOOP);
                exitFromMultiMode();
            }
        };

        mCancelSelection = new Action() {

            @Override
            public String tag() {
                return TAG_CANCEL_SELECTION;
            }

            @Override
            public void onAction() {
                exitFromMultiMode();
            }
        };

        mPlayAll = new Action() {

            @Override
            public String tag() {
                return TAG_PLAY_ALL;
            }

            @Override
            public void onAction() {
                // getVideos returns null when there are no favorites, so the button then does
                // nothing.
                List<VideoItem> videos = getVideos();
                if (videos == null || videos.size() == 0) {
                    return;
                }

                if (DEBUG) {
                    Log.i(TAG, "Play all:\n" + videos.toString());
                }

                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0, N = videos.size(); i < N; i++) {
                    map.put(String.valueOf(i), videos.get(i).getName());
                }
                MobclickAgent.onEvent(getActivity(), "favorite_allplay", map);
                mPlayService.multiPlay(getActivity(), videos, PlayMode.LOOP);
            }
        };

        // Same as play all except for the analytics event name and PlayMode.RANDOM.
        mPlayRandom = new Action() {

            @Override
            public String tag() {
                return TAG_PLAY_RANDOM;
            }

            @Override
            public void onAction() {
                List<VideoItem> videos = getVideos();
                if (videos == null || videos.size() == 0) {
                    return;
                }

                if (DEBUG) {
                    Log.i(TAG, "Play all:\n" + videos.toString());
                }

                HashMap<String, String> map = new HashMap<String, String>();
                for (int i = 0, N = videos.size(); i < N; i++) {
                    map.put(String.valueOf(i), videos.get(i).getName());
                }
                MobclickAgent.onEvent(getActivity(), "favorite_randomplay", map);
                mPlayService.multiPlay(getActivity(), videos, PlayMode.RANDOM);
            }
        };

        // Normal-mode buttons, in the same order that exitFromMultiMode adds them back.
        addBottomButton(R.drawable.btn_multi_play2, mMultiPlay, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
        addBottomButton(R.drawable.btn_play_all, mPlayAll, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
        addBottomButton(R.drawable.btn_play_random, mPlayRandom, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In multi mode back leaves selection instead of finishing the activity.
        addExtActionButton(R.drawable.btn_back, new Action() {

            @Override
            public String tag() {
                return TAG_BACK;
            }

            @Override
            public void onAction() {
                if (mMultiMode) {
                    exitFromMultiMode();
                } else {
                    getActivity().finish();
                }
            }
        });

        List<FavoriteItem> favorites = ModelUtil.loadFavorites(getActivity(), "favorite_time", true);
        mAdapter = new FavoriteAdapter(getActivity(), favorites);
        // Whenever the adapter reports a change, such as the notifyDataSetChanged in
        // reloadFavorites, the grid is handed the adapter again.
        mAdapterDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                mGridPagedView.setAdapter(mAdapter);
            }
        };
        mAdapter.registerDataSetObserver(mAdapterDataSetObserver);
        mGridPagedView.setAdapter(mAdapter);

        // With no favorites the container shows the empty message instead of the grid.
        if (favorites.size() > 0) {
            mContentContainer.showContent();
        } else {
            showEmpty();
        }

        // Reload favorites when database content change.
        if (mFavoritesObserver == null) {
            // A ContentObserver built with a null handler gets onChange off the main thread, so
            // the reload is posted through the grid view to run on its UI thread.
            mFavoritesObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    mGridPagedView.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadFavorites();
                        }
                    });
                }
            };
            // Registered once with the observer, as onDestroy unregisters it once. Passing true
            // also delivers changes to URIs below the favorites content URI.
            getActivity().getContentResolver().registerContentObserver(
                    DatabaseModel.Favorite.CONTENT_URI, true, mFavoritesObserver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both observers are removed here, so no reload reaches the adapter or views after the
        // fragment is destroyed.
        if (mFavoritesObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mFavoritesObserver);
        }

        if (mAdapter != null && mAdapterDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mAdapterDataSetObserver);
        }
    }

    /**
     * Queries the favorites again, swaps them into the existing adapter and notifies it; that
     * notification reaches mAdapterDataSetObserver, which resets the grid, and the container then
     * switches between content and empty.
     */
    private void reloadFavorites() {
        List<FavoriteItem> favorites = ModelUtil.loadFavorites(getActivity(), "favorite_time", true);
        mAdapter.setVideos(favorites);
        mAdapter.notifyDataSetChanged();

        if (favorites.size() > 0) {
            mContentContainer.showContent();
        } else {
            showEmpty();
        }
    }
    
    /**
     * The empty text is set on every call, before the container switches to its empty state.
     */
    private void showEmpty() {
        mEmptyMsg.setText(R.string.favorites_empty);
        mContentContainer.showEmpty();
    }

    /**
     * exitMultiMode returns true in every case, so this always removes the start and cancel
     * buttons and restores the three normal ones.
     */
    private boolean exitFromMultiMode() {
        if (exitMultiMode()) {
            removeBottomButton(TAG_START_PLAY);
            removeBottomButton(TAG_CANCEL_SELECTION);
            addBottomButton(R.drawable.btn_multi_play2, mMultiPlay, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
            addBottomButton(R.drawable.btn_play_all, mPlayAll, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
            addBottomButton(R.drawable.btn_play_random, mPlayRandom, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);

            return true;
        }
        return false;
    }

    /**
     * Returns false and leaves the buttons unchanged when there is nothing to select.
     */
    private boolean enterToMultiMode() {
        if (enterMultiMode()) {
            removeBottomButton(TAG_MULTI_PLAY);
            removeBottomButton(TAG_PLAY_ALL);
            removeBottomButton(TAG_PLAY_RANDOM);
            addBottomButton(R.drawable.btn_start_play, mStartPlay, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
            addBottomButton(R.drawable.btn_cancel_selection, mCancelSelection, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
            return true;
        }

        return false;
    }

    /**
     * Changes only the adapter and the flag, not the bottom buttons; it refuses when the adapter
     * is missing or holds no items.
     */
    public boolean enterMultiMode() {
        if (mAdapter == null || mAdapter.getCount() < 1) {
            return false;
        }

        if (DEBUG) {
            Log.i(TAG, "enterMultiMode");
        }
        mAdapter.setMultiMode(true);

        mMultiMode = true;
        return true;
    }

    /**
     * Returns true in every case.
     */
    public boolean exitMultiMode() {
        if (DEBUG) {
            Log.i(TAG, "exitMultiMode");
        }
        mAdapter.setMultiMode(false);

        mMultiMode = false;
        return true;
    }

    public boolean isMultiMode() {
        return mMultiMode;
    }

    /**
     * Null when the adapter is missing or empty, otherwise the adapter's own list of selected
     * videos.
     */
    public List<VideoItem> getSelectedVideos() {
        List<VideoItem> selectedVideos = null;
        if (mAdapter != null && mAdapter.getCount() != 0) {
            selectedVideos = mAdapter.getSelectedVideos();
            if (DEBUG) {
                Log.i(TAG, selectedVideos.toString());
            }
        }
        return selectedVideos;
    }

    public List<VideoItem> getVideos() {
        List<VideoItem> videos = null;
        if (mAdapter != null && mAdapter.getCount() != 0) {
            // The list is sized to the item count and filled by the adapter; with no items the
            // method returns null instead of an empty list.
            videos = new ArrayList<VideoItem>(mAdapter.getCount());
            mAdapter.getVideos(videos);
        }
        return videos;
    }
}

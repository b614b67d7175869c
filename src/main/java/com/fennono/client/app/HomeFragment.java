/*
 * Shows the video playlist as a paged grid and lets the user play one video, or select several and
 * play them in a loop. onViewCreated chooses between a fresh cached JSON file and a background
 * download by FetchPlayListTask; both paths end in initAdapter, which parses the file and builds
 * the adapter that the item click handler, the bottom-button actions and the download listener all
 * read. A preference key holds the time of the last fetch that yielded videos, and it is removed
 * whenever the file parses to an empty list. Entering or leaving multi-select mode swaps the whole
 * set of bottom buttons.
 */
package com.fennono.client.app;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.elvishew.pagedview.GridPagedView;
import com.fennono.client.Constants;
import com.fennono.client.DefaultPreferencesWrapper;
import com.fennono.client.DownloadService;
import com.fennono.client.PlayMode;
import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.download.DownloadProgressData;
import com.fennono.client.download.DownloadRequest;
import com.fennono.client.download.DownloadedItem;
import com.fennono.client.download.DownloadingItem;
import com.fennono.client.http.HttpChecker;
import com.fennono.client.http.RemoteFileFetcher;
import com.fennono.client.model.VideoItem;
import com.fennono.client.parser.JSONFileParser;
import com.fennono.client.util.JSONUtil;
import com.fennono.client.util.PathUtil;
import com.fennono.client.widget.DefaultSelectableVideoAdapter;
import com.fennono.client.widget.LoadableContentContainer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends BaseFragment {

   private static final String       TAG                    = "FennonoClient";
   private static final boolean      DEBUG                  = true;
   /**
    * The same path is the download target in FetchPlayListTask and the cache read on later views,
    * so a successful fetch replaces the cache in place.
    */
   private static final String       PLAYLIST_SAVE_PATH     = PathUtil.getDataDirectoryPath() + File.separator + ".pl.lst";
   /**
    * Holds the epoch-millisecond time of the last fetch that produced a non-empty playlist; when
    * the key is absent the cache counts as stale.
    */
   private static final String       KEY_PLAYLIST_LAST_UPDATE = "playlist_last_update";
   /**
    * Fifteen days in milliseconds: 15 * 24 * 3600 * 1000 = 1,296,000,000, which still fits in int
    * arithmetic before being widened to long.
    */
   private static final long         UPDATE_PERIOD          = 15 * 24 * 3600 * 1000; 

   /**
    * Tag to identify button in bottom frame.
    */
   private static final String       TAG_MULTI_PLAY         = "select";
   /**
    * Each Action returns one of these from tag(), and removeBottomButton finds buttons by them, so
    * every tag must stay distinct.
    */
   private static final String       TAG_START_PLAY         = "play";
   private static final String       TAG_MY_FAVORITE        = "favorite";
   private static final String       TAG_OFFLINE_DOWNLOAD   = "download";
   private static final String       TAG_CANCEL_SELECTION   = "cancel";

   private LoadableContentContainer  mContentContainer;
   private GridPagedView             mGridPagedView;
   /**
    * Rebuilt on every initAdapter call and null until a playlist has been parsed, which is why the
    * download callbacks and multi-mode methods check it.
    */
   private DefaultSelectableVideoAdapter<VideoItem> mAdapter;
   private DataSetObserver           mAdapterDataSetObserver;
   /**
    * Non-null only while a fetch is pending; the task clears it itself when it finishes or is
    * cancelled.
    */
   private FetchPlayListTask         mFetchPlayListTask;
   /**
    * Decides whether a grid tap toggles selection or plays the video, and is kept in step with the
    * adapter's own multi mode.
    */
   private boolean                   mMultiMode;
   
   private PlayService               mPlayService;
   private DownloadService           mDownloadService;
   private Action                    mMultiPlay;
   private Action                    mStartPlay;
   private Action                    mCancelSelection;
   private Action                    mMyFavorite;
   private Action                    mOfflineDownload;
   private DownloadService.DownloadListener mDownloadListener;
   /**
    * Set in onAttach; initAdapter still checks it for null before handing the parsed playlist to
    * the application.
    */
   private FennonoApplication      mQpxApp;

   public HomeFragment( ) {
      super();
   }

   public HomeFragment(SwitchExecutor switcher) {
      super(switcher);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      mQpxApp = (FennonoApplication) activity.getApplication();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mPlayService = (PlayService) getActivity().getApplicationContext().
            getSystemService(PlayService.PLAY_SERVICE);
      mDownloadService = (DownloadService) getActivity().getApplicationContext().
            getSystemService("download_qpx");
      // Only the downloaded-item callbacks act: each rereads every downloaded item and sets the
      // adapter again so the grid redraws; the downloading callbacks do nothing here.
      mDownloadListener = new DownloadService.DownloadListener() {
         
         @Override
         public void onDownloadingsStateChanged(List<DownloadingItem> downloadings) {
        
         }
         
         @Override
         public void onDownloadingsDeleted(List<DownloadingItem> deletedDownloadings) {
         
         }
         
         @Override
         public void onDownloadingStateChanged(DownloadingItem item) {
          
         }
         
         @Override
         public void onDownloadingProgressUpdate(DownloadingItem item, DownloadProgressData data) {
          
         }
         
         @Override
         public void onDownloadingError(DownloadingItem item, int error) {
        
         }
         
         @Override
         public void onDownloadingDeleted(DownloadingItem item) {
          
         }
         
         @Override
         public void onDownloadingAdded(DownloadingItem item) {
           
         }
         
         @Override
         public void onDownloadedsDeleted(List<DownloadedItem> deletedDownloadeds) {
            // Events arriving before a playlist is parsed are ignored, since initAdapter reads the
            // current downloaded list itself when it builds the adapter.
            if(null != mAdapter) {
               mAdapter.setDownloadedVideos(mDownloadService.getAllDownloadeds());
               mGridPagedView.setAdapter(mAdapter);
            }
         }
         
         @Override
         public void onDownloadedDeleted(DownloadedItem item) {
            if(null != mAdapter) {
               mAdapter.setDownloadedVideos(mDownloadService.getAllDownloadeds());
               mGridPagedView.setAdapter(mAdapter);
            }
         }
         
         @Override
         public void onDownloadedAdded(DownloadedItem item) {
            if(null != mAdapter) {
               mAdapter.setDownloadedVideos(mDownloadService.getAllDownloadeds());
               mGridPagedView.setAdapter(mAdapter);
            }
         }
         
         @Override
         public void onDownloadAddingFail(DownloadRequest request, int errorCode) {
          
         }
      };
      // Registered for the fragment's whole life and unregistered in onDestroy.
      mDownloadService.registerDownloadListener(mDownloadListener);
   }

   @Override
   protected View onCreateContent(ViewStub contentStub) {

      Activity activity = getActivity();
      contentStub.setLayoutResource(R.layout.video_pagedlist_container);
      View view = contentStub.inflate();

      mContentContainer = (LoadableContentContainer) view.findViewById(R.id.pl_loadable);
      // The custom empty view carries a reload button, so every showEmpty path leaves the user a
      // way to fetch again.
      mContentContainer.setCustomEmpty(R.layout.pl_custom_empty).
         findViewById(R.id.pl_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               reloadPlaylist();
            }
         });

      mGridPagedView = (GridPagedView) (view.findViewById(R.id.pl_content));
      mGridPagedView.setOnItemClickListener(new GridPagedView.OnItemClickListener() {

         public void onItemClick(GridPagedView parent, View view, int position, long id) {
            // In multi mode a tap only toggles that item's selection; otherwise the video is
            // reported to analytics by name and played at once.
            if (mMultiMode) {
               mAdapter.toggleSelected(position);
            } else {
               VideoItem video = mAdapter.getItem(position);
               MobclickAgent.onEvent(activity, "video_play", video.getName());
               mPlayService.play(activity, video);
            }
         }
      });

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
            // Null comes back with no adapter or no items, and nothing selected gives an empty
            // list; both cases only show a toast and stay in multi mode.
            List<VideoItem> videos = getSelectedVideos();
            if (videos != null && videos.size() != 0) {
               // Keys are list positions, so two selected videos give {"0": first name, "1":
               // second name}.
               HashMap<String, String> playlist = new HashMap<String, String>();
               int count = videos.size();
               for (int i = 0; i < count; i++) {
                  playlist.put(String.valueOf(i), videos.get(i).getName());
               }
               MobclickAgent.onEvent(activity, "video_multiplay", playlist);
               mPlayService.multiPlay(activity, videos, PlayMode.LOOP);
               // Leaving multi mode after playback starts restores the three primary buttons.
               exitFromMultiMode();
            } else {
               Toast.makeText(activity, R.string.no_video_selected, Toast.LENGTH_SHORT).show();
            }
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

      mMyFavorite = new Action() {

         @Override
         public String tag() {
            return TAG_MY_FAVORITE;
         }

         @Override
         public void onAction() {
            Intent intent = new Intent(activity, FavoritesActivity.class);
            startActivity(intent);
         }
      };

      mOfflineDownload = new Action() {

         @Override
         public String tag() {
            return TAG_OFFLINE_DOWNLOAD;
         }

         @Override
         public void onAction() {
            Intent intent = new Intent(activity, DownloadsActivity.class);
            startActivity(intent);
         }
      };

      // Add bottom buttons
      addBottomButton(R.drawable.btn_multi_play, mMultiPlay, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
      // These three form the primary set; exitFromMultiMode adds the same three back in the same
      // order.
      addBottomButton(R.drawable.btn_my_favorite, mMyFavorite, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
      addBottomButton(R.drawable.btn_offline_download, mOfflineDownload, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
      return view;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Show settings action button
      setSettingsActionVisible(true);
      // Show histories action button
      setHistoriesActionVisible(true);

      // A task left from an earlier view of this fragment is cancelled so two fetches never write
      // the cache file at once.
      if (mFetchPlayListTask != null) { // Cancel loaded task.
         mFetchPlayListTask.cancel(true);
      }

      // The check only drives the dialog here; a fresh cache below is still shown offline.
      boolean netAvail = HttpChecker.isNetworkAvailable(getActivity());
      if (!netAvail) {
         HttpChecker.showNetworkNotAvailableDialog(getActivity());
      }

      File playListFile = new File(PLAYLIST_SAVE_PATH);
      // A cache stamped 10 days ago is used as is; at 16 days, or with no stamp at all, the
      // network branch runs instead.
      if (playListFile.exists() && !playlistNeedUpdate()) {
         initAdapter(playListFile); // Init playlist.
         // An empty parse deletes the file and its stamp, so the next view fetches again instead
         // of reusing an empty cache.
         if (mAdapter.getCount() > 0) { // Count more than 0, show it.
            mContentContainer.showContent();
         } else { // Count <= 0, cache data deleted, show empty.
            showEmpty();
            playListFile.delete();
            DefaultPreferencesWrapper.getWrappedPreferences(getActivity()).edit().remove(KEY_PLAYLIST_LAST_UPDATE).commit();
         }
      } else { // No cached playlist, or it is out of date.
         if (netAvail) {
            // The stale file is deleted first, so a failed download leaves no cache behind and the
            // next view retries.
            playListFile.delete();
            mFetchPlayListTask = new FetchPlayListTask();
            mFetchPlayListTask.execute((Void) null);
         } else {
            // Offline with no fresh cache leaves only the empty view and its reload button.
            showEmpty();
         }
      }
   }

   @Override
   protected Drawable generateBackground() {
      return getActivity().getResources().getDrawable(R.drawable.pl_bg);
   }
   
   /**
    * A missing stamp reads as 0, so the difference is the whole current clock value and always
    * exceeds the period.
    */
   private boolean playlistNeedUpdate() {
      long lastUpdateTime = DefaultPreferencesWrapper.getWrappedPreferences(getActivity())
            .getLong(KEY_PLAYLIST_LAST_UPDATE, 0);
      return System.currentTimeMillis() - lastUpdateTime > UPDATE_PERIOD;
   }

   /**
    * Unlike onViewCreated, this starts a fetch even when the network check fails; the task then
    * falls back to the empty view if no file comes back.
    */
   private void reloadPlaylist() {
      if (mFetchPlayListTask != null) { // Cancel loaded task.
         mFetchPlayListTask.cancel(true);
      }
      boolean netAvail = HttpChecker.isNetworkAvailable(getActivity());
      if (!netAvail) {
         HttpChecker.showNetworkNotAvailableDialog(getActivity());
      }
      mFetchPlayListTask = new FetchPlayListTask();
      mFetchPlayListTask.execute((Void) null);
   }

   private void showEmpty() {
      mContentContainer.showEmpty();
   }

   /**
    * Swaps the secondary buttons back for the primary set only when exitMultiMode reports success.
    */
   private boolean exitFromMultiMode() {
      boolean success = false;
      boolean exited = exitMultiMode();
      if (exited) {
         removeBottomButton(TAG_START_PLAY);
         removeBottomButton(TAG_CANCEL_SELECTION);
         addBottomButton(R.drawable.btn_multi_play, mMultiPlay, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
         addBottomButton(R.drawable.btn_my_favorite, mMyFavorite, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
         addBottomButton(R.drawable.btn_offline_download, mOfflineDownload, mPrimaryBtnMarginLeftRight, mPrimaryBtnMarginLeftRight);
         success = true;
      }
      return success;
   }

   /**
    * enterMultiMode refuses with no adapter or an empty playlist, in which case the buttons stay
    * as they are and false is returned.
    */
   private boolean enterToMultiMode() {
      boolean success = false;
      boolean entered = enterMultiMode();
      if (entered) {
         removeBottomButton(TAG_MULTI_PLAY);
         removeBottomButton(TAG_MY_FAVORITE);
         removeBottomButton(TAG_OFFLINE_DOWNLOAD);
         addBottomButton(R.drawable.btn_start_play, mStartPlay, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
         addBottomButton(R.drawable.btn_cancel_selection, mCancelSelection, mSecondaryBtnMarginLeftRight, mSecondaryBtnMarginLeftRight);
         success = true;
      }
      return success;
   }
   
   /**
    * Each call makes a new adapter and registers a new observer on it; onDestroy unregisters only
    * the latest pair.
    */
   private void initAdapter(File playListFile) {
      JSONFileParser parser = new JSONFileParser(playListFile.getPath());
      ArrayList<VideoItem> videoItems = JSONUtil.createVideosFrom(parser.parse());
      if (mQpxApp != null) {
         mQpxApp.setPlaylist(videoItems);
      }
      mAdapter = new DefaultSelectableVideoAdapter<VideoItem>(getActivity(),
            videoItems, mDownloadService.getAllDownloadeds());
      mAdapterDataSetObserver = new DataSetObserver() {

         @Override
         public void onChanged() {
            // Setting the adapter again on any data change makes the paged grid rebuild its pages,
            // for example after a selection toggle.
            mGridPagedView.setAdapter(mAdapter);
         }
      };
      mAdapter.registerDataSetObserver(mAdapterDataSetObserver);
      mGridPagedView.setAdapter(mAdapter);
      mGridPagedView.requestLayout();
   }

   public boolean enterMultiMode() {

      // Refusing here keeps multi mode off when there is nothing to select.
      if (mAdapter == null || mAdapter.getCount() < 1) {
         return false;
      }

      Log.i(TAG, "enterMultiMode");
      mAdapter.setMultiMode(true);
      mMultiMode = true;

      return true;
   }

   public boolean exitMultiMode() {

      Log.i(TAG, "exitMultiMode");
      mAdapter.setMultiMode(false);
      mMultiMode = false;

      return true;
   }

   public boolean isMultiMode() {
      return mMultiMode;
   }

   /**
    * Returns null when no playlist is loaded or it is empty, otherwise whatever the adapter
    * reports as selected.
    */
   public List<VideoItem> getSelectedVideos() {

      List<VideoItem> videos = null;

      if (mAdapter == null || mAdapter.getCount() == 0) {
         return null;
      }

      videos = mAdapter.getSelectedVideos();

      Log.i(TAG, videos.toString());

      return videos;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Cancelling makes AsyncTask call onCancelled rather than onPostExecute, so a download that
      // finishes late does not build an adapter for this fragment.
      if (mFetchPlayListTask != null) {
         mFetchPlayListTask.cancel(true);
      }

      if (mAdapter != null && mAdapterDataSetObserver != null) {
         mAdapter.unregisterDataSetObserver(mAdapterDataSetObserver);
      }
      mDownloadService.unregisterDownloadListener(mDownloadListener);
   }

   /**
    * Asynchronously load playlist.
    */
   class FetchPlayListTask extends AsyncTask<Void, Void, File> {

      @Override
      protected void onPreExecute() {
         if (DEBUG) {
            Log.i(TAG, "onPreExecute().");
         }
         super.onPreExecute();
         // Runs on the main thread before the download starts, so the loading view is up while the
         // task works.
         mContentContainer.showLoading();
      }

      @Override
      protected File doInBackground(Void... params) {
         if (DEBUG) {
            Log.i(TAG, "doInBackground().");
         }
         // Runs off the main thread and returns the fetcher's result as is; onPostExecute treats
         // null or a file that does not exist as a failure.
         return RemoteFileFetcher.fetchFileFromServer(PLAYLIST_SAVE_PATH, Constants.PLAYLIST_URL);
      }

      @Override
      protected void onPostExecute(File result) {
         if (DEBUG) {
            Log.i(TAG, "onPostExecute().");
         }
         super.onPostExecute(result);

         if (result != null && result.exists()) {
            // Rebuilds the adapter from the freshly written cache file.
            initAdapter(result);
            if (mAdapter.getCount() > 0) {
               // Only a non-empty parse stamps the update time, which starts a new fifteen-day
               // cache window.
               mContentContainer.showContent();
               // Success update, store update date.
               DefaultPreferencesWrapper.getWrappedPreferences(getActivity()).edit()
                     .putLong(KEY_PLAYLIST_LAST_UPDATE, System.currentTimeMillis()).commit();
            } else { // Count <= 0, cache data deleted, show empty.
               showEmpty();
               result.delete();
               DefaultPreferencesWrapper.getWrappedPreferences(getActivity()).edit()
                  .remove(KEY_PLAYLIST_LAST_UPDATE).commit();
            }
         } else { // Got result from network failed.
            showEmpty();
         }
         // Clearing the field lets later cancel calls in onViewCreated, reloadPlaylist and
         // onDestroy skip a task that has already finished.
         mFetchPlayListTask = null;
      }

      @Override
      protected void onCancelled() {
         if (DEBUG) {
            Log.i(TAG, "onCancelled().");
         }
         super.onCancelled();
         // A task replaced by a newer one leaves the newer one's loading view and field alone.
         if (mFetchPlayListTask == this) {
            showEmpty();
            mFetchPlayListTask = null;
         }
      }

   }

}

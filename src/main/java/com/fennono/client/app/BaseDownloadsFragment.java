/*
 * Shared base for the two download list screens. Subclasses build the view, locate the list and
 * must hand over an adapter through setAdapter before the view is created, because onViewCreated
 * binds that adapter and reads its count. After binding, the fragment shows either the empty
 * message or the content, and tells the order listener whether global orders such as pause all and
 * delete all can run. It also owns the edit-mode flag that startEdition and stopEdition toggle,
 * refreshing the adapter each time.
 */
package com.fennono.client.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvishew.pagedview.Adaptable;
import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.download.BaseDownloadItem;
import com.fennono.client.widget.BaseDownloadAdapter;
import com.fennono.client.widget.LoadableContentContainer;

/**
 * Downloads fragment.
 */
public abstract class BaseDownloadsFragment<I extends BaseDownloadItem, D extends BaseDownloadAdapter<I>>
        extends Fragment implements DownloadsFragment.DownloadsGlobalOrdersExecutor,
        BaseDownloadAdapter.EditModeWatcher {

    private static final String TAG = BaseDownloadsFragment.class.getSimpleName();

    protected D                      mAdapter;
    /**
     * Read through isEditing; startEdition and stopEdition must alternate, since calling either
     * twice in a row throws.
     */
    protected boolean                mIsEditing                   = false;
    protected DownloadService        mDownloadService;
    protected LoadableContentContainer mContentContainer;
    protected TextView               mEmptyMsg;
    protected Adaptable              mListView;
    protected OnOrderExecutableChangeListener mOnOrderExecutableChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by name from the application context and cast. Subclasses use it in their own
        // onCreate after calling super, so super must run first.
        mDownloadService = (DownloadService) getActivity().getApplicationContext().getSystemService(
                "download_qpx");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Final, so every subclass goes through doCreateView; the returned view must contain the
        // downloads_loadable container that onViewCreated looks up.
        return doCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Create view.
     */
    protected abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentContainer = (LoadableContentContainer) view.findViewById(R.id.downloads_loadable);
        mEmptyMsg = (TextView) mContentContainer.findViewById(R.id.downloads_empty);
        mListView = findListView(mContentContainer);
        // mAdapter must already be set here, normally in the subclass's onCreate, because getCount
        // is read right after binding.
        mListView.setAdapter(mAdapter);

        // Example: an adapter with 0 items shows the empty message and reports false, while one
        // with 3 items shows the content and reports true. A listener set after this point misses
        // this first report.
        if (mAdapter.getCount() == 0) {
            showEmpty();
            if (mOnOrderExecutableChangeListener != null) {
                mOnOrderExecutableChangeListener.onOrderExecutableChanged(this, false);
            }
        } else {
            mContentContainer.showContent();
            if (mOnOrderExecutableChangeListener != null) {
                mOnOrderExecutableChangeListener.onOrderExecutableChanged(this, true);
            }
        }
    }

    /**
     * Set {@link #mOnOrderExecutableChangeListener}.
     */
    public void setOnOrderExecutableChangeListener(OnOrderExecutableChangeListener listener) {
        mOnOrderExecutableChangeListener = listener;
    }

    /**
     * Find actual the list view from {@code host} view.
     */
    abstract protected Adaptable findListView(View host);

    /**
     * Show empty view.
     */
    protected void showEmpty() {
        mEmptyMsg.setText(getEmptyMsgStr());
        mContentContainer.showEmpty();
    }

    /**
     * Get the message that shown on empty.
     */
    protected String getEmptyMsgStr() {
        return getActivity().getString(R.string.empty);
    }

    /**
     * During the use case of item(s) additional &
     * deletion, The data set of adapter has changed.
     * In order to update UI, do pass an adapter.
     * 
     * @param adapter Adapter of list view.
     */
    public void setAdapter(D adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("Adapter should not be null!");
        }
        // Only stores the adapter; it is bound to the list in onViewCreated, so calling this after
        // the view exists does not rebind the list.
        mAdapter = adapter;
    }

    @Override
    public void pauseAll() {
        // Only logs; subclasses override it and call super before doing the real work.
        Log.i(TAG, "pauseAll().");
    }

    @Override
    public void deleteAll() {
        Log.i(TAG, "deleteAll().");
    }

    @Override
    public void startEdition() {
        Log.i(TAG, "startEdition().");
        if (mIsEditing) {
            throw new IllegalStateException("Already editing!");
        }
        mIsEditing = true;
        // The refresh lets rows redraw for the new mode; subclasses build their adapter with this
        // fragment as its EditModeWatcher.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isEditing() {
        return mIsEditing;
    }

    @Override
    public void stopEdition() {
        Log.i(TAG, "stopEdition().");
        if (!mIsEditing) {
            throw new IllegalStateException("Not editing yet!");
        }
        mIsEditing = false;
        // Same refresh as in startEdition, so rows leave edit mode.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isOrderExecutable() {
        // Only adapter has items can order list to execute before
        // adapter initialized completely.
        return mAdapter != null && mAdapter.getCount() > 0;
    }
}

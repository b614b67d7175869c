package com.fennono.client.app;

/**
 * Used to receive callback when this fragment's
 * {@link DownloadsFragment.DownloadsGlobalOrdersExecutor#isOrderExecutable()} change.
 */
public interface OnOrderExecutableChangeListener {

    /**
     * Called when this fragment's executable state change.
     *
     * @param fragment Fragment which's executable state change.
     * @param executable {@code true} if can execute order, {@code false} if can not.
     */
    public void onOrderExecutableChanged(DownloadsFragment.DownloadsGlobalOrdersExecutor fragment, boolean executable);
}

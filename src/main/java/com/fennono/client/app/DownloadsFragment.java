/*
 * Downloads screen that holds two child lists, unfinished downloads and finished ones, with only
 * one shown at a time and picked by the two switcher images. A shared bar of pause-all, delete-all
 * and edit buttons sends each press to whichever list is visible, held in mCurrentOrdersExecutor.
 * The lists report through onOrderExecutableChanged whether commands can run, and reports from the
 * hidden list are ignored. Once the view exists, a bar is filled in showing how storage splits
 * between other data, this app's files and free space.
 */
package com.fennono.client.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennono.client.DownloadService;
import com.fennono.client.R;
import com.fennono.client.Utils;
import com.fennono.client.util.StorageUtils;
import com.fennono.client.widget.WeightBar;

public class DownloadsFragment extends BaseFragment 
						implements View.OnClickListener, OnOrderExecutableChangeListener{

	/**
	 * Read only once, to choose which list opens first.
	 */
	private DownloadService mDownloadService;
	private DownloadingsFragment mDownloadingsFragment;
	private DownloadedsFragment mDownloadedsFragment;
	private ImageView mDownloadingSwitcher;
	private ImageView mDownloadedSwitcher;
	
	private ImageView mPauseAll;
	private ImageView mDeleteAll;
	private ImageView mEdit;
	
	/**
	 * Always the list currently shown; every bar button goes to it, and only its executability
	 * reports change the bar.
	 */
	private DownloadsGlobalOrdersExecutor mCurrentOrdersExecutor;
	/**
	 * True while the downloading list is shown; this also decides whether pause-all can be
	 * visible.
	 */
	private boolean mCurrentlyInDownloading;
	
	/**
	 * Commands shared by both child lists, so the bar can drive either one through this single
	 * type.
	 */
	public interface DownloadsGlobalOrdersExecutor {
		/**
		 * 是否能进行操作
		 * 调用onOrderExecutableChanged方法来通知监听者
		 */
		boolean isOrderExecutable();
		/**
		 * 全部删除
		 */
		void deleteAll();
		/**
		 * 全部暂停
		 */
		void pauseAll();
		/**
		 * 开始编辑模式
		 */
		void startEdition();
		/**
		 * 停止编辑模式
		 */
		void stopEdition();
		/**
		 * 是否在编辑模式中
		 */
		boolean isEditing();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched by a custom service name from the application context; onCreateContent calls it
		// right away, so it must be available by then.
		mDownloadService = (DownloadService)getActivity().
				getApplicationContext().getSystemService("download_qpx");
	}

	@Override
	protected View onCreateContent(ViewStub view) {
		view.setLayoutResource(R.layout.downloads_fragment);
		View content = view.inflate();
		
		mDownloadingSwitcher = (ImageView) content.findViewById(R.id.downloadings_switcher);
		mDownloadingSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDownloadList(true);
			}
		});
		mDownloadedSwitcher = (ImageView) content.findViewById(R.id.downloadeds_switcher);
		mDownloadedSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDownloadList(false);
			}
		});
		
		View downloadBtnBar = content.findViewById(R.id.downloads_btn_bar);
		mPauseAll = (ImageView)downloadBtnBar.findViewById(R.id.downloads_pause_all);
		mDeleteAll = (ImageView)downloadBtnBar.findViewById(R.id.downloads_delete_all);
		mEdit = (ImageView)downloadBtnBar.findViewById(R.id.downloads_edit);
		
		mPauseAll.setOnClickListener(this);
		mDeleteAll.setOnClickListener(this);
		mEdit.setOnClickListener(this);
		
		mDownloadedsFragment = new DownloadedsFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.downloadeds_frame, mDownloadedsFragment).commit();
		// The commit only schedules the transaction, so the listener is attached to the new child
		// object directly rather than waiting for it to attach.
		mDownloadedsFragment.setOnOrderExecutableChangeListener(this);
		
		
		mDownloadingsFragment = new DownloadingsFragment();
		getFragmentManager().beginTransaction()
			.replace(R.id.downloadings_frame, mDownloadingsFragment).commit();
		mDownloadingsFragment.setOnOrderExecutableChangeListener(this);

		// Opens on the downloading list when anything is still downloading, for example one paused
		// task; otherwise it opens on the finished list.
		if(mDownloadService.hasDownloadings()){
			mCurrentlyInDownloading = true;
			// 在下载项目时步进到下载项目列表
			mDownloadingSwitcher.setSelected(true);
			mDownloadedSwitcher.setSelected(false);
			getFragmentManager().beginTransaction().hide(mDownloadedsFragment).commit();
			getFragmentManager().beginTransaction().show(mDownloadingsFragment).commit();

			mCurrentOrdersExecutor = mDownloadingsFragment;
		}else{
			mCurrentlyInDownloading = false;
			// 在没有下载项目时步进到已下载项目列表
			mDownloadingSwitcher.setSelected(false);
			mDownloadedSwitcher.setSelected(true);
			getFragmentManager().beginTransaction().hide(mDownloadingsFragment).commit();
			getFragmentManager().beginTransaction().show(mDownloadedsFragment).commit();
			mCurrentOrdersExecutor = mDownloadedsFragment;
		}
		//初始化执行按钮
		onOrderExecutableChanged(mCurrentOrdersExecutor, mCurrentOrdersExecutor.isOrderExecutable());
		return content;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addExtActionButton(R.drawable.btn_back, new Action() {
			@Override
			public String tag() {
				return "back";
			}
			
			@Override
			public void onAction() {
				getActivity().finish();
			}
		});
		
		View storageInfo = view.findViewById(R.id.storage_info);
		if(!StorageUtils.isSDCardPresent()){
			storageInfo.setVisibility(View.GONE);
		}else{
			storageInfo.setVisibility(View.VISIBLE);
			long total = StorageUtils.getTotalStorage();
			long free = StorageUtils.getAvailableStorage();
			long used_qpx = StorageUtils.getFennonoStorage();
			// Everything not free and not this app's is counted as other data, e.g. total 16 GB,
			// free 6 GB, app 2 GB gives 8 GB others.
			long used_other = total - free - used_qpx;
			((TextView)storageInfo.findViewById(R.id.storage_size_others))
					.setText(Utils.formatStorageSize(used_other));
			((TextView)storageInfo.findViewById(R.id.storage_size_qpx))
					.setText(Utils.formatStorageSize(used_qpx));
			((TextView)storageInfo.findViewById(R.id.storage_size_available))
					.setText(Utils.formatStorageSize(free));
			((TextView)storageInfo.findViewById(R.id.storage_size_total))
					.setText(Utils.formatStorageSize(total));
			
			WeightBar weightBar = (WeightBar)storageInfo.findViewById(R.id.storage_weight_bar);
			// Weights are indexed in the order they are added, so indexes 0, 1 and 2 below mean
			// others, app and free.
			weightBar.addWeight(R.drawable.storage_weight_others);
			weightBar.addWeight(R.drawable.storage_weight_qpx);
			weightBar.addWeight(R.drawable.storage_weight_available);
			// The three segments sum to total, so together they fill the bar.
			weightBar.setFullValue(total);
			weightBar.setWeightValue(0, used_other);
			weightBar.setWeightValue(1, used_qpx);
			weightBar.setWeightValue(2, free);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.downloads_pause_all:
			mCurrentOrdersExecutor.pauseAll();
			break;
		case R.id.downloads_delete_all:
			mCurrentOrdersExecutor.deleteAll();
			break;
		case R.id.downloads_edit:
			// The edit button toggles: leaving edit mode restores the normal buttons, and entering
			// it hides everything but the edit button.
			if(mCurrentOrdersExecutor.isEditing()){
				mCurrentOrdersExecutor.stopEdition();
				resetGlobalOrdersBar();
			}else{
				mCurrentOrdersExecutor.startEdition();
				onStartEdit();
			}
			break;
		}
	}
	
	@Override
	public void onOrderExecutableChanged(DownloadsGlobalOrdersExecutor currentExecutor, boolean executable) {
		// Ignores reports from the hidden list. When commands can't run, all three buttons are
		// hidden; otherwise the bar matches the list's edit mode.
		if(mCurrentOrdersExecutor == currentExecutor){
			if(!executable){
				mPauseAll.setVisibility(View.GONE);
				mDeleteAll.setVisibility(View.GONE);
				mEdit.setVisibility(View.GONE);
				
			}else if(currentExecutor.isEditing()){
				onStartEdit();
			}else{
				onStopEdit();
			}
		}
	}

	/**
	 * Does nothing when the requested list is already shown, so pressing the active switcher again
	 * is harmless.
	 */
	private void switchDownloadList(boolean toDownloadings){
		// 切换下载列表
		if(toDownloadings && !mCurrentlyInDownloading){
			getFragmentManager().beginTransaction().hide(mDownloadedsFragment).commit();
			getFragmentManager().beginTransaction().show(mDownloadingsFragment).commit();
			mCurrentlyInDownloading = true;
			mDownloadingSwitcher.setSelected(true);
			mDownloadedSwitcher.setSelected(false);
			// Edit mode on the outgoing list is ended before it is hidden, so it doesn't stay in
			// edit mode out of view, and the bar goes back to normal.
			if(mCurrentOrdersExecutor.isEditing()){
				mCurrentOrdersExecutor.stopEdition();
				onStopEdit();
			}else{
				resetGlobalOrdersBar();
			}
			mCurrentOrdersExecutor = mDownloadingsFragment;
			// After the swap, the bar is brought in line with the incoming list's current state,
			// which may hide every button.
			onOrderExecutableChanged(mCurrentOrdersExecutor, mCurrentOrdersExecutor.isOrderExecutable());
			
		}else if(!toDownloadings && mCurrentlyInDownloading){
			getFragmentManager().beginTransaction().hide(mDownloadingsFragment).commit();
			getFragmentManager().beginTransaction().show(mDownloadedsFragment).commit();
			mCurrentlyInDownloading = false;
			mDownloadedSwitcher.setSelected(true);
			mDownloadingSwitcher.setSelected(false);
			// Same steps as the other branch, with the finished list coming in.
			if(mCurrentOrdersExecutor.isEditing()){
				mCurrentOrdersExecutor.stopEdition();
				onStopEdit();
			}else{
				resetGlobalOrdersBar();
			}
			mCurrentOrdersExecutor = mDownloadedsFragment;
			onOrderExecutableChanged(mCurrentOrdersExecutor, mCurrentOrdersExecutor.isOrderExecutable());
		}
	}
	
	private void resetGlobalOrdersBar(){
		// Pause-all only applies to unfinished downloads, so it stays hidden on the finished list.
		if(mCurrentlyInDownloading){
			mPauseAll.setVisibility(View.VISIBLE);
		}else{
			mPauseAll.setVisibility(View.GONE);
		}
		mDeleteAll.setVisibility(View.VISIBLE);
		mEdit.setVisibility(View.VISIBLE);
		// Shows the start-edit icon; onStartEdit switches it to the stop icon.
		mEdit.setImageResource(R.drawable.download_edit_start);
	}
	
	private void onStartEdit(){
		// While editing, only the edit button stays, now showing the icon to stop.
		mPauseAll.setVisibility(View.GONE);
		mDeleteAll.setVisibility(View.GONE);
		mEdit.setVisibility(View.VISIBLE);
		mEdit.setImageResource(R.drawable.download_edit_stop);
	}
	
	private void onStopEdit(){
		// Leaving edit mode gives the same bar as the normal state.
		resetGlobalOrdersBar();
	}

	@Override
	protected Drawable generateBackground() {
		return getActivity().getResources().getDrawable(R.drawable.downloads_bg);
	}

}

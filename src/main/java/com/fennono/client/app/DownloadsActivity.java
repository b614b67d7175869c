/*
 * Full-screen host activity for the downloads screen: it fills its content frame with a
 * DownloadsFragment and reports being resumed or paused to the application and the analytics
 * agent. Each time it comes to the front it also asks the playback service to unlock.
 */
package com.fennono.client.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.fennono.client.PlayService;
import com.fennono.client.R;
import com.fennono.client.UI;
import com.umeng.analytics.MobclickAgent;

public class DownloadsActivity extends FragmentActivity implements UI {
	private FennonoApplication mApp;
	private boolean mIsResumed_private;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (FennonoApplication)getApplication();
		
		//检查为用户配置是否更新
		MobclickAgent.updateOnlineConfig(this);

		// Android only accepts window features before content is set, so this call must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DownloadsFragment()).commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before onUIResume, so the application already reads isResumed_private as
		// true; onPause clears it before onUIPause in the same way.
		mIsResumed_private = true;
		mApp.onUIResume(this);
		MobclickAgent.onResume(this);
		// 解锁界面
		PlayService.requestUnlock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResumed_private = false;
		mApp.onUIPause(this);
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean isResumed_private () {
		return mIsResumed_private;
	}

	@Override
	public void onAppTimeIsUp() {

	}
	
	@Override
	public Context getDialogContext() {
		return this;
	}
}

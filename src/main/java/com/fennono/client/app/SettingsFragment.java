/*
 * Shows a list of three settings. A tap opens a popup frame supplied by a SettingsExecutor and
 * fills its content area with the tapped item's view. The environment and timer items read their
 * values from Setting and write them back on save. The feedback item sends its text through a
 * background task and reports the result with a toast. Every path that closes the popup goes
 * through hideSettings, which also clears the list highlight and the feedback flag, and
 * handleBackKeyUp lets the host close an open popup on a back press.
 */
package com.fennono.client.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennono.client.R;
import com.fennono.client.Setting;
import com.fennono.client.http.FeedbackHelper;
import com.fennono.client.http.HttpChecker;
import com.fennono.client.util.ToastUtil;
import com.fennono.client.widget.DropdownText;
import com.fennono.client.widget.SettingAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends ListFragment{

	/**
	 * One shared instance, used for every item view added to the popup content area.
	 */
	private static final ViewGroup.LayoutParams SETTING_CONTENT_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	public interface SettingsExecutor{
		void attachSettingFrame(View settingFrame);
		void detachSettingFrame();
		boolean isSettingFrameAttached();
		View getSettingFrame();
	}

	private MainActivity mActivity;
	private SettingAdapter mSettingAdapter;
	private LayoutInflater mLayoutInflater;
	private SettingsExecutor mSettingsCallback;
	private EnvironmentSettingItem mEnvironmentSettingItem;
		private TimerSettingItem mTimerSettingItem;
		private FeedbackSettingItem mFeedbackSettingItem;
	/**
	 * Used when the system re-creates the fragment; onCreate then takes the host as the executor.
	 */
	public SettingsFragment(){
		this(null);
	}
	
	/**
	 * An executor given here takes precedence over the host activity in onCreate.
	 */
	public SettingsFragment(SettingsExecutor callback) {
		super();
		mSettingsCallback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity. The assignment below compiles only because MainActivity
		// is also a SettingsExecutor.
		mActivity  = (MainActivity) getActivity();
		if (mSettingsCallback == null) {
			mSettingsCallback = mActivity;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so that onListItemClick can inflate the item views.
		mLayoutInflater = inflater;
		return inflater.inflate(R.layout.settings_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView versionField = (TextView)view.findViewById(R.id.version);
		versionField.setText("v" + getString(R.string.version_name));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list order sets the positions (0 environment, 1 timer, 2 feedback), which
		// onListItemClick uses to pick the item.
		List<SettingAdapter.SettingItem> settings = new ArrayList<SettingAdapter.SettingItem>();
		{
			mEnvironmentSettingItem = new EnvironmentSettingItem(R.drawable.setting_environment);
			mTimerSettingItem = new TimerSettingItem(R.drawable.setting_timer);
			mFeedbackSettingItem = new FeedbackSettingItem(R.drawable.setting_feedback);

			settings.add(mEnvironmentSettingItem);
			settings.add(mTimerSettingItem);
			settings.add(mFeedbackSettingItem);
		}
		mSettingAdapter = new SettingAdapter(mActivity, settings);
		setListAdapter(mSettingAdapter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A task still running then ends in onCancelled instead of onPostExecute, so no toast or
		// hide arrives after the fragment is gone.
		if (mFeedbackTask != null) {
			mFeedbackTask.cancel(true);
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The frame is built and attached only when none is attached; later taps reuse it and only
		// swap the content.
		if(!mSettingsCallback.isSettingFrameAttached()){
			// attache the popup frame to content area.
			View settingFrame = mActivity.getLayoutInflater().inflate(R.layout.popup_frame, null, false);
			/**
			 * Consume touches so they don't reach the views below the popup frame.
			 */
			settingFrame.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			settingFrame.findViewById(R.id.popup_colleps).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSettings();
				}
			});
			settingFrame.findViewById(R.id.popup_dismiss_area).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideSettings();
						}
					});
			
			mSettingsCallback.attachSettingFrame(settingFrame);
		}
		
		ViewGroup content = (ViewGroup)mSettingsCallback.getSettingFrame().findViewById(R.id.popup_content_area);
		/**
		 * clear all content added before.
		 */
		content.removeAllViews();
		// Each tap rebuilds the item view, so its fields show the saved values again rather than
		// unsaved edits.
		SettingAdapter.SettingItem setting = mSettingAdapter.getItem(position);
		setting.onCreateView(mLayoutInflater, content);
		
		// Highlights the tapped row; hideSettings resets the highlight with -1.
		mSettingAdapter.setSelection(position);
	}
	
	/**
	 * Detach the popup frame from content area.
	 */
	private void hideSettings(){
		mSettingsCallback.detachSettingFrame();
		mSettingAdapter.setSelection(-1);
		// Tells a pending feedback result that its panel is no longer shown.
		mIsFeedbackShowing = false;
	}
	
	class EnvironmentSettingItem extends SettingAdapter.SettingItem{

		public EnvironmentSettingItem(int iconResId) {
			super(iconResId);
		}

		@Override
		public void onCreateView(LayoutInflater inflater, final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.setting_environment, parent, false);
			final CheckBox checkBox = (CheckBox) v.findViewById(R.id.setting_switcher);
			// Both boxes start from the saved values; nothing is written until save is pressed.
			checkBox.setChecked(Setting.isOnlyWifi(mActivity));
			
			final CheckBox updateCheckBox = (CheckBox) v.findViewById(R.id.setting_update_switcher);
			updateCheckBox.setChecked(Setting.isUpdateAllowed(mActivity));
			
			View saveBtn = v.findViewById(R.id.save);
			saveBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Setting.setOnlyWifi(mActivity, checkBox.isChecked());
					Setting.setUpdateAllowed(mActivity, updateCheckBox.isChecked());
					
					hideSettings();
				}
			});
			
			// Another item has replaced the content, so a feedback task that finishes now must not
			// close this panel.
			mIsFeedbackShowing = false;
			parent.addView(v, SETTING_CONTENT_PARAMS);
		}
		
	}

	class TimerSettingItem extends SettingAdapter.SettingItem{

		public TimerSettingItem(int iconResId) {
			super(iconResId);
		}

		@Override
		public void onCreateView(LayoutInflater inflater, final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.setting_timer, parent, false);
			final CheckBox checkBox = (CheckBox) v.findViewById(R.id.setting_switcher);
			checkBox.setChecked(Setting.isEyesProtectionAllowed(mActivity));
			final DropdownText dropdownText = (DropdownText)v.findViewById(R.id.setting_sleepmode_spinner);
			// The sleep mode is stored as the dropdown's item position.
			dropdownText.setSelection(Setting.getSleepMode(mActivity));
			View saveBtn = v.findViewById(R.id.save);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Setting.setEyesProtectionAllowed(mActivity, checkBox.isChecked());
					Setting.setSleepMode(mActivity, dropdownText.getSelectedItemPosition());
					
					hideSettings();
				}
			});
			
			mIsFeedbackShowing = false;
			parent.addView(v, SETTING_CONTENT_PARAMS);
		}
	}
	
	private boolean mIsFeedbackShowing;
	class FeedbackSettingItem extends SettingAdapter.SettingItem{

		public FeedbackSettingItem(int iconResId) {
			super(iconResId);
		}

		@Override
		public void onCreateView(LayoutInflater inflater,
				final ViewGroup parent) {
			final View v = inflater.inflate(R.layout.setting_feedback, parent, false);
			final EditText suggestion = (EditText)v.findViewById(R.id.setting_feedback_suggestion);
			final EditText contact = (EditText)v.findViewById(R.id.setting_feedback_contact);
			final View submitBtn = v.findViewById(R.id.submit);
			// Stays disabled until the suggestion has text; the contact field may stay empty.
			submitBtn.setEnabled(false);
			suggestion.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					submitBtn.setEnabled(!TextUtils.isEmpty(text));
				}
				
				@Override
				public void beforeTextChanged(CharSequence text, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable text) {
				}
			});
			
			submitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!HttpChecker.isNetworkAvailable(mActivity)) {
						HttpChecker.showNetworkNotAvailableDialog(mActivity);
					} else {
						// A newer submission replaces any running one. The old task's onCancelled
						// sees that it is no longer the current task and leaves the field alone.
						if(mFeedbackTask != null){
							mFeedbackTask.cancel(true);
						}
						Feedback feedback = new Feedback();
						feedback.suggesttion = suggestion.getText().toString();
						feedback.contact = contact.getText().toString();
						// The resource string overrides the type default in Feedback.
						feedback.type = mActivity.getString(R.string.feedback_type);
						mFeedbackTask = new SubmitFeedbackTask();
						mFeedbackTask.execute(feedback);
					}
				}
			});
			
			// Lets onPostExecute close the popup only while this panel is still the one shown.
			mIsFeedbackShowing = true;
			parent.addView(v, SETTING_CONTENT_PARAMS);
		}
		
	}
	
	private SubmitFeedbackTask mFeedbackTask;
	class SubmitFeedbackTask extends AsyncTask<Feedback, Void, Integer>{
		
		@Override
		protected Integer doInBackground(Feedback... params) {
			Feedback feedback = params[0];
			return FeedbackHelper.submitFeedback(feedback.suggesttion, feedback.contact, feedback.type);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mFeedbackTask == this) {
				mFeedbackTask = null;
			}
		}
		
		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			// Negative codes are failures that FeedbackHelper turns into a message; zero or above
			// counts as success.
			if(code < 0){
				ToastUtil.toastMsg(getActivity(), FeedbackHelper.toastMsgOf(code), Toast.LENGTH_SHORT);
			}else{
				// If the user has already left the feedback panel, the success toast still shows,
				// but the popup is left as it is.
				if(mIsFeedbackShowing){
					hideSettings();
				}
				ToastUtil.shortToastSuccessMsg(mActivity, R.string.op_submit_feedback);
			}
			
			mFeedbackTask = null;
		}
	}
	
	class Feedback{
		String suggesttion = "";
		String contact = "";
		/**
		 * These defaults stand only until the submit handler fills all three fields.
		 */
		String type = "a1.0";
	}

	/**
	 * For handling return key press event by executor, not system pop-stack operation.
	 */
	public boolean handleBackKeyUp() {
		// Returns true when it closed the popup, so the caller skips its own back handling, and
		// false when no popup was open.
		boolean handled = false;

		if(mSettingsCallback.isSettingFrameAttached()){
			handled = true;
			hideSettings();
		}

		return handled;
	}
	
}

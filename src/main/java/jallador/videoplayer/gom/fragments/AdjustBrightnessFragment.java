/*
 * Overlay panel that sets the current window's brightness from a slider, or hands brightness back
 * to the system through a checkbox. Both controls act on the window's layout attributes, fetched
 * once in onActivityCreated and reapplied after each change. The saved choices are read in
 * onActivityCreated, which runs after onCreateView has found the views. They are written back in
 * onPause.
 */
package jallador.videoplayer.gom.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.R;

public class AdjustBrightnessFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	
	private SeekBar mSeekBar;
	private CheckBox mCheckBox;
	/**
	 * The window's attribute object, edited in place and passed back through setAttributes so each
	 * change takes effect.
	 */
	WindowManager.LayoutParams mLayoutParams;
	
	private boolean preferenceUseSystemDefault=true;
	private int preferenceBrightness=100;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLayoutParams = getActivity().getWindow().getAttributes();
		// Must run after onCreateView has assigned mSeekBar and mCheckBox.
		loadPreferences();
	}
	
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferenceUseSystemDefault = prefs.getBoolean("fragment_adjust_brightness_use_system_default", true);
		preferenceBrightness = prefs.getInt("fragment_adjust_brightness_value", 100);
		
		// restore from preferences
		mSeekBar.setProgress(preferenceBrightness);
		mCheckBox.setChecked(preferenceUseSystemDefault);
		
	}
	
	@Override
	public void onPause() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putBoolean("fragment_adjust_brightness_use_system_default", mCheckBox.isChecked());
		// A progress below 5 is stored as 6, e.g. 3 becomes 6; values from 5 upward are stored
		// unchanged.
		editor.putInt("fragment_adjust_brightness_value", mSeekBar.getProgress()<5 ? 6 : mSeekBar.getProgress());
		editor.commit();
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout fragView = (LinearLayout)inflater.inflate(R.layout.fragment_adjust_brightness, container, false);
		// Consuming every touch keeps taps on the panel from reaching views beneath it.
		fragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// We set margin top to be the size of the actionbar height,
		// so as to not overlap the actionbar.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)fragView.getLayoutParams();
		p.topMargin = getSherlockActivity().getSupportActionBar().getHeight();
		fragView.setLayoutParams(p);
		
		mSeekBar = (SeekBar)fragView.findViewById(android.R.id.progress);
		mCheckBox = (CheckBox)fragView.findViewById(android.R.id.checkbox);
		mCheckBox.setOnCheckedChangeListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		return fragView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(getActivity()!=null) {
			// The level is clamped to at least 5 before scaling, e.g. 2 becomes 0.05 and 40
			// becomes 0.4. This keeps the screen from going fully dark.
			int i = progress<5 ? 5 : progress;
			mLayoutParams.screenBrightness = Float.valueOf(i)/100L;
			getActivity().getWindow().setAttributes(mLayoutParams);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The slider is disabled while the system default is in use, so it cannot override it.
		mSeekBar.setEnabled(!isChecked);
		// Set screen brightness to -1 in order to use system default and reset (revert) our previous changes made
		// by this Fragment
		if(isChecked) {
			mLayoutParams.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}
		else {
			int progress = mSeekBar.getProgress();
			// Uses the same clamp and scale as onProgressChanged, so unticking the box restores
			// the slider's brightness.
			int i = progress<5 ? 5 : progress;
			mLayoutParams.screenBrightness = Float.valueOf(i)/100L;
		}
		if(getActivity()!=null) {
			getActivity().getWindow().setAttributes(mLayoutParams);
		}
	}
}

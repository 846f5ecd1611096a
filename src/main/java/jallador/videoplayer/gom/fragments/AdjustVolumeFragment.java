/*
 * Overlay panel that shows and sets the music stream volume as a 0–100 percentage. The maximum
 * stream level is read once in onCreate. onActivityCreated turns the current level into a
 * percentage for the slider, and each user drag turns the percentage back into a stream level.
 */
package jallador.videoplayer.gom.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.R;

public class AdjustVolumeFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mTextView;
	private AudioManager mAudioManager;
	/**
	 * Number of steps on the music stream, used to scale between levels and percentages.
	 */
	private int mMaxVolume;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Integer division truncates, e.g. level 7 of 15 gives 700/15 = 46.
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100/mMaxVolume;
		mSeekBar.setProgress(currentVolume);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout fragView = (LinearLayout)inflater.inflate(R.layout.fragment_adjust_volume, container, false);
		// Consuming every touch keeps taps on the panel from reaching views beneath it.
		fragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)fragView.getLayoutParams();
		// The top margin equals the action bar's height, so the panel sits just below the action
		// bar.
		p.topMargin = getSherlockActivity().getSupportActionBar().getHeight();
		fragView.setLayoutParams(p);
		
		mSeekBar = (SeekBar)fragView.findViewById(android.R.id.progress);
		mTextView = (TextView)fragView.findViewById(android.R.id.text1);
		mSeekBar.setOnSeekBarChangeListener(this);
		return fragView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Also runs for the initial setProgress in onActivityCreated, which only shows the level.
		mTextView.setText(progress+"%");
		// Also truncates, so the round trip can drop a step, e.g. 15*46/100 = 6, not 7.
		int p = mMaxVolume*progress/100;
		// Only slider changes made by the user write the stream volume; progress set in code just
		// updates the label.
		if (fromUser)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, p, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}

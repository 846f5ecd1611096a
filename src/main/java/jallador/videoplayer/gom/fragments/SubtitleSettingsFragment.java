/*
 * Edits how subtitles look and applies every change straight to the SubtitleView of the hosting
 * VideoPlayerActivity as a live preview. Each change is also staged in one shared
 * SharedPreferences editor, and onPause commits the batch. onCreate obtains the preferences,
 * onCreateView finds the controls, sets their ranges and listeners and fills the font spinner, and
 * onActivityCreated then loads saved values into those controls, which must already exist. Colour
 * editing is a two-step mode: tapping a colour panel records its id in adjustColorForId and flips
 * the ViewSwitcher to the picker, the picker previews colours live, and OK stores the choice while
 * Cancel restores the stored colour.
 */
package jallador.videoplayer.gom.fragments;

import afzkl.development.libsubtitle.SubtitleView;
import afzkl.development.libsubtitle.font.Font;
import afzkl.development.libsubtitle.font.FontSpinnerAdapter;
import afzkl.development.libsubtitle.font.FontUtils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.views.ColorPanelView;
import jallador.videoplayer.gom.views.ColorPickerView;

public class SubtitleSettingsFragment extends SherlockFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener,
		ColorPickerView.OnColorChangedListener {
	/**
	 * Offset between seek bar progress and text size: progress = size - 12, so a size of 17 sits
	 * at progress 5.
	 */
	private static final int SUBTITLE_MIN_SIZE = 12;
	private static final int SUBTITLE_MAX_SIZE = 50;
	ViewSwitcher mViewSwitcher;
	Spinner mSelectFont;
	SeekBar mSubtitleSize;
	ColorPanelView mSubtitleColor;
	CheckBox mShadowEnabled;
	CheckBox mBorderEnabled;
	SeekBar mBorderThickness;
	ColorPanelView mBorderColor;
	SeekBar mSubtitleLocation;
	ColorPickerView mColorPickerView;
	Button mOkButton;
	Button mCancelButton;

	/**
	 * View id of the colour panel being edited in the picker, or -1 when the picker is not in use;
	 * selects which colour the picker callbacks and OK/Cancel act on.
	 */
	int adjustColorForId = -1;

	SharedPreferences mPreferences;
	/**
	 * Single editor shared by all listeners; puts accumulate here and are only written out by the
	 * commit in onPause.
	 */
	SharedPreferences.Editor mPreferenceEditor;

	String subtitleFont = null;
	String subtitleFontFolder = null;
	/**
	 * Field defaults are overwritten by loadPreferences, which supplies its own defaults for
	 * missing keys.
	 */
	int subtitleSize = 17;
	int subtitleColor = Color.WHITE;
	boolean subtitleShadow = true;
	boolean subtitleBorder = true;
	int borderThickness = 40;
	int borderColor = Color.BLACK;
	int subtitleLocation = 40;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mPreferenceEditor = mPreferences.edit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadPreferences();
	}

	private void loadPreferences() {
		subtitleFont = mPreferences.getString("video_player_subtitle_font",
				null);
		subtitleFontFolder = mPreferences.getString(
				"video_player_font_folder", null);
		// Default depends on the layout: 17 on mobile, 35 otherwise.
		subtitleSize = mPreferences.getInt("video_player_subtitle_size",
				isMobileLayout() ? 17 : 35);
		subtitleColor = mPreferences.getInt("video_player_subtitle_color",
				Color.WHITE);
		subtitleShadow = mPreferences.getBoolean(
				"video_player_subtitle_shadow", true);
		subtitleBorder = mPreferences.getBoolean(
				"video_player_subtitle_border", true);
		borderThickness = mPreferences.getInt(
				"video_player_subtitle_border_thickness", 40);
		borderColor = mPreferences.getInt(
				"video_player_subtitle_border_color", Color.BLACK);
		subtitleLocation = mPreferences.getInt(
				"video_player_subtitle_location", 40);

		// Programmatic setProgress reports fromUser as false, so onProgressChanged does not write
		// these values back.
		mSubtitleSize.setProgress(subtitleSize - SUBTITLE_MIN_SIZE);
		mSubtitleColor.setColor(subtitleColor);
		// setChecked fires onCheckedChanged when the state actually changes, which re-stages the
		// same value and pushes it to the subtitle view.
		mShadowEnabled.setChecked(subtitleShadow);
		mBorderEnabled.setChecked(subtitleBorder);
		mBorderThickness.setProgress(borderThickness);
		mBorderColor.setColor(borderColor);
		mSubtitleLocation.setProgress(subtitleLocation);
		// Select subtitle font.
		Font selected = FontUtils.getFontByName(subtitleFont,
				getActivity(), subtitleFontFolder);
		// Finds the adapter entry whose font name equals the saved font's name; if none matches,
		// the spinner keeps its current selection.
		int position = -1;
		for (int i = 0; i < mSelectFont.getAdapter().getCount(); i++) {
			Font f = (Font) mSelectFont.getAdapter().getItem(i);
			if (f.getName().equals(selected.getName())) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			// Selecting an item triggers onItemSelected, which stages the font name and applies
			// its typeface.
			mSelectFont.setSelection(position);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes every staged change in one commit; changes made since the last pause are not
		// persisted until this runs.
		mPreferenceEditor.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_subtitle_settings,
				container, false);
		fragView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		/*
		 * Align the fragment under the action bar.
		 */
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragView
				.getLayoutParams();
		layoutParams.topMargin = this.getSherlockActivity()
				.getSupportActionBar().getHeight();
		fragView.setLayoutParams(layoutParams);

		mViewSwitcher = (ViewSwitcher) fragView
				.findViewById(R.id.subtitle_settings_view_switcher);
		mSelectFont = (Spinner) fragView
				.findViewById(R.id.subtitle_settings_select_font);
		mSubtitleSize = (SeekBar) fragView
				.findViewById(R.id.subtitle_settings_subtitle_size);
		mSubtitleColor = (ColorPanelView) fragView
				.findViewById(R.id.subtitle_settings_subtitle_color);
		mShadowEnabled = (CheckBox) fragView
				.findViewById(R.id.subtitle_settings_shadow_enabled);
		mBorderEnabled = (CheckBox) fragView
				.findViewById(R.id.subtitle_settings_border_enabled);
		mBorderThickness = (SeekBar) fragView
				.findViewById(R.id.subtitle_settings_border_thickness);
		mBorderColor = (ColorPanelView) fragView
				.findViewById(R.id.subtitle_settings_border_color);
		mSubtitleLocation = (SeekBar) fragView
				.findViewById(R.id.subtitle_settings_subtitle_location);
		mColorPickerView = (ColorPickerView) fragView
				.findViewById(R.id.subtitle_settings_color_picker_view);
		mOkButton = (Button) fragView
				.findViewById(R.id.subtitle_settings_color_ok_button);
		mCancelButton = (Button) fragView
				.findViewById(R.id.subtitle_settings_color_cancel_button);

		// Caps the width of both colour panels at 100 dp.
		mSubtitleColor.setMaxWidthDp(100);
		mBorderColor.setMaxWidthDp(100);
		
		mSubtitleColor.setOnClickListener(this);
		mBorderColor.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		// Progress 0..62 maps to sizes 12..74 through SUBTITLE_MIN_SIZE.
		mSubtitleSize.setMax(62);
		mSubtitleSize.setOnSeekBarChangeListener(this);

		mBorderThickness.setMax(100);
		mBorderThickness.setOnSeekBarChangeListener(this);

		// Location is a pixel distance from the bottom, so the range spans the full screen height
		// in pixels.
		mSubtitleLocation.setMax(getResources().getDisplayMetrics().heightPixels);
		mSubtitleLocation.setOnSeekBarChangeListener(this);

		mBorderEnabled.setOnCheckedChangeListener(this);
		mShadowEnabled.setOnCheckedChangeListener(this);

		// The picker is drawn on a software layer on API 11 and later; the call goes through
		// WrapperV11 so it is only made where that API exists.
		if (WrapperV11.isV11OrLater()) {
			WrapperV11.setLayerType(mColorPickerView,
					View.LAYER_TYPE_SOFTWARE);
		}
		mColorPickerView.setOnColorChangedListener(this);

		// Fonts are listed from the same font folder preference that loadPreferences uses to
		// resolve the saved font.
		FontSpinnerAdapter adapter = new FontSpinnerAdapter(getActivity(),
				FontUtils.getFontList(getActivity(),
						mPreferences.getString("video_player_font_folder",
								null)));
		mSelectFont.setAdapter(adapter);
		mSelectFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Reads the selection from the spinner rather than the callback arguments, stages
				// its name and applies its typeface immediately.
				Font f = (Font) mSelectFont.getSelectedItem();
				mPreferenceEditor.putString(
						"video_player_subtitle_font", f.getName());
				getSubtitleView().setTypeface(f.getTypeface());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		return fragView;
	}

	public SubtitleView getSubtitleView() {
		// Works only when the host activity is a VideoPlayerActivity; any other host makes the
		// cast throw ClassCastException.
		return ((VideoPlayerActivity) getActivity()).getSubtitleView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subtitle_settings_subtitle_color:
			// Remembers which colour is being edited, seeds the picker with its current value and
			// slides to child 1, the picker.
			adjustColorForId = R.id.subtitle_settings_subtitle_color;
			mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_right);
			mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_left);
			mColorPickerView.setColor(subtitleColor);
			mViewSwitcher.setDisplayedChild(1);
			break;
		case R.id.subtitle_settings_border_color:
			adjustColorForId = R.id.subtitle_settings_border_color;
			mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_right);
			mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_left);
			mColorPickerView.setColor(borderColor);
			mViewSwitcher.setDisplayedChild(1);
			break;
		case R.id.subtitle_settings_color_ok_button:
			// OK adopts the picker colour for whichever panel opened it: updates the field, the
			// panel swatch, the staged preference and the subtitle view.
			if (adjustColorForId == R.id.subtitle_settings_subtitle_color) {
				subtitleColor = mColorPickerView.getColor();
				mSubtitleColor.setColor(subtitleColor);
				mPreferenceEditor.putInt("video_player_subtitle_color",
						subtitleColor);
				getSubtitleView().setTextColor(subtitleColor);
			} else if (adjustColorForId == R.id.subtitle_settings_border_color) {
				borderColor = mColorPickerView.getColor();
				mBorderColor.setColor(borderColor);
				mPreferenceEditor.putInt(
						"video_player_subtitle_border_color", borderColor);
				getSubtitleView().setBorderColor(borderColor);
			}
			// Leaves picker mode and slides back to child 0 with the reverse animations.
			adjustColorForId = -1;
			mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_left);
			mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_right);
			mViewSwitcher.setDisplayedChild(0);
			break;
		case R.id.subtitle_settings_color_cancel_button:
			// Cancel re-applies the last stored colour, undoing any live preview made by
			// onColorChanged; nothing is staged.
			if (adjustColorForId == R.id.subtitle_settings_subtitle_color) {
				getSubtitleView().setTextColor(subtitleColor);
			} else if (adjustColorForId == R.id.subtitle_settings_border_color) {
				getSubtitleView().setBorderColor(borderColor);
			}
			adjustColorForId = -1;
			mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_left);
			mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_right);
			mViewSwitcher.setDisplayedChild(0);
			break;
		}
	}

	private boolean isMobileLayout() {
		// Reads a boolean resource, letting the resource system pick the value for the current
		// device configuration.
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignores programmatic changes, such as those made by loadPreferences, so only user drags
		// are staged.
		if (fromUser) {
			switch (seekBar.getId()) {
			case R.id.subtitle_settings_subtitle_size:
				// Converts progress back to a size, e.g. progress 23 gives size 35.
				int size = progress + SUBTITLE_MIN_SIZE;
				mPreferenceEditor
						.putInt("video_player_subtitle_size", size);
				getSubtitleView().setTextSize(size);
				break;
			case R.id.subtitle_settings_border_thickness:
				// Thickness is stored and applied as the raw progress value, 0..100.
				mPreferenceEditor.putInt(
						"video_player_subtitle_border_thickness", progress);
				getSubtitleView().setBorderThickness(progress);
				break;
			case R.id.subtitle_settings_subtitle_location:
				mPreferenceEditor.putInt(
						"video_player_subtitle_location", progress);
				getSubtitleView().setLocationBottomPx(progress);
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.subtitle_settings_shadow_enabled:
			// Both checkboxes keep the field, the staged preference and the live view in step.
			subtitleShadow = isChecked;
			mPreferenceEditor.putBoolean("video_player_subtitle_shadow",
					subtitleShadow);
			getSubtitleView().setShadowEnabled(isChecked);
			break;
		case R.id.subtitle_settings_border_enabled:
			subtitleBorder = isChecked;
			mPreferenceEditor.putBoolean("video_player_subtitle_border",
					subtitleBorder);
			getSubtitleView().setBorderEnabled(subtitleBorder);
			break;
		}
	}

	@Override
	public void onColorChanged(int color) {
		// Only previews the colour on the subtitle view; with adjustColorForId at -1 no case
		// matches and nothing happens.
		switch (adjustColorForId) {
		case R.id.subtitle_settings_subtitle_color:
			getSubtitleView().setTextColor(color);
			break;
		case R.id.subtitle_settings_border_color:
			getSubtitleView().setBorderColor(color);
			break;
		}
	}
}

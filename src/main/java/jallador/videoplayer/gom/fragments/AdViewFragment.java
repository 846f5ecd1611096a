/*
 * Fragment that passes itself to AdMobUtils.setUpAdView once the host activity exists, before
 * running the superclass handler.
 */
package jallador.videoplayer.gom.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.utils.AdMobUtils;

/**
 * Used for attaching ads (AdMob) to an Activity.
 */
public class AdViewFragment extends SherlockFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		AdMobUtils.setUpAdView(this);
		super.onActivityCreated(savedInstanceState);
	}
}

/*
 * Shows a non-cancelable dialog titled with the app's version name whose body is a WebView
 * rendering the raw what_is_new HTML. needsToBeShown compares the installed versionCode with the
 * one stored under PREFERENCE_KEY, and onDismiss stores the current code, so the dialog appears
 * once per version change. onCreateDialog creates the WebView, onActivityCreated later fills it,
 * and the OK button forwards to an optional listener set through setOnClickListener.
 */
package jallador.videoplayer.gom.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.IOException;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.compwrappers.WrapperV11;

import org.apache.commons.io.IOUtils;

public class WhatIsNewDialogFragment extends SherlockDialogFragment implements DialogInterface.OnDismissListener {

	private DialogInterface.OnClickListener mListener;
	private WebView mWebView = null;
	public static final String PREFERENCE_KEY = "installed_version";
	/**
	 * Starts as "" so that if reading the resource fails, the WebView loads an empty page.
	 */
	private String mData = "";

	public static WhatIsNewDialogFragment newInstance() {
		return new WhatIsNewDialogFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mData = IOUtils.toString(getActivity().getResources().openRawResource(R.raw.what_is_new));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Posting runs loadData on the WebView's queue after this callback returns, using whatever
		// mData holds by then.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadData(mData, "text/html", "UTF-8");
			}
		});

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// setLayerType and LAYER_TYPE_SOFTWARE only exist from API 11, so older devices skip this
		// call.
		if (WrapperV11.isV11OrLater()) {
			WrapperV11.setLayerType(mWebView, View.LAYER_TYPE_SOFTWARE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("What's New in " + getVersionName() + "?");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// With cancel disabled, Back does not close the dialog; the OK button does.
		builder.setCancelable(false);
		AlertDialog d = builder.create();
		d.setView(mWebView, 0, 0, 0, 0);
		d.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onClick(dialog, which);
				}
			}
		});
		return d;
	}

	private String getVersionName() {
		PackageInfo pi = null;
		try {
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Gives an empty version name when the package lookup fails, so the title still builds.
		return (pi != null) ? pi.versionName : "";
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Without an activity nothing is saved, so needsToBeShown stays true and the dialog
		// returns next time.
		if (getActivity() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			try {
				// A failed lookup is only printed; commit still runs with nothing written under
				// the key.
				editor.putInt(PREFERENCE_KEY, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}
		super.onDismiss(dialog);
	}

	public static boolean needsToBeShown(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		PackageInfo pi = null;
		int thisVersion = 0;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null) {
			thisVersion = pi.versionCode;
		}
		// Defaults to 0, so a first install with a nonzero versionCode shows the dialog, while a
		// failed lookup (thisVersion 0) with nothing stored does not.
		int preferenceVersion = prefs.getInt(PREFERENCE_KEY, 0);
		return thisVersion != preferenceVersion;
	}
}

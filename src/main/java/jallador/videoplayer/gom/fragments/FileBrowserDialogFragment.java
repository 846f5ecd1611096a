/*
 * Wraps FileBrowserDialog in a dialog fragment. The constructor stores a filter, a selection mode
 * (folder or file) and a home directory, and onCreateDialog builds the dialog from them and
 * attaches the listener.
 */
package jallador.videoplayer.gom.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import jallador.videoplayer.gom.dialog.FileBrowserDialog;

public class FileBrowserDialogFragment extends SherlockDialogFragment {

	public static final int SELECTION_MODE_FOLDER = 0;
	public static final int SELECTION_MODE_FILE = 1;

	private String[] mFilter;
	private int mMode;
	private String mHomeDir;
	private FileBrowserDialog.OnFileSelectedListener mListener;

	/**
	 * Android uses this no-arg constructor when it re-creates a fragment, and it falls back to
	 * file selection with no filter and no home directory.
	 */
	public FileBrowserDialogFragment() {
		this(null, SELECTION_MODE_FILE, null);
	}
	
	public FileBrowserDialogFragment(String[] filter, int mode, String homeDir) {
		mFilter = filter;
		mMode = mode;
		mHomeDir = homeDir;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FileBrowserDialog d = new FileBrowserDialog(getActivity(), mFilter, mMode, mHomeDir);
		// The listener is handed to the dialog only here, so set it before the dialog is created.
		d.setOnFileSelectedListener(mListener);
		return d;
	}
	
	public void setOnFileSelectedListener(FileBrowserDialog.OnFileSelectedListener onFileSelectedListener) {
		mListener = onFileSelectedListener;
	}

}

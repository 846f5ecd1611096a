/*
 * Collects a name for a new playlist and fills that playlist with the given video paths.
 * newInstance packs the existing playlist names and the paths into the fragment arguments, and
 * onCreate reads them back. onCreateDialog builds an AlertDialog whose text field starts with an
 * unused default name. A text watcher disables OK while the typed name exactly matches an existing
 * one. OK passes the name and paths to a background thread that inserts one playlist row per path.
 */
package jallador.videoplayer.gom.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.PlaylistTable;

import org.apache.commons.lang.ArrayUtils;

/**
 * DialogFragment to get a name from user for a new playlist.
 */
public class NewPlaylistDialog extends SherlockDialogFragment {
	private EditText mInputField;
	private TextView mVerifyText;
	/**
	 * Paths inserted under the new name when OK is pressed; stays null if no arguments were set.
	 */
	private String[] mVideosToAdd;
	/**
	 * Names the typed text is checked against; ArrayUtils.contains treats a null array as
	 * containing nothing, so then no name is rejected.
	 */
	private String[] mExistingPlaylists;
	private PlaylistTable mPlaylistTable;

	/**
	 * @param playlists
	 *            names of the playlists that already exist
	 * @param paths
	 *            items to add to new playlist if created successfully
	 * @return new instance of dialog
	 */
	public static NewPlaylistDialog newInstance(String[] playlists,
			String[] paths) {
		NewPlaylistDialog f = new NewPlaylistDialog();

		Bundle args = new Bundle();
		args.putStringArray("existing_playlists", playlists);
		args.putStringArray("paths", paths);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlaylistTable = PlaylistTable.getInstance(getActivity());
		Bundle extras = getArguments();
		if (extras != null) {
			mExistingPlaylists = extras.getStringArray("existing_playlists");
			mVideosToAdd = extras.getStringArray("paths");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.playlists_activity_dialog_title_new_playlist);
		View layout = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_new_playlist, null, false);
		mInputField = (EditText) layout.findViewById(android.R.id.input);
		mVerifyText = (TextView) layout.findViewById(android.R.id.message);
		dialog.setView(layout);
		// The default is set before the watcher is attached, so it is not checked here;
		// getDefaultPlaylistName has already picked a name that is not in the list.
		mInputField.setText(getDefaultPlaylistName());
		dialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToPlaylist(mInputField.getText().toString(),
								mVideosToAdd);
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.button_cancel, null);
		// Created before the watcher so the anonymous listener can reach this final dialog and
		// toggle its OK button.
		final AlertDialog newPlaylistDialog = dialog.create();
		mInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Matching is exact and case-sensitive: "Mix" and "mix" count as different names.
				if (ArrayUtils.contains(mExistingPlaylists, s.toString())) {
					mVerifyText.setVisibility(View.VISIBLE);
					mVerifyText.setText("\"" + s.toString() + "\" "
							+ getString(R.string.playlists_activity_dialog_info_alredy_exists));
					// getButton returns null until the dialog has been shown, hence the null
					// check.
					Button b = newPlaylistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(false);
					}
				} else {
					mVerifyText.setVisibility(View.GONE);
					Button b = newPlaylistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null) {
						b.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return newPlaylistDialog;
	}

	private void addToPlaylist(final String playlistName,
			final String[] videoPaths) {
		// The inserts run off the UI thread; the dialog is dismissed at once and nothing reports
		// when they finish.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (String path : videoPaths) {
					mPlaylistTable.insert(path, playlistName);
				}
			}
		}).start();
	}

	/**
	 * Appends an increasing counter to the title string until the result is not already taken.
	 * With title T and existing names "T 1" and "T 2", count tries 1 and 2, then returns "T 3".
	 */
	private String getDefaultPlaylistName() {
		int count = 1;
		String name;
		do {
			name = getString(R.string.playlists_activity_dialog_title_new_playlist)
					+ " " + count++;
		} while (ArrayUtils.contains(mExistingPlaylists, name));
		return name;
	}
}

/*
 * Checks whether the file sources preference is missing or blank, and shows a dialog. Its positive
 * button starts the file sources activity by class name, and its negative button dismisses the
 * dialog.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import jallador.videoplayer.gom.R;

/**
 * Tells that no folders are set to scan for videos and offers to open the file sources screen.
 */
public class NoFileSourcesDialog extends AlertDialog
{
	public NoFileSourcesDialog(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * True while the file sources (identification_file_sources_v2) are missing or blank.
	 */
	public static boolean needsToBeShown(Context context)
	{
		String sources = PreferenceManager.getDefaultSharedPreferences(context).getString("identification_file_sources_v2", null);
		// The trim makes a value of only spaces, such as "  ", count as missing, the same as null.
		return sources == null || sources.trim().equals("");
	}
	
	private void init()
	{
		setTitle(getContext().getString(R.string.dialog_no_file_sources_title));
		setMessage(getContext().getString(R.string.dialog_no_file_sources_message));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dialog_no_file_sources_button), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The activity is named by a string, so renaming or moving that class is not
				// caught at compile time; a wrong name makes startActivity throw
				// ActivityNotFoundException here.
				Intent i = new Intent().setClassName(getContext(), "jallador.videoplayer.gom.activities.FileSourcesActivity");
				getContext().startActivity(i);
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
}

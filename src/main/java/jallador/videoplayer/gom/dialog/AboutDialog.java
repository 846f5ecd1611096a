/*
 * Builds an alert dialog at construction that shows the app name as its title, a message with the
 * installed version, and an OK button that dismisses it.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import jallador.videoplayer.gom.R;

/**
 * Shows the app's name and version.
 */
public class AboutDialog extends AlertDialog
{
	public AboutDialog(Context context)
	{
		super(context);
		init();
	}
	
	private void init()
	{
		// If the package lookup fails, the version stays empty and the message is still built with
		// it.
		String version = "";
		try
		{
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		setTitle(getContext().getString(R.string.app_name));
		setMessage(getContext().getString(R.string.dialog_about_version, version));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
}

package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jallador.videoplayer.gom.R;

/**
 * Tells that this version has expired and offers the app's store page.
 */
public class ExpireDialog extends AlertDialog
{
	public ExpireDialog(Context context)
	{
		super(context);
		// init runs after super(context), so getContext() already returns the context that every
		// string lookup and the store intent below use.
		init();
	}
	
	/**
	 * This build carries no expiry date still ahead, so it counts as expired: always true.
	 */
	public static boolean neeedsToBeShown(Context context)
	{
		return true;
	}
	
	private void init()
	{
		setTitle(getContext().getString(R.string.dialog_expire_title));
		setMessage(getContext().getString(R.string.dialog_expire_message));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dialog_expire_button), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The package name makes the link point at whichever package is installed, so the
				// same code works for any build.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
				try
				{
					getContext().startActivity(goToMarket);
				} catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_close), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
}

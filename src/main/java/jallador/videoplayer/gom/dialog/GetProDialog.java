/*
 * Shows an upgrade prompt for a feature chosen by an int code. The code picks a feature-specific
 * string, which is joined with a shared upgrade message. The positive button opens the paid
 * package's store page through an ACTION_VIEW intent, and the negative button dismisses the
 * dialog.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jallador.videoplayer.gom.R;

public class GetProDialog extends AlertDialog
{
	/**
	 * These are the codes passed as functionMessage. FUNCTION_NO_FUNCTION and any unlisted value
	 * fall to the default case and produce no message text.
	 */
	public static final int FUNCTION_NO_FUNCTION = 0;
	public static final int FUNCTION_SNAPSHOT = 1;
	public static final int FUNCTION_FIND_SUBTITLE = 2;
	public static final int FUNCTION_FONT_FOLDER = 3;
	public static final int FUNCTION_SHOW_HIDE_TABS = 4;
	public static final int FUNCTION_RESTORE_LIBARARY = 5;
	
	public GetProDialog(Context context, int functionMessage)
	{
		super(context);
		init(functionMessage);
	}
	
	private void init(int functionMessage)
	{
		setTitle(getContext().getString(R.string.dialog_get_pro_title));
		String str = null;
		switch (functionMessage)
		{
		case FUNCTION_SNAPSHOT:
			str = getContext().getString(R.string.dialog_get_pro_function_screenshot);
			break;
		case FUNCTION_FIND_SUBTITLE:
			str = getContext().getString(R.string.dialog_get_pro_function_find_subtitle);
			break;
		case FUNCTION_FONT_FOLDER:
			str = getContext().getString(R.string.dialog_get_pro_function_font_folder);
			break;
		case FUNCTION_SHOW_HIDE_TABS:
			str = getContext().getString(R.string.dialog_get_pro_function_show_hide_tabs);
			break;
		case FUNCTION_RESTORE_LIBARARY:
			str = getContext().getString(R.string.dialog_get_pro_function_restore_library);
			break;
		default:
			break;
		}
		// Only a recognised code gets the shared text appended after a blank line. Otherwise str
		// stays null, so setMessage(null) leaves just the title and buttons.
		if (str != null)
			str = str + "\n\n" + getContext().getString(R.string.dialog_get_pro_message);
		setMessage(str);
		
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dialog_get_pro_button), new OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=jallador.videoplayer.gom.pro"));
				// If no installed app handles the market URI, the exception is only logged and
				// nothing else happens.
				try
				{
					getContext().startActivity(goToMarket);
				} catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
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

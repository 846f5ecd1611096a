package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import jallador.videoplayer.gom.R;

/**
 * Lists the activities that handle an intent, each with its icon and name. The caller learns of
 * a tap through setOnItemClickListener and gets the chosen activity's intent from
 * getIntentForPosition.
 */
public class AppPickerDialog extends AlertDialog
{
	private final Intent mIntent;
	private final List<ResolveInfo> mList;
	private final ListView mListView;
	
	public AppPickerDialog(Context context, Intent intent)
	{
		super(context);
		mIntent = intent;
		final PackageManager pm = context.getPackageManager();
		mList = pm.queryIntentActivities(intent, 0);
		// Sorted in place by display label, so list rows and mList share indexes, which
		// getIntentForPosition relies on.
		Collections.sort(mList, new ResolveInfo.DisplayNameComparator(pm));
		mListView = new ListView(context);
		// activity_list_item provides the icon and text1 views; getView replaces the adapter's
		// default text with the label.
		mListView.setAdapter(new ArrayAdapter<ResolveInfo>(context, android.R.layout.activity_list_item, android.R.id.text1, mList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				ResolveInfo info = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(info.loadLabel(pm));
				((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(info.loadIcon(pm));
				return row;
			}
		});
		setTitle(context.getString(R.string.dialog_app_picker_title));
		setView(mListView);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		mListView.setOnItemClickListener(listener);
	}
	
	/**
	 * The intent aimed at the activity in this row. Its package is set as well as its component.
	 */
	public Intent getIntentForPosition(int position)
	{
		// The position must be a row of this list; any other index throws
		// IndexOutOfBoundsException.
		ActivityInfo activity = mList.get(position).activityInfo;
		// Copied, so the caller's intent gets no component, while action, data and extras carry
		// over.
		Intent intent = new Intent(mIntent);
		intent.setComponent(new ComponentName(activity.packageName, activity.name));
		// With the package set, the intent stays limited to that app even if the component is
		// later cleared.
		intent.setPackage(activity.packageName);
		return intent;
	}
}

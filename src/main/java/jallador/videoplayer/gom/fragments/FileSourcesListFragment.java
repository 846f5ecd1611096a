/*
 * Keeps a user-edited list of folders and stores it in the default SharedPreferences as one string
 * of paths joined by newlines under a single key. loadList runs when the activity is created and
 * fills ListAdapter, which wraps each path in a File. In the non-mobile layout folders are added
 * with a button that reads the file browser fragment's current path, and removed by tapping a row.
 * In the mobile layout an action-bar item opens a folder-selection dialog, and each row has its
 * own delete button. Every add or remove is followed by saveList, which rewrites the whole stored
 * list.
 */
package jallador.videoplayer.gom.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dialog.FileBrowserDialog;
import jallador.videoplayer.gom.libraryscanner.VideoScanner;
import jallador.videoplayer.gom.views.DontPressWithParentLayout;

public class FileSourcesListFragment extends SherlockFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Views are assigned in onCreateView and the adapter in onActivityCreated, so onCreateView
	 * must have run before the adapter is attached.
	 */
	ListView mList;
	TextView mEmptyView;
	ListAdapter mAdapter;
	Button mButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Needed for onCreateOptionsMenu to be called at all, although it only adds an item in the
		// mobile layout.
		setHasOptionsMenu(true);

		mAdapter = new ListAdapter(getActivity(), loadList());
		mList.setAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_file_sources, container);
		mList = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);

		// In the non-mobile layout, tapping a row deletes that folder; the mobile layout deletes
		// through a per-row button bound in getView instead.
		if (!isMobileLayout())
			mList.setOnItemClickListener(this);
		mList.setEmptyView(mEmptyView);
		
		// The add button and title views are only looked up outside the mobile layout, so mButton
		// stays null on mobile.
		if (!isMobileLayout()) {
			mButton = (Button) fragView.findViewById(R.id.button_add_folder);
			mButton.setOnClickListener(this);
			
			TextView title = (TextView) fragView.findViewById(android.R.id.title);
			TextView text = (TextView) fragView.findViewById(android.R.id.text1);
			title.setTypeface(App.MUSEOSANS_500);
			text.setTypeface(App.MUSEOSANS_500);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add_folder:
			FileBrowserFragment frag = (FileBrowserFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_file_browser);
			// Adds whatever folder the browser fragment currently shows; add does no duplicate
			// check, so the same path can appear twice.
			mAdapter.add(frag.getCurrentPath());
			saveList();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ArrayList.remove(Object) drops the first element that equals this File, and File.equals
		// compares paths, so for a duplicated path only one copy goes.
		mAdapter.remove(mAdapter.getItem(position));
		saveList();
	}

	/**
	 * Joins the paths with newlines and trims the last one, e.g. [/a, /b] becomes "/a\n/b"; an
	 * empty list is stored as an empty string, which loadList reads back as no folders.
	 */
	private void saveList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		ArrayList<File> values = mAdapter.getFolders();
		if (values != null) {
			String storeData = "";
			for (File f : values) {
				storeData += f.getPath() + "\n";
			}
			if (storeData.endsWith("\n"))
				storeData = storeData.substring(0, storeData.length() - 1);

			editor.putString("identification_file_sources_v2", storeData);
			editor.commit();
		}
	}

	/**
	 * Reverses saveList: a missing or blank value gives an empty list, and "/a\n/b" gives ["/a",
	 * "/b"]; the list is always a fresh ArrayList, so the adapter can own it.
	 */
	private ArrayList<String> loadList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String data = prefs.getString("identification_file_sources_v2", null);
		ArrayList<String> list;

		// split the stored \n separated paths into a list
		if (data != null && !data.trim().equals("")) {
			list = new ArrayList<String>();
			list.addAll(Arrays.asList(data.split("\n")));
		} else
			list = new ArrayList<String>();

		return list;
	}

	/**
	 * @return true if the mobile layout is used
	 */
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 0 is the one onOptionsItemSelected handles as "add folder".
		if (isMobileLayout())
			menu.add(0, 0, 0, "Add").setIcon(R.drawable.ic_action_add)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 0:
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Any earlier dialog with the same tag is removed in the same transaction, so only one
			// folder dialog is shown at a time.
			Fragment prev = getFragmentManager().findFragmentByTag("file_dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			// Create and show the dialog.
			FileBrowserDialogFragment dialog = new FileBrowserDialogFragment(
					VideoScanner.VIDEO_EXTENSIONS, FileBrowserDialogFragment.SELECTION_MODE_FOLDER, null);
			dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {
				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onFileSelected(File f) {
					App.debug("file selected " + f.getPath());
					mAdapter.add(f);
					saveList();
				}
			});

			dialog.show(ft, "file_dialog");

			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Holds the folders as File objects and is the single source that saveList reads through
	 * getFolders.
	 */
	private class ListAdapter extends BaseAdapter {

		ArrayList<File> mList;
		LayoutInflater mInflater;

		/**
		 * 
		 * @param context
		 * @param values
		 *            list of paths
		 */
		public ListAdapter(Context context, ArrayList<String> values) {
			mInflater = LayoutInflater.from(getActivity());
			mList = new ArrayList<File>();

			// Each path goes through add, so notifyDataSetChanged fires once per stored folder.
			for (String path : values)
				add(new File(path));
		}

		public void add(File file) {
			mList.add(file);
			notifyDataSetChanged();
		}

		public void remove(File file) {
			mList.remove(file);
			notifyDataSetChanged();
		}

		/**
		 * Returns the backing list itself, not a copy, so saveList sees the adapter's current
		 * contents.
		 */
		public ArrayList<File> getFolders() {
			return mList;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public File getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; items are identified by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_file_sources, parent, false);
			}

			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text1 = (TextView) row.findViewById(android.R.id.text1);
			File file = getItem(position);

			title.setText(file.getName());
			text1.setText(file.getPath());
			
			// The row's position is stored in the button tag on every bind, so a recycled row
			// deletes the item it currently shows, not the one it was created for.
			if (isMobileLayout()) {
				DontPressWithParentLayout button = (DontPressWithParentLayout) row.findViewById(android.R.id.button1);
				button.setTag(position);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes by the tagged position and persists at once, like the other
						// delete path.
						mAdapter.remove(getItem((Integer) v.getTag()));
						saveList();
					}
				});
			}

			return row;
		}
	}
}

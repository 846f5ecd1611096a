/*
 * Dialog that adds the video paths passed to newInstance to an existing playlist, or hands them to
 * a new-playlist dialog. Its list puts a fixed "new playlist" row at position 0 and the loaded
 * playlists after it, so list position n maps to playlist n-1. The playlists load on an AsyncTask
 * when the adapter is built. Until they arrive, the list holds only the fixed row.
 */
package jallador.videoplayer.gom.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dataObjects.Playlist;
import jallador.videoplayer.gom.database.PlaylistTable;

public class AddToPlaylistDialog extends SherlockDialogFragment {

	private PlaylistTable mPlaylistTable;
	private ListAdapter mAdapter;
	private String[] mVideosToAdd;
	
	/**
	 * The paths travel in the fragment arguments under "paths", which onCreate reads back.
	 */
	public static AddToPlaylistDialog newInstance(String[] videos) {
		AddToPlaylistDialog f = new AddToPlaylistDialog();
		Bundle args = new Bundle();
		args.putStringArray("paths", videos);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlaylistTable = PlaylistTable.getInstance(getActivity());
		
		Bundle extras = getArguments();
		if(extras!=null) {
			mVideosToAdd = extras.getStringArray("paths");
		}
	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		mAdapter = new ListAdapter();
		dialog.setTitle("Add to Playlist");
		dialog.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row 0 is the synthetic create row. Other rows are offset by one in getItem.
				if(which==0) { // create new playlist
					App.debug("new playlist!");
					// The existing names and the pending paths are handed to the new-playlist
					// dialog.
					NewPlaylistDialog d = NewPlaylistDialog.newInstance(mAdapter.getPlaylistNames(), mVideosToAdd);
					d.show(getFragmentManager(), "new_playlist_dialog");
				}
				else {
					Playlist pl = mAdapter.getItem(which);
					addToPlaylist(pl.getName(), mVideosToAdd);
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		return dialog.create();
	}
	
	/**
	 * Runs the inserts off the UI thread, one insert call per path in array order. Nothing reports
	 * completion back to the dialog.
	 */
	private void addToPlaylist(final String playlistName, final String[] videoPaths) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(String path : videoPaths)
					mPlaylistTable.insert(path, playlistName);
			}
		}).start();
	}
	
	private class ListAdapter extends BaseAdapter  {
		private LayoutInflater mInflater;
		private ArrayList<Playlist> mPlaylists;
		
		public ListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
			// Starting the load here ties the fetch to dialog creation, and onPostExecute
			// refreshes the list when results arrive.
			new LoadPlaylistsTask().execute(new Void[0]);
		}
		
		@Override
		public int getCount() {
			// One more than the playlist count, to make room for the create row; just 1 while
			// loading.
			return mPlaylists==null?1:mPlaylists.size()+1;
		}

		public String[] getPlaylistNames() {
			String[] s = new String[mPlaylists.size()];
			for(int i=0; i<mPlaylists.size(); i++) {
				s[i]=mPlaylists.get(i).getName();
			}
			return s;
		}
		
		@Override
		public Playlist getItem(int position) {
			// Position 0 returns null; position 3 returns mPlaylists.get(2).
			return position==0 ? null : mPlaylists.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses only the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if(row==null) {
				row = mInflater.inflate(R.layout.item_add_to_playlist, parent, false);
			}
			TextView title = (TextView)row.findViewById(android.R.id.title);
			TextView text = (TextView)row.findViewById(android.R.id.text1);
			
			if(position==0) {
				title.setText(R.string.playlists_activity_item_new_playlist);
				text.setText(R.string.playlists_activity_item_create_new);
			}
			else {
				Playlist item = getItem(position);
				title.setText(item.getName());
				// Shows the count followed by the plural form from the resource chosen for that
				// count.
				text.setText(item.getVideoCount() + " " +getResources().getQuantityText(R.plurals.folder_list_videos, item.getVideoCount()));
			}
			return row;
		}
		
		class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
			@Override
			protected ArrayList<Playlist> doInBackground(Void... params) {
				return mPlaylistTable.queryAllPlaylists(false);
			}
			@Override
			protected void onPostExecute(
					ArrayList<Playlist> result) {
				// Runs on the UI thread, so swapping the list and notifying here is in step with
				// getCount and getView.
				mPlaylists=result;
				notifyDataSetChanged();
			}
		}
	}

}

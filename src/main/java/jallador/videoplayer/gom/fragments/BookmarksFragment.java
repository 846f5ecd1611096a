/*
 * Shows and edits the bookmark list for one video. The arguments give the video path and the
 * current playback position, and that position fills the time box. A background task reads the
 * bookmarks from the file that VideoFileUtils.getBookmarkPath names for that path, and
 * BookmarkAdapter holds them while the fragment is shown. In onPause another background task
 * writes them back, or deletes the file when the list is empty. Adding a bookmark takes the typed
 * time and label, tapping a row passes its time in milliseconds to the registered
 * OnBookmarkSelectedListener, and each row's button removes that row.
 */
package jallador.videoplayer.gom.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.DontPressWithParentLayout;

import org.apache.commons.io.FileUtils;

public class BookmarksFragment extends SherlockFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private EditText mTimePositionView;
	private EditText mLabelView;
	private ImageButton mAddButton;
	private ListView mListView;
	private BookmarkAdapter mAdapter;
	private String mVideoPath;
	private TextView mTitleView;
	private OnBookmarkSelectedListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
		fragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Don't let any touch fall through the fragment
				return true;
			}
		});
		
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) fragView.getLayoutParams();
		// Pushes the panel down by the action bar's current height so it starts below the bar; the
		// cast expects the container to supply margin-capable layout params.
		p.topMargin = getSherlockActivity().getSupportActionBar().getHeight();
		fragView.setLayoutParams(p);
		
		mTimePositionView = (EditText) fragView.findViewById(android.R.id.text1);
		mLabelView = (EditText) fragView.findViewById(android.R.id.text2);
		mTitleView = (TextView) fragView.findViewById(android.R.id.title);
		mAddButton = (ImageButton) fragView.findViewById(android.R.id.button1);
		mListView = (ListView) fragView.findViewById(android.R.id.list);
		
		mAddButton.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		
		return fragView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }
	
	private void init() {
		int currentPlaybackPosition = 0;
		// Without arguments mVideoPath stays null and the time box shows a zero position.
		if(getArguments() != null) {
			mVideoPath = getArguments().getString("path");
			currentPlaybackPosition = getArguments().getInt("position");
		}
		
		mTimePositionView.setText(VideoFileUtils.formatDuration(currentPlaybackPosition));
		// mAdapter stays null until this task finishes, so a tap on the add button before then
		// is ignored.
		new LoadBookmarksTask().execute(mVideoPath);
	}	
	
	@Override
	public void onPause() {
		// The task reads mAdapter's live list when it runs in the background, not a snapshot taken
		// here.
		new SaveBookmarksTask().execute(mVideoPath);
		super.onPause();
	}

	public void setOnBookmarkSelectedListener(OnBookmarkSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if(v == mAddButton) {
			String position = mTimePositionView.getText().toString();
			// Text that fails isValidFormat makes the click do nothing and leaves the typed text
			// in place.
			if(mAdapter != null && isValidFormat(position)) {
				int bookmarkTime = parseTimeString(position);
				// The label is trimmed, so a blank label becomes an empty string and the row then
				// shows only the time.
				mAdapter.add(new Bookmark(mLabelView.getText().toString().trim(), bookmarkTime));
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mLabelView.getWindowToken(), 0);
				mLabelView.setText("");
				// Bookmarks are appended in insertion order, not sorted by time, so the new one is
				// always the last row.
				mListView.setSelection(mAdapter.getCount()-1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mLabelView.getWindowToken(), 0);
		if(mListener != null) {
			// position here is the row index, while b.getPosition() is the bookmark time in
			// milliseconds.
			Bookmark b = mAdapter.getItem(position);
			mListener.onBookmarkSelected(b.getPosition());
		}
	}
	
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private boolean isValidFormat(String position) {
		// Accepts MM:SS or HH:MM:SS with exactly two digits per field, anchored to the whole
		// trimmed string, then range-checks hours 0-23 and minutes and seconds 0-59; "5:30" fails
		// the pattern and "00:60" fails the range.
		Pattern p = Pattern.compile("^((\\d{2}):)?(\\d{2}):(\\d{2})$");
		Matcher m = p.matcher(position.trim());
		if(m.find()) {
			int hr = 0;
			if(m.group(2) != null) hr = Integer.parseInt(m.group(2));
			int min = Integer.parseInt(m.group(3));
			int sec = Integer.parseInt(m.group(4));
			if(hr < 24 && min < 60 && sec < 60) {
				return true;
			} else return false;
		} else return false;
	}
	
	private int parseTimeString(String position) {
		// Unanchored, so it relies on isValidFormat running first; "01:02:03" gives 3,600,000 +
		// 120,000 + 3,000 = 3,723,000 ms, "05:30" has no hour group and gives 330,000, and no
		// match returns 0.
		Pattern p = Pattern.compile("((\\d{2}):)?(\\d{2}):(\\d{2})");
		Matcher m = p.matcher(position.trim());
		if(m.find()) {
			int hr = 0;
			if(m.group(2) != null) hr = Integer.parseInt(m.group(2));
			int min = Integer.parseInt(m.group(3));
			int sec = Integer.parseInt(m.group(4));
				
			return (3600*hr*1000)+(60*min*1000)+(sec*1000);
		}
		return 0;
	}
	
	/**
	 * Keeps bookmarks in insertion order; every mutator calls notifyDataSetChanged, which also
	 * refreshes the count in the title view.
	 */
	private class BookmarkAdapter extends BaseAdapter {

		private LayoutInflater mInflater = LayoutInflater.from(getActivity());
		private ArrayList<Bookmark> mList = new ArrayList<Bookmark>();
		
		public BookmarkAdapter(ArrayList<Bookmark> bookmarks) {
			if(bookmarks != null) mList.addAll(bookmarks);
		}
		
		public ArrayList<Bookmark> getList() {
			return mList;
		}
		
		public void clear() {
			mList.clear();
			notifyDataSetChanged();
		}
		
		public void add(Bookmark bookmark) {
			mList.add(bookmark);
			notifyDataSetChanged();
		}
		
		public void remove(int position) {
			mList.remove(position);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Bookmark getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are found by position only.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if(convertView == null) {
				row = mInflater.inflate(R.layout.item_bookmarks, parent, false);
			}
			
			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			DontPressWithParentLayout button = (DontPressWithParentLayout) row.findViewById(android.R.id.button1);
			
			// Rows are recycled, so the tag is reset on every bind; the delete listener reads the
			// tag at click time and removes whatever position the row shows then.
			button.setTag(position);
			
			Bookmark b = getItem(position);
			// A row without a label shows the time as its title and hides the second line.
			if(b.getLabel() == null || b.getLabel().equals("")) {
				title.setText(b.getPositionString());
				text.setVisibility(View.GONE);
			} else {
				title.setText(b.getLabel());
				text.setVisibility(View.VISIBLE);
				text.setText(b.getPositionString());
			}
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mAdapter.remove((Integer) v.getTag());
				}
			});
			
			return row;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// The title is the bookmarks string followed by the count, e.g. " (3)" for three
			// bookmarks.
			mTitleView.setText(getText(R.string.bookmarks_fragment_title_bookmarks)+" ("+mAdapter.getCount()+")");
		}
	}
	
	private class SaveBookmarksTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String videoPath = params[0];
			String textToWrite;
			File bookmarkFile = new File(VideoFileUtils.getBookmarkPath(videoPath));
			// An empty list deletes any existing file instead of writing an empty one.
			if(!mAdapter.isEmpty()) {
				StringBuilder text = new StringBuilder();

				for(Bookmark b : mAdapter.getList()) {
					// Writes one "milliseconds;label" line per bookmark; the trim below drops the
					// trailing newline.
					text.append(b.getPosition()+";"+b.getLabel()+"\n");
				}
				textToWrite = text.toString().trim();
				
				try {
					// With a null encoding, commons-io uses the platform default charset; a failed
					// write is only logged.
					FileUtils.writeStringToFile(bookmarkFile, textToWrite, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (bookmarkFile.exists()) {
				    try {
						bookmarkFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					};
				}
			}
			
			return null;
		}
		
	}
	
	private class LoadBookmarksTask extends AsyncTask<String, Void, ArrayList<Bookmark>> {

		@Override
		protected ArrayList<Bookmark> doInBackground(String... params) {
			String videoPath = params[0];
			String bookmarkPath = VideoFileUtils.getBookmarkPath(videoPath);
			String bookmarkText = "";
			ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
			// Matches each "digits;label" line; '.' stops at a line break, so a label runs to the
			// end of its own line and may be empty.
			Pattern p = Pattern.compile("(\\d+);(.*)");
			try {
				// A missing or unreadable file leaves bookmarkText empty, so the task returns an
				// empty list rather than null.
				bookmarkText = FileUtils.readFileToString(new File(bookmarkPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matcher m = p.matcher(bookmarkText);
			while(m.find()) {
				try {
					// A number too large for int throws NumberFormatException, and only that line
					// is skipped.
					bookmarks.add(new Bookmark(m.group(2), Integer.parseInt(m.group(1))));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return bookmarks;
		}

		@Override
		protected void onPostExecute(ArrayList<Bookmark> result) {
			// mAdapter must be assigned before notifyDataSetChanged, because the overridden method
			// reads this field for the title count.
			mAdapter = new BookmarkAdapter(result);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Receives the chosen bookmark's playback time in milliseconds.
	 */
	public interface OnBookmarkSelectedListener {
		public void onBookmarkSelected(int position);
	}
	
	private class Bookmark {
		
		private String mLabel = "";
		private String mPositionString = "";
		
		private int mPosition = 0;
		
		/**
		 * The position is in milliseconds; setPosition also caches its formatted string for the
		 * row display.
		 */
		public Bookmark(String label, int position) {
			setLabel(label);
			setPosition(position);
			mLabel = label;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String label) {
			mLabel = label;
		}

		public int getPosition() {
			return mPosition;
		}

		public String getPositionString() {
			return mPositionString;
		}

		public void setPosition(int position) {
			mPosition = position;
			mPositionString = VideoFileUtils.formatDuration(mPosition);
		}
		

	}
}

package jallador.videoplayer.gom.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.fragments.FindSubtitleFragment;
import jallador.videoplayer.gom.utils.VideoFileUtils;

/**
 * Phone screen for finding a subtitle for the video given by the extra "path". On phones the
 * fragment puts a Search action in the menu but leaves the query box to this activity.
 */
public class FindSubtitleActivity extends SherlockFragmentActivity {

	private FindSubtitleFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.find_subtitle_title);
		getSupportActionBar().setSubtitle(VideoFileUtils.getTitle(path, true));

		// After a configuration change the fragment is found again by its tag. A new one is added
		// only on first creation, so fragments are never stacked.
		mFragment = (FindSubtitleFragment) getSupportFragmentManager()
				.findFragmentByTag(FindSubtitleFragment.FRAGMENT_ID_FIND_SUBTITLE);
		if (mFragment == null) {
			mFragment = FindSubtitleFragment.newInstance(path);
			getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, mFragment, FindSubtitleFragment.FRAGMENT_ID_FIND_SUBTITLE)
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The fragment adds this item to the menu, so it is matched by the fragment's constant.
		case FindSubtitleFragment.MENU_ACTION_SEARCH:
			// The box starts with the last query, so it can be corrected rather than retyped.
			final EditText query = new EditText(this);
			query.setSingleLine();
			query.setText(mFragment.getLastQuery());
			new AlertDialog.Builder(this)
				.setTitle(R.string.action_search)
				.setView(query)
				.setPositiveButton(R.string.action_search, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only on the positive button; Cancel leaves the last query and its
						// results as they are.
						mFragment.doNewSearch(query.getText().toString());
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

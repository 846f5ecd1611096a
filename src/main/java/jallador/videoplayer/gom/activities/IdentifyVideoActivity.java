/*
 * Hosts the video identification fragment for the path passed in the intent, with the file's title
 * as the action bar subtitle. On mobile layouts it adds a Search action whose dialog prefills the
 * fragment's last query and hands the typed text to the fragment's search; Up finishes the
 * activity.
 */
package jallador.videoplayer.gom.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.fragments.IdentifyVideoFragment;
import jallador.videoplayer.gom.utils.VideoFileUtils;

/**
 * Phone screen for identifying the video given by the extra "path". The fragment has no search box
 * on phones, so this activity gives one through its Search action.
 */
public class IdentifyVideoActivity extends SherlockFragmentActivity {

	/**
	 * Item id of the Search action, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_SEARCH = 0;
	private IdentifyVideoFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("path");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.identify_video_title);
		getSupportActionBar().setSubtitle(VideoFileUtils.getTitle(path, true));

		// After a configuration change the fragment manager restores the fragment under its tag,
		// so it is looked up first and only created and added when absent; this keeps one instance
		// and keeps mFragment pointing at the one shown.
		mFragment = (IdentifyVideoFragment) getSupportFragmentManager()
				.findFragmentByTag(IdentifyVideoFragment.FRAGMENT_ID_IDENTIFY_VIDEO);
		if (mFragment == null) {
			mFragment = IdentifyVideoFragment.newInstance(path);
			getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, mFragment, IdentifyVideoFragment.FRAGMENT_ID_IDENTIFY_VIDEO)
				.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only mobile layouts get the Search action; returning true still shows the menu on other
		// layouts.
		if (getResources().getBoolean(R.bool.is_mobile_layout))
			menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.action_search)
				.setIcon(R.drawable.ic_action_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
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
						mFragment.search(query.getText().toString());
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

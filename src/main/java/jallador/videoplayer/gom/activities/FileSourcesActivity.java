package jallador.videoplayer.gom.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import jallador.videoplayer.gom.R;

/**
 * Edits the folders the library scanner reads. The list fragment is declared in the layout; on
 * tablets the layout adds a folder browser whose current folder the list's button adds.
 */
public class FileSourcesActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_sources);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.file_sources_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes this screen, returning to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

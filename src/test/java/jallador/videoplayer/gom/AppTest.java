/*
 * Checks the application object Robolectric creates: after onCreate the two font fields are set
 * and the sort setting reads 2. Refresh notifications reach listeners by id: all of them for a
 * null id array, none for an empty one, and ids with no listener are skipped.
 */
package jallador.videoplayer.gom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Each listener appends its id and the forced flag, so "bfalse" means listener b got
	 * forced=false.
	 */
	private final List<String> calls = new ArrayList<String>();

	private App appWithListeners() {
		App app = (App) RuntimeEnvironment.getApplication();
		for (final String id : new String[] { "a", "b" }) {
			app.addRefreshListener(id, new App.OnRefreshDataListener() {
				public void onRefresh(boolean forced) {
					calls.add(id + forced);
				}
			});
		}
		return app;
	}

	@Test
	public void onCreateLoadsFontsAndPreferences() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertNotNull(App.MUSEOSANS_500);
		assertNotNull(App.MUSEOSANS_700);
		assertEquals(2, app.getSortVideos());
	}

	@Test
	public void nullIdsReachEveryListener() {
		// The cast makes null the whole varargs array rather than a single null id.
		appWithListeners().notifyRefreshListeners(true, (String[]) null);
		assertEquals(2, calls.size());
	}

	@Test
	public void emptyIdsReachNoneAndUnknownIdsAreSkipped() {
		App app = appWithListeners();
		app.notifyRefreshListeners(false);
		assertEquals(0, calls.size());
		app.notifyRefreshListeners(false, "unknown", "b");
		assertEquals("[bfalse]", calls.toString());
	}
}

/*
 * Runs the library scan over folder trees built in a temporary folder, with StandInServer
 * answering lookups and LookupServices.reachable switched off in one test. Results are read back
 * straight from table_videos, table_movie_info and table_tv_info with SQL. setUp starts the
 * server, sets tmdb.api.key and empties the three tables; tearDown clears the key and sets
 * reachable back to true so a test that turns it off cannot affect later ones.
 */
package jallador.videoplayer.gom.libraryscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jallador.videoplayer.gom.activities.Library;
import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import standin.LookupServices;
import standin.StandInServer;

/**
 * The library scan on a folder tree made here, against the stand-in lookup services.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Two hours in milliseconds, the length given to movie files; episodes use 2700000, which is
	 * 45 minutes.
	 */
	private static final int HOURS_2 = 2 * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws IOException {
		StandInServer.start();
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		ctx = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
		for (String t : new String[] { "table_videos", "table_movie_info", "table_tv_info" })
			db.delete(t, null, null);
	}

	@After
	public void tearDown() {
		System.clearProperty("tmdb.api.key");
		LookupServices.reachable = true;
	}

	/** A video file of the given size that the platform's media player plays for the given time. */
	private File video(String path, int size, int durationMs) throws IOException {
		File f = new File(tmp.getRoot(), path);
		// The content is zeros; only the size matters, as it becomes file_size.
		FileUtils.writeByteArrayToFile(f, new byte[size]);
		// With a duration of 0 no media info is registered for the path; Upper.MKV is then stored
		// with duration 0.
		if (durationMs > 0)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return f;
	}

	/**
	 * Scans the file sources through ScannerService as the app starts it, and waits until its
	 * listener hears that identifying has finished.
	 */
	private void scan(File... sources) {
		Library.scan(sources);
	}

	/** One row of table_videos (path, title, type, season, episode, imdb id, episode id). */
	private String row(File video) {
		Cursor c = db.rawQuery("SELECT title, video_type, tv_season, tv_episode, imdb_id, imdb_episode_id"
				+ " FROM table_videos WHERE path = ?", new String[] { video.getAbsolutePath() });
		// Fails with the path in the message when the video has no row.
		assertTrue(video + " is stored", c.moveToFirst());
		// getInt on a NULL column gives 0 while getString gives null, which is why missing ids
		// read as "null".
		String r = c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|"
				+ c.getString(4) + "|" + c.getString(5);
		c.close();
		return r;
	}

	private String query(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
		c.close();
		return sb.toString();
	}

	@Test
	public void scanStoresEachVideoWithItsFacts() throws IOException {
		File clip = video("a/Clip.One.mp4", 1234, 300000);
		// A subtitle with the same base name next to Clip.One.mp4; the expected row shows
		// has_subtitle 1 for it.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "a/Clip.One.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
		video("Upper.MKV", 10, 0);
		video("b/Hidden.mp4", 10, 300000);
		video("b/c/Deep.avi", 10, 300000);
		// .nomedia in b keeps b and its subfolder c out, so neither Hidden.mp4 nor Deep.avi is
		// stored.
		new File(tmp.getRoot(), "b/.nomedia").createNewFile();
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "notes.txt"), "not a video");

		// The root and its subfolder a are both passed as sources, yet each video appears only
		// once.
		scan(tmp.getRoot(), new File(tmp.getRoot(), "a"));
		// Per row: folder with a trailing slash, folder name, size, duration, has_subtitle,
		// video_type; Upper.MKV is found despite its upper-case extension, and notes.txt is not.
		String expected = tmp.getRoot() + "/|" + tmp.getRoot().getName() + "|10|0|0|2\n" + tmp.getRoot() + "/a/|a|1234|300000|1|2\n";
		String sql = "SELECT folder, folder_name, file_size, duration, has_subtitle, video_type FROM table_videos ORDER BY path";
		assertEquals(expected, query(sql));
		// The title is the file name without extension, dots kept, since nothing matched it.
		assertEquals("Clip.One|2|-1|-1|null|null", row(clip));

		scan(tmp.getRoot());
		assertEquals("a rescan updates rather than adds", expected, query(sql));
	}

	@Test
	public void moviesAreIdentifiedWithTheirInfoAndPoster() throws IOException {
		File harbour = video("Harbour.Lights.1998.720p.BluRay.x264-GRP.mkv", 10, HOURS_2);
		File rooms = video("Multiplicity.of.Rooms.DVDRip.XviD-GRP.avi", 10, HOURS_2);
		scan(tmp.getRoot());

		// Identified movies get type 0 and an IMDb id, against type 2 and no id for unmatched
		// videos.
		assertEquals("Harbour Lights|0|-1|-1|tt0900001|null", row(harbour));
		assertEquals("Multiplicity of Rooms|0|-1|-1|tt0900004|null", row(rooms));
		// runtime 7440000 is 124 minutes in milliseconds.
		assertEquals("Harbour Lights|1998|Drama, Romance|Ana Ferreira|7.4|48211|7440000\n",
				query("SELECT title, year, genre, director, rating, votes, runtime FROM table_movie_info WHERE imdb_id = 'tt0900001'"));
		File poster = new File(DataFolderUtils.getExternalFilesDirectory(ctx, "poster"), "tt0900001.jpg");
		// length() is 0 for a missing file, so this also proves the poster was saved.
		assertTrue(poster.length() > 100);
	}

	@Test
	public void tvEpisodeIsIdentifiedWithShowAndEpisodeInfo() throws IOException {
		File ep = video("Northern.Station.S01E02.HDTV.x264-GRP.mkv", 10, 2700000);
		scan(tmp.getRoot());

		// An episode gets type 1, the parsed season and episode, the show's id as imdb_id and its
		// own id as imdb_episode_id.
		assertEquals("Northern Station|1|1|2|tt0900100|tt0900102", row(ep));
		// original_air_date is stored in epoch milliseconds.
		assertEquals("tt0900100|tt0900102|1|2|Whiteout|1255219200000\n",
				query("SELECT imdb_show_id, imdb_episode_id, season, episode, episode_title, original_air_date FROM table_tv_info"));
		// The show itself is stored in table_movie_info with its creator.
		assertEquals("Northern Station|Ivo Lind\n", query("SELECT title, creator FROM table_movie_info"));
	}

	@Test
	public void aSecondRunWhileTheFirstStartsIsIgnored() throws IOException {
		String[] paths = { video("Clip.One.mp4", 10, 300000).getAbsolutePath() };
		VideoIdentifier identifier = new VideoIdentifier(ctx);
		identifier.run(paths, false);
		// The second call comes while the first is still starting and is dropped, so after settle
		// the table holds one row.
		identifier.run(paths, false);
		Library.settle(1000);
		assertEquals("1\n", query("SELECT COUNT(*) FROM table_videos"));
	}

	@Test
	public void unknownNamesAndUnreachableServicesLeavePlainVideos() throws IOException {
		File unknown = video("Unknown.Picture.2001.DVDRip-GRP.mp4", 10, HOURS_2);
		scan(tmp.getRoot());
		// An unmatched name is kept whole, year and tags included, with type 2.
		assertEquals("Unknown.Picture.2001.DVDRip-GRP|2|-1|-1|null|null", row(unknown));

		// With the services unreachable, names of titles the server knows stay unidentified.
		LookupServices.reachable = false;
		File movie = video("new/Harbour.Lights.1998.DVDRip-GRP.mkv", 10, HOURS_2);
		File ep = video("new/Northern.Station.S01E03.HDTV-GRP.mkv", 10, 2700000);
		scan(new File(tmp.getRoot(), "new"));
		assertEquals("Harbour.Lights.1998.DVDRip-GRP|2|-1|-1|null|null", row(movie));
		// Season and episode still come from the file name, since that step needs no lookup.
		assertEquals("Northern.Station.S01E03.HDTV-GRP|2|1|3|null|null", row(ep));
		// No info rows exist: the first scan in this test matched nothing and the second could not
		// reach the services.
		assertEquals("", query("SELECT * FROM table_movie_info"));
	}
}

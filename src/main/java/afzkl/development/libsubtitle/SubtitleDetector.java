/*
 * Finds subtitle tracks for a video and hands them to a listener. detectTracks starts a background
 * thread. The thread first looks beside the video for files with the same base name and each
 * extension in SUB_EXTENSIONS, and passes each one through fileToSubtitleTracks. For a path ending
 * in .mkv it then adds the tracks MKVParser reads from the video itself. fileToSubtitleTracks
 * picks candidate formats from the extension and confirms each one by matching the file's first
 * bytes against a pattern. The collected list is posted through a Handler, so the listener's
 * callbacks run on the thread that built the detector.
 */
package afzkl.development.libsubtitle;

import afzkl.development.libmedia.FrameRateRetriever;
import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.parser.VobSubParser;
import afzkl.development.libsubtitle.vobsub.SubUtils;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

public class SubtitleDetector {

	/**
	 * The order of this array sets the order in which external tracks appear in the result list.
	 */
	public static final String[] SUB_EXTENSIONS = { "srt", "ssa", "ass", "sub",
			"txt", "mpl", "psb", "smi", "sami", "idx" };

	private SubtitleDetectorListener mListener;

	/**
	 * Replaced on each detectTracks call; each DetectorThread keeps its own reference to the list
	 * that was current when it was built.
	 */
	private ArrayList<SubtitleTrack> mTracks;

	/**
	 * new Handler() binds to the Looper of the thread running the constructor, so that thread must
	 * have one, and results are posted back to it.
	 */
	private Handler mHandler;

	public SubtitleDetector(SubtitleDetectorListener listener) {
		mListener = listener;
		mHandler = new Handler();
	}

	/**
	 * Starts a fresh list on every call. Each thread keeps the list of its own call, so a second
	 * call before the first thread posts its result gets a result of its own.
	 */
	public void detectTracks(String videoPath) {
		mTracks = new ArrayList<SubtitleTrack>();
		new DetectorThread(videoPath).start();
	}

	/**
	 * Returns an empty list when the file is missing or no format check matches. Otherwise it
	 * returns one default track, except for VobSub, which gives one track per accepted id line of
	 * the idx file. Detection reads only the first 500 bytes, so a file whose first cue comes
	 * later is not recognised.
	 */
	public static ArrayList<SubtitleTrack> fileToSubtitleTracks(
			String subtitlePath, String videoPath) {

		final File subtitleFile = new File(subtitlePath);
		final String ext = getExtension(subtitlePath);

		final ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();

		if (subtitleFile.exists()) {

			byte[] data = readChunk(subtitleFile.getPath(), 500);

			final SubtitleTrack track = new SubtitleTrack();
			track.videoPath = videoPath;
			track.subtitlePath = subtitlePath;

			// Check SubRip first.
			if (ext.equalsIgnoreCase("srt")) {
				if (isSubRip(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_SUBRIP;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("ssa")
					|| ext.equalsIgnoreCase("ass")) {
				// Advanced is tested first because a v4.00+ header also contains the plain v4.00
				// text that the SSA check looks for.
				if (isAdvancedSubStationAlpha(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_ADVANCED_SUB_STATION_ALPHA;
					tracks.add(track);
				} else if (isSubStationAlpha(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_SUB_STATION_ALPHA;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("mpl")) {
				if (isMPL2(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_MPL2;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("psb")) {
				if (isPowerDivX(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_POWER_DIVX;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("smi")
					|| ext.equalsIgnoreCase("sami")) {
				if (isSAMI(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_SAMI;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("idx")
					|| (ext.equalsIgnoreCase("sub") && new File(
							subtitleFile.getParent(),
							stripExtension(subtitleFile.getName()) + ".idx")
							.exists())) {
				// Both names come from one base name, so movie.idx and movie.sub each resolve to
				// the same pair. A sub file reaches this branch only when its idx partner exists;
				// otherwise it falls through to the MicroDVD and SubViewer checks below.
				final File idx = new File(subtitleFile.getParent(),
						stripExtension(subtitleFile.getName()) + ".idx");
				final File sub = new File(idx.getParent(),
						stripExtension(idx.getName()) + ".sub");

				if (sub.exists()) {
					// The sub half must start with the same four bytes as VobSubParser.packHeader;
					// only then is the idx text read.
					if (isSUBIDX(readChunk(sub.getPath(), 50))) {
						try (BufferedReader in = new BufferedReader(
								new FileReader(idx.getPath()))) {
							String line;

							// Values from size and langIdx lines apply only to id lines that come
							// after them, since the file is read top to bottom.
							int defaultTrackId = 0;

							int width = 0, height = 0;

							while ((line = in.readLine()) != null) {
								line = line.trim();

								if (line.length() < 1) {
									continue;
								}

								if (line.charAt(0) == '#') {
									// comment
									continue;
								}

								int index = line.indexOf(':');
								// Only name: value lines with at least one character after the
								// first colon are read.
								if (index != -1 && line.length() - index > 1) {
									String name = line.substring(0, index)
											.trim();
									String options = line.substring(index + 1)
											.trim();
									// For size: 720x480, width becomes 720 and height 480.
									if (name.equalsIgnoreCase("size")) {
										index = options.indexOf('x');
										width = SubUtils.getInt(options
												.substring(0, index));
										height = SubUtils.getInt(options
												.substring(index + 1));
									} else if (name
											.equalsIgnoreCase("langIdx")) {
										int defIndex = SubUtils
												.getInt(options);
										// A negative langIdx leaves the default at 0.
										if (defIndex >= 0) {
											defaultTrackId = defIndex;
										}
									} else if (name.equalsIgnoreCase("id")) {
										// Example: id: en, index: 1 gives language en. The last
										// colon splits off the name en, index and the value 1, so
										// trackNr is 1, and the track is default when langIdx was
										// 1.
										SubtitleTrack vobSubTrack = new SubtitleTrack();
										vobSubTrack.videoPath = videoPath;
										vobSubTrack.subtitlePath = idx.getPath();
										vobSubTrack.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_VOBSUB;
										index = options.indexOf(',');
										String languageCode;
										if (index > 0) {
											languageCode = options.substring(0,
													index).trim();
										} else {
											languageCode = options;
										}
										// Ids whose language code is not exactly two characters
										// add no track.
										if (languageCode.length() == 2) {
											vobSubTrack.languageCode = languageCode;
											vobSubTrack.originalWidth = width;
											vobSubTrack.originalHeight = height;
											index = options
													.lastIndexOf(':');
											if (index != -1
													&& line.length() - index > 1) {
												name = options.substring(0,
														index).trim();
												options = options.substring(
														index + 1).trim();
												if (!name
														.equalsIgnoreCase("index")) {
													vobSubTrack.trackNr = (short) SubUtils
															.getInt(options);
													vobSubTrack.defaultTrack = (vobSubTrack.trackNr == defaultTrackId);
													tracks.add(vobSubTrack);
												}
											}
										}
									}
								}

							}
						} catch (Exception e) {
							// Any read or parse failure ends the loop but keeps the tracks added
							// so far.
							e.printStackTrace();
						}
					}
				}
			} else if (ext.equalsIgnoreCase("sub")) {
				if (isMicroDVD(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_MICRO_DVD;
					// A rate found in the first cue's text is used first, then the rate read from
					// the video; if both give -1, the track's fps is left as it was.
					double fps = tryParseMicroDVDFramerate(data);
					if (fps == -1) {
						fps = FrameRateRetriever
								.retrieveFrameRate(new File(videoPath));
					}
					if (fps != -1) {
						track.fps = fps;
					}
					tracks.add(track);
				} else if (isSubViewer(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_SUB_VIEWER;
					tracks.add(track);
				}
			} else if (ext.equalsIgnoreCase("txt")) {
				// These checks run in this order and the first match wins, since one text file can
				// match more than one of the patterns.
				if (isMicroDVD(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_MICRO_DVD;
					double fps = tryParseMicroDVDFramerate(data);
					if (fps == -1) {
						fps = FrameRateRetriever
								.retrieveFrameRate(new File(videoPath));
					}
					if (fps != -1) {
						track.fps = fps;
					}
					tracks.add(track);
				} else if (isMPL2(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_MPL2;
					tracks.add(track);
				} else if (isSimpleTime(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_TM_PLAYER;
					tracks.add(track);
				} else if (isPowerDivX(data)) {
					track.defaultTrack = true;
					track.subtitleFormat = SubtitleParser.SUBTITLE_FORMAT_POWER_DIVX;
					tracks.add(track);
				}
			}
		}
		return tracks;
	}

	/**
	 * SubRip
	 */
	private static boolean isSubRip(byte[] data) {
		// Matches a cue line like 00:01:02,500 --> 00:01:04,000 anywhere in the sample.
		String sub = new String(data);
		Pattern p = Pattern
				.compile("(\\d+):(\\d+):(\\d+)(,|.)(\\d+) +--> +(\\d+):(\\d+):(\\d+)(,|.)(\\d+)");
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * SubStation Alpha
	 */
	private static boolean isSubStationAlpha(byte[] data) {
		String sub = new String(data);
		return sub.contains("ScriptType: v4.00") || sub.contains("[V4 Styles]");
	}

	/**
	 * Advanced SubStation Alpha
	 */
	private static boolean isAdvancedSubStationAlpha(byte[] data) {
		String sub = new String(data);
		return sub.contains("ScriptType: v4.00+")
				|| sub.contains("[V4+ Styles]");
	}

	/**
	 * MicroDVD
	 */
	private static boolean isMicroDVD(byte[] data) {
		String sub = new String(data);
		// Looks for a cue like {100}{200}Text anywhere in the sample.
		Pattern p = Pattern.compile("\\{(\\d+)\\}\\{(\\d+)\\}(.*)");
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * SubViewer
	 */
	private static boolean isSubViewer(byte[] data) {
		String sub = new String(data);
		// DOTALL lets the gap after the [SUBTITLE] tag span line breaks before the first time
		// pair.
		Pattern p = Pattern.compile(
				"\\[SUBTITLE\\](.*?)(\\d+:\\d+:\\d+\\.\\d+),(\\d+:\\d+:\\d+\\.\\d+)",
				Pattern.DOTALL);
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * MPL2
	 */
	private static boolean isMPL2(byte[] data) {
		String sub = new String(data);
		// Looks for a cue like [10][25]Text.
		Pattern p = Pattern.compile("\\[(\\d+)\\]\\[(\\d+)\\](.*)");
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * Power DivX
	 */
	private static boolean isPowerDivX(byte[] data) {
		String sub = new String(data);
		// Looks for a cue like {0:01:02}{0:01:05}Text.
		Pattern p = Pattern.compile("\\{\\d:\\d+:\\d+\\}\\{\\d:\\d+:\\d+\\}(.*)");
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * SAMI
	 */
	private static boolean isSAMI(byte[] data) {
		String sub = new String(data);
		// Leading whitespace is trimmed and case is ignored, so a sample starting with <sami> also
		// matches.
		return sub.trim().toUpperCase().startsWith("<SAMI>");
	}

	/**
	 * TMPlayer
	 */
	private static boolean isSimpleTime(byte[] data) {
		String sub = new String(data);
		// Any h:m:s group anywhere in the sample counts as a match.
		Pattern p = Pattern.compile("(\\d+:\\d+:\\d+)(.*)");
		Matcher m = p.matcher(sub);
		return m.find();
	}

	/**
	 * VobSub
	 */
	private static boolean isSUBIDX(byte[] data) {
		// Compares the first four bytes of the sample with the first four bytes of
		// VobSubParser.packHeader.
		byte[] fileStart = ArrayUtils.subarray(data, 0, 4);
		byte[] packHeader = ArrayUtils.subarray(VobSubParser.packHeader, 0, 4);

		return Arrays.equals(packHeader, fileStart);
	}

	private static byte[] readChunk(String file, int numBytes) {
		long length = new File(file).length();
		// The buffer is the smaller of the file length and numBytes, so a 200-byte file read with
		// numBytes 500 gives 200 bytes. If opening or reading fails, the zero-filled buffer is
		// returned.
		byte[] data = new byte[length < numBytes ? (int) length : numBytes];

		try {
			FileInputStream fstream = new FileInputStream(file);
			fstream.read(data);
			fstream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Parses the text after the first {n}{n} pair as a float, e.g. {1}{1}23.976 gives 23.976. With
	 * no match or non-numeric text, the exception is logged and -1 is returned.
	 */
	private static float tryParseMicroDVDFramerate(byte[] data) {
		float framerate = -1;
		String sub = new String(data);
		Pattern p = Pattern.compile("\\{(\\d+)\\}\\{(\\d+)\\}(.*)");
		Matcher m = p.matcher(sub);
		try {
			m.find();
			String sframerate = m.group(3);
			framerate = Float.parseFloat(sframerate.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return framerate;
	}

	/**
	 * Cuts at the last dot, so movie.en.srt becomes movie.en; a name with no dot is returned
	 * unchanged.
	 */
	private static String stripExtension(String fileName) {
		String modfileName = fileName;
		if (modfileName.contains(".")) {
			modfileName = modfileName
					.substring(0, modfileName.lastIndexOf("."));
		}
		return modfileName;
	}

	/**
	 * Takes the text after the last dot, e.g. srt for movie.en.srt, or an empty string when there
	 * is no dot.
	 */
	private static String getExtension(String fileName) {
		String extension = "";
		if (fileName.contains(".")) {
			extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return extension;
	}

	/**
	 * Called on the Handler's thread with a non-empty list, or with onNoTracksDetected when
	 * nothing was found.
	 */
	public static interface SubtitleDetectorListener {
		void onTracksDetected(ArrayList<SubtitleTrack> tracks);

		void onNoTracksDetected();
	}

	private class DetectorThread extends Thread {

		private String videoPath;

		// The list that detectTracks started for this thread.
		private final ArrayList<SubtitleTrack> mTracks = SubtitleDetector.this.mTracks;

		public DetectorThread(String videoPath) {
			this.videoPath = videoPath;
		}

		@Override
		public void run() {
			// A missing video skips both searches but still posts a result.
			File video = new File(videoPath);
			if (video.exists()) {
				detectExternalSubtitles(video);
				// The MKV check goes only by how the path ends, ignoring case.
				if (videoPath.toLowerCase().endsWith(".mkv")) {
					detectMkvSubtitles(video);
				}
			}
			postResult();
		}

		private void detectExternalSubtitles(File video) {
			String path = video.getParent();
			String fileName = stripExtension(video.getName());

			for (String ext : SUB_EXTENSIONS) {
				File subtitleFile = new File(path, fileName + "." + ext);
				// idx is skipped because the sub entry already turns a sub and idx pair into
				// VobSub tracks, which would otherwise be listed twice.
				if (!ext.equals("idx")) {
					mTracks.addAll(fileToSubtitleTracks(
							subtitleFile.getPath(), video.getPath()));
				}
			}
		}

		private void detectMkvSubtitles(File video) {

			final MKVParser parser = new MKVParser(video.getPath());

			final ArrayList<SubtitleTrack> tracks = parser.getSubtitleTracks();

			for (SubtitleTrack t : tracks) {
				// Each embedded track gets the video's path, as fileToSubtitleTracks gives
				// external ones.
				t.videoPath = video.getPath();
			}

			mTracks.addAll(tracks);

		}

		private void postResult() {
			// The listener runs on the Handler's thread, not on this worker thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						if (mTracks == null || mTracks.isEmpty()) {
							mListener.onNoTracksDetected();
						} else {
							mListener.onTracksDetected(mTracks);
						}
					}
				}
			});
		}

	}

}

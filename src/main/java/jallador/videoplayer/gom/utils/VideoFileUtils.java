/*
 * Static helpers for a video player. Two methods look for files stored next to a video that share
 * its base name: a ".bkm" bookmark and subtitle files. The other methods turn a path into a
 * display title and format byte counts and millisecond durations as text. The methods share no
 * state except two date formats pinned to GMT, so that a millisecond count prints as elapsed time
 * and not as a local clock time.
 */
package jallador.videoplayer.gom.utils;

import afzkl.development.libsubtitle.SubtitleDetector;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

public class VideoFileUtils {

    /**
     * HH is hour of day, so this field only shows 00 to 23; for example 3,725,000 ms prints as
     * 01:02:05.
     */
    private static final SimpleDateFormat DURATION_HR = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat DURATION_MIN = new SimpleDateFormat("mm:ss");
    static {
        // Without GMT a duration would shift by the device offset; in a UTC+2 zone, 0 ms would
        // print as 02:00:00.
        DURATION_HR.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        DURATION_MIN.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    /**
     * Builds the path with getBookmarkPath and returns the File only when that file exists,
     * otherwise null.
     */
    public static File getBookmarkFile(String videoPath){
        File mBookmarkFile = new File(getBookmarkPath(videoPath));
        if (!mBookmarkFile.exists()){
            mBookmarkFile = null;
        }

        return mBookmarkFile;
    }

    public static String getBookmarkPath(String videoPath) {
        File video = new File(videoPath);
        String bookmarkFileName = video.getName();

        // A name starting with a dot keeps everything before its last dot, so ".clip.mp4" becomes
        // ".clip". Other names take their base name, so "/sd/movies/film.mp4" gives
        // "/sd/movies/film.bkm".
        if (bookmarkFileName.startsWith(".")){
            try {
                bookmarkFileName = bookmarkFileName.substring(0,bookmarkFileName.lastIndexOf("."));
            }catch (Exception e) {e.printStackTrace();}
        }else {
            bookmarkFileName = FilenameUtils.getBaseName(bookmarkFileName);
        }

        // getFullPath keeps the directory with its trailing separator, so the bookmark always sits
        // in the same folder as the video.
        File bookmark = new File(FilenameUtils.getFullPath(video.getPath())+bookmarkFileName+".bkm");

        return bookmark.getPath();
    }

    /**
     * Uses the same base-name rule as getBookmarkPath and tries each extension in
     * SubtitleDetector.SUB_EXTENSIONS in order, collecting the files that exist, in that order.
     */
    public static File[] getSubtitleFiles(String videoPath) {
        File video = new File(videoPath);
        String subtitleName = video.getName();
        if (subtitleName.startsWith(".")){
            try {
                subtitleName = subtitleName.substring(0, subtitleName.lastIndexOf("."));
            }catch (Exception e) {e.printStackTrace();}
        }else {
            subtitleName = FilenameUtils.getBaseName(subtitleName);
        }

        ArrayList<File> subs = new ArrayList<>();

        for (String ext : SubtitleDetector.SUB_EXTENSIONS) {
            File subtitle = new File(FilenameUtils.getFullPath(video.getPath()) + subtitleName+"."+ext);
            if (subtitle.exists()) {
                subs.add(subtitle);
            }
        }

        // Callers get null, not an empty array, when no subtitle file exists.
        return !subs.isEmpty() ? subs.toArray(new File[subs.size()]) : null;
    }

    /**
     *
     * @param path Full file path. For example: /storage/emulated/8/honolulu.mp4
     * @param withExtension If extension should be included in result.
     * @return File name, for example: honolulu
     */
    public static String getTitle(String path, boolean withExtension){
        String tName = new File(path).getName();
        if (!withExtension) {
            // Requiring lastIndexOf > 0 keeps a dot-prefixed name such as ".nomedia" whole;
            // "a.b.mp4" becomes "a.b".
            if (tName.contains(".") && tName.lastIndexOf(".") > 0)
                tName = tName.substring(0, tName.lastIndexOf("."));
        }

        return tName;
    }

    public static int boolToInt(boolean state){
        return  state ? 1 : 0;
    }

    /**
     *
     * @return Formatted output for file size. If bytes less than 1024 returns bytes, if bytes greater than kb return kb etc.
     */
    public static String fileSizeToString(long mFileSize){

        String result;

        // Uses the default locale's number format with grouping off; the KB, MB and bytes cases
        // show no decimals and the GB case shows up to two.
        NumberFormat fmt = NumberFormat.getNumberInstance();
        fmt.setMaximumFractionDigits(0);
        fmt.setGroupingUsed(false);


        // The tests use strict >, so exactly 1024 bytes prints "1024 bytes" and exactly 1 MiB
        // prints "1024 KB"; 1,610,612,736 bytes is 1.5 GiB and prints "1.5 GB".
        if (((double) mFileSize / (1024 * 1024 * 1024)) > 1) {
            fmt.setMaximumFractionDigits(2);
            result = fmt.format((double) mFileSize / (1024 * 1024 * 1024)).concat(" GB");
        } else if (((double) mFileSize / (1024 * 1024)) > 1) {
            result = fmt.format((double) mFileSize / (1024 * 1024)).concat(" MB");
        } else if (((double) mFileSize / (1024)) > 1) {
            result = fmt.format((double) mFileSize / (1024)).concat(" KB");
        } else {
            result = fmt.format((double) mFileSize).concat(" bytes");
        }

        return result;
    }


    public static String formatRuntime(long milli) {
        String s;
        // Integer division truncates and no space is added: 59,999 ms gives "59sec" and 90,000 ms
        // gives "1min".
        if(milli < 60000L) {
            int i = (int) (milli / 1000L);
            s = i + "sec";
        } else {
            int i = (int)(milli / 60000L);
            s = i + "min";
        }

        return s;
    }

    /**
     *
     * @return Formatted duration in String. If milli duration more than 1 hour, returns "hh:mm:ss", else "mm:ss"
     */
    public static String formatDuration(int milli){
        SimpleDateFormat timeFormat;
        // Exactly one hour already switches to HH:mm:ss; shorter values use mm:ss, so 125,000 ms
        // prints "02:05".
        if(milli >= 3600000)
            timeFormat = DURATION_HR;
        else
            timeFormat = DURATION_MIN;

        return timeFormat.format(new Date(milli));
    }

    /**
     *
     * @param milli Duration in milliseconds
     * @param short_format If duration longer than 1 hour, use "min" instead of "sec"
     * @return Formatted duration in String.
     */
    public static String formatDurationEasy(int milli, boolean short_format) {

        String result;

        // short_format only changes results of one hour or less, where minutes and seconds are
        // shown. With no H token, DurationFormatUtils puts whole hours into minutes, so exactly
        // 3,600,000 ms gives "60min 0sec". Otherwise 5,400,000 ms gives "1hr 30min", and 2,700,000
        // ms without short_format gives "0hr 45min".
        if (short_format) {
            if (milli > 60 * 60 * 1000) {
                result = DurationFormatUtils.formatDuration(milli, "H'hr' m'min'", false);
            } else {
                result = DurationFormatUtils.formatDuration(milli, "m'min' s'sec'", false);
            }
        } else {
            result = DurationFormatUtils.formatDuration(milli, "H'hr' m'min'", false);
        }
        return result;
    }

    /**
     *
     * @param file Full path to the file.
     * @return true if hidden, false if not.
     */
    public static boolean isHidden(String file) {

        // File.isHidden on Unix-like systems means the name starts with a dot, so
        // "/sdcard/.thumbs/a.mp4" counts as hidden through its parent.
        File f = new File(file);


        if (f.isHidden()) {
            return true;
        } else {

            // Checks at most ten ancestors (n runs 1 to 10) and stops early once getParentFile
            // returns null at the top of the path.
            int n = 0;

            do {
                n++;
                f = f.getParentFile();
                if (f != null && f.isHidden()) {
                    return true;
                }
            } while (n < 10 && f != null);
        }

        return false;
    }
}

/*
 * Confirms and performs deletion of one video file, several files, or the videos of one folder,
 * and keeps VideoTable in step. init picks the mode: a single path that is a directory means
 * folder mode, a single other path means one file, and anything else means several files. On OK
 * the matching helper deletes each video with its subtitle, bookmark and thumbnail files, and
 * table rows are removed only when every deletion succeeded. The App's refresh listeners are then
 * notified whatever the outcome, and all of this runs on the thread that handles the click.
 */
package jallador.videoplayer.gom.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

public class DeleteDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {
    private VideoTable mVideoTable;
    private Activity mContext;
    private List<String> mPaths = null;
    /**
     * True only when exactly one path was given and it is an existing directory.
     */
    private boolean isFolder = false;

    public DeleteDialog(Activity context, String path) {
        super(context);
        init(context, Arrays.asList(path) );
    }
    
    public DeleteDialog(Activity context, ArrayList<String> paths) {
        super(context);
        init(context, paths);
    }

    private void init(Activity context, List<String> paths) {
        this.mContext = context;
        mVideoTable = VideoTable.getInstance(context);
        mPaths = paths;
        if (paths.size() == 1) {
            isFolder = new File(paths.get(0)).isDirectory();
        }
        if (isFolder) {
            setTitle(R.string.dialog_delete_folder_title);
            setMessage(context.getString(R.string.dialog_delete_folder_message));
        } else if (mPaths.size() == 1){
            setTitle(R.string.dialog_delete_file_title);
            setMessage(context.getString(R.string.dialog_delete_file_message));
        } else {
            setTitle(R.string.dialog_delete_files_title);
            setMessage(context.getString(R.string.dialog_delete_files_message));
        }
        setIcon(android.R.drawable.ic_dialog_alert);
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.button_ok), this);
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Example: two file paths where the second delete fails leave result false, so no rows are
        // removed even though the first file is gone.
        if (which == BUTTON_POSITIVE) {
            if (isFolder) {
                boolean result = deleteFolder(mPaths.get(0));
                if (result) {
                    mVideoTable.removeAllInFolder(mPaths.get(0));
                }
            } else if (mPaths.size() > 1){
                boolean result = deleteFiles(mPaths);
                if (result) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.addAll(mPaths);
                    mVideoTable.remove(list);
                }
            } else if (mPaths.size() == 1){
                boolean result = deleteFile(mPaths.get(0));
                if (result) {
                    mVideoTable.remove(mPaths.get(0));
                }
            }
            ((App)mContext.getApplication()).notifyRefreshListeners(false, null);
        }
    }
    
    /**
     * A video that is already missing counts as success; subtitles and the bookmark are deleted
     * only when the video deletion succeeded, their own results are ignored, and the thumbnail is
     * always deleted.
     */
    public boolean deleteFile(String videoPath) {
        boolean result = true;
        File videoFile = new File(videoPath);
        File bookmarkFile = VideoFileUtils.getBookmarkFile(videoPath);
        File[] subtitleFiles = VideoFileUtils.getSubtitleFiles(videoPath);
        if (videoFile.exists()) {
            result = videoFile.delete();
        }
        if (subtitleFiles != null && result) {
            for (File f : subtitleFiles) {
                f.delete();
            }
        }
        if (bookmarkFile != null && result) {
            bookmarkFile.delete();
        }
        ThumbUtils.deleteThumbnail(videoPath, getContext());
        return result;
    }
    
    public boolean deleteFiles(List<String> paths) {
        boolean result = true;
        for (String path : paths) {
            boolean deleted = deleteFile(path);
            // Once any deletion fails the result stays false, but the remaining files are still
            // attempted.
            result = deleted && result ? true : false;
        }
        return result;
    }
    
    public boolean deleteFolder(String folderPath) {
        boolean result = true;
        // Only the videos VideoTable lists for this folder are deleted; other files and the
        // directory itself stay.
        String[] videos = mVideoTable.queryVideoPaths(folderPath);
        for (String path : videos) {
            boolean deleted = deleteFile(path);
            result = deleted && result ? true : false;
        }
        return result;
    }
}

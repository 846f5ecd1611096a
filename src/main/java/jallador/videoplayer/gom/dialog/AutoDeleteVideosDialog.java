/*
 * Finds video paths stored in VideoTable whose files no longer exist on disk and lists them in a
 * multiple-choice dialog, all checked by default, for removal from the table. The missing list is
 * built once in onCreate, before onCreateDialog reads it, and its indexes are the list positions.
 * Removal runs on a worker thread, then posts back through a Handler to notify the App's refresh
 * listeners. The static neeedsToBeShown runs the same existence test to decide whether the dialog
 * has anything to show.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;

public class AutoDeleteVideosDialog extends DialogFragment {
    private FragmentActivity mActivity;
    private VideoTable mVideoTable;
    /**
     * Order matches the rows of the list view, so index i here is checked position i.
     */
    private ArrayList<String> mNonExistingVideos;
    /**
     * Created in onCreate, so it posts to the looper of the thread that created the fragment.
     */
    private Handler mHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        init(mActivity);
    }
  
    private void init(Context context) {
        mVideoTable = VideoTable.getInstance(context);
        mHandler = new Handler();
        String[] allPaths = mVideoTable.queryVideoPaths(null);
        ArrayList<String> nonExistingVideos = new ArrayList<String>();
        for (String path : allPaths) {
            // A path counts as missing when File.exists() is false, the same test neeedsToBeShown
            // uses.
            if (!new File(path).exists()) {
                nonExistingVideos.add(path);
            }
        }
        mNonExistingVideos = nonExistingVideos;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] names = new String[mNonExistingVideos.size()];
        for (int i = 0; i < mNonExistingVideos.size(); i++) {
            // Only the file name is shown, so two missing files with the same name in different
            // folders look alike; their positions still tell them apart.
            names[i] = (new File(mNonExistingVideos.get(i))).getName();
        }
        builder.setTitle(R.string.dialog_auto_delete_videos_title);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_auto_delete, null);
        final ListView listView = (ListView)view.findViewById(android.R.id.list);
        builder.setView(view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter<String> adapter = 
                new ArrayAdapter<String>(getActivity(), R.layout.list_multiple_choice, names);
        listView.setAdapter(adapter);
        // Every row starts checked, so pressing Remove without changes removes all listed paths.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
           listView.setItemChecked(i, true);
        }
        builder.setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Checked positions are read at click time, after the user's edits.
                removeSelectedVideos(listView.getCheckedItemPositions());
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        return builder.create();
    }
    
    private void removeSelectedVideos(final SparseBooleanArray checkedPositions) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mNonExistingVideos.size(); i++) {
                    // SparseBooleanArray.get returns false for positions it never recorded, so
                    // those stay.
                    boolean checked = checkedPositions.get(i);
                    if (checked) {
                        // Only the table rows are removed; the files are already gone from disk.
                        mVideoTable.remove(mNonExistingVideos.get(i));
                    }
                }
                // Listeners are notified on the Handler's thread instead of the worker thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getApp().notifyRefreshListeners(false, null);
                                            
                    }
                });
            }
        }).start();
    }
    
    private App getApp() {
        return (App)mActivity.getApplication();
    }
    
    /**
     * Stops at the first missing file, since one is enough for the dialog to have a row.
     */
    public final static boolean neeedsToBeShown(Context context) {
        boolean neeedsToBeShown = false;
        String[] paths = VideoTable.getInstance(context).queryVideoPaths(null);
        for (String path : paths) {
            if (!new File(path).exists()) {
                neeedsToBeShown = true;
                break;
            }
        }
        return neeedsToBeShown;
    }
}

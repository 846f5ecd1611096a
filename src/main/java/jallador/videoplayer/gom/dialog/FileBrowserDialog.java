/*
 * Dialog for walking the filesystem from a start directory and picking either a file or the
 * current folder. loadPath lists a directory through a commons-io filter, sorts the rows, puts a
 * parent row first and hands the rows to the adapter. A stack of scroll positions grows on each
 * forward move and is popped when the user goes back through the parent row, so returning restores
 * where the user was. In file mode tapping a file reports it and dismisses; in folder mode OK
 * reports the current directory; Cancel reports onNothingSelected.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dataObjects.FileRow;
import jallador.videoplayer.gom.dataObjects.ScrollPosition;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class FileBrowserDialog extends AlertDialog implements AdapterView.OnItemClickListener {
    public static final int SELECTION_MODE_FOLDER  = 0;
    public static final int SELECTION_MODE_FILE      = 1;
    /**
     * Directory on screen, and the value handed to the listener in folder mode.
     */
    private File mCurrentPath = null;
    /**
     * Stack of list positions, one pushed per forward navigation and popped by the parent row.
     */
    private ArrayList<ScrollPosition> mScrollPositionList = new ArrayList<ScrollPosition>();
    private int mSelectionMode = SELECTION_MODE_FILE;
    private ListAdapter mAdapter;
    private ListView mListView;
    /**
     * File name endings to show; null shows every visible entry.
     */
    private String[] mFilter;
    private OnFileSelectedListener mListener;
    
    /**
     * FileBrowserDialog, show a dialog containing a list of folders and
     * files.
     * 
     * @param context refrence to application context
     * @param filter array of strings displaying file type to filter on,
     * null = all files.
     * @param mode the browser mode (folder/file)
     * @param homeDir default directory to start browsing
     */
    public FileBrowserDialog(Context context, String[] filter, int mode, String homeDir) {
        super(context);
        if (homeDir != null) {
            // A homeDir that is not a directory leaves the list empty, because loadPath fills rows
            // only for directories.
            mCurrentPath = new File(homeDir);
        }
        mSelectionMode = mode;
        mFilter = filter;
        // createView must come first, since loadPath reads and fills mListView.
        createView();
        init();
    }
    
    /**
     * Creates the custom view and OK/Cancel buttons.
     * The view is a ListView
     */
    private void createView() {
        View fragView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_file_browser, null, false);
        mListView = (ListView)fragView.findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        setTitle(R.string.dialog_file_browser_title);
        setView(fragView);
        setButton(FileBrowserDialog.BUTTON_POSITIVE, getContext().getString(R.string.button_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // In file mode OK reports nothing and only closes the dialog.
                if ( mSelectionMode == SELECTION_MODE_FOLDER ) {
                    if (mListener != null) {
                        mListener.onFileSelected(mCurrentPath);
                    }
                }
            }
        });
		     setButton(FileBrowserDialog.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
				if (mListener != null) {
                         mListener.onNothingSelected();
                }
            }
        });
    }
    
    private void init() {
        if (mCurrentPath == null) {
            // Starting with mCurrentPath null makes refresh false, so one position (0, 0) is
            // pushed; starting from homeDir the path matches, refresh is true and nothing is
            // pushed.
            loadPath(Environment.getExternalStorageDirectory().getPath(), false ,true);
        } else {
            loadPath(mCurrentPath.getPath(), false, true);
        }
    }
    
    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.mListener = listener;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        FileRow fileRow = (FileRow)mListView.getAdapter().getItem(position);
        // Directories open on tap; in folder mode a tap on a file does nothing.
        if (fileRow.file.isDirectory()) {
            // A TYPE_PARENT row is the ".." entry, so opening it restores the scroll position saved
            // on the way in.
            loadPath(fileRow.file.getPath(), fileRow.type == FileRow.TYPE_PARENT, true);
        } else if (fileRow.file.isFile() && mSelectionMode == SELECTION_MODE_FILE) {
            if (mListener != null) {
                mListener.onFileSelected(fileRow.file);
                // Dismisses only when a listener is set; without one the tap has no effect.
                dismiss();
            }
        }
    }
    
    /**
     * @param path path to load
     * @param navigateBackwards true if the previous scroll position will be restored.
     * @param createNewAdapter true to replace the adapter instead of updating its list
     */
    private void loadPath(String path, boolean navigateBackwards, boolean createNewAdapter) {
        if (path == null) {
            path = "/";
        }
        // True when reloading the directory already shown, which keeps a second scroll position
        // from being pushed for the same level.
        boolean refresh = mCurrentPath != null && mCurrentPath.getPath().equals(path)? true : false;
        mCurrentPath = new File(path);
        if (mCurrentPath.isDirectory()) {
            ArrayList<FileRow> list = new ArrayList<FileRow>();
            File[] files = mCurrentPath.listFiles(getFileFilter());
            if (files != null) {
                for (File f : files) {
                    list.add(new FileRow(f, FileRow.TYPE_NORMAL));
                }
            }
            // Sorted in FileRow's natural order before the parent row is added, so ".." stays on
            // top.
            Collections.sort(list);
            // The root has no parent row, since getParentFile of "/" has no directory to go up to.
            if (!mCurrentPath.getPath().equals("/")) {
                list.add(0, new FileRow(mCurrentPath.getParentFile(), FileRow.TYPE_PARENT)); // add the .. row
            }
            // save the current scroll position in the list view
            int index = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop()-mListView.getPaddingTop();
            
            if (mAdapter == null || createNewAdapter) {
                mAdapter = new ListAdapter(getContext(), list);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.setList(list);
            }
            
            // Example: in /a scrolled to row 12, opening /a/b pushes (12, top); tapping ".." in
            // /a/b pops it and restores row 12, and the position inside /a/b is not saved.
            if (navigateBackwards) {
                if (!mScrollPositionList.isEmpty()) {
                    ScrollPosition scrollPosition = mScrollPositionList.get(mScrollPositionList.size()-1);
                    mListView.setSelectionFromTop(scrollPosition.index, scrollPosition.top);
                    mScrollPositionList.remove(mScrollPositionList.size()-1);
                }
            } else {
                if (!refresh) {
                    mScrollPositionList.add(new ScrollPosition(index, top));
                }
            }
        }
    }
    
	
    private FileFilter getFileFilter() {
        IOFileFilter filter = HiddenFileFilter.VISIBLE;
        // The /sdcard entry is filtered out only when external storage is not /sdcard and
        // /mnt/sdcard exists.
        boolean dontListSDcard = !Environment.getExternalStorageDirectory().equals(new File("/sdcard")) && new File("/mnt/sdcard").exists() ? true : false;
        if (mFilter != null) {
            OrFileFilter orFilter = 
                    new OrFileFilter();
            orFilter.addFileFilter(DirectoryFileFilter.INSTANCE);
            // Endings are matched case-insensitively, so an entry "mp4" accepts "Clip.MP4";
            // directories pass regardless so the user can still navigate.
            orFilter.addFileFilter(new SuffixFileFilter(mFilter, IOCase.INSENSITIVE));
            // Hidden entries stay out even when their ending matches.
            filter = new AndFileFilter(filter, orFilter);
        }
        if (dontListSDcard) {
            AndFileFilter andFilterList = new AndFileFilter();
            andFilterList.addFileFilter(filter);
            andFilterList.addFileFilter(new IOFileFilter() {
                File sdcard = new File("/sdcard");
                
                @Override
                public boolean accept(File file) {
                    // File.equals compares paths, so only an entry whose path is exactly /sdcard
                    // is rejected; listFiles(FileFilter) calls this one-argument accept, not the
                    // two-argument one below.
                    return !sdcard.equals(file);
                }
                
                @Override
                public boolean accept(File dir, String name) {
                    return false;
                }
            });
            return andFilterList;
        }
        return filter;
    }
    
    private class ListAdapter extends BaseAdapter {
        List<FileRow> mList;
        LayoutInflater mInflater;
        
        public ListAdapter(Context context, List<FileRow> objects) {
            mInflater = LayoutInflater.from(context);
            mList = objects;
        }
        
        public void setList(List<FileRow> list) {
            mList = list;
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // A recycled convertView is reused and every field is set again below, so no text
                // or icon from a previous row remains.
                row = mInflater.inflate(R.layout.list_item_file_browser_dialog, parent, false);
            }
            
            TextView title = (TextView)row.findViewById(android.R.id.title);
            TextView text1 = (TextView)row.findViewById(android.R.id.text1);
            TextView text2 = (TextView)row.findViewById(android.R.id.text2);
            ImageView icon = (ImageView)row.findViewById(android.R.id.icon);
            
            FileRow item = getItem(position);
            if (item.type == FileRow.TYPE_PARENT) {
                // The parent row shows "..." with the parent's path and a folder icon.
                title.setText("...");
                text1.setText(item.file.getPath());
                text2.setText("");
                icon.setImageResource(R.drawable.ic_list_folder);
            } else {
                if (item.file.isFile()) {
                    icon.setImageResource(R.drawable.ic_list_file);
                    // Only plain files show their size text; folders clear it.
                    text2.setText(item.size);
                } else {
                    icon.setImageResource(R.drawable.ic_list_folder);
                    text2.setText("");
                }
                title.setText(item.file.getName());
                text1.setText(item.file.getPath());
            }
            
            return row;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public FileRow getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so the list has no stable ids.
            return 0;
        }
    }
    
    /**
     * onFileSelected gets a tapped file in file mode or the current directory in folder mode;
     * onNothingSelected is called on Cancel.
     */
    public interface OnFileSelectedListener {
        public void onFileSelected(File file);
        public void onNothingSelected();
    }
}

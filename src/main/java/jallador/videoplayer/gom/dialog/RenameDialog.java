/*
 * Lets the user rename a file or folder by editing a prefilled name field. For files, confirming
 * compares the old and new extensions and asks first when they differ. renameFile then moves the
 * video along with its subtitle and bookmark files, renames its thumbnail and updates its
 * VideoTable row. After a successful rename, the info panel gets the new path if it still shows
 * the old one. The app then tells its refresh listeners for several list tags to reload.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.fragments.VideoInfoFragment;
import jallador.videoplayer.gom.libraryscanner.VideoObject;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

import org.apache.commons.io.FilenameUtils;

public class RenameDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	private EditText mTextEntry;
	private FragmentActivity mActivity;
	private String mPath;
	/**
	 * This is fixed in the constructor from the path at that moment. It chooses the title and
	 * whether the file branch in onClick runs.
	 */
	private boolean isFolder = false;

	private VideoTable	mVideoTable;
	

	public RenameDialog(FragmentActivity context, String path)
	{
		super(context);
		mActivity = context;
		mVideoTable = VideoTable.getInstance(mActivity);
		mPath = path;
		isFolder = (new File(path)).isDirectory();

		this.setTitle(isFolder ? R.string.dialog_rename_folder_title : R.string.dialog_rename_file_title);

		LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = i.inflate(R.layout.dialog_rename, null);
		this.setView(layout);

		mTextEntry = (EditText) layout.findViewById(R.id.dialog_rename_edittext);
		mTextEntry.setText(VideoFileUtils.getTitle(path, true));

		this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_ok), this);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			// check if extension has been changed, if so, display warning
			if (!isFolder)
			{
				String oldExt = FilenameUtils.getExtension(mPath);
				String newExt = FilenameUtils.getExtension(mTextEntry.getText().toString());

				// The comparison ignores case, so movie.MKV to movie.mkv renames directly.
				// movie.mkv to movie.mp4 first shows the warning and renames only on Yes.
				if (!oldExt.equalsIgnoreCase(newExt))
				{
					// show warning
					AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
					adb.setIcon(android.R.drawable.ic_dialog_alert);
					String title = mActivity.getString(R.string.dialog_title_warning);
					adb.setTitle(title);// warning

					String message = mActivity.getString(R.string.dialog_rename_confirm_new_extension, "\"" + oldExt + "\"", "\""
							+ newExt + "\"");
					adb.setMessage(message);

					adb.setPositiveButton(R.string.button_yes, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The field is read when Yes is pressed, not when the warning opened,
							// so later edits are included.
							String newPath = renameFile(mPath, mTextEntry.getText().toString());

							VideoInfoFragment frag = (VideoInfoFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
									"info_panel");
							// newPath is null when renameFile failed, so the panel changes only
							// after a real rename, and only if it still shows the old path.
							if (newPath != null && frag != null && frag.isCurrentlyShowing(mPath))
								frag.replacePathInList(mPath, newPath);
							// This notification runs whether or not renameFile returned a path.
							getApp().notifyRefreshListeners(false, "info_panel", "browse_files", "video_list", "folder_list", "movies", "tv_show_list", "tv_episode_list");
						}
					});
					adb.setNegativeButton(R.string.button_cancel, null);
					adb.show();
				}
				else
				{
					String newPath = renameFile(mPath, mTextEntry.getText().toString());

					VideoInfoFragment frag = (VideoInfoFragment) mActivity.getSupportFragmentManager().findFragmentByTag("info_panel");
					if (newPath != null && frag != null && frag.isCurrentlyShowing(mPath))
						frag.replacePathInList(mPath, newPath);
					getApp().notifyRefreshListeners(false, "info_panel", "browse_files", "video_list", "folder_list", "movies", "tv_show_list", "tv_episode_list");
				}
			}
			break;
		}
	}

	private App getApp()
	{
		return (App) mActivity.getApplication();
	}

	/**
	 * Returns the new path, or null when the target already exists or File.renameTo fails. Each
	 * failure shows a toast.
	 */
	private String renameFile(String videoPath, String newName)
	{
		File oldVideo = new File(videoPath);
		File[] oldSubtitles = VideoFileUtils.getSubtitleFiles(videoPath);
		File oldBookmark = VideoFileUtils.getBookmarkFile(videoPath);
		// The target keeps the old parent directory, with newName appended after a slash.
		File newVideo = new File(oldVideo.getParent() + "/" + newName);
		File[] newSubtitles = null;
		File newBookmark = null;
		String newPath = null;

		if (newVideo.exists())
		{
			Toast.makeText(getContext(), R.string.dialog_rename_file_already_exists, Toast.LENGTH_LONG).show();
		}
		else
		{

			// Companion names are computed before anything moves. Each keeps its own extension and
			// takes the new video's base name, so renaming movie.mkv to film.mkv turns movie.srt
			// into film.srt.
			if (oldSubtitles != null)
			{
				newSubtitles = new File[oldSubtitles.length];
				for (int i = 0; i < oldSubtitles.length; i++)
				{
					File sub = oldSubtitles[i];
					String extension = FilenameUtils.getExtension(sub.getPath());

					String Name = newVideo.getName();
					// For a name starting with a dot, everything before the last dot is kept, so
					// .clip.mkv gives .clip.
					if (Name.startsWith("."))
						try
						{
							Name = Name.substring(0, Name.lastIndexOf("."));
						} catch (Exception e)
						{
						}
					else
						Name = FilenameUtils.getBaseName(Name);

					newSubtitles[i] = new File(FilenameUtils.getFullPath(newVideo.getPath()) + Name + "." + extension);
				}
			}

			if (oldBookmark != null)
			{
				String Extension = FilenameUtils.getExtension(oldBookmark.getPath());

				String Name = newVideo.getName();
				if (Name.startsWith("."))
					try
					{
						Name = Name.substring(0, Name.lastIndexOf("."));
					} catch (Exception e)
					{
					}
				else
					Name = FilenameUtils.getBaseName(Name);

				newBookmark = new File(FilenameUtils.getFullPath(newVideo.getPath()) + Name + "." + Extension);
			}

			// Companions, thumbnail and database are touched only after the video itself moved.
			// The results of the companion renames are not checked.
			if (oldVideo.renameTo(newVideo))
			{
				newPath = newVideo.getPath();

				if (oldSubtitles != null && newSubtitles != null)
				{
					for (int i = 0; i < oldSubtitles.length; i++)
						oldSubtitles[i].renameTo(newSubtitles[i]);
				}

				if (oldBookmark != null && newBookmark != null)
					oldBookmark.renameTo(newBookmark);

				ThumbUtils.renameThumbnail(getContext(), oldVideo.getPath(), newVideo.getPath());
				
				VideoObject o = new VideoObject();
				o.setPath(newVideo.getPath());
				o.setFilename(newVideo.getName());
				// The subtitle flag reflects whether any subtitle files were found for the old
				// path.
				o.setSubtitleExists(oldSubtitles != null);
				
				// Only VIDEO_TYPE_VIDEO rows get their title recomputed from the new path; other
				// rows keep their stored title.
				if (mVideoTable.queryVideoType(oldVideo.getPath()) == VideoTable.VIDEO_TYPE_VIDEO)
					o.setTitle(VideoFileUtils.getTitle(newVideo.getPath(), false));
					
		        mVideoTable.update(o, oldVideo.getPath());
			}
			else
			{
				Toast.makeText(getContext(), getContext().getString(R.string.dialog_rename_error), Toast.LENGTH_SHORT).show();
			}
		}

		return newPath;
	}

	/**
	 * Renames only the directory itself within its parent. It returns the new path, or null after
	 * a toast when the name exists or renameTo fails, and changes no database rows or thumbnails.
	 */
	public String renameFolder(String folderPath, String newName)
	{
		String newPath = null;
		File oldFolder = new File(folderPath);
		File newFolder = new File(oldFolder.getParent() + "/" + newName);

		if (newFolder.exists())
		{
			Toast.makeText(mActivity, R.string.dialog_rename_file_already_exists, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (oldFolder.renameTo(newFolder))
			{
				newPath = newFolder.getPath();
			}
			else
			{
				Toast.makeText(mActivity, R.string.dialog_rename_error, Toast.LENGTH_SHORT).show();
			}
		}

		return newPath;
	}
}

/*
 * Builds a read-only properties dialog for one video path. The constructor inflates the layout,
 * binds its views and then calls loadData, so every file-system, database and media-provider
 * lookup runs during construction on the calling thread. Name, folder, size and modified date come
 * from java.io.File, duration from the app's VideoTable row, and MIME type from the platform media
 * store. A thumbnail is shown only when one loads.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

public class PropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener {
	
	private String 		mFilePath 				= "";
	private TextView 	mNameView;
    private TextView 	mLocationView;
    private TextView 	mSizeView;
    private TextView 	mModifiedView;
    private TextView 	mDurationView;
    private TextView 	mMimeTypeView;
    private ImageView 	mThumbnailView;
    private View 		mDividerView;
    private Context 	mContext;
    
    private VideoTable	mVideoTable;

	public PropertiesDialog(Context context, String Path) {
		super(context);
		
		mFilePath = Path;
		mContext = context;
		
		mVideoTable = VideoTable.getInstance(mContext);
		
		LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = i.inflate(R.layout.dialog_properties, null);
		this.setView(layout);
		this.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_close), this);
		this.setTitle(VideoFileUtils.getTitle(mFilePath, false));
		this.setIcon(android.R.drawable.ic_dialog_info);
		
		mNameView = (TextView)layout.findViewById(R.id.dialog_properties_textview_name);
        mLocationView = (TextView)layout.findViewById(R.id.dialog_properties_textview_location);
        mSizeView = (TextView)layout.findViewById(R.id.dialog_properties_textview_size);
        mModifiedView = (TextView)layout.findViewById(R.id.dialog_properties_textview_modified);
        mDurationView = (TextView)layout.findViewById(R.id.dialog_properties_textview_duration);
        mMimeTypeView = (TextView)layout.findViewById(R.id.dialog_properties_textview_type);
        mThumbnailView = (ImageView)layout.findViewById(R.id.dialog_properties_imageview_thumbnail);
        mDividerView = layout.findViewById(R.id.dialog_properties_view_divider);
        
        // This call must come after the findViewById calls, because loadData writes straight into
        // those view fields.
        loadData(mFilePath);
	}
	
	@Override
	protected void onCreate(Bundle savedInstaceState)
	{
		super.onCreate(savedInstaceState);
	}
	
	private void loadData (String Path)
	{
		File video = new File(Path);
		// With no pattern given, the format uses the default locale's short date and time style.
		SimpleDateFormat sdf = new SimpleDateFormat();
		
		Bitmap mThumbnail = ThumbUtils.loadVideoThumbnail(mFilePath, this.getContext().getApplicationContext());
		
		// For a missing file, File.length and lastModified return 0, so the size shows zero and
		// the date shows the epoch instead of throwing.
		mNameView.setText(video.getName());
		mLocationView.setText(video.getParent());
		mSizeView.setText(VideoFileUtils.fileSizeToString(video.length()));
		mModifiedView.setText(sdf.format(video.lastModified()));
		
		// The placeholders are set first, so duration and type keep the no-info text whenever the
		// queries below find no row.
		mDurationView.setText(R.string.dialog_properties_no_info);
		mMimeTypeView.setText(R.string.dialog_properties_no_info);
		
		Cursor c = mVideoTable.queryVideo(mFilePath);
		if(c != null)
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				// Only the first row is used, and its duration column is read as a long and
				// narrowed to int before formatting.
				mDurationView.setText(VideoFileUtils.formatDuration((int)c.getLong(c.getColumnIndex("duration"))));
			}
		if(c != null)
			c.close();
		
		// c is reused after the VideoTable cursor is closed; the new cursor either has at least
		// one row or is null.
		c = getInfoFromMediaProvider();
		if(c != null)
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				int m_column = c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
				mMimeTypeView.setText(c.getString(m_column));
			}
		if(c != null)
			c.close();
		
		// The divider follows the thumbnail's visibility, so it appears only when an image does.
		if(mThumbnail != null)
		{
			mThumbnailView.setImageBitmap(mThumbnail);
			mThumbnailView.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}
		else
		{
			mThumbnailView.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Queries the external video collection first and falls back to the internal one. It returns
	 * the first cursor that has rows, or null when neither matches, and the caller must close it.
	 */
	private Cursor getInfoFromMediaProvider()
	{
		String[] Projection =  { MediaStore.Video.Media._ID,
								 MediaStore.Video.VideoColumns.DURATION,
								 MediaStore.Video.VideoColumns.MIME_TYPE};

		ContentResolver resolver = mContext.getContentResolver();
		Cursor mCursorExternal = null;
		// Matches the DATA column exactly against the path, which goes through
		// DatabaseHelper.escapeQuery before being placed inside the quotes.
		String where = MediaStore.Video.Media.DATA + "='" + DatabaseHelper.escapeQuery(mFilePath) + "'";
		
		if(resolver != null)
			mCursorExternal = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
											 Projection, where,
											 null, null);

		
		// A null or empty external result triggers the internal query, for example when the path
		// has zero rows in the external index.
		if(mCursorExternal == null || mCursorExternal.getCount() <= 0)
		{
			Cursor mCursorInternal = resolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
											 Projection, where,
											 null, null);
			if(mCursorInternal == null || mCursorInternal.getCount() <= 0)
				mCursorExternal = null;
			else
				mCursorExternal = mCursorInternal;
		}
		
		return mCursorExternal;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			break;
		}
	}
}

/*
 * Thin wrapper over the platform PopupMenu that passes item clicks to a listener of its own
 * interface type.
 */
package jallador.videoplayer.gom.compwrappers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupMenuWrapper {
	PopupMenu mMenu;
	private OnMenuItemClickListener mListener;
	
	public PopupMenuWrapper(Context context, View anchor) {
		mMenu = new PopupMenu(context, anchor);
		// The platform listener is set once here and reads mListener at click time, so the
		// listener can be set before or after show; with none set, clicks report false.
		mMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return mListener != null ? mListener.onMenuItemClick(item) : false;
			}
		});
	}
	
	public Menu getMenu() {
		return mMenu.getMenu();
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}
	
	public void show() {
		mMenu.show();
	}
	
	public static interface OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}
}

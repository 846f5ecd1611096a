package jallador.videoplayer.gom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A button inside a list row: pressing the row does not show it as pressed, only pressing the
 * button itself does.
 */
public class DontPressWithParentLayout extends LinearLayout {

	public DontPressWithParentLayout(Context context) {
		super(context);
	}

	public DontPressWithParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A parent marks itself pressed before handing the state down, which is what the check relies
	 * on.
	 */
	@Override
	public void setPressed(boolean pressed) {
		// The row hands its pressed state down to its children; that one is ignored.
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		// Releases always pass. A press on the button alone also passes, since the row is then not
		// pressed.
		super.setPressed(pressed);
	}
}

/*
 * OK/Cancel alert that forwards either button to one optional listener, translating the platform
 * button codes into its own BUTTON_CONFIRM and BUTTON_CANCEL values.
 */
package jallador.videoplayer.gom.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jallador.videoplayer.gom.R;

public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Listeners must compare which against these two values, not against the platform
     * BUTTON_POSITIVE or BUTTON_NEGATIVE codes.
     */
    public static final int BUTTON_CONFIRM = 0;
    public static final int BUTTON_CANCEL   = 1;
    DialogInterface.OnClickListener mListener;
    
    public ConfirmDialog(Context context) {
        super(context);
        setTitle(R.string.dialog_confirm_title);
        setMessage(context.getString(R.string.dialog_confirm_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), this);
    }
    
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // Any button other than positive is reported as cancel; with no listener a click only
            // dismisses the dialog.
            mListener.onClick(this, which == BUTTON_POSITIVE ? BUTTON_CONFIRM : BUTTON_CANCEL );
        }
    }
}

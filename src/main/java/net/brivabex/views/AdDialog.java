package net.brivabex.views;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog showing the given layout.
 */
public class AdDialog extends Dialog {
    public AdDialog(Context context, int layoutRes) {
        super(context);
        setContentView(layoutRes);
    }
}

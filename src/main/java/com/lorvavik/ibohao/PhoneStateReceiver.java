package com.lorvavik.ibohao;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The settings' test display: the toast that a ringing call shows, with a sample text.
 */
final class PhoneStateReceiver {

    static void showWarningToast(Context context, int offset) {
        Toast toast = new Toast(context);
        toast.setView(IbohaoService.createMessageView(context,
            context.getString(R.string.test_display_message)));
        toast.setGravity(Gravity.TOP, 0, offset);
        toast.show();
    }
}

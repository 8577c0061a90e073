/*
 * Shows service.message's view as a toast near the top of the screen, shifted down by a user-set
 * offset, then posts service.redialTask on the service handler to run 2000 ms later.
 */
package com.lorvavik.ibohao;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;

final class DisplayLocationTask implements Runnable {
    final IbohaoService service;

    DisplayLocationTask(IbohaoService service) {
        this.service = service;
    }

    public final void run() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        String offsetText = preferences.getString("attr_display_location", "0").trim();
        // Vertical offset of the toast, taken from the settings
        int offset;
        // Blank or non-numeric text such as "abc" falls back to 0, and "120" gives 120 px.
        if(!TextUtils.isEmpty(offsetText)) {
            try {
                offset = Integer.parseInt(offsetText);
            }
            catch(NumberFormatException e) {
                offset = 0;
            }
        }
        else {
            offset = 0;
        }
        // The toast's view is replaced on every run before it is shown.
        service.toast.setView(service.createMessageView());
        // The offset moves the toast down from the top edge while x stays 0.
        service.toast.setGravity(Gravity.TOP, 0, offset);
        service.toast.show();
        service.handler.postDelayed(service.redialTask, 2000L);
    }
}

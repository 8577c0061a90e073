package com.lorvavik.ibohao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

final class DisplayLocationTask implements Runnable {
    final IbohaoService service;

    DisplayLocationTask(IbohaoService ibohaoservice) {
        service = ibohaoservice;
    }

    public final void run() {
        int i = 0;
        Context context = service;
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing, blank or non-numeric setting falls back to an offset of 0.
        String s = sharedpreferences.getString("attr_display_location", "0").trim();
        // Vertical offset of the toast, taken from the settings
        int j;
        if(!TextUtils.isEmpty(s)) {
            try {
                j = Integer.parseInt(s);
            }
            catch(NumberFormatException _ex) {
                j = i;
            }
        }
        else {
            j = i;
        }
        service.toast.setView(service.createMessageView());
        // 48 is Gravity.TOP, so j moves the toast down from the top edge while x stays 0.
        service.toast.setGravity(48, i, j);
        service.toast.show();
        // The redial task runs 2000 ms after the toast is shown.
        service.handler.postDelayed(service.redialTask, 2000L);
    }
}

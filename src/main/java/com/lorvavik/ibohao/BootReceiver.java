/*
 * Starts IbohaoService whenever this receiver gets a broadcast. The intent's action is not
 * checked, so any broadcast routed here starts it.
 */
package com.lorvavik.ibohao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            
        Intent i = new Intent(context, IbohaoService.class); 
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        context.startService(i);     
    }

}

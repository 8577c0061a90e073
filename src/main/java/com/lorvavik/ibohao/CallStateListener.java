/*
 * Routes phone call-state changes into IbohaoService. On ringing, if the "attr_incall_option"
 * setting is on (default true), it looks up the caller's location into service.message, then calls
 * scheduleRedial and showLocation. On offhook it cancels the redial and stores the pickup time in
 * the static ContactActions.offhookTime. On idle it cancels a pending redial and then calls
 * redial.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorvavik.location.PhoneLocation;

final class CallStateListener extends PhoneStateListener {
    final IbohaoService service;

    CallStateListener(IbohaoService service) {
        this.service = service;
    }

	public final void onCallStateChanged(int state, String incomingNumber) {
        switch(state) {
        case TelephonyManager.CALL_STATE_IDLE:
            Log.d("IbohaoService", "idle");
            // cancelRedial runs only when redialPending is set, but redial is called on every idle
            // state.
            if(service.redialPending) {
                service.cancelRedial();
            }
            service.redial();
            break;
        case TelephonyManager.CALL_STATE_RINGING:
        	Log.d("IbohaoService", "ringing");
        	Context context = service.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(preferences != null) {
                boolean showLocation = preferences.getBoolean("attr_incall_option", true);
                // The option defaults to true; incomingNumber is the number whose location becomes the
                // message.
                if(showLocation) { 
                    service.message = PhoneLocation.lookupLocation(context, incomingNumber);
                    service.scheduleRedial();
                    service.showLocation();
                }
            }
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            Log.d("IbohaoService", "offhook");
            service.cancelRedial();
            // Wall-clock milliseconds at pickup, kept in a static field that ContactActions reads.
            ContactActions.offhookTime = System.currentTimeMillis();
            break;
        }
        // The base handler is called after the service has been updated, for every state.
        super.onCallStateChanged(state, incomingNumber);
    }

}

package com.lorvavik.ibohao;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavik.observer.ContactsObserver;
import com.lorvavik.observer.PhoneObserver;

/**
 * Runs in the background: while a call rings it shows the caller's place in a toast, re-shown by
 * redialTask every 2 s until the call is answered or ends; it tells the contact cache when
 * contacts or numbers change.
 */
public class IbohaoService extends Service {
    /**
     * Set when a ringing call starts the display, cleared when it is cancelled.
     */
    boolean redialPending;

    /**
     * The caller's place.
     */
    String message;

    Toast toast;

    final ServiceHandler handler = new ServiceHandler(this);

    /**
     * Shows the toast and posts itself again.
     */
    final Runnable redialTask = new DisplayLocationTask(this);

    private TelephonyManager telephonyManager;

    private CallStateListener callStateListener;

    private ContactsObserver contactsObserver;

    private PhoneObserver phoneObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        toast = new Toast(this);
        callStateListener = new CallStateListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        contactsObserver = new ContactsObserver(handler);
        phoneObserver = new PhoneObserver(handler);
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        resolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
            phoneObserver);
    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        getContentResolver().unregisterContentObserver(contactsObserver);
        getContentResolver().unregisterContentObserver(phoneObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    void scheduleRedial() {
        redialPending = true;
    }

    /**
     * Starts showing the place; an unknown place ("") shows nothing, as the lists leave it out.
     */
    void showLocation() {
        if (!TextUtils.isEmpty(message)) {
            handler.post(redialTask);
        }
    }

    /**
     * Stops the re-showing.
     */
    void cancelRedial() {
        handler.removeCallbacks(redialTask);
        redialPending = false;
    }

    /**
     * The call is over: the toast goes away.
     */
    void redial() {
        toast.cancel();
    }

    View createMessageView() {
        return createMessageView(this, message);
    }

    /**
     * The toast's view, shared with the settings' test display.
     */
    static View createMessageView(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(22);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC000000);
        view.setPadding(24, 12, 24, 12);
        return view;
    }
}

/*
 * Recomputes each cached contact's priority from recent call-log counts on an AsyncTask background
 * thread. Priorities are zeroed only once the query has returned a cursor; each grouped row's
 * count is then added to the contact that phonesByNumber gives for its stripped number, so the
 * counts of several numbers of one contact add up.
 */
package com.lorvavik.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import java.util.HashMap;
import java.util.Iterator;

final class CallCountTask extends AsyncTask
{

  final ContactCache owner;

  private final Context context;

  CallCountTask(ContactCache owner, Context context)
  {
    this.owner = owner;
    this.context = context;
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    long currentTime = System.currentTimeMillis();

    try
    {
      // Calls of the last 168 days, counted per number; the selection
      // closes the WHERE clause early to append a GROUP BY
      ContentResolver cr = context.getContentResolver();
      Cursor cc = cr
          .query(CallLog.Calls.CONTENT_URI,
              ContactCache.callLogProjection,
              "date > ?) GROUP BY (number ", new String[] {Long
                  .toString(currentTime - 14515200000L)},
              "date DESC");
      if (cc != null)
      {
        Iterator i = owner.contacts.iterator();
        while (i.hasNext())
          ((PinyinEntry) i.next()).priority = 0;
        HashMap phonesByNumber = owner.getPhonesByNumber();
        while (cc.moveToNext())
        {
          // Example: a row for "+1 555-0100" with 3 calls and one for "15550100" with 2 calls
          // strip to the same key, giving that contact priority 5.
          PinyinEntry pe = (PinyinEntry) phonesByNumber.get(ContactCache.stripPhoneNumber(cc.getString(1)));
          if (pe != null)
            pe.priority += cc.getInt(2);
        }
        cc.close();
      }
    } catch (Exception e)
    {
    }
    return null;
  }
}

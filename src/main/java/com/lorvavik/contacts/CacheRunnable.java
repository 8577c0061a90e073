/*
 * Runs one ContactCache job on a worker thread and, when a Handler was given, posts a message once
 * the job is done. Action 0 first loads the cache if it is empty. It then reconciles, by row id,
 * cached contacts and then phone numbers with the provider for each dirty flag that is set,
 * keeping contacts, contactsById, phonesById, phonesByNumber and each contact's candidates in
 * step. Action 1 merges newly enabled detail kinds, and action 2 empties the contact list and
 * reloads. The message what values are 0, 1 and 4 for actions 0, 1 and 2; any other action does
 * nothing and sends nothing.
 */
package com.lorvavik.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

final class CacheRunnable implements Runnable
{

  /**
   * Cache whose list and maps every branch reads and changes in place.
   */
  final ContactCache owner;

  /**
   * Picks the branch in run: 0, 1 or 2.
   */
  private final int action;

  private final Context context;

  /**
   * May be null, in which case no completion message is sent.
   */
  private final Handler handler;

  CacheRunnable(ContactCache owner, int action, Context context, Handler handler)
  {
    this.owner = owner;
    this.action = action;
    this.context = context;
    this.handler = handler;
  }

  @Override
  public final void run()
  {
    Message msg;
    switch (action)
    {
      case 0:
        // loadContacts returns at once when the cache already holds contacts, so on later runs the
        // sync below works on the existing entries.
        owner.loadContacts(context);
        PinyinToken token;

        // Sync cached contacts with the provider: rename, add and drop
        if (ContactCache.contactsDirty)
        {
          // A copy, so ids can be ticked off without touching contactsById; each id the cursor
          // returns is removed, leaving only ids gone from the provider.
          HashSet leftoverIds = new HashSet(owner.contactsById.keySet());
          ContentResolver cr = context.getContentResolver();
          Cursor cc = cr.query(ContactsContract.Contacts.CONTENT_URI,
              ContactCache.contactProjection, "has_phone_number=1", null,
              null);
          // Stays null unless some contact was renamed or added, so release is only called after
          // getInstance.
          PhoneFormatter formatter = null;
          if (cc != null)
          {
            while (cc.moveToNext())
            {
              Long contactId = Long.valueOf(cc.getLong(0));
              String name = cc.getString(1);
              if (leftoverIds.contains(contactId))
              {
                PinyinEntry pe = (PinyinEntry) owner.contactsById
                    .get(contactId);
                // A rename rewrites only the first type 1 token, the one loadContacts builds from
                // the display name; detail tokens stay as they were.
                if (!TextUtils.equals(name, pe.text))
                {
                  pe.text = name;
                  formatter = PhoneFormatter.getInstance();

                  int count = pe.tokens.size();
                  for (int i = 0; i < count; i++)
                  {
                    PinyinToken token2 = (PinyinToken) pe.tokens
                        .get(i);
                    if (token2.type != 1)
                      continue;
                    token2.pinyin = formatter.format(name);
                    token2.chinese = name;
                    token2.hasCaret = token2.pinyin.indexOf('^') != -1;
                    break;
                  }
                }
                leftoverIds.remove(contactId);
              } else
              {
                // A new contact starts with just its name token and an empty candidates list; its
                // numbers join it only through the phone pass below, when phonesDirty is also set.
                formatter = PhoneFormatter.getInstance();
                PinyinEntry pe = new PinyinEntry();
                pe.contactId = contactId.longValue();
                pe.text = name;
                pe.photoId = cc.getLong(2);
                pe.priority = Integer.valueOf(cc.getString(3));

                token = new PinyinToken();
                token.type = 1;
                token.pinyin = formatter.format(pe.text);
                token.chinese = pe.text;
                if (token.pinyin.indexOf('^') != -1)
                  token.hasCaret = true;
                pe.addToken(token);
                pe.candidates = new ArrayList();
                owner.contacts.add(pe);
                owner.contactsById.put(Long.valueOf(pe.contactId),
                    pe);
              }
            }

            cc.close();
          }

          // Whatever is left no longer exists in the provider
          Iterator i = leftoverIds.iterator();
          while (i.hasNext())
            owner.removeContact((Long) i.next());
          if (formatter != null)
            PhoneFormatter.release();
          ContactCache.contactsDirty = false;
        }
        // Sync cached phone numbers with the provider
        if (ContactCache.phonesDirty)
        {
          ContentResolver cr = context.getContentResolver();
          HashSet leftoverIds = new HashSet(owner.phonesById.keySet());
          Cursor pc = cr.query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              ContactCache.phoneProjection, null, null, null);
          if (pc != null)
          {
            while (pc.moveToNext())
            {
              Long phoneId = Long.valueOf(pc.getLong(0));
              // The number is stripped before the empty test, so a row whose number strips to
              // nothing still counts as seen and its cached entry is kept unchanged.
              String number = ContactCache.stripPhoneNumber(pc.getString(1));
              if (TextUtils.isEmpty(number))
              {
                leftoverIds.remove(phoneId);
                continue;
              }
              if (leftoverIds.contains(phoneId))
              {
                PhoneEntry candidate = (PhoneEntry) owner.phonesById
                    .get(phoneId);
                // The PhoneEntry is updated in place, so the contact's candidates list sees the
                // new number; phonesByNumber is re-keyed from the old number to the new one only
                // when the old number had an owner.
                if (!TextUtils.equals(number, candidate.number))
                {
                  PinyinEntry pe = (PinyinEntry) owner.phonesByNumber
                      .get(candidate.number);
                  if (pe != null)
                  {
                    owner.phonesByNumber.remove(candidate.number);
                    owner.phonesByNumber.put(number, pe);
                  }
                  candidate.number = number;
                }
                leftoverIds.remove(phoneId);
              } else
              {
                // A new primary number goes to the front of its contact's candidates and any other
                // to the end; the entry goes into both phone maps even when its contact is not
                // cached.
                PhoneEntry candidate = new PhoneEntry();
                candidate.id = phoneId.longValue();
                candidate.number = number;
                Long contactId = Long.valueOf(pc.getLong(2));
                candidate.primary = pc.getInt(3) != 0;
                PinyinEntry pe = (PinyinEntry) owner.contactsById
                    .get(contactId);
                if (pe != null)
                  if (candidate.primary)
                    pe.candidates.add(0, candidate);
                  else
                    pe.candidates.add(candidate);
                owner.phonesById.put(Long.valueOf(candidate.id),
                    candidate);
                owner.phonesByNumber.put(candidate.number, pe);
              }
            }
            pc.close();
          }
          // Each phone left here is gone from the provider; it leaves its contact's candidates,
          // found through phonesByNumber, and then both phone maps.
          Iterator i = leftoverIds.iterator();
          Long id;
          PhoneEntry candidate;
          PinyinEntry pe;
          while (i.hasNext())
          {
            id = (Long) i.next();
            candidate = (PhoneEntry) owner.phonesById.get(id);
            pe = candidate != null
                ? (PinyinEntry) owner.phonesByNumber.get(candidate.number)
                : null;
            if ((pe != null) && (candidate != null))
              pe.candidates.remove(candidate);
            if (candidate != null)
              owner.phonesByNumber.remove(candidate.number);
            owner.phonesById.remove(id);
          }

          ContactCache.phonesDirty = false;
        }
        // Sent after both passes, whether or not either flag was set.
        if (handler != null)
        {
          msg = new Message();
          msg.what = 0;
          handler.sendMessage(msg);
        }
        break;
      case 1:
        // Only detail kinds enabled in SearchEngine.enabledFlags and not yet merged are queried
        // and added.
        owner.loadContactDetails(context);
        if (handler != null)
        {
          msg = new Message();
          msg.what = 1;
          handler.sendMessage(msg);
        }
        break;
      case 2:
        // Emptying the list lets loadContacts pass its empty check; loadContacts clears the three
        // maps itself.
        owner.contacts.clear();
        ContactCache.reloading = false;
        owner.loadContacts(context);
        if (handler != null)
        {
          msg = new Message();
          msg.what = 4;
          handler.sendMessage(msg);
        }
        break;
    }
  }
}

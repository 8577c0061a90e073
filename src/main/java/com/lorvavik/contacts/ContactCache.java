/*
 * Keeps a single in-memory index of the contacts that have phone numbers, read from the Android
 * contacts provider and turned into PinyinEntry objects whose tokens are searched. loadContacts
 * fills the contact list and three maps from a phone query and a contact query, then calls
 * loadContactDetails. That method adds tokens for each detail kind switched on in
 * SearchEngine.enabledFlags and records the kind in syncedFlags so it is not added twice.
 * CacheRunnable and CallCountTask run this work off the main thread and read and change the list
 * and maps directly.
 */
package com.lorvavik.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorvavik.location.PhoneLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class ContactCache
{

  /**
   * Created by the first getInstance call.
   */
  private static ContactCache instance = null;

  /**
   * Set while loadContacts runs, so an overlapping call returns without loading.
   */
  private boolean loading;

  /**
   * When set, CacheRunnable action 0 reconciles contacts with the provider and then clears it.
   */
  public static boolean contactsDirty = false;

  /**
   * When set, CacheRunnable action 0 reconciles phone numbers with the provider and then clears
   * it.
   */
  public static boolean phonesDirty = false;

  /**
   * One PinyinEntry per kept contact; loadContacts adds them in contact cursor order.
   */
  ArrayList contacts;

  /**
   * Keyed by contact _id, which each PinyinEntry keeps in contactId.
   */
  HashMap contactsById;

  /**
   * PhoneEntry objects keyed by phone data row _id; loadContacts also stores numbers whose contact
   * is not kept.
   */
  HashMap phonesById;

  /**
   * Stripped number to owning PinyinEntry; when two contacts share a number, the one processed
   * last owns it.
   */
  HashMap phonesByNumber;

  /**
   * loadContacts only ever raises it, to the largest times_contacted seen.
   */
  public static int maxTimesContacted = 0;

  /**
   * How many times loadContacts has loaded the contacts.
   */
  public static int loadCount = 0;

  /**
   * Set by loadCallCounts and cleared by CacheRunnable action 2.
   */
  public static boolean reloading = false;

  /**
   * Read by index: 0 contact id, 1 display name, 2 photo id, 3 times contacted, parsed as an
   * integer.
   */
  static final String[] contactProjection;

  /**
   * Read by index: 0 row id, 1 number, 2 contact id, 3 primary flag, where nonzero means primary.
   */
  static final String[] phoneProjection;

  private static final String[] organizationProjection;

  private static final String[] nicknameProjection;

  private static final String[] nameProjection;

  private static final String[] notesProjection;

  private static final String[] postalProjection;

  private static final String[] emailProjection;

  private static final String[] imProjection;

  // Which detail kinds are already merged into the cache; 0 and 1 are always loaded
  private static boolean[] syncedFlags;

  /**
   * COUNT(*), aliased a, is column 2: the calls per grouped number that CallCountTask adds up.
   */
  static final String[] callLogProjection;

  static
  {
    contactProjection = new String[] {
        "_id", "display_name", "photo_id", "times_contacted"
    };
    phoneProjection = new String[] {
        "_id", "data1", "contact_id", "is_primary"
    };
    organizationProjection = new String[] {
        "contact_id", "data4", "data1"
    };
    nicknameProjection = new String[] {
        "contact_id", "data1"
    };
    nameProjection = new String[] {
        "contact_id", "data3", "data2"
    };
    notesProjection = new String[] {
        "contact_id", "data1"
    };
    postalProjection = new String[] {
        "contact_id", "data1"
    };
    emailProjection = new String[] {
        "contact_id", "data1"
    };
    imProjection = new String[] {
        "contact_id", "data5", "data1"
    };
    syncedFlags = new boolean[11];
    syncedFlags[0] = true;
    syncedFlags[1] = true;
    callLogProjection = new String[] {
        "_id", "number", "COUNT(*) AS a"
    };
  }

  private ContactCache()
  {
    loading = false;
    contacts = new ArrayList();
    contactsById = new HashMap();
    phonesById = new HashMap();
    phonesByNumber = new HashMap();
  }

  /**
   * Creates the cache lazily; every caller shares the one instance.
   */
  public static ContactCache getInstance()
  {
    if (instance == null)
      instance = new ContactCache();
    return instance;
  }

  /**
   * Returns the live list, so callers see later changes and their own changes reach the cache.
   */
  public final ArrayList getContacts()
  {
    return contacts;
  }

  public final HashMap getContactsById()
  {
    return contactsById;
  }

  public final HashMap getPhonesByNumber()
  {
    return phonesByNumber;
  }

  /**
   * Each call starts a new thread; the handler learns of completion through the message
   * CacheRunnable sends.
   */
  public final void startLoad(Context context, Handler handler, int action)
  {
    new Thread(new CacheRunnable(this, action, context, handler)).start();
  }

  /**
   * Does nothing when contacts already exist or a load is running; otherwise it rebuilds the maps
   * from a phone query and a contact query, then merges details.
   */
  final void loadContacts(Context context)
  {
    if ((contacts.size() > 0) || (loading))
      return;
    loading = true;
    ContentResolver cr = context.getContentResolver();
    // Every optional kind is marked unmerged, so loadContactDetails adds all enabled kinds to the
    // fresh entries.
    for (int i = 0; i < syncedFlags.length; i++)
      syncedFlags[i] = i < 2;
    contactsById.clear();
    phonesById.clear();
    phonesByNumber.clear();
    // Groups phones by contact id; these lists later become the contacts' candidates lists
    // themselves.
    HashMap phonesByContactId = new HashMap();
    ArrayList phones = new ArrayList();

    Cursor pc = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        phoneProjection, null, null, null);
    if (pc != null)
    {
      while (pc.moveToNext())
      {
        String number = pc.getString(1);
        if (TextUtils.isEmpty(number))
          continue;

        PhoneEntry pe = new PhoneEntry();
        pe.id = pc.getLong(0);
        Long contactId = Long.valueOf(pc.getLong(2));
        pe.number = stripPhoneNumber(number);
        pe.primary = pc.getInt(3) != 0;

        // Primary numbers go to the front of the contact's list
        ArrayList contactPhones = (ArrayList) phonesByContactId.get(contactId);
        // A contact's first phone goes at index 0 whatever its flag, and later primaries go to the
        // front. Example: rows A (plain), B (primary), C (plain) give [B, A, C].
        if (contactPhones != null)
        {
          if (pe.primary)
            contactPhones.add(0, pe);
          else
            contactPhones.add(pe);
        } else
        {
          contactPhones = new ArrayList();
          contactPhones.add(pe);
          phonesByContactId.put(contactId, contactPhones);
        }
        // sortKey comes from PhoneLocation.extractPrefix on the stripped number, and phones is
        // sorted by it through PhoneEntry.compareTo before PhoneLocation.fillLocations sees it.
        pe.sortKey = PhoneLocation.extractPrefix(pe.number);
        phones.add(pe);
        phonesById.put(Long.valueOf(pe.id), pe);
      }
      pc.close();
    }
    Collections.sort(phones);
    PhoneLocation.fillLocations(context, phones);
    PhoneFormatter formatter = PhoneFormatter.getInstance();

    Cursor cc = cr.query(ContactsContract.Contacts.CONTENT_URI,
        contactProjection, "has_phone_number=1", null, null);
    if (cc != null)
    {
      while (cc.moveToNext())
      {
        PinyinEntry pe = new PinyinEntry();
        // priority holds times_contacted.
        pe.contactId = cc.getLong(0);
        pe.text = cc.getString(1);
        pe.photoId = cc.getLong(2);
        pe.priority = Integer.valueOf(cc.getString(3));
        if (pe.priority > maxTimesContacted)
          maxTimesContacted = pe.priority;

        PinyinToken token = new PinyinToken();
        token.type = 1;
        token.pinyin = formatter.format(pe.text);
        token.chinese = pe.text;
        if (token.pinyin.indexOf('^') != -1)
          token.hasCaret = true;
        pe.addToken(token);

        // Only contacts with at least one usable number are kept
        ArrayList contactPhones = (ArrayList) phonesByContactId.get(Long.valueOf(pe.contactId));
        if (contactPhones != null)
        {
          // The same list object, not a copy, so changes made through either reference are shared.
          pe.candidates = contactPhones;
          int phoneCount = pe.candidates.size();
          for (int j = 0; j < phoneCount; j++)
          {
            PhoneEntry phone = (PhoneEntry) pe.candidates.get(j);
            phonesByNumber.put(phone.number, pe);
          }
          contacts.add(pe);
          contactsById.put(Long.valueOf(pe.contactId), pe);
        }
      }
      cc.close();
    }
    // loadCount rises only after details are merged, and loading is cleared last.
    loadContactDetails(context);

    loadCount++;
    loading = false;
  }

  /**
   * Queries each detail kind only when its flag is enabled and its syncedFlags entry is still
   * false, collecting one value per contact id in a map. A later row for the same contact
   * overwrites an earlier one, so a contact with two emails keeps only the one the cursor returned
   * last. It then appends tokens to every cached contact and marks the enabled kinds as merged.
   */
  final void loadContactDetails(Context context)
  {
    ContentResolver cr = context.getContentResolver();

    HashMap postalMap = null;
    HashMap emailMap = null;
    HashMap imMap = null;
    HashMap organizationMap = null;
    // Company and title share one query, so either flag triggers it.
    if (((SearchEngine.enabledFlags[3]) && (!syncedFlags[3]))
        || ((SearchEngine.enabledFlags[4]) && (!syncedFlags[4])))
    {
      organizationMap = new HashMap();

      Cursor oc = cr.query(ContactsContract.Data.CONTENT_URI,
          organizationProjection,
          "mimetype='vnd.android.cursor.item/organization'", null, null);
      if (oc != null)
      {
        while (oc.moveToNext())
        {
          OrganizationInfo info = new OrganizationInfo();
          info.title = oc.getString(1);
          info.company = oc.getString(2);
          // A row is skipped only when both title and company are empty.
          if ((TextUtils.isEmpty(info.title))
              && (TextUtils.isEmpty(info.company)))
            continue;
          organizationMap.put(Long.valueOf(oc.getLong(0)), info);
        }
        oc.close();
      }
    }

    HashMap nicknameMap = null;
    if ((SearchEngine.enabledFlags[5]) && (!syncedFlags[5]))
    {
      nicknameMap = new HashMap();

      Cursor nc = cr.query(ContactsContract.Data.CONTENT_URI,
          nicknameProjection,
          "mimetype='vnd.android.cursor.item/nickname'", null, null);
      if (nc != null)
      {
        while (nc.moveToNext())
        {
          String nickname = nc.getString(1);
          if (TextUtils.isEmpty(nickname))
            continue;
          Object contactId = Long.valueOf(nc.getLong(0));
          nicknameMap.put(contactId, nickname);
        }
        nc.close();
      }
    }

    HashMap nameMap = null;
    if ((SearchEngine.enabledFlags[6]) && (!syncedFlags[6]))
    {
      nameMap = new HashMap();

      Cursor nc = cr.query(
          ContactsContract.Data.CONTENT_URI,
          nameProjection,
          "mimetype='vnd.android.cursor.item/name'", null, null);
      if (nc != null)
      {
        while (nc.moveToNext())
        {
          String lastName = nc.getString(1);
          String firstName = nc.getString(2);
          // Rows lacking either the family or the given name are skipped.
          if ((TextUtils.isEmpty(lastName)) || (TextUtils.isEmpty(firstName)))
            continue;
          NameInfo info = new NameInfo();
          info.familyName = lastName;
          info.givenName = firstName;
          Object contactId = Long.valueOf(nc.getLong(0));
          nameMap.put(contactId, info);
        }
        nc.close();
      }
    }

    HashMap noteMap = null;
    if ((SearchEngine.enabledFlags[10]) && (!syncedFlags[10]))
    {
      noteMap = new HashMap();
      Cursor nc = cr.query(ContactsContract.Data.CONTENT_URI,
          notesProjection, "mimetype='vnd.android.cursor.item/note'",
          null, null);
      if (nc != null)
      {
        while (nc.moveToNext())
        {
          String note = nc.getString(1);
          if (TextUtils.isEmpty(note))
            continue;
          // Only the first 40 characters of a note are searchable
          int len = note.length();
          if (len >= 40)
            len = 40;
          Object contactId = Long.valueOf(nc.getLong(0));
          noteMap.put(contactId, note.substring(0, len));
        }
        nc.close();
      }
    }

    if ((SearchEngine.enabledFlags[7]) && (!syncedFlags[7]))
    {
      postalMap = new HashMap();
      Cursor pc = cr.query(
          ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
          postalProjection, null, null, null);
      if (pc != null)
      {
        while (pc.moveToNext())
        {
          String address = pc.getString(1);
          if (TextUtils.isEmpty(address))
            continue;
          Object contactId = Long.valueOf(pc.getLong(0));
          postalMap.put(contactId, address);
        }
        pc.close();
      }
    }

    if ((SearchEngine.enabledFlags[8]) && (!syncedFlags[8]))
    {
      emailMap = new HashMap();
      Cursor ec = cr.query(
          ContactsContract.CommonDataKinds.Email.CONTENT_URI,
          emailProjection, null, null, null);
      if (ec != null)
      {
        while (ec.moveToNext())
        {
          String email = ec.getString(1);
          if (TextUtils.isEmpty(email))
            continue;
          Object contactId = Long.valueOf(ec.getLong(0));
          emailMap.put(contactId, email);
        }
        ec.close();
      }
    }

    if ((SearchEngine.enabledFlags[9]) && (!syncedFlags[9]))
    {
      imMap = new HashMap();
      Cursor imc = cr.query(ContactsContract.Data.CONTENT_URI,
          imProjection, "mimetype='vnd.android.cursor.item/im'",
          null, null);

      if (imc != null)
      {
        while (imc.moveToNext())
        {
          String imAccount = imc.getString(2);
          if (TextUtils.isEmpty(imAccount))
            continue;
          // Prefix the account with its IM protocol
          String imTag = "";
          // Any protocol value not listed leaves the tag empty, so the account is stored bare.
          switch (imc.getInt(1))
          {
            case 0:
              imTag = "AIM ";
              break;
            case 1:
              imTag = "MSN ";
              break;
            case 2:
              imTag = "YAHOO ";
              break;
            case 3:
              imTag = "SKYPE ";
              break;
            case 4:
              imTag = "QQ ";
              break;
            case 5:
              imTag = "GTalk ";
              break;
            case 6:
              imTag = "ICQ ";
              break;
            case 7:
              imTag = "JABBER ";
              break;
            case 8:
              imTag = "NM ";
              break;
          }
          Object contactId = Long.valueOf(imc.getLong(0));
          imMap.put(contactId, imTag + imAccount);
        }
        imc.close();
      }

    }
    PinyinEntry pe;

    PinyinToken token;
    // Tokens are appended in a fixed order, each token type equal to its enabledFlags index:
    // company 3, title 4, nickname 5, names 6, note 10, postal 7, email 8, IM 9, then phone labels
    // 2.
    PhoneFormatter formatter = PhoneFormatter.getInstance();
    int contactCount = contacts.size();
    for (int i = 0; i < contactCount; i++)
    {
      pe = (PinyinEntry) contacts.get(i);
      Long contactId = Long.valueOf(pe.contactId);
      if (organizationMap != null)
      {
        OrganizationInfo info = (OrganizationInfo) organizationMap.get(contactId);
        if (info != null)
        {
          if (!TextUtils.isEmpty(info.company))
          {
            token = new PinyinToken();
            token.type = 3;
            token.pinyin = formatter.format(info.company);
            token.chinese = info.company;
            if (token.pinyin.indexOf('^') != -1)
              token.hasCaret = true;
            pe.addToken(token);
          }
          if (!TextUtils.isEmpty(info.title))
          {
            token = new PinyinToken();
            token.type = 4;
            token.pinyin = formatter.format(info.title);
            token.chinese = info.title;
            if (token.pinyin.indexOf('^') != -1)
              token.hasCaret = true;
            pe.addToken(token);
          }
        }
      }

      if (nicknameMap != null)
      {
        String nickname = (String) nicknameMap.get(contactId);
        if (nickname != null)
        {
          token = new PinyinToken();
          token.type = 5;
          token.pinyin = formatter.format(nickname);
          token.chinese = nickname;
          if (token.pinyin.indexOf('^') != -1)
            token.hasCaret = true;
          pe.addToken(token);
        }
      }

      if (nameMap != null)
      {
        NameInfo nameInfo = (NameInfo) nameMap.get(contactId);

        if (nameInfo != null)
        {
          // Both name orders are tried, and one equal to the display name is skipped. Example:
          // family "Li", given "Wei" and display name "Li Wei" add only "Wei Li".
          String name = nameInfo.familyName + " " + nameInfo.givenName;
          String nameReverse = nameInfo.givenName + " " + nameInfo.familyName;
          if (!pe.text.equals(name))
          {
            token = new PinyinToken();
            token.type = 6;
            token.pinyin = formatter.format(name);
            token.chinese = name;
            if (token.pinyin.indexOf('^') != -1)
              token.hasCaret = true;
            pe.addToken(token);
          }
          if (!pe.text.equals(nameReverse))
          {
            token = new PinyinToken();
            token.type = 6;
            token.pinyin = formatter.format(nameReverse);
            token.chinese = nameReverse;
            if (token.pinyin.indexOf('^') != -1)
              token.hasCaret = true;
            pe.addToken(token);
          }
        }
      }

      if (noteMap != null)
      {
        String note = (String) noteMap.get(contactId);
        if (note != null)
        {
          token = new PinyinToken();
          token.type = 10;
          token.pinyin = formatter.format(note);
          token.chinese = note;
          if (token.pinyin.indexOf('^') != -1)
            token.hasCaret = true;
          pe.addToken(token);
        }
      }

      if (postalMap != null)
      {
        String address = (String) postalMap.get(contactId);
        if (address != null)
        {
          token = new PinyinToken();
          token.type = 7;
          token.pinyin = formatter.format(address);
          token.chinese = address;
          if (token.pinyin.indexOf('^') != -1)
            token.hasCaret = true;
          pe.addToken(token);
        }
      }

      if (emailMap != null)
      {
        String email = (String) emailMap.get(contactId);
        if (email != null)
        {
          token = new PinyinToken();
          token.type = 8;
          token.pinyin = formatter.format(email);
          token.chinese = email;
          // hasCaret is not set for email and IM tokens.
          pe.addToken(token);
        }
      }

      if (imMap != null)
      {
        String im = (String) imMap.get(contactId);
        if (im != null)
        {
          token = new PinyinToken();
          token.type = 9;
          token.pinyin = formatter.format(im);
          token.chinese = im;
          pe.addToken(token);
        }
      }
      // Example: labels Home, Home, Work, Home give tokens Home, Work, Home, because only a label
      // equal to the one just used is skipped.
      if ((SearchEngine.enabledFlags[2]) && (!syncedFlags[2]))
      {
        int phoneCount = pe.candidates.size();

        if (phoneCount > 0)
        {
          // Skip empty labels and repeats of the previous label
          String last = "";
          for (int j = 0; j < phoneCount; j++)
          {
            String label = ((PhoneEntry) pe.candidates.get(j)).label;
            if ((label.length() == 0) || (label.equals(last)))
              continue;
            PinyinToken token2 = new PinyinToken();
            token2.type = 2;
            token2.pinyin = formatter.format(label);
            token2.chinese = label;
            if (token2.pinyin.indexOf('^') != -1)
              token2.hasCaret = true;
            pe.addToken(token2);
            last = label;
          }
        }
      }
    }
    // Every enabled kind is marked merged even when its query returned no cursor, so a later call
    // does not add its tokens again.
    for (int i = 2; i < syncedFlags.length; i++)
      if (SearchEngine.enabledFlags[i])
        syncedFlags[i] = true;
    // Company and title come from the same query
    if ((SearchEngine.enabledFlags[3]) || (SearchEngine.enabledFlags[4]))
    {
      syncedFlags[3] = true;
      syncedFlags[4] = true;
    }
    // Pairs with the getInstance call made before the token loop.
    PhoneFormatter.release();
  }

  /**
   * True when at least one kind from index 2 up is enabled but not yet merged; kinds 0 and 1 are
   * never checked.
   */
  public static boolean needsReload()
  {
    for (int i = 2; i < syncedFlags.length; i++)
    {
      if ((!SearchEngine.enabledFlags[i]) || (syncedFlags[i]))
        continue;
      return true;
    }
    return false;
  }

  /**
   * An unknown id does nothing. Otherwise the contact's numbers leave both phone maps before the
   * contact itself goes; a number that a later contact holds keeps pointing at that contact.
   */
  public final void removeContact(Long id)
  {
    PinyinEntry pe = (PinyinEntry) contactsById.get(id);
    if (pe != null)
    {
      int count = pe.candidates.size();
      for (int i = 0; i < count; i++)
      {
        PhoneEntry candidate = (PhoneEntry) pe.candidates.get(i);
        phonesById.remove(Long.valueOf(candidate.id));
        if (phonesByNumber.get(candidate.number) == pe)
          phonesByNumber.remove(candidate.number);
      }
      contacts.remove(pe);
      contactsById.remove(id);
    }
  }

  public final void loadCallCounts(Context context)
  {
    // The task runs asynchronously, so reloading is already true while the counts are still being
    // gathered.
    new CallCountTask(this, context).execute();
    reloading = true;
  }

  // Removes every '+', '-' and ' ' from the number
  public static String stripPhoneNumber(String number)
  {
    // Example: "+1 555-0100" becomes "15550100". A null number throws NullPointerException from
    // the StringBuffer constructor.
    StringBuffer sb = new StringBuffer(number);
    int index = 0;
    // After a delete the search restarts at the same index, which now holds the next character.
    while ((index = sb.indexOf("+", index)) != -1)
      sb.delete(index, index + 1);

    index = 0;
    while ((index = sb.indexOf("-", index)) != -1)
      sb.delete(index, index + 1);

    index = 0;
    while ((index = sb.indexOf(" ", index)) != -1)
      sb.delete(index, index + 1);
    return sb.toString();
  }
}

/*
 * Lists the device's contacts under two tabs, all contacts in visible groups and starred ones, and
 * lets the user open, call, star, edit or delete them. Queries run through queryHandler into
 * adapter using contactProjection, and rows are read by its indexes. onCreate wires the views and
 * sets pendingReload, the first onResume runs the query, onStop drops the cursor and onRestart
 * queries again. Calls go through callOrSelectNumber, which looks up the contact's phone rows and
 * either dials one number or opens SetPrimaryDialog.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.lorvavik.contacts.ContactCache;

/**
 * The activity is its own listener for the tab and photo buttons, for list focus and touch (both
 * hide the keyboard), and for row clicks.
 */
public class IbohaoContactsActivity extends Activity implements View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnFocusChangeListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "IbohaoContactsActivity";

    /**
     * Request code passed with the contact view started from onItemClick; onActivityResult acts
     * only on this code.
     */
    private static final int SUBACTIVITY_VIEW_CONTACT = 2;

    /**
     * Options-menu id for the single new-contact item.
     */
    private static final int MENU_NEW_CONTACT = 0;

    /**
     * Context-menu item ids. onContextItemSelected switches on them, and VIEW and EDIT carry their
     * own intents, set in onCreateContextMenu.
     */
    private static final int OPTION_ITEM_VIEW = 1;
    private static final int OPTION_ITEM_CALL = 2;
    private static final int OPTION_ITEM_IP_CALL = 4;
    private static final int OPTION_ITEM_EDIT = 6;
    private static final int OPTION_ITEM_DELETE = 7;
    private static final int OPTION_ITEM_TOGGLE_STAR = 8;

    /**
     * refreshList cancels the operation under this token before starting a new query with it.
     */
    private static final int TOKEN_ALL = 42;

    /**
     * Tab modes, compared only for equality. refreshList and queryFiltered throw on any value
     * other than these two.
     */
    private static final int MODE_DEFAULT = 142606340;
    private static final int MODE_STARRED = 134217748;

    /**
     * Rows are read by index: 0 id, 1 name, 2 starred, 5 lookup key, 6 has phone number, 7 sort
     * key (the adapter's sections). Reordering this array breaks those reads.
     */
    static final String[] contactProjection = new String[] {
            ContactsContract.Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.TIMES_CONTACTED,
            Contacts.PHOTO_ID,
            Contacts.LOOKUP_KEY,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.SORT_KEY_PRIMARY,
    };

    /**
     * Index of the display name in contactProjection, used as the context menu's title.
     */
    static final int COLUMN_INDEX_NAME = 1;

    /**
     * Current tab. The tab buttons set it and then call updateModeTabs, which re-queries.
     */
    int mode = MODE_DEFAULT;
    /**
     * Makes the first onResume after onCreate run the query. onResume clears it, and later returns
     * are refreshed by onRestart instead.
     */
    private boolean pendingReload;

    /**
     * Assigned only when the list is a PinnedHeaderListView and the adapter has a section index.
     */
    int highlightColor;
    ListView listView = null;

    ContactsListAdapter adapter;
    ContactsChangeObserver contentObserver;
    private QueryHandler queryHandler;

	Parcelable savedListState = null;
	
	/**
	 * When true, the default tab also requires has_phone_number=1 and the empty text reads
	 * noPhone; onCreate sets it to true.
	 */
	boolean hasPhoneOnly;

    /**
     * Zero uses the plain zeroResource string. Otherwise the plural form of resource for numOfRecs
     * is formatted with the count, so 3 picks the quantity string for 3 and fills in 3.
     */
    protected final String getCountText(int numOfRecs, int zeroResource, int resource) {
        String numFound;
        if (numOfRecs == 0) {
            numFound = getString(zeroResource);
        } else {
            String template = getResources().getQuantityText(resource, numOfRecs).toString();
            numFound = String.format(template, numOfRecs);
        }
        return numFound;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.contacts_list);



        // Created here, registered in each onResume and unregistered in onDestroy.
        contentObserver = new ContactsChangeObserver(this);
        hasPhoneOnly=true;
        findViewById(R.id.allcontacts_button).setOnClickListener(this);
        findViewById(R.id.starred_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);

        final LayoutInflater inflater = getLayoutInflater();

        listView.setOnCreateContextMenuListener(this);

        adapter = new ContactsListAdapter(this,this);
        listView.setAdapter(adapter);

        // The pinned header is set up only for the custom list class, and only when the adapter
        // indexes sections.
        if (listView instanceof PinnedHeaderListView && adapter.hasSectionIndex()) {
            highlightColor = getResources().getColor(R.color.letter_highlight_color);
            PinnedHeaderListView pinnedHeaderListView = (PinnedHeaderListView)listView;
            pinnedHeaderListView.setHeaderView(inflater.inflate(
                    R.layout.list_section_header, listView, false));
        }
        listView.setOnScrollListener(adapter);
        listView.setOnFocusChangeListener(this);
        listView.setOnTouchListener(this);
        listView.setOnItemClickListener(this);
        // The list saves no state of its own across recreation.
        listView.setSaveEnabled(false);
        // Shown by the list when the query finds no contacts; refreshList hides it meanwhile.
        listView.setEmptyView(findViewById(R.id.emptyText));

        queryHandler = new QueryHandler(this);
        // The query waits for onResume instead of running during onCreate.
        pendingReload = true;

    }
    
    @Override
	public void onClick(View view) {
        switch (view.getId()) {

            case R.id.back_button: {
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }

            case R.id.allcontacts_button: {
                mode = MODE_DEFAULT;
                updateModeTabs();
                break;
            }

            case R.id.starred_button: {
                mode = MODE_STARRED;
                updateModeTabs();
                break;
            }

            case R.id.cbutton:{
            	// The tag is the row position set by ContactListItemView.showPhoto. Moving the
            	// adapter's cursor there makes callOrSelectNumber read that contact; a null
            	// cursor, as after onStop, does nothing.
            	final int pos=((Integer) view.getTag()).intValue();
            	final Cursor cursor=adapter.getCursor();
            	if(cursor!=null){
            		cursor.moveToPosition(pos);
            		
                	callOrSelectNumber(cursor,false);	
            	}
                
                break;
            }
        }
    }

    /**
     * Highlights the active tab in white and greys the other, then re-queries for the new
     * mode.
     */
    private void updateModeTabs() {
    	ImageView allMark=(ImageView)findViewById(R.id.delim1);
    	ImageView starredMark=(ImageView)findViewById(R.id.delim2);
    	TextView allTitle=(TextView)findViewById(R.id.title1);
    	TextView starredTitle=(TextView)findViewById(R.id.title2);
        if (mode == MODE_DEFAULT) {
        	allMark.setVisibility(View.VISIBLE);
        	starredMark.setVisibility(View.GONE);
        	allTitle.setTextColor(Color.WHITE);
        	starredTitle.setTextColor(Color.rgb(94, 94, 94));
        } else{
        	starredMark.setVisibility(View.VISIBLE);
        	allMark.setVisibility(View.GONE);
        	starredTitle.setTextColor(Color.WHITE);
        	allTitle.setTextColor(Color.rgb(94, 94, 94));
        }
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentObserver.unregister();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		contentObserver.register();
		// Only the first resume after onCreate queries here, and the flag is cleared whatever its
		// value.
		if (pendingReload) {
			refreshList();
		}
		pendingReload = false;
	}

    
	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop set the adapter's cursor to null, so a restarted activity must query again;
		// ContactCache is reloaded as well.
		refreshList();
		ContactCache.getInstance().startLoad(this, null, 0);
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the cursor while the activity is hidden; onRestart builds a new one.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // A failure while adding the item is ignored, and the menu still shows because true is
        // returned.
        try{
            menu.add(Menu.NONE, MENU_NEW_CONTACT, Menu.NONE, getResources().getString(R.string.add_contact_title))
            .setIcon(android.R.drawable.ic_menu_add);
        }catch(Exception e){
        	
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW_CONTACT: {
                // Any failure to start the insert screen, such as no activity handling it, is
                // swallowed.
                try {
                    Intent ni = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                    startActivity(ni);
                } catch (Exception e) {
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SUBACTIVITY_VIEW_CONTACT: {
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK return redraws the list, and it redraws from the current
                    // data without a new query.
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             // menuInfo is not an adapter menu info when the menu does not come from a list row,
             // and no items are added then.
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }

		final Cursor c = (Cursor) adapter.getItem(info.position);
		if (c != null) {
			final long contactId = info.id;
			final Uri aggregateUri = ContentUris.withAppendedId(
					Contacts.CONTENT_URI, contactId);
	    	
	    	// Edit targets the raw contact found by ContactActions, while view uses the aggregate
	    	// contact URI.
	    	long rawContactId = ContactActions.getRawContactId(getContentResolver(), contactId);
	    	Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
	    	
	    	menu.setHeaderTitle(c.getString(COLUMN_INDEX_NAME));
	        Intent intent = new Intent(Intent.ACTION_VIEW, aggregateUri);  
	        IntentHelper.copyExtras(intent, getIntent());
	        menu.add(0, OPTION_ITEM_VIEW, 0, R.string.view_contact).setIntent(intent);
	        
	        // Column 6 is the has-phone flag, so the call items appear only for contacts with a
	        // number.
	        if(c.getInt(6)!=0){
	        	menu.add(0, OPTION_ITEM_CALL, 0, getString(R.string.menu_call));	
	        	menu.add(0, OPTION_ITEM_IP_CALL, 0, getString(R.string.menu_ip_call));	
	        }
	        
	        // Column 2 is the starred flag and chooses the label; both labels share one id.
	        if(c.getInt(2)==0){
	        	menu.add(0, OPTION_ITEM_TOGGLE_STAR, 0, R.string.menu_star);
	        }else{
	        	menu.add(0, OPTION_ITEM_TOGGLE_STAR, 0, R.string.menu_removeStar);
	        }
	        
	        menu.add(0, OPTION_ITEM_EDIT, 0, R.string.menu_editContact)
	        .setIntent(new Intent(Intent.ACTION_EDIT, rawContactUri));
	        
	        menu.add(0, OPTION_ITEM_DELETE, 0, R.string.menu_deleteContact);
	        
	        
	        
		}
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		final Cursor cursor = (Cursor) adapter.getItem(info.position);

		switch (item.getItemId()) {
		
		case OPTION_ITEM_VIEW:
		case OPTION_ITEM_EDIT: {
			// Started here: the menu would start the item's intent from its own context, which
			// is no activity, and that fails without a new task.
			startActivity(item.getIntent());
			break;
		}
		
		case OPTION_ITEM_CALL: {
			callOrSelectNumber(cursor, false);				
			break;
		}
		
		case OPTION_ITEM_IP_CALL: {
			callOrSelectNumber(cursor, true);				
			break;
		}
		
		case OPTION_ITEM_TOGGLE_STAR:{
			final ContentValues values = new ContentValues(1);
	        // Flips the flag: 0 becomes 1 and any other value becomes 0, written through the
	        // contact's lookup URI.
	        values.put(Contacts.STARRED, cursor.getInt(2)==0?1:0);
	        final Uri uri=getContactUri(info.position);
			getContentResolver().update(uri, values, null, null);
			break;
		}
		
		case OPTION_ITEM_DELETE:{
	        Uri contactUri = getContactUri(info.position);
	    	ContactCache cache = ContactCache.getInstance();
	    	
	        // Deletion is left to DeleteCallListener, which runs when OK is pressed.
	        Dialog d = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.del_dlg_title)
	        .setMessage(R.string.del_dlg_message)
	        .setPositiveButton(android.R.string.ok, new DeleteCallListener(this, contactUri, cache))
	        .setNegativeButton(android.R.string.no, new NoOpClickListener(this))
	        .create();
			
			d.show();
			cache.startLoad(this, null, 0);
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        // The keyboard is hidden when the list gains focus or is touched.
        if (v == listView && hasFocus) {
            hideKeyboard();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == listView) {
            hideKeyboard();
        }
        // Returning false leaves the touch to the list's own handling.
        return false;
    }

    @Override
    public void onItemClick(AdapterView as, View view, int position, long id) {
        // Opens the contact through its lookup URI and waits for a result under
        // SUBACTIVITY_VIEW_CONTACT.
        Uri contactUri = getContactUri(position);

    	Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        IntentHelper.copyExtras(intent, getIntent());
        startActivityForResult(intent, SUBACTIVITY_VIEW_CONTACT);
    }

    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    /**
     * Position -1 is rejected and a null row yields null. Otherwise the id in column 0 and the
     * lookup key in column 5 form the lookup URI.
     */
    private Uri getContactUri(int position) {
        if (position == -1) {
            throw new IllegalArgumentException("Position not in list bounds");
        }

        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            return null;
        }
        final long id = cursor.getLong(0);
        final String lookupKey = cursor.getString(5);
        Uri uri = Contacts.getLookupUri(id, lookupKey);
        return uri;
    }

    private String getSelectionClause() {
    	return hasPhoneOnly?"in_visible_group=1 AND has_phone_number=1":"in_visible_group=1";
    }

    /**
     * An empty or null query gives the plain contacts URI. Otherwise the encoded query goes into
     * the filter path, so "ann lee" becomes filter/ann%20lee. The index extras parameter is added
     * only when the adapter has a section index.
     */
    private Uri buildFilterUri(String query) {
        Uri uri;
        if (!TextUtils.isEmpty(query)) {
            uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(query));
        } else {
            uri = Contacts.CONTENT_URI;
        }

        if (adapter.hasSectionIndex()) {
            uri = uri.buildUpon().appendQueryParameter("address_book_index_extras", "true").build();
        }

        return uri;
    }

    final void refreshList() {
    	// The empty text stays hidden until the new query completes. Its message comes from the
    	// first test that matches, in this order: phone-only, starred tab, SIM present, no SIM.
    	final TextView emptyText=(TextView)findViewById(R.id.emptyText);
    	emptyText.setVisibility(View.GONE);
    	if(hasPhoneOnly)emptyText.setText(getText(R.string.noPhone));
    	else if (mode==MODE_STARRED) {
    		emptyText.setText(getText(R.string.no_starred_contacts));
		}
    	else if (((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).hasIccCard())
    		emptyText.setText(getText(R.string.no_call_logs_in_sim));
    	else
			emptyText.setText(getText(R.string.no_call_logs_in_nosim));
    	
		// Cached row data is cleared and any pending TOKEN_ALL query cancelled before the new one
		// starts.
		adapter.clearCache();
		queryHandler.cancelOperation(TOKEN_ALL);
		final String[] projection = contactProjection;
		String sortOrder;
		// SDK level 7 sorts by display name with localized collation, and every other level sorts
		// by the primary sort key.
		if (Build.VERSION.SDK_INT == 7){
			sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		}else{
			sortOrder = Contacts.SORT_KEY_PRIMARY;
		}
		Uri contactUri;
		switch (mode) {
		case MODE_STARRED:
			contactUri = Contacts.CONTENT_URI;
			// The starred tab filters on STARRED=1 alone and ignores hasPhoneOnly, so starred
			// contacts without numbers are listed.
			queryHandler.startQuery(TOKEN_ALL, null, contactUri, projection, Contacts.STARRED + "=1", null, sortOrder);
			break;
		case MODE_DEFAULT:
			contactUri = Contacts.CONTENT_URI;
			queryHandler.startQuery(TOKEN_ALL, null, contactUri, projection, getSelectionClause(), null, sortOrder);
			break;
		default:
	            // Reached only if mode holds neither tab value.
	            throw new IllegalStateException("Can't generate URI: Unsupported Mode.");
		}
		
    }
    
    /**
     * Runs ContentResolver.query on the calling thread with buildFilterUri(filter) and always
     * sorts by the primary sort key; unsupported modes throw.
     */
    final Cursor queryFiltered(String filter) {
        final ContentResolver resolver = this.getContentResolver();
        final String[] projection = contactProjection;
        final Cursor cur;
        switch (mode) {
        	case MODE_STARRED:
    			cur = resolver.query(buildFilterUri(filter), projection, 
			             Contacts.STARRED + "=1", null, Contacts.SORT_KEY_PRIMARY);
    			break;
        	case MODE_DEFAULT:
            	cur = resolver.query(buildFilterUri(filter), projection, 
            			             getSelectionClause(), null, Contacts.SORT_KEY_PRIMARY);
            	break;
        	default:
                throw new UnsupportedOperationException(
                        "filtering not allowed in mode " + mode);
        }
        return cur;
    }

    /**
     * Returns false for a null cursor, no phone flag or no phone rows. A single number is used
     * directly; with several, the super-primary one. With none marked, a chooser dialog opens and
     * true is returned. ipCall selects ContactActions.call, otherwise dial.
     */
    private boolean callOrSelectNumber(Cursor cursor, boolean ipCall) {
        if (cursor == null) {
            return false;
        }

        String callNumber = null;
        // Column 6 of contactProjection is has_phone_number; the caller must already have moved
        // the cursor to the wanted row.
        boolean hasPhone = cursor.getInt(6) != 0;


        if (!hasPhone) {
            return false;
        }


        final long contactId = cursor.getLong(0);


        // Builds the contact's data directory, so id 15 gives contacts/15/data; the query below
        // keeps only rows with the phone MIME type.
        Uri contactUri = Contacts.CONTENT_URI;
        contactUri = ContentUris.withAppendedId(contactUri, contactId);
        contactUri = Uri.withAppendedPath(contactUri, Contacts.Data.CONTENT_DIRECTORY);


        final Cursor phonesCursor = getContentResolver().query(contactUri,
                new String[] { Phone._ID, Phone.NUMBER,
                    Phone.IS_SUPER_PRIMARY, RawContacts.ACCOUNT_TYPE,
                    Phone.TYPE, Phone.LABEL },
                Contacts.Data.MIMETYPE + "=?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null);


        Cursor phoneCursor = phonesCursor;
        if (phoneCursor != null) {
            // An empty result is closed and nulled here so the next check returns false.
            if (!phoneCursor.moveToFirst()) {
                phoneCursor.close();
                phoneCursor = null;
            }
        }


        if (phoneCursor == null || phoneCursor.getCount() == 0) {
            return false;
        }


        if (phoneCursor.getCount() == 1) {
            // moveToFirst has already placed the cursor on the only row.
            callNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));

        } else {
            // Several numbers: use the super-primary one if there is one
            phoneCursor.moveToPosition(-1);
            // Rewinding to -1 lets the first moveToNext land on row 0, and the first super-primary
            // row wins.
            while (phoneCursor.moveToNext()) {
                final boolean isSuperPrimary = phoneCursor.getInt(phoneCursor.
                        getColumnIndex(Phone.IS_SUPER_PRIMARY)) != 0;


                if (isSuperPrimary) {
                    callNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                    break;
                }
            }
        }


        // The phone cursor is closed on every path that reaches here, before any dialog or call.
        phoneCursor.close();
        // callNumber is also null when the single row's number is null, and that case opens the
        // dialog too.
        if (callNumber == null) {
            // The dialog receives the contact id; nothing is dialed here.
            final SetPrimaryDialog dialog = new SetPrimaryDialog(this, contactId, true);


            dialog.show();


            return true;
        } else {
        	if(ipCall){
        		ContactActions.call(this, callNumber);
        	}else{
        		IntentHelper.copyExtras(this, getIntent());
        		ContactActions.dial(this, callNumber);	
        	}
            return true;
        }


    }

}

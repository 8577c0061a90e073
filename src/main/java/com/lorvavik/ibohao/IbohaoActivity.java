/*
 * Runs a dialer screen in which keypad taps feed an EditText, and each edit either returns the
 * list to the call log or switches it to contact search results. Each non-empty edit queues the
 * whole current text in pendingQueries, and processQuery hands the oldest entry to SearchEngine,
 * but only when no search is running (the searching flag, cleared by endSearch). Preferences are
 * read into static fields on every onStart, and search and row rendering read them from there.
 * onResume reloads the contact cache when it is empty or dirty and shows a progress dialog while
 * it loads. The ToneGenerator lives from onStart to onStop and is guarded by toneLock.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;
import com.lorvavik.contacts.SearchEngine;
import com.lorvavik.device.AppUtils;
import com.lorvavik.location.PhoneLocation;
import com.lorvavik.net.UpdateChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Implements the text, click, long-click and item-click listener interfaces itself, so keypad
 * buttons, the digits field and list rows all report back to methods of this class.
 */
public class IbohaoActivity extends Activity implements TextWatcher,
		View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * These static display flags are set by loadPreferences. Every instance shares them, and row
	 * rendering such as highlightMatch reads them.
	 */
	static boolean showContactPictures;
	private static boolean dialTone;
	static boolean matchedColour;
	static boolean matchedHighlight;
	static ForegroundColorSpan matchedHighlightSpan;
	static Integer matchedColourChoice;

	/**
	 * Values for viewMode. VIEW_CALL_LOG shows callLogAdapter and VIEW_CONTACTS shows
	 * searchAdapter in the same ListView.
	 */
	private static final int VIEW_CALL_LOG = 2;
	private static final int VIEW_CONTACTS = 3;

	private static final int DIALOG_PROGRESS = 1;

	private static final int REQUEST_CODE_PREF = 1;
	private static final int REQUEST_CODE_FETCH = 2;

	/**
	 * Tokens passed to queryHandler. loadCallLog cancels by QUERY_CALL_LOG_TOKEN before it starts
	 * a new query.
	 */
	private static final int QUERY_CALL_LOG_TOKEN = 53;
	private static final int QUERY_CLEAR_MISSED_CALL_NOTIFICATION = 54;

	/**
	 * Group id for the menu items that onPrepareOptionsMenu removes and re-adds each time the menu
	 * opens.
	 */
	private static final int MENU_ITEM_GROUP_ADVANCED = 1;
	private static final int MENU_CONTACTS = 0;
	private static final int MENU_SEARCH_SCOPE = 1;
	private static final int MENU_REFRESH = 2;
	private static final int MENU_PREFERENCES = 5;
	private static final int MENU_QUERY_LOCATION = 6;
	private static final int MENU_ABOUT = 7;
	private static final int MENU_RECOMMEND = 8;
	private static final int MENU_FEEDBACK = 9;
	private static final int MENU_UPDATE = 10;

	/**
	 * Context menu item ids. onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them.
	 */
	private static final int MENU_ID_VIEW_CONTACT = 0;
	private static final int MENU_ID_EDIT_CONTACT = 1;
	private static final int MENU_ID_ADD_TO_CONTACT = 2;
	private static final int MENU_ID_CALL = 3;
	private static final int MENU_ID_SMS = 4;
	private static final int MENU_ID_SMS_WITH_NAME = 5;
	private static final int MENU_ID_DELETE_RECORD = 6;
	private static final int MENU_ID_DELETE_CONTACT = 7;

	/**
	 * Preference keys in search-scope order. Index i here matches SearchEngine.enabledFlags[i] and
	 * dialogChecked[i], and setMultiChoiceItems pairs dialogChecked positions with
	 * R.array.searchScope entries, so all four must keep the same order.
	 */
	static final String[] SEARCH_KEYS = { "number_search",
			"name_search", "location_search",
			"company_search", "title_search",
			"nickname_search", "reversename_search",
			"address_search", "email_search",
			"im_search", "note_search" };

	/**
	 * Column positions are relied on: lookupNumber reads index 1 (NUMBER) and call-record deletion
	 * reads index 0 (_ID).
	 */
	static final String[] CALL_LOG_PROJECTION = new String[] { CallLog.Calls._ID,
			CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
			CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
			CallLog.Calls.CACHED_NUMBER_LABEL };

	static final String[] CONTACT_PROJECTION = new String[] { "_id", "display_name",
			"type", "label", "number", "photo_id" };

	/**
	 * Holds one checked state per SEARCH_KEYS entry (11 in all). The scope menu copies
	 * enabledFlags into it before showing the dialog, and the dialog writes the user's ticks back
	 * into it.
	 */
	static boolean[] dialogChecked = { true, true,
	false, true, true,
	false,
	false,
	false,
	false, false, false };

	/**
	 * Lock object guarding toneGenerator across onStart, onStop and playTone.
	 */
	private Object toneLock = new Object();
	private ToneGenerator toneGenerator;
	private Vibrator vibrator;
	/**
	 * A long[] copy of the int resource pattern, filled by loadVibrationPattern only while haptics
	 * are enabled.
	 */
	private long[] vibratePattern;
	private boolean hapticEnabled;

	/**
	 * True while the keypad panels are hidden. In that state the delete button re-shows the keypad
	 * instead of deleting.
	 */
	private boolean dialpadHidden;
	private ImageButton backspaceButton;
	private View callButton;
	private TextView locationView;
	private View resultPanel;
	EditText input;
	private ListView listView;
	/**
	 * viewMode changes as input empties or fills. defaultMode is fixed to VIEW_CALL_LOG in
	 * onCreate and checked by refreshSearchResults.
	 */
	int viewMode;
	int defaultMode;

	ContactPhotoLoader photoLoader;
	int scrollState;
	CallLogAdapter callLogAdapter;

	private SearchEngine searchEngine;
	boolean searching;

	private ContactListAdapter searchAdapter;
	/**
	 * searchResults is handed to searchEngine through setSources, and updateSearchResults copies
	 * it into searchAdapter. keys is rebuilt for each query. pendingQueries is a FIFO of full
	 * input strings awaiting search.
	 */
	private ArrayList searchResults;
	private ArrayList keys;
	LinkedList pendingQueries;

	private ProgressDialog progressDialog = null;
	private ActivityQueryHandler queryHandler;

	int[] letterCounts = new int[27];

	/**
	 * Patterns used by formatCallTime: time only for recent calls, month and day for older ones.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm");
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd");
	String yesterdayPrefix;
	String dayBeforePrefix;

	ContactCache contactCache;
	private ArrayList contacts;

	/**
	 * Set when the preferences activity returns RESULT_OK, and consumed and cleared by the next
	 * onResume.
	 */
	private boolean prefsChanged;
	private MenuItem addItem;
	SectionIndexer sectionIndexer;

	/**
	 * Records whether the progress dialog was shown, so dismissProgress calls dismissDialog only
	 * after showProgress.
	 */
	boolean progressShowing;

	/**
	 * Reset to 0 on each resume. highlightMatch leaves rows untouched while this is 2.
	 */
	int resultState;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		com.mobclick.android.b.a(new ActivityStartListener(this));

		com.mobclick.android.b.c(this);

		com.mobclick.android.b.a();

		progressShowing = false;

		prefsChanged = false;

		setContentView(R.layout.dialpad);

		Resources res = getResources();
		// If either string lookup throws, the matching prefix stays null.
		try {
			yesterdayPrefix = res.getString(R.string.yesterday);
			dayBeforePrefix = res.getString(R.string.day_before_yesterday);
		} catch (Exception e) {
		}

		searchResults = new ArrayList();
		keys = new ArrayList();
		pendingQueries = new LinkedList();

		contactCache = ContactCache.getInstance();
		contacts = contactCache.getContacts();

		// Search results flow back through uiHandler, and the engine fills searchResults from
		// contacts.
		searchEngine = new SearchEngine(uiHandler);
		searchEngine.setSources(contacts, searchResults);

		viewMode = VIEW_CALL_LOG;
		defaultMode = viewMode;

		searchAdapter = new ContactListAdapter(this, this);
		callLogAdapter = new CallLogAdapter(this);

		queryHandler = new ActivityQueryHandler(this);
		photoLoader = new ContactPhotoLoader(this);

		callButton = findViewById(R.id.callButton);
		backspaceButton = (ImageButton) findViewById(R.id.deleteButton);

		input = (EditText) findViewById(R.id.digits);
		resultPanel = findViewById(R.id.sms_panel);

		locationView = (TextView) findViewById(R.id.digits_loc);

		// Attach click handlers
		setupButton(R.id.one);
		setupButton(R.id.two);
		setupButton(R.id.three);
		setupButton(R.id.four);
		setupButton(R.id.five);
		setupButton(R.id.six);
		setupButton(R.id.seven);
		setupButton(R.id.eight);
		setupButton(R.id.nine);
		setupButton(R.id.star);
		setupButton(R.id.zero);
		setupButton(R.id.pound);
		setupButton(R.id.deleteButton);
		setupButton(R.id.dialpad_btn);
		setupButton(R.id.recommend_button);

		input.setOnClickListener(this);
		input.setKeyListener(DialerKeyListener.getInstance());
		// Input type 0 is TYPE_NULL. Digits enter through the DialerKeyListener, which sendKey
		// drives with synthetic key events.
		input.setInputType(0);
		input.setOnTouchListener(dialpadTouchListener);

		resultPanel.setVisibility(View.GONE);
		callButton.setOnClickListener(this);
		callButton.setOnTouchListener(dialpadTouchListener);

		input.addTextChangedListener(this);
		// A View keeps one touch listener, so this ClickTouchListener replaces the
		// dialpadTouchListener set on input just above.
		input.setOnTouchListener(new ClickTouchListener(this));

		listView = (ListView) findViewById(R.id.call_log_list);
		listView.setAdapter(callLogAdapter);
		listView.setOnScrollListener(callLogAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnTouchListener(listTouchListener);

		registerForContextMenu(listView);

		// Input is empty at this point, so the call button is disabled, and backspace is too
		// unless the keypad is hidden.
		updateButtons();

		Intent intent = new Intent(this, IbohaoService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * Called from onStart. A non-numeric stored string in pinyin_search or either colour key makes
	 * Integer.parseInt throw NumberFormatException here.
	 */
	private void loadPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		if (settings != null) {
			dialTone = settings.getBoolean("dial_enable_dial_tone", true);
			hapticEnabled = settings.getBoolean("dial_enable_haptic", true);
			showContactPictures = settings.getBoolean("show_contact_pictures", true);

			SearchEngine.matchStart = settings.getBoolean("set_hot_sort", true);

			int matchMode = Integer.parseInt(settings.getString("pinyin_search", "1"));
			// A stored pinyin_search value of "1" turns inner matching on, and any other number
			// turns it off.
			SearchEngine.matchInner = matchMode == 1;

			int len = SEARCH_KEYS.length;
			// Each flag's current value is its default, so keys absent from preferences keep what
			// SearchEngine already holds.
			for (int i = 0; i < len; i++) {
				SearchEngine.enabledFlags[i] = settings.getBoolean(SEARCH_KEYS[i],
						SearchEngine.enabledFlags[i]);
			}
			// Name search (index 1) is re-read with a default of true, overriding the default used
			// in the loop.
			SearchEngine.enabledFlags[1] = settings.getBoolean(SEARCH_KEYS[1], true);

			matchedColour = settings.getBoolean("matched_colour", true);
			matchedHighlight = settings.getBoolean("matched_highlight", true);

			// Colours are stored as decimal strings of signed ARGB ints and parsed here.
			matchedHighlightSpan = new ForegroundColorSpan(Integer.parseInt(settings.getString(
					"matched_highlight_choice", "-16776961")));

			matchedColourChoice = Integer.parseInt(settings.getString("matched_colour_choice",
					"-16776961"));

			// Must run after hapticEnabled is read, because a missing pattern resource switches
			// haptics off.
			loadVibrationPattern();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// toneLock guards toneGenerator, which is created here, released in onStop and read by
		// playTone. ToneGenerator can throw RuntimeException when the audio device cannot be
		// opened, and tones are then silently skipped.
		synchronized (toneLock) {
			if (toneGenerator == null) {
				try {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} catch (RuntimeException e) {
					toneGenerator = null;
				}
			}
		}

		// Preferences are reloaded on every start, so changes made in the preferences screen take
		// effect when the user returns.
		loadPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();

		com.mobclick.android.b.b(this);

		photoLoader.resume();
		resultState = 0;

		// contacts is the cache's own list, so size 0 means nothing is loaded yet. This path is
		// the only one in onResume that shows the progress dialog.
		if (contacts.size() == 0 || ContactCache.contactsDirty || ContactCache.phonesDirty) {
			showProgress();
			contactCache.startLoad(this, uiHandler, 0);
		}
		// After a preference change the cache reloads with mode 1, and only when
		// ContactCache.needsReload says so. That load shows no progress dialog.
		if (prefsChanged) {
			if (ContactCache.needsReload()) {
				contactCache.startLoad(this, uiHandler, 1);
			}
			prefsChanged = false;
		}

		new Thread(new BackgroundTask(this)).start();

		// Input is kept while a search is in flight, so a running search is not reset under it.
		if (!searching) {
			clearInput();
			updateButtons();
		}

		if (callLogAdapter != null) {
			// Cached row data is dropped before reloading so rows reflect contact edits made
			// elsewhere.
			callLogAdapter.clearCache();
		}
		if (viewMode == VIEW_CALL_LOG) {
			loadCallLog();
		}
		// Builds the clause "type=<MISSED_TYPE> AND new=1". The asynchronous update sets NEW to 0,
		// marking every unseen missed call as seen whenever this screen resumes.
		StringBuilder where = new StringBuilder("type=").append(CallLog.Calls.MISSED_TYPE).append(
				" AND new=1");
		ContentValues values = new ContentValues(1);
		values.put(CallLog.Calls.NEW, "0");
		queryHandler.startUpdate(QUERY_CLEAR_MISSED_CALL_NOTIFICATION, null,
				CallLog.Calls.CONTENT_URI, values, where.toString(), null);

		callLogAdapter.preDrawListener = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		com.mobclick.android.b.a(this);

		// Stop any running threads.
		callLogAdapter.stopWorker();
	}

	@Override
	protected void onStop() {
		super.onStop();
		synchronized (toneLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoLoader.release();
		callLogAdapter.stopWorker();
		// Passing null releases the adapter's cursor on destroy.
		callLogAdapter.setCursor(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_PROGRESS) {
			// Progress dialog shown while contacts are loading.
			String loadingFile = "";
			try {
				loadingFile = getString(R.string.loadingFile);
			} catch (Exception e) {
			}
			progressDialog = new ProgressDialog(IbohaoActivity.this);
			progressDialog.setMessage(loadingFile);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		String contacts = "";
		String scopeTitle = "";
		String location = "";
		String prefsTitle = "";
		String reco = "";
		try {
			Resources res = getResources();
			contacts = res.getString(R.string.contacts);
			scopeTitle = res.getString(R.string.searchScopeMenu);
			prefsTitle = res.getString(R.string.prefs);
			location = res.getString(R.string.location);
			reco = res.getString(R.string.reco);
		} catch (Exception e) {
		}

		// The item is kept in addItem so onPrepareOptionsMenu can switch its title between
		// Contacts and Add to contacts.
		addItem = menu.add(Menu.NONE, MENU_CONTACTS, 0, contacts).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_SEARCH_SCOPE, 0, scopeTitle).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_PREFERENCES, 0, prefsTitle).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_QUERY_LOCATION, 0, location).setIcon(
				R.drawable.ic_menu_internet_search);
		menu.add(Menu.NONE, MENU_RECOMMEND, 0, reco).setIcon(R.drawable.ic_menu_reco);


		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removing and re-adding the group rebuilds the advanced items on each open. Refresh is
		// offered only in call-log mode and only when no search is running.
		menu.removeGroup(MENU_ITEM_GROUP_ADVANCED);
		try {
			Resources res = getResources();
			if (isInputEmpty()) {
				addItem.setTitle(res.getString(R.string.contacts));
			} else {
				addItem.setTitle(res.getString(R.string.addToContacts));
			}
		} catch (Exception e) {
		}
		menu.add(MENU_ITEM_GROUP_ADVANCED, MENU_ABOUT, 0, R.string.about);
		if (viewMode != VIEW_CONTACTS && !searching) {
			menu.add(MENU_ITEM_GROUP_ADVANCED, MENU_REFRESH, 0, R.string.refresh);
		}
		menu.add(MENU_ITEM_GROUP_ADVANCED, MENU_UPDATE, 0, R.string.update_title);
		menu.add(MENU_ITEM_GROUP_ADVANCED, MENU_FEEDBACK, 0, R.string.feddback_title);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONTACTS: /* add to contacts */
			// With empty input the item opens the in-app contacts picker. Otherwise it starts a
			// contact insert with the typed digits in the phone extra.
			if (isInputEmpty()) {
				startActivityForResult(new Intent(this, IbohaoContactsActivity.class),
						REQUEST_CODE_FETCH);
				break;
			}
			try {
				Intent intent = new Intent(Intent.ACTION_INSERT,
						ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra("phone", input.getText().toString());
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MENU_SEARCH_SCOPE: {
			// Copies the live flags into dialogChecked so the dialog opens showing the current
			// scope.
			int len = SEARCH_KEYS.length;
			for (int i = 0; i < len; i++) {
				dialogChecked[i] = SearchEngine.enabledFlags[i];
			}

			AlertDialog alert = new AlertDialog.Builder(IbohaoActivity.this).setIcon(
					android.R.drawable.ic_menu_preferences).setTitle(R.string.searchScope)
					.setMultiChoiceItems(R.array.searchScope, dialogChecked,
							new MultiChoiceListener(this)).setPositiveButton(
							android.R.string.ok, new OkListener(this)).setNegativeButton(
							android.R.string.no, new ScopeCancelListener(this)).create();
			alert.show();
			break;
		}
		case MENU_REFRESH: {
			showProgress();
			// Mode 2 forces a full reload with the progress dialog. The UI handler is expected to
			// dismiss the dialog through dismissProgress.
			contactCache.startLoad(this, uiHandler, 2);
			break;
		}
		case MENU_PREFERENCES:
			startActivityForResult(new Intent(this, IbohaoPreferenceActivity.class), REQUEST_CODE_PREF);
			break;
		case MENU_QUERY_LOCATION:
			startActivity(new Intent(IbohaoActivity.this, QueryLocationActivity.class));
			break;
		case MENU_ABOUT:
			LayoutInflater factory = getLayoutInflater();
			View aboutView = factory.inflate(R.layout.aboutview, null);
			TextView version = (TextView) aboutView.findViewById(R.id.version);
			String versionName = AppUtils.getVersionName(this);
			Resources res = getResources();
			version.setText(String
					.format(res.getString(R.string.version), versionName));
			new AlertDialog.Builder(this).setView(aboutView).setIcon(R.drawable.newart).setTitle(R.string.about_title)
					.setPositiveButton(android.R.string.ok, null).show();
			break;
		case MENU_RECOMMEND:
			startActivity(new Intent(this, RecommendAppActivity.class));
			break;
		case MENU_FEEDBACK:
			com.mobclick.android.b.d(this);
			break;
		case MENU_UPDATE:
			UpdateChecker.startUpdateCheck(this, uiHandler);
			// The time of this manual check is stored under lastUpdateTime.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putLong("lastUpdateTime", System.currentTimeMillis());
			editor.commit();
			break;
		}

		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("ibohao", "bad menuInfoIn", e);
			return false;
		}

		long id = 0;
		String name = "";
		String number = "";
		// In call-log mode the adapter row id is a call-log _ID. The number is read back from the
		// provider, and contact details come from the adapter's cache when it has them.
		if (viewMode == VIEW_CALL_LOG) {
			number = lookupNumber(menuInfo.id);
			ContactInfo info = callLogAdapter.getContact(number);
			if (info != null) {
				id = info.contactId;
				name = info.name;
			}
		} else {
			Object i = searchAdapter.getItem(menuInfo.position);
			if (i == null)
				return true;
			// Items in contact mode are PinyinEntry objects, and the first candidate supplies the
			// number used by call and SMS actions.
			PinyinEntry pyEntry = (PinyinEntry) i;
			// In contact mode the first candidate gives the number.
			id = pyEntry.contactId;
			name = pyEntry.text;
			number = pyEntry.getCandidate(0).number;
		}
		switch (item.getItemId()) {
		case MENU_ID_VIEW_CONTACT:
			if (id > 0) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				try {
					Intent view = new Intent(Intent.ACTION_VIEW);
					view.setData(uri);
					startActivity(view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case MENU_ID_EDIT_CONTACT:
			if (id > 0) {
				Uri rawContactUri = null;
				try {
					// Edits the first raw contact found for the aggregate contact. If none is
					// found, nothing is started.
					String[] projection = new String[] { ContactsContract.RawContacts._ID };
					Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
							ContactsContract.RawContacts.CONTACT_ID + "=" + id, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							long rawId = c.getLong(0);
							rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
						}
						c.close();
					}
					if (rawContactUri != null) {
						Intent intent = new Intent(Intent.ACTION_EDIT, rawContactUri);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case MENU_ID_ADD_TO_CONTACT:
			// Tries ACTION_INSERT_OR_EDIT first. If no activity handles it, the code falls back to
			// a plain contact insert.
			boolean done = false;
			try {
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.putExtra("phone", number);
				startActivity(intent);
				done = true;
			} catch (ActivityNotFoundException ex) {
			}
			if (!done) {
				try {
					Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra("phone", number);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case MENU_ID_CALL:
			ContactActions.call(this, number);
			// Clears the digits after dialing, which fires the text watcher and returns the list
			// to the call log.
			input.setText("");
			break;
		case MENU_ID_SMS:
			try {
				Uri smsUri = Uri.fromParts("smsto", number, null);
				startActivity(new Intent(Intent.ACTION_SENDTO, smsUri));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MENU_ID_SMS_WITH_NAME:
			try {

				// Name and number are joined with no separator, so "Ann" and "123" give "Ann123".
				// The recipient is left empty for the user to pick.
				String smsBody = name + number;
				Uri smsUri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
				it.putExtra("sms_body", smsBody);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MENU_ID_DELETE_RECORD:
			// On a group head, count is the group size and the cursor walks forward from the head.
			// A group of 3 with ids 10, 11, 12 gives "_ID IN (10,11,12)". Any other row deletes
			// only itself. This moves the adapter's own cursor.
			Cursor c = (Cursor) callLogAdapter.getItem(menuInfo.position);
			int count = 1;
			if (callLogAdapter.isGroupHead(menuInfo.position)) {
				count = callLogAdapter.groupCount(menuInfo.position);
			}
			StringBuilder args = new StringBuilder();
			for (int i = 0; i < count; i++) {
				if (i != 0) {
					args.append(",");
					c.moveToNext();
				}
				args.append(c.getLong(0));
			}
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " IN (" + args + ")",
					null);
			break;
		case MENU_ID_DELETE_CONTACT:
			// The actual deletion happens in DeleteConfirmListener when the user confirms. A cache
			// reload is started right after the dialog is shown.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.deleteContact).setMessage(R.string.deleteContactConfirmation)
					.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, id))
					.setNegativeButton(android.R.string.no, new DeleteCancelListener(this)).create()
					.show();
			contactCache.startLoad(this, uiHandler, 0);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String number = "";
		String name = "";
		long contactId = 0;

		// In contact mode, number is filled only when the entry has no contact id, so the header
		// shows the name for contacts and the number otherwise.
		if (viewMode == VIEW_CALL_LOG) {
			number = lookupNumber(acmi.id);
			ContactInfo info = callLogAdapter.getContact(number);
			if (info != null) {
				contactId = info.contactId;
				name = info.name;
			}
		} else {
			PinyinEntry entry = (PinyinEntry) searchAdapter.getItem(acmi.position);
			contactId = entry.contactId;

			if (contactId > 0) {
				name = entry.text;
			} else {
				number = entry.getCandidate(0).number;
			}
		}
		final int GROUP_ID = 2;
		// View and edit need a contact id. Rows without one offer add-to-contacts instead.
		if (contactId > 0) {
			menu.setHeaderTitle(name);
			menu.add(GROUP_ID, MENU_ID_VIEW_CONTACT, 0, R.string.view_contact);
			menu.add(GROUP_ID, MENU_ID_EDIT_CONTACT, 0, R.string.menu_editNumberBeforeCall);
		} else {
			menu.setHeaderTitle(number);
			menu.add(GROUP_ID, MENU_ID_ADD_TO_CONTACT, 0, R.string.add_to_contacts);
		}

		// Call and delete-record items appear only for call-log rows.
		if (viewMode == VIEW_CALL_LOG) {
			menu.add(GROUP_ID, MENU_ID_CALL, 0, R.string.call);
		}

		menu.add(GROUP_ID, MENU_ID_SMS, 0, R.string.menu_sendTextMessage);
		menu.add(GROUP_ID, MENU_ID_SMS_WITH_NAME, 0, R.string.menu_sms_with_name);

		if (viewMode == VIEW_CALL_LOG) {
			menu.add(GROUP_ID, MENU_ID_DELETE_RECORD, 0, R.string.deleteCallAndSms);
		}
		if (contactId > 0) {
			menu.add(GROUP_ID, MENU_ID_DELETE_CONTACT, 0, R.string.menu_deleteContact);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PREF:
				prefsChanged = true;
				break;
			case REQUEST_CODE_FETCH:
				resultPanel.setVisibility(View.GONE);
				break;
			}
		}
	}

	private boolean isInputEmpty() {
		return input.length() == 0;
	}

	private void setupButton(int id) {
		ImageButton btn = (ImageButton) findViewById(id);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(dialpadTouchListener);
		// Long clicks are registered for one, zero and delete. onLongClick acts only on
		// deleteButton.
		switch (id) {
		case R.id.one:
		case R.id.zero:
		case R.id.deleteButton: {
			btn.setOnLongClickListener(this);
			break;
		}
		}
	}

	/**
	 * Runs after every keypad edit. Empty input resets the engine and the queue and shows the call
	 * log. Otherwise the full text is queued, so typing 2 then 3 queues "2" and then "23".
	 */
	private void updateSearchState() {
		String digits = input.getText().toString();
		if (digits.length() == 0) {
			searchEngine.reset();
			pendingQueries.clear();

			viewMode = VIEW_CALL_LOG;

			listView.setAdapter(callLogAdapter);
			listView.setOnScrollListener(callLogAdapter);
			loadCallLog();

			resultPanel.setVisibility(View.GONE);
		} else {
			resultPanel.setVisibility(View.VISIBLE);

			pendingQueries.add(digits);
			// The adapter is swapped only on the first switch into contact mode, not on every
			// digit.
			if (viewMode != VIEW_CONTACTS) {
				viewMode = VIEW_CONTACTS;

				listView.setAdapter(searchAdapter);
				listView.setOnScrollListener(searchAdapter);
			}
			processQuery();
		}
	}

	private void clearInput() {
		if (input.getText().length() > 0) {
			input.getText().clear();
			searchEngine.reset();
			pendingQueries.clear();
		}
	}

	/**
	 * With a search already running, the query stays queued and skipSort is set, so the current
	 * run skips sorting because a newer query is waiting.
	 */
	final void processQuery() {

		sectionIndexer = null;

		// The first typed digit scrolls the list back to the top.
		if (input.getText().length() == 1)
			listView.setSelection(0);

		if (pendingQueries.size() == 0) {
			return;
		}
		if (searching)
			searchEngine.skipSort = true;
		else {
			// Takes the oldest queued string. Each digit 2 to 9 becomes that digit plus its keypad
			// letters, and any other character is kept as is. For example, "26" gives keys
			// ["2abc", "6mno"].
			String next = (String) pendingQueries.poll();
			keys.clear();
			int len = next.length();
			for (int i = 0; i < len; i++) {
				char ch = next.charAt(i);
				switch (ch) {
				case '2':
					keys.add("2abc");
					break;
				case '3':
					keys.add("3def");
					break;
				case '4':
					keys.add("4ghi");
					break;
				case '5':
					keys.add("5jkl");
					break;
				case '6':
					keys.add("6mno");
					break;
				case '7':
					keys.add("7pqrs");
					break;
				case '8':
					keys.add("8tuv");
					break;
				case '9':
					keys.add("9wxyz");
					break;
				default:
					keys.add(String.valueOf(ch));
					break;
				}
			}
			searchEngine.setKeys(keys);
			searchEngine.setQuery(next);

			// Sorting is skipped when more queries are already waiting behind this one.
			searchEngine.skipSort = pendingQueries.size() > 0;

			// This exact input shows the device id in a dialog instead of searching, and searching
			// stays false.
			if (next.equals("*#06#")) {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				new AlertDialog.Builder(this)
						.setTitle(R.string.deviceIdHelpTitle).setMessage(imei).show();
			} else {
				searchEngine.startSearch();
				searching = true;
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.one: {
			// Tone numbers 0 to 9 are the DTMF digit tones, and 10 and 11 are the star and pound
			// tones of ToneGenerator.
			playTone(1);
			sendKey(KeyEvent.KEYCODE_1);
			updateSearchState();
			break;
		}
		case R.id.two: {
			playTone(2);
			sendKey(KeyEvent.KEYCODE_2);
			updateSearchState();
			break;
		}
		case R.id.three: {
			playTone(3);
			sendKey(KeyEvent.KEYCODE_3);
			updateSearchState();
			break;
		}
		case R.id.four: {
			playTone(4);
			sendKey(KeyEvent.KEYCODE_4);
			updateSearchState();
			break;
		}
		case R.id.five: {
			playTone(5);
			sendKey(KeyEvent.KEYCODE_5);
			updateSearchState();
			break;
		}
		case R.id.six: {
			playTone(6);
			sendKey(KeyEvent.KEYCODE_6);
			updateSearchState();
			break;
		}
		case R.id.seven: {
			playTone(7);
			sendKey(KeyEvent.KEYCODE_7);
			updateSearchState();
			break;
		}
		case R.id.eight: {
			playTone(8);
			sendKey(KeyEvent.KEYCODE_8);
			updateSearchState();
			break;
		}
		case R.id.nine: {
			playTone(9);
			sendKey(KeyEvent.KEYCODE_9);
			updateSearchState();
			break;
		}
		case R.id.zero: {
			playTone(0);
			sendKey(KeyEvent.KEYCODE_0);
			updateSearchState();
			break;
		}
		case R.id.star: {
			playTone(10);
			sendKey(KeyEvent.KEYCODE_STAR);
			updateSearchState();
			break;
		}
		case R.id.pound: {
			playTone(11);
			sendKey(KeyEvent.KEYCODE_POUND);
			updateSearchState();
			break;
		}
		case R.id.deleteButton: {
			// Delete is ignored during a search. When the keypad is hidden, it re-shows the keypad
			// instead of deleting a digit.
			if (searching)
				return;
			vibrate();
			if (!dialpadHidden) {
				sendKey(KeyEvent.KEYCODE_DEL);
				updateSearchState();
			} else {
				setDialpadVisible(true);
				updateButtons();
				return;
			}
			break;
		}
		case R.id.callButton: {
			if (searching)
				return;
			if (!isInputEmpty()) {
				ContactActions.call(this, input.getText().toString());
			}
			// Input is cleared after a call attempt and also when it was empty.
			clearInput();
			break;
		}
		case R.id.digits: {
			if (!isInputEmpty()) {
				input.setCursorVisible(true);
			}
			break;
		}
		case R.id.dialpad_btn: {
			setDialpadVisible(true);
			break;
		}
		case R.id.recommend_button: {
			input.setText("");
			resultPanel.setVisibility(View.GONE);
			startActivityForResult(new Intent(this, IbohaoContactsActivity.class),
					REQUEST_CODE_FETCH);
			break;
		}
		case R.id.call_button: {
			if (searching)
				return;
			// The row tag holds the contact. An entry with order 1 dials its first positioned
			// phone, and any other dials the best candidate. Returning skips updateButtons.
			ViewHolder3 holder = (ViewHolder3) view.getTag();
			PhoneEntry place;
			if (holder.contact.order == 1) {
				place = holder.contact.getFirstPositioned();
			} else {
				place = holder.contact.getBestCandidate();
			}
			if (place != null) {
				ContactActions.call(this, place.number);
			}
			return;
		}
		default:
			break;
		}
		updateButtons();
	}

	public boolean onLongClick(View view) {
		boolean handled = false;
		switch (view.getId()) {

		case R.id.deleteButton: {
			if (!searching) {
				vibrate();
				// Clearing all digits then running updateSearchState returns the list to the call
				// log.
				clearInput();
				backspaceButton.setPressed(false);
				handled = true;
				updateSearchState();
			}
			break;
		}
		}
		updateButtons();
		return handled;
	}

	private void playTone(int tone) {
		// Tones are skipped when disabled in preferences, when the ringer is silent or vibrate, or
		// when no generator could be created.
		if (!dialTone) {
			return;
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (toneLock) {
			if (toneGenerator == null) {
				return;
			}
			// Plays a 150 ms tone. Holding the lock keeps onStop from releasing the generator
			// mid-call.
			toneGenerator.startTone(tone, 150);
		}

	}

	private void sendKey(int keyCode) {
		vibrate();
		// Only an ACTION_DOWN event is sent to the field, which is enough for the key listener to
		// insert or delete.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		input.onKeyDown(keyCode, event);
	}

	private synchronized void vibrate() {
		if (hapticEnabled) {
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			}
			// A repeat index of -1 plays the pattern once. The Vibrator is fetched on first use.
			vibrator.vibrate(vibratePattern, -1);
		}
	}

	private void loadVibrationPattern() {
		int[] pattern = null;
		try {
			// A missing resource is caught and leaves pattern null, which then disables haptics.
			pattern = getResources().getIntArray(R.array.vibrate_pattern);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		if (pattern == null) {
			hapticEnabled = false;
		}

		if (hapticEnabled) {
			// Vibrator.vibrate takes long[], so the int resource values are widened one by one.
			vibratePattern = new long[pattern.length];
			for (int i = 0; i < pattern.length; i++) {
				vibratePattern[i] = pattern[i];
			}
		}
	}

	public void onItemClick(AdapterView root, View view, int position, long id) {
		if (viewMode == VIEW_CALL_LOG) {
			// In the call log, tapping a group head expands or collapses the group, and tapping
			// any other row dials its number when one is found.
			if (callLogAdapter.isGroupHead(position)) {
				callLogAdapter.toggleGroup(position);
			} else {
				String number = lookupNumber(id);
				if (!TextUtils.isEmpty(number)) {
					ContactActions.call(this, number);
				}
			}
		} else {
			PinyinEntry target = ((ViewHolder3) view.getTag()).contact;
			// In contact mode a tap opens SetPrimaryDialog for the entry's contact rather than
			// calling.
			new SetPrimaryDialog(IbohaoActivity.this, target.contactId, false).show();
		}
	}

	static void endSearch(IbohaoActivity activity) {
		activity.searching = false;
	}

	/**
	 * Refreshes the hot ranking while the cache has been loaded fewer than
	 * three times, or when the user asked for it in the preferences.
	 */
	static void refreshHotIfNeeded(IbohaoActivity activity) {
		// Nothing happens while the cache is reloading.
		if (!ContactCache.reloading) {
			boolean refresh = ContactCache.loadCount < 3;
			if (!refresh) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
				if (settings != null) {
					refresh = settings.getBoolean("refresh_hot", false);
				}
			}
			if (refresh) {
				activity.contactCache.loadCallCounts(activity);
			}
		}
	}

	/**
	 * Update the enabledness of the "Dial" and "Backspace" buttons if
	 * applicable.
	 */
	private void updateButtons() {
		// With text present, both buttons are enabled. Empty input disables the call button.
		if (!isInputEmpty()) {
			callButton.setEnabled(true);
			backspaceButton.setEnabled(true);
		} else {
			callButton.setEnabled(false);
			/*
			 * 在dialpad隐藏时，不应该禁用backspaceButton
			 * 因为要通过BackspaceButton来将隐藏的dialpad显示出来
			 */
			if (!dialpadHidden) {
				backspaceButton.setEnabled(false);
			}
		}
	}

	/**
	 * Dial pad shows or not
	 * 
	 * @param show
	 */
	void setDialpadVisible(boolean show) {
		// Showing the keypad swaps normal_panel and dialpad_panel in and invisible_panel out, and
		// hiding does the reverse.
		View dialpad = findViewById(R.id.normal_panel);
		View bottom = findViewById(R.id.dialpad_panel);
		View hiddenBottom = findViewById(R.id.invisible_panel);

		ImageButton deleteBtn = (ImageButton) findViewById(R.id.deleteButton);
		if (show) {
			dialpadHidden = false;
			dialpad.setVisibility(View.VISIBLE);
			hiddenBottom.setVisibility(View.GONE);
			bottom.setVisibility(View.VISIBLE);
		} else {
			dialpadHidden = true;
			hiddenBottom.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.GONE);
			deleteBtn.setEnabled(true);
			dialpad.setVisibility(View.GONE);
		}
		updateButtons();
	}

	/**
	 * Field initializers run before onCreate, so these listeners exist when the buttons are wired.
	 */
	private final View.OnTouchListener dialpadTouchListener = new DialpadTouchListener(this);

	private final View.OnTouchListener listTouchListener = new ListTouchListener(this);

	final void updateSearchResults() {

		// Notification is turned off while clearing and adding, so the list is notified once at
		// the end. Outside contact mode the adapter is left empty.
		searchAdapter.setNotifyOnChange(false);
		searchAdapter.clear();
		if (viewMode == VIEW_CONTACTS) {
			for (int i = 0, size = searchResults.size(); i < size; i++) {
				searchAdapter.add(searchResults.get(i));
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Colours the typed digits inside a search result row.
	 */
	static void highlightMatch(IbohaoActivity activity, ViewHolder3 holder) {
		try {
			// Runs only when resultState is not 2. Empty input just blanks the detail line.
			if (activity.resultState != 2) {
				if (!activity.input.getText().toString().equals("")) {
					PhoneEntry phone = holder.contact.getFirstPositioned();
					// For number matches the typed digits are located in "number (label)". Text
					// "13800 (Home)" with typed "380" gives start 2 and end 5. If the digits are
					// absent, start is -1, setSpan throws and the catch below logs it.
					if (holder.contact.order == 1) {
						holder.detailView.setText("");
						String text;
						if (!TextUtils.isEmpty(phone.label)) {
							text = phone.number + " (" + phone.label + ")";
						} else {
							text = phone.number;
						}
						String typed = activity.input.getText().toString();
						int start = text.indexOf(typed);
						int end = typed.length() + start;
						SpannableStringBuilder builder = new SpannableStringBuilder(text);
						if (matchedColour) {
							builder.setSpan(matchedHighlightSpan, start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.subtitleView.setText(builder);
					} else {
						// getMatchText fills positions with character indices, and each index gets
						// its own one-character colour span.
						ArrayList positions = new ArrayList();
						String text = holder.contact.getMatchText(positions);
						holder.detailView.setText("");
						SpannableString string = new SpannableString(text);
						if (matchedHighlight) {
							for (int i = 0; i < positions.size(); i++) {
								int pos = (Integer) positions.get(i);
								string.setSpan(new ForegroundColorSpan(matchedColourChoice.intValue()),
										pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						holder.detailView.setText(string);
					}
				} else {
					holder.detailView.setText("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void refreshSearchResults(IbohaoActivity activity) {
		// Since defaultMode is always VIEW_CALL_LOG, this resets viewMode before copying results,
		// and updateSearchResults then leaves the adapter empty.
		if (activity.defaultMode == VIEW_CALL_LOG) {
			activity.sectionIndexer = null;
			activity.viewMode = VIEW_CALL_LOG;
		}
		activity.updateSearchResults();
	}

	final void showProgress() {
		progressShowing = true;
		showDialog(DIALOG_PROGRESS);
	}

	static void dismissProgress(IbohaoActivity activity) {
		if (activity.progressShowing) {
			activity.progressShowing = false;
			try {
				// dismissDialog throws IllegalArgumentException for a dialog that was never shown,
				// and that is ignored here.
				activity.dismissDialog(DIALOG_PROGRESS);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Formats a call time: time only for today, a prefix for the two days
	 * before, and the date for anything older.
	 */
	static String formatCallTime(IbohaoActivity activity, long time) {
		Calendar now = Calendar.getInstance();
		// 259200000 ms is 72 hours. At 10:30:00, sinceMidnight is 37800000. A call at 09:00
		// (elapsed 5400000) shows only its time. Yesterday at 20:00 (elapsed 52200000, below
		// 124200000) gets the yesterday prefix. Anything past these windows shows month and day.
		long elapsed = now.getTimeInMillis() - time;
		if (elapsed <= 259200000L) {
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			// The largest value is 86399000, which fits in int.
			long sinceMidnight = now.get(Calendar.SECOND) * 1000 + (hour * 3600000 + minute * 60000);
			if (elapsed < sinceMidnight) {
				return activity.timeFormat.format(Long.valueOf(time));
			}
			if (elapsed < 86400000L + sinceMidnight) {
				return activity.yesterdayPrefix + activity.timeFormat.format(Long.valueOf(time));
			}
			if (elapsed < sinceMidnight + 172800000L) {
				return activity.dayBeforePrefix + activity.timeFormat.format(Long.valueOf(time));
			}
		}
		return activity.dateFormat.format(Long.valueOf(time));
	}

	private String lookupNumber(long idx) {
		// Looks up a single call row by _ID and returns "" when the row is missing or the query
		// returns no cursor.
		Uri callUri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, idx);
		String number = "";
		Cursor c = getContentResolver().query(callUri, CALL_LOG_PROJECTION, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				number = c.getString(1);
			}
			c.close();
		}

		return number;
	}

	Handler uiHandler = new UiHandler(this);

	final void loadCallLog() {
		callLogAdapter.setVisible(true);
		// Any earlier call-log query is cancelled first, so only the latest result reaches the
		// adapter.
		queryHandler.cancelOperation(QUERY_CALL_LOG_TOKEN);
		queryHandler.startQuery(QUERY_CALL_LOG_TOKEN, null, CallLog.Calls.CONTENT_URI,
				CALL_LOG_PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
	}

	public void afterTextChanged(Editable s) {
		// Inputs of 7 or more characters trigger a location lookup. A shorter input, or one with
		// no result, clears any shown location.
		if (s.length() >= 7) {
			String location = PhoneLocation.lookupLocation(this, s.toString());
			if (!TextUtils.isEmpty(location)) {
				locationView.setText(location);
				return;
			}
		}
		if (!TextUtils.isEmpty(locationView.getText())) {
			locationView.setText("");
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

/*
 * Robolectric tests of SearchEngine over lists of PinyinEntry. One test loads contacts through
 * ContactCache from the provider that TestPhone seeds, and the others build entries by hand with
 * entry(). Each search sets the dial-pad keys and the query, starts the engine, waits on the main
 * looper for MSG_SEARCH_DONE and then reads the names in result order. The tests change the static
 * enabledFlags, matchStart and matchInner, which are put back after each test, and the shared
 * cache is emptied before and after.
 */
package com.lorvavik.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvavik.TestPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {
    /**
     * A digit from 2 to 9 stands for its letters, so "94" becomes the keys "9wxyz" and "4ghi". Any
     * other character stands for itself.
     */
    private static final String[] PAD = { "2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv",
            "9wxyz" };
    /**
     * Cloned before any test runs, so restore can bring back the flags even after single elements
     * were set in place.
     */
    private final boolean[] defaults = SearchEngine.enabledFlags.clone();
    /**
     * The what codes that reach the main looper. waitFor removes each code it finds, so the next
     * search can wait for the same code again.
     */
    private final ArrayList whats = new ArrayList();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
        }
    };
    private final ArrayList contacts = new ArrayList();
    private final ArrayList results = new ArrayList();
    /**
     * The engine posts MSG_SEARCH_DONE to this handler, which records it in whats.
     */
    private final SearchEngine engine = new SearchEngine(handler);

    @Before
    public void setUp() {
        // The cache is one shared instance, so contacts loaded by an earlier test would otherwise
        // show up in the results.
        ContactCache.getInstance().getContacts().clear();
        engine.setSources(contacts, results);
    }

    @After
    public void restore() {
        // Reassigning the saved clone also undoes in-place changes such as enabledFlags[8] = true.
        SearchEngine.enabledFlags = defaults;
        SearchEngine.matchStart = true;
        SearchEngine.matchInner = true;
        ContactCache.getInstance().getContacts().clear();
    }

    private void waitFor(int what) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so that posted
        // messages reach handleMessage.
        for (int i = 0; i < 500 && !whats.contains(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The cast calls remove(Object) rather than remove(int index), and the assert fails when
        // the message never came.
        assertTrue("message " + what, whats.remove((Object) what));
    }

    /** Types like IbohaoActivity.processQuery and returns the names found. */
    private String search(String typed) throws Exception {
        ArrayList keys = new ArrayList();
        for (char ch : typed.toCharArray()) {
            keys.add(ch >= '2' && ch <= '9' ? PAD[ch - '2'] : String.valueOf(ch));
        }
        engine.setKeys(keys);
        engine.setQuery(typed);
        engine.startSearch();
        waitFor(SearchEngine.MSG_SEARCH_DONE);
        // The names are joined with commas in result order, and an empty result gives "".
        String names = "";
        for (Object o : results) {
            names += (names.length() > 0 ? "," : "") + ((PinyinEntry) o).text;
        }
        return names;
    }

    /**
     * Each entry has one name token of type 1, the given priority and one phone. It is added to
     * contacts, which setUp made the engine's source.
     */
    private PinyinEntry entry(String name, String number, int priority) {
        PinyinEntry pe = new PinyinEntry();
        pe.text = name;
        pe.priority = priority;
        pe.addToken(token(1, name));
        pe.candidates = new ArrayList();
        PhoneEntry phone = new PhoneEntry();
        phone.number = number;
        pe.candidates.add(phone);
        contacts.add(pe);
        return pe;
    }

    private static PinyinToken token(int type, String text) {
        PinyinToken token = new PinyinToken();
        token.type = type;
        token.chinese = text;
        token.pinyin = PhoneFormatter.getInstance().format(text);
        // format puts '^' before each reading of a polyphone, as formatsPolyphonesAndMixedText
        // shows for 重庆.
        token.hasCaret = token.pinyin.indexOf('^') != -1;
        return token;
    }

    @Test
    public void searchesTheLoadedContacts() throws Exception {
        TestPhone.install("contact 张三|张|三\nphone 010 6234 5678 primary\nphone 1380013 8000\n"
                + "email zs@qq.com\ncontact Lily Brown\nphone 186 1234 5678\n"
                + "contact 重庆老王\nphone 023 6888 9999\n");
        ContactCache cache = ContactCache.getInstance();
        // Action 0 loads everything. The engine is pointed at the cache's list only after message
        // 0 arrives.
        cache.startLoad(RuntimeEnvironment.getApplication(), handler, 0);
        waitFor(0);
        engine.setSources(cache.getContacts(), results);

        assertEquals("张三,重庆老王", search("94264"));
        assertTrue(search("97").contains("张三"));
        assertEquals("张三", search("94264726"));
        assertEquals("Lily Brown", search("5459"));
        assertEquals("重庆老王", search("94664"));
        assertEquals("重庆老王", search("24664"));
        assertEquals("", search("77"));
        // The number search: the matching number, not the primary one, is the one to call.
        assertEquals("张三", search("0013"));
        PinyinEntry zhang = (PinyinEntry) results.get(0);
        assertEquals(1, zhang.order);
        assertEquals("13800138000", zhang.getFirstPositioned().number);
        // Each keystroke narrows, backspace widens, reset clears.
        assertEquals(3, search("9").split(",").length);
        assertEquals("张三,重庆老王", search("94"));
        assertEquals(3, search("9").split(",").length);
        engine.reset();
        assertTrue(results.isEmpty());
        // A kind switched on is loaded by action 1 and found.
        SearchEngine.enabledFlags[8] = true;
        assertTrue(ContactCache.needsReload());
        cache.startLoad(RuntimeEnvironment.getApplication(), handler, 1);
        waitFor(1);
        assertEquals("张三", search("77"));
    }

    @Test
    public void formatsPolyphonesAndMixedText() {
        PhoneFormatter formatter = PhoneFormatter.getInstance();
        assertEquals("zhang~san", formatter.format("张三"));
        assertEquals("^zhong^chong~qing~lily~b2~hao", formatter.format("重庆Lily-B2号"));
        assertEquals("^dan^chan^shan~hao", formatter.format("单 好"));
        PhoneFormatter.release();
        assertEquals("", PhoneFormatter.getInstance().format("+-- ."));
    }

    @Test
    public void ordersByMatchTypeAndHotness() throws Exception {
        // Zhan matches all its letters, 张三 matches at its start, 老张 matches inside and Bob matches
        // by number, giving orders 7, 4, 2 and 1.
        SearchEngine.matchStart = false;
        PinyinEntry number = entry("Bob", "0109426", 0);
        PinyinEntry inner = entry("老张", "1", 3);
        PinyinEntry prefix = entry("张三", "2", 0);
        PinyinEntry full = entry("Zhan", "3", 0);
        assertEquals("Zhan,张三,老张,Bob", search("9426"));
        assertEquals(Arrays.asList(7, 4, 2, 1),
                Arrays.asList(full.order, prefix.order, inner.order, number.order));
        SearchEngine.matchStart = true;
        // With matchStart on, 老张, the entry with priority 3, moves to the front.
        assertEquals("老张,Zhan,张三,Bob", search("9426"));
        engine.skipSort = true;
        // skipSort leaves the results in the order entry() added them.
        assertEquals("Bob,老张,张三,Zhan", search("9426"));
        engine.skipSort = false;
        // Digits in a name match at word starts.
        entry("007 Bond", "4", 0);
        // The digits match at the start of the word "007", which gives order 5.
        assertEquals("007 Bond", search("007"));
        assertEquals(5, ((PinyinEntry) results.get(0)).order);
        entry("12 34", "5", 0);
        // The 1 of "12" and the 3 of "34" both match at word starts, which gives order 3.
        assertEquals("12 34", search("13"));
        assertEquals(3, ((PinyinEntry) results.get(0)).order);
    }

    @Test
    public void searchesOnlyEnabledKinds() throws Exception {
        PinyinEntry zhang = entry("张三", "13800138000", 0);
        zhang.addToken(token(3, "阿里巴巴"));
        // Index 3 hides the type-3 token 阿里巴巴, which "254" finds as "ali". Index 0 hides the
        // number match "0013", and index 1 hides the name initials "97".
        SearchEngine.enabledFlags[3] = false;
        assertEquals("", search("254"));
        SearchEngine.enabledFlags[3] = true;
        assertEquals("张三", search("254"));
        SearchEngine.enabledFlags[0] = false;
        assertEquals("", search("0013"));
        SearchEngine.enabledFlags[1] = false;
        assertEquals("", search("97"));
    }

    @Test
    public void matchesInsideOnlyWhenAllowed() throws Exception {
        entry("张三", "1", 0);
        entry("重庆", "2", 0);
        // "726" is "san" inside "zhangsan", so it is found only while matchInner is on.
        assertEquals("张三", search("726"));
        SearchEngine.matchInner = false;
        assertEquals("", search("726"));
        assertEquals("张三", search("9426"));
        // "2466" starts the second reading "chong" of 重, which still counts as a match from the
        // start.
        assertEquals("重庆", search("2466"));
    }

    @Test
    public void marksTheMatchedPositions() throws Exception {
        PinyinEntry zhang = entry("张三", "1", 0);
        zhang.addToken(token(3, "阿里Ali"));
        PinyinEntry chongqing = entry("重庆", "2", 0);
        ArrayList positions = new ArrayList();
        search("97");
        assertEquals("zhangsan", zhang.getMatchText(positions));
        // The initials z and s sit at 0 and 5 in "zhangsan".
        assertEquals(Arrays.asList(0, 5), positions);
        positions.clear();
        search("2");
        assertEquals("chongqing", chongqing.getMatchText(positions));
        assertEquals(Arrays.asList(0), positions);
        positions.clear();
        search("25254");
        // For the type-3 token the text is given as written and positions count its five
        // characters, all of which "25254" matches.
        assertEquals("阿里Ali", zhang.getMatchText(positions));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), positions);
        positions.clear();
        chongqing.addToken(token(3, "Ali"));
        search("54");
        assertEquals("Ali", chongqing.getMatchText(positions));
        // "54" is "li" inside "Ali", at positions 1 and 2.
        assertEquals(Arrays.asList(1, 2), positions);
    }
}

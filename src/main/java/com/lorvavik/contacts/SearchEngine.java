package com.lorvavik.contacts;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * T9 search of the cached contacts. setKeys takes one string per typed character, the digit first
 * and then its letters ("2abc"), setQuery the typed text itself. startSearch returns at once and
 * searches on its own thread. When done, the matching PinyinEntry objects are put in the results
 * list on the handler's thread, and the handler then gets a message with what = MSG_SEARCH_DONE.
 * One search runs at a time: startSearch is called again only after that message.
 */
public final class SearchEngine {

    /** what of the message that tells the handler a search is done and results holds it. */
    public static final int MSG_SEARCH_DONE = 2;

    /** Hot sort: results with a higher PinyinEntry.priority come first. */
    public static boolean matchStart = true;

    /**
     * When set a match may begin anywhere in a token's text; otherwise only at its beginning (the
     * first letter, or that of any reading of the first character).
     */
    public static boolean matchInner = true;

    /**
     * Which kinds take part, indexed like IbohaoActivity.SEARCH_KEYS: 0 the numbers, 1 to 10 the
     * token types. The defaults are the scope dialog's.
     */
    public static boolean[] enabledFlags = { true, true, false, true, true, false, false, false,
            false, false, false };

    /** Read when the running search is about to sort, so a newer query can still skip it. */
    public volatile boolean skipSort = false;

    private final Handler handler;

    private ArrayList contacts;

    private ArrayList results;

    private ArrayList keys = new ArrayList();

    private String query = "";

    /** Raised by reset, so that a search still running then leaves results empty. */
    private int generation = 0;

    public SearchEngine(Handler handler) {
        this.handler = handler;
    }

    public final void setSources(ArrayList contacts, ArrayList results) {
        this.contacts = contacts;
        this.results = results;
    }

    public final void setKeys(ArrayList keys) {
        this.keys = keys;
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    /**
     * Every search reads all contacts, so a longer query narrows the results, a shorter one widens
     * them again, and contacts or kinds that changed meanwhile are seen.
     */
    public final void startSearch() {
        new Thread(new Search(new ArrayList(contacts), (ArrayList) keys.clone(), query,
                (boolean[]) enabledFlags.clone(), matchInner, generation)).start();
    }

    public final void reset() {
        generation++;
        keys = new ArrayList();
        query = "";
        results.clear();
    }

    /**
     * Matches pe against the keys and returns its order: the best SortKey.getMatchType of its
     * enabled tokens, else 1 when the query is inside one of its numbers, else 0. Each number's
     * rank is where the query starts in it, -1 when it is not there.
     */
    static int match(PinyinEntry pe, ArrayList keys, String query, boolean[] flags, boolean inner) {
        int order = 0;
        int count = pe.candidates.size();
        for (int i = 0; i < count; i++) {
            PhoneEntry phone = (PhoneEntry) pe.candidates.get(i);
            phone.rank = flags[0] ? phone.number.indexOf(query) : -1;
            if (phone.rank != -1) {
                order = 1;
            }
        }
        pe.matches = new ArrayList();
        int keyCount = keys.size();
        for (int k = 0; k < keyCount && (k == 0 || pe.matches.size() > 0); k++) {
            String key = (String) keys.get(k);
            ArrayList previous = pe.matches;
            pe.matches = new ArrayList();
            if (k == 0) {
                int tokenCount = pe.tokens.size();
                for (int t = 0; t < tokenCount; t++) {
                    PinyinToken token = (PinyinToken) pe.tokens.get(t);
                    if (flags[token.type]) {
                        for (int c = 0; c < key.length(); c++) {
                            pe.startMatch(token, key.charAt(c));
                        }
                    }
                }
            } else {
                int size = previous.size();
                for (int s = 0; s < size; s++) {
                    SortKey sk = (SortKey) previous.get(s);
                    for (int c = 0; c < key.length(); c++) {
                        pe.extendMatch(sk, key.charAt(c));
                        pe.advanceMatch(sk, key.charAt(c));
                    }
                }
            }
            // Keys with the same summary can only grow into the same match types, so the first
            // is kept; long texts would otherwise give exponentially many keys.
            HashSet seen = new HashSet();
            ArrayList kept = new ArrayList();
            int size = pe.matches.size();
            for (int s = 0; s < size; s++) {
                SortKey sk = (SortKey) pe.matches.get(s);
                if ((inner || beginsText(sk))
                        && seen.add(pe.tokens.indexOf(sk.source) + "," + summary(sk))) {
                    kept.add(sk);
                }
            }
            pe.matches = kept;
        }
        // The first of the best kept, so the display-name token wins a tie.
        SortKey best = null;
        int bestType = 0;
        int size = pe.matches.size();
        for (int s = 0; s < size; s++) {
            SortKey sk = (SortKey) pe.matches.get(s);
            int type = sk.getMatchType();
            if (type > bestType) {
                best = sk;
                bestType = type;
            }
        }
        pe.matchState = best;
        pe.token = best == null ? null : best.source;
        return best == null ? order : bestType;
    }

    /**
     * What decides the types a key can still grow into: whether it starts at 0, where the part
     * before its run ends, where the run starts and ends, flagged, and whether that part goes 0,
     * 1, 2..., skips a '~' between two offsets (SortKey.getMatchType's 3) or holds a letter.
     */
    private static String summary(SortKey sk) {
        String pinyin = sk.source.pinyin;
        int start = sk.sortIndex;
        boolean prefix = true;
        boolean gap = false;
        boolean letter = false;
        int previous = -1;
        for (int i = 0; i < start; i++) {
            int offset = ((Integer) sk.offsets.get(i)).intValue();
            prefix &= offset == i;
            gap |= previous != -1 && pinyin.substring(previous, offset).indexOf('~') != -1;
            letter |= Character.isLowerCase(sk.name.charAt(i));
            previous = offset;
        }
        return (((Integer) sk.offsets.get(0)).intValue() == 0) + "," + previous + ","
                + sk.offsets.get(start) + "," + sk.offsets.get(sk.plainLength - 1) + ","
                + sk.flagged + prefix + gap + letter;
    }

    /** True when the match starts at 0 or at a reading of the first character ("^zhong^chong"). */
    private static boolean beginsText(SortKey sk) {
        int offset = ((Integer) sk.offsets.get(0)).intValue();
        String pinyin = sk.source.pinyin;
        return offset == 0
                || pinyin.charAt(offset - 1) == '^' && pinyin.lastIndexOf('~', offset) == -1;
    }

    private final class Search implements Runnable {

        private final ArrayList sources;

        private final ArrayList searchKeys;

        private final String typed;

        private final boolean[] flags;

        private final boolean inner;

        private final int id;

        private final ArrayList found = new ArrayList();

        Search(ArrayList sources, ArrayList searchKeys, String typed, boolean[] flags,
                boolean inner, int id) {
            this.sources = sources;
            this.searchKeys = searchKeys;
            this.typed = typed;
            this.flags = flags;
            this.inner = inner;
            this.id = id;
        }

        @Override
        public final void run() {
            int count = sources.size();
            for (int i = 0; i < count; i++) {
                PinyinEntry pe = (PinyinEntry) sources.get(i);
                pe.order = match(pe, searchKeys, typed, flags, inner);
                if (pe.order > 0) {
                    found.add(pe);
                }
            }
            if (!skipSort) {
                Collections.sort(found);
            }
            // results is only touched on the handler's thread, where the activity reads it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id == generation) {
                        results.clear();
                        results.addAll(found);
                    }
                    Message msg = new Message();
                    msg.what = MSG_SEARCH_DONE;
                    handler.sendMessage(msg);
                }
            });
        }
    }
}

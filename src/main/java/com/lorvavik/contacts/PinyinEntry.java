/*
 * Represents one searchable contact, matches typed characters step by step against its pinyin
 * spellings, and maps a match back to display text for highlighting. startMatch opens a SortKey at
 * a character's first hit. extendMatch lengthens the current run, and advanceMatch starts a new
 * run after the last matched offset. All three append to the shared matches list. Once matchState
 * and token are set, getMatchText turns the match's pinyin offsets into character positions in a
 * display string, while compareTo orders entries in result lists.
 */
package com.lorvavik.contacts;

import java.util.ArrayList;

public final class PinyinEntry implements Comparable {
    /**
     * Phone numbers as PhoneEntry objects; the constructor leaves this null, and getCandidate and
     * getBestCandidate handle that.
     */
    public ArrayList candidates;
    public int order;
    /**
     * SortKey results appended by startMatch, extendMatch and advanceMatch; each call adds at most
     * one key.
     */
    ArrayList matches;
    public int priority;
    /**
     * Match whose offsets getMatchText maps to display positions; getMatchText returns null while
     * this or token is unset.
     */
    SortKey matchState;
    public long contactId;
    public long photoId;
    public String text;
    /**
     * Token the displayed match belongs to; its pinyin is also the last tie-break in compareTo.
     */
    PinyinToken token;
    /**
     * Name tokens; getIndexKey reads the first one, so it needs at least one.
     */
    ArrayList tokens;

    public PinyinEntry() {
        priority = 0;
        order = 0;
        matchState = null;
        candidates = null;
        token = null;
        tokens = new ArrayList();
        matches = new ArrayList();
    }

    @Override
    public final int compareTo(Object other) {
        PinyinEntry entry = (PinyinEntry) other;
        if (SearchEngine.matchStart && priority != entry.priority) {
            return entry.priority - priority;
        }
        if (order > entry.order) {
            return -1;
        } else if (order < entry.order) {
            return 1;
        } else if (token != null && entry.token != null) {
            return token.pinyin.compareTo(entry.token.pinyin);
        } else {
            return 0;
        }
    }

    public final void addToken(PinyinToken token) {
        tokens.add(token);
    }

    public final int getCandidateCount() {
        return candidates.size();
    }

    /**
     * An index past the end, or no list at all, yields a fresh empty PhoneEntry instead of null.
     */
    public final PhoneEntry getCandidate(int i) {
        if (candidates == null || i >= candidates.size()) {
            return new PhoneEntry();
        }
        return (PhoneEntry) candidates.get(i);
    }

    /**
     * Picks the first primary number, else the first longer than 8 characters, else the first;
     * returns null when there are none. Example: "12345" and "0123456789" with no primary gives
     * the second.
     */
    public final PhoneEntry getBestCandidate() {
        PhoneEntry phoneEntry = null;
        if (candidates == null) {
            return null;
        }
        if (candidates.size() == 0) {
            return null;
        }
        int size = candidates.size();
        if (size == 1) {
            return (PhoneEntry) candidates.get(0);
        }
        int i = 0;
        while (i < size) {
            if (((PhoneEntry) candidates.get(i)).primary) {
                phoneEntry = (PhoneEntry) candidates.get(i);
                break;
            }
            i++;
        }
        if (phoneEntry == null) {
            i = 0;
            while (i < size) {
                if (((PhoneEntry) candidates.get(i)).number.length() > 8) {
                    phoneEntry = (PhoneEntry) candidates.get(i);
                    break;
                }
                i++;
            }
            if (phoneEntry == null) {
                phoneEntry = (PhoneEntry) candidates.get(0);
            }
        }
        return phoneEntry;
    }

    /**
     * Returns the uppercased first pinyin character, skipping a leading '^' when more follows;
     * empty pinyin gives a single space. Example: "^li" gives "L", while "^" alone gives "^".
     */
    public final String getIndexKey() {
        String pinyin = ((PinyinToken) tokens.get(0)).pinyin;
        if (pinyin.length() == 0) {
            return " ";
        }
        String first = pinyin.substring(0, 1);
        if (first.equals("^")) {
            if (pinyin.length() > 1) {
                first = pinyin.substring(1, 2);
            }
        }
        return first.toUpperCase();
    }

    /**
     * True when the character just before index is '^'; index 0 has no predecessor.
     */
    private static boolean isCaretAt(String pinyin, int index) {
        return index != 0 && pinyin.charAt(index - 1) == '^';
    }

    /**
     * Opens a one-character match at c's first hit. A digit matches only at the start of the
     * pinyin or right after a '~', and the offset points at the digit itself. Other characters
     * match anywhere and are flagged when preceded by '^' in caret tokens. Example: "zhang~san"
     * with 's' records offset 6.
     */
    final void startMatch(PinyinToken pt, char c) {
        String pinyin = pt.pinyin;
        int index;
        boolean flag = false;
        if (Character.isDigit(c)) {
            if (pinyin.length() == 0) {
                return;
            }
            if (c == pinyin.charAt(0)) {
                index = 0;
            } else {
                index = pinyin.indexOf("~" + c);
                if (index != -1) {
                    index++;
                }
            }
        } else {
            index = pinyin.indexOf(c);
            if (index != -1 && pt.hasCaret) {
                flag = isCaretAt(pinyin, index);
            }
        }
        if (index != -1) {
            SortKey sortKey = new SortKey();
            sortKey.source = pt;
            sortKey.sortIndex = 0;
            sortKey.plainLength = 1;
            sortKey.name += c;
            sortKey.offsets.add(new Integer(index));
            sortKey.flagged = flag;
            matches.add(sortKey);
        }
    }

    /**
     * Grows the current run (the part of name from sortIndex) by c. The run plus c is searched
     * from the run's first offset. If found right there, only c's offset is added; if found
     * further on, the whole run moves there, keeping offsets before sortIndex. Example: name "zh"
     * at offset 0 in "zhang", plus 'a', adds offset 0+3-1=2.
     */
    final void extendMatch(SortKey sk, char c) {
        int i = 0;
        int start = sk.sortIndex;
        String tail = sk.name.substring(start);
        int offset = ((Integer) sk.offsets.get(start)).intValue();
        String pattern = tail + c;
        PinyinToken pinyinToken = sk.source;
        String pinyin = pinyinToken.pinyin;
        int found = pinyin.substring(offset).indexOf(pattern);
        if (found != -1) {
            SortKey sortKey = new SortKey();
            sortKey.source = pinyinToken;
            sortKey.plainLength = sk.plainLength + 1;
            sortKey.name = sk.name + c;
            if (found == 0) {
                int size = sk.offsets.size();
                while (i < size) {
                    sortKey.offsets.add(sk.offsets.get(i));
                    i++;
                }
                // Offset of c: run start plus pattern length minus one.
                sortKey.offsets.add(Integer.valueOf(pattern.length() + offset - 1));
                sortKey.flagged = sk.flagged;
            } else {
                // Offsets before the run stay; the run's own offsets are replaced by its new
                // location.
                for (i = 0; i < start; i++) {
                    sortKey.offsets.add(sk.offsets.get(i));
                }
                int patternLength = pattern.length();
                for (i = 0; i < patternLength; i++) {
                    sortKey.offsets.add(Integer.valueOf(offset + found + i));
                }
                if (pinyinToken.hasCaret) {
                    sortKey.flagged = isCaretAt(pinyin, offset + found);
                }
            }
            sortKey.sortIndex = sk.sortIndex;
            matches.add(sortKey);
        }
    }

    /**
     * Starts a new run with c after the last matched offset, so the new key's sortIndex is the old
     * length. A flagged caret match first skips to the next '~' and gives up if there is none.
     * Example: key "z" at 0 in "zhang~san", plus 's', searches "hang~san", finds 5, records offset
     * 6 and sortIndex 1.
     */
    final void advanceMatch(SortKey sk, char c) {
        boolean caret;
        int offset = ((Integer) sk.offsets.get(sk.plainLength - 1)).intValue() + 1;
        PinyinToken pinyinToken = sk.source;
        String pinyin = pinyinToken.pinyin;
        if (pinyinToken.hasCaret && sk.flagged) {
            // skip ahead to the next '~' separator
            int separator = pinyin.substring(offset).indexOf('~');
            if (separator == -1) {
                return;
            }
            offset += separator;
        }
        String rest = pinyin.substring(offset);
        int found;
        if (Character.isDigit(c)) {
            // Digits match only right after a '~', as in startMatch.
            found = rest.indexOf("~" + c);
            if (found != -1) {
                found++;
            }
            caret = false;
        } else {
            found = rest.indexOf(c);
            if (found != -1 && pinyinToken.hasCaret) {
                // The caret test is relative to rest, so a hit at the very start of rest is never
                // flagged.
                caret = isCaretAt(rest, found);
            } else {
                caret = false;
            }
        }
        if (found != -1) {
            SortKey sortKey = new SortKey();
            sortKey.plainLength = sk.plainLength;
            sortKey.name = sk.name;
            // Cloned so the earlier key's offset list is not changed when the new offset is added.
            sortKey.offsets = (ArrayList) sk.offsets.clone();
            sortKey.source = pinyinToken;
            sortKey.sortIndex = sortKey.plainLength;
            sortKey.plainLength++;
            sortKey.name += c;
            sortKey.offsets.add(new Integer(offset + found));
            sortKey.flagged = caret;
            matches.add(sortKey);
        }
    }

    /**
     * Returns the first number whose rank is not -1, or null.
     */
    public final PhoneEntry getFirstPositioned() {
        int size = candidates.size();
        if (size <= 0) {
            return null;
        }
        for (int i = 0; i < size; i++) {
            PhoneEntry phoneEntry = (PhoneEntry) candidates.get(i);
            if (phoneEntry.rank != -1) {
                return phoneEntry;
            }
        }
        return null;
    }

    /**
     * For type 1 tokens, rebuilds the pinyin without '~' separators, keeping one alternative per
     * caret segment. It fills positions with the matched character indexes in that string; other
     * types go to buildFallbackText. Offsets are consumed in order across segments. Example:
     * "zhang~san" with offsets [0,6] gives "zhangsan" and positions 0 and 5.
     */
    public final String getMatchText(ArrayList positions) {
        if (this.matchState == null || this.token == null) {
            return null;
        }
        if (this.token.type != 1) {
            return buildFallbackText(positions);
        }
        int matchCount = this.matchState.plainLength;
        int segmentStart = 0;
        int totalLength = this.token.pinyin.length();
        // segments are separated by '~', alternatives are enclosed in '^'
        int separator = this.token.pinyin.indexOf('~');
        int segmentLength;
        if (separator == -1) {
            segmentLength = totalLength;
        } else {
            segmentLength = separator;
        }
        int matchIndex = 0;
        StringBuffer stringBuffer = new StringBuffer();
        while (true) {
            // Where this segment starts in the output, so positions account for the dropped
            // separators.
            int outputStart = stringBuffer.length();
            String segment = this.token.pinyin.substring(segmentStart, segmentStart + segmentLength);
            int caret = segment.indexOf('^');
            int segmentEnd = segmentLength + segmentStart;
            int hits = 0;
            int base = segmentStart;
            for (; matchIndex < matchCount; matchIndex++) {
                int offset = ((Integer) this.matchState.offsets.get(matchIndex)).intValue();
                if (offset >= segmentEnd) {
                    break;
                }
                if (hits == 0) {
                    hits++;
                    // In a segment with '^', only the alternative holding the first hit is shown,
                    // so positions count from the start of that alternative.
                    if (caret != -1) {
                        // Base becomes the index just past the '^' at or before the hit.
                        base = segmentStart + segment.lastIndexOf('^', offset - segmentStart) + 1;
                    }
                }
                positions.add(new Integer(offset - base + outputStart));
            }
            if (caret == -1) {
                stringBuffer.append(segment);
            } else if (hits > 0) {
                int from = base - segmentStart;
                int nextCaret = segment.substring(from).indexOf('^');
                if (nextCaret != -1) {
                    // The shown alternative runs from base to the next '^' or to the segment end.
                    stringBuffer.append(segment.substring(from, nextCaret + from));
                } else {
                    stringBuffer.append(segment.substring(from));
                }
            } else {
                // With no hit in this segment, text after its first '^' is appended.
                stringBuffer.append(segment.substring(caret + 1, segment.substring(caret + 1).indexOf('^') + 1));
            }
            // Last segment reached; the loop ends here.
            if (segmentEnd >= totalLength) {
                return stringBuffer.toString();
            }
            // Steps over the '~' and measures the next segment.
            segmentStart = segmentEnd + 1;
            String rest = this.token.pinyin.substring(segmentStart);
            segmentLength = rest.indexOf('~');
            if (segmentLength == -1) {
                segmentLength = rest.length();
            }
        }
    }

    /**
     * Returns chinese unchanged and maps each pinyin segment to a display character. An ideograph
     * gets one position per segment that has hits; an ASCII letter-or-digit run gets one per
     * matched offset and spans the segment's length. Example: "张三" with "zhang~san" and offsets
     * [0,6] gives positions 0 and 1.
     */
    private String buildFallbackText(ArrayList positions) {
        String str = this.token.chinese;
        int length = str.length();
        char[] chars = str.toCharArray();
        int separator = this.token.pinyin.indexOf('~');
        int matchCount = this.matchState.plainLength;
        int totalLength = this.token.pinyin.length();
        int charIndex = 0;
        int matchIndex = 0;
        int segmentLength = separator == -1 ? totalLength : separator;
        int base = 0;
        int segmentStart = 0;
        while (true) {
            String segment = this.token.pinyin.substring(segmentStart, segmentStart + segmentLength);
            int segmentEnd = segmentLength + segmentStart;
            boolean isChinese;
            // find the next CJK ideograph or ASCII letter/digit in the display text
            while (true) {
                if (charIndex >= length) {
                    // Text used up: treated like an ideograph, so the segment still gets at most
                    // one position.
                    isChinese = true;
                    break;
                }
                char c = chars[charIndex];
                // U+4E00 to U+9FA5 is the common CJK unified ideograph range.
                if (c >= '\u4e00' && c <= '\u9fa5') {
                    isChinese = true;
                    break;
                }
                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                    isChinese = false;
                    break;
                }
                charIndex++;
            }
            int hits = 0;
            for (; matchIndex < matchCount; matchIndex++) {
                int offset = ((Integer) this.matchState.offsets.get(matchIndex)).intValue();
                if (offset >= segmentEnd) {
                    break;
                }
                if (isChinese) {
                    if (hits == 0) {
                        hits++;
                        positions.add(new Integer(charIndex));
                    }
                } else {
                    if (hits == 0) {
                        hits++;
                        base = segmentStart;
                    }
                    // Offset relative to the segment start, shifted to where the run sits in the
                    // text.
                    positions.add(new Integer(offset + charIndex - base));
                }
            }
            if (segmentEnd >= totalLength) {
                return str;
            }
            segmentStart = segmentEnd + 1;
            String rest = this.token.pinyin.substring(segmentStart);
            segmentLength = rest.indexOf('~');
            // An ASCII run consumes as many characters as its segment; an ideograph consumes one.
            if (!isChinese) {
                charIndex = segment.length() + charIndex;
            } else {
                charIndex++;
            }
            // Stops once the display text is used up, even if segments remain.
            if (charIndex >= length) {
                break;
            }
            if (segmentLength == -1) {
                segmentLength = rest.length();
            }
        }
        return str;
    }
}

/*
 * Holds a token's display text, pinyin, type and caret flag.
 */
package com.lorvavik.contacts;

public final class PinyinToken {
    public String chinese;
    public boolean hasCaret;
    public String pinyin;
    public int type;

    public PinyinToken() {
        hasCaret = false;
    }
}

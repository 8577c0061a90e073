package com.lorvavik.contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Makes a token's pinyin from its text, in the form PinyinEntry and SortKey read: lower case, one
 * segment per ideograph (U+4E00 to U+9FA5) and one per run of ASCII letters and digits, joined by
 * '~'. Everything else only separates. A character with several readings gives '^' before each
 * one, so "重庆 Li2" gives "^zhong^chong~qing~li2". An ideograph without a reading keeps an empty
 * segment, so segments still line up with the characters. 'ü' is written 'v', as on a T9 pad.
 */
public final class PhoneFormatter {

    private static PhoneFormatter instance = null;

    private final HanyuPinyinOutputFormat outputFormat;

    private PhoneFormatter() {
        outputFormat = new HanyuPinyinOutputFormat();
        outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Callers on different threads may share the formatter; each keeps the one returned for its
     * batch, so a release meanwhile only makes the next getInstance build a new one.
     */
    public static synchronized PhoneFormatter getInstance() {
        if (instance == null) {
            instance = new PhoneFormatter();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public final String format(String text) {
        StringBuilder sb = new StringBuilder();
        int segments = 0;
        boolean inRun = false;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                if (!inRun && segments++ > 0) {
                    sb.append('~');
                }
                inRun = true;
                sb.append(Character.toLowerCase(c));
                continue;
            }
            inRun = false;
            if (c < '\u4e00' || c > '\u9fa5') {
                continue;
            }
            if (segments++ > 0) {
                sb.append('~');
            }
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, outputFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
            if (readings == null || readings.length == 0) {
                continue;
            }
            // Readings that differ only in tone come out equal, and each is kept once. pinyin4j
            // writes 'ê' as "e^", whose '^' would read as a separator here.
            String alternatives = "";
            int count = 0;
            for (int j = 0; j < readings.length; j++) {
                String reading = readings[j].replace("^", "");
                if ((alternatives + "^").indexOf("^" + reading + "^") == -1) {
                    alternatives += "^" + reading;
                    count++;
                }
            }
            sb.append(count == 1 ? alternatives.substring(1) : alternatives);
        }
        return sb.toString();
    }
}

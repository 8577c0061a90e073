/*
 * Classifies how a query matched a token and returns the result as a numeric code from
 * getMatchType. That method reads the first plainLength entries of offsets as indices into
 * source.pinyin, and checks name for lowercase letters.
 */
package com.lorvavik.contacts;

import java.util.ArrayList;

public final class SortKey
{
  int plainLength = 0;

  String name = "";

  int sortIndex = 0;

  boolean flagged = false;

  PinyinToken source = null;

  ArrayList offsets = new ArrayList();

  final int getMatchType()
  {
    boolean allLower = true;
    int i = 0;
    int len = name.length();
    while (i < len)
    {
      if (Character.isLowerCase(name.charAt(i)))
      {
        allLower = false;
        break;
      }
      i++;
    }

    // allLower stays true only when name has no lowercase letter. Example with pinyin "ab~cd":
    // offsets [0,3] and plainLength 2 give substring "ab~", which holds '~', so 3; offsets [0,1]
    // give "a" with none, then tail "b~cd" holds '~', so 5; a tail without '~' gives 6.
    if ((allLower)
        && (((Integer) offsets.get(0)).intValue() == 0))
    {
      int pos = 0;
      for (i = 1; i < plainLength; i++)
      {
        int offset = ((Integer) offsets.get(i)).intValue();
        String subString = source.pinyin.substring(pos, offset);
        int index = subString.indexOf('~');
        if (index != -1)
          return 3;
        pos = offset;
      }
      return source.pinyin
          .substring(
              ((Integer) offsets
                  .get(plainLength - 1))
                  .intValue()).indexOf(
          '~') != -1 ? 5 : 6;
    }

    int len2 = source.pinyin.length();
    int count = 0;
    for (i = 0; i < len2; i++)
    {
      char letter = source.pinyin.charAt(i);
      if (letter == '~')
      {
        count++;
      }
    }

    // '~' characters are not counted. Example: pinyin "ab~cd" with plainLength 4 is a full match,
    // so 7.
    boolean fullMatch = plainLength == len2 - count;
    if (fullMatch)
      return 7;

    // Offsets 0, 1, 2, ... in order give 4, any gap gives 2
    boolean prefix = true;
    int offsetCount = offsets.size();
    for (i = 0; i < offsetCount; i++)
    {
      int offset = ((Integer) offsets.get(i)).intValue();
      if (offset != i)
      {
        prefix = false;
        break;
      }
    }
    return prefix ? 4 : 2;
  }
}

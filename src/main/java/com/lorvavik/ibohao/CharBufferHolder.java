/*
 * Groups four CharArrayBuffers, for display name, phone, label and number, each created with a
 * capacity of 128 chars.
 */
package com.lorvavik.ibohao;

import android.database.CharArrayBuffer;

final class CharBufferHolder { 
    public CharArrayBuffer displayNameBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer phoneBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer labelBuffer = new CharArrayBuffer(128);
    public CharArrayBuffer numberBuffer = new CharArrayBuffer(128);
}

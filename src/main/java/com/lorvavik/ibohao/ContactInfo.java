package com.lorvavik.ibohao;

import android.net.Uri;

/**
 * What a call log number resolved to: the contact that has it, or only where it is from.
 */
final class ContactInfo {
	long contactId;
	String name;
	int numberType;
	String number;
	long photoId;
	/**
	 * True until the lookup for the number has run.
	 */
	boolean pending = true;
	Uri contactUri;
	String numberLabel;
}

package com.lorvavik.ibohao;

/**
 * A call log number queued for CallLogAdapter's worker to resolve, with what the call log row has
 * cached for it.
 */
final class ContactLookup {
	String key;
	int position;
	String cachedName;
	int cachedNumberType;
	String label;
}

/*
 * Carries a contact's family and given name from query to token building.
 */
package com.lorvavik.contacts;

final class NameInfo
{
  String familyName;

  String givenName;
}

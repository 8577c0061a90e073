/*
 * Carries one contact's organization title and company from query to token building.
 */
package com.lorvavik.contacts;

final class OrganizationInfo
{
  String title;

  String company;
}

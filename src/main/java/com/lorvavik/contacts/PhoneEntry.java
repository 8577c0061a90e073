/*
 * Holds one phone row of a contact: provider id, stripped number, label, primary flag and a
 * sortKey, by which instances compare in ascending order.
 */
package com.lorvavik.contacts;

public final class PhoneEntry
  implements Comparable
{
  public long id;
  public String number;
  public int rank;
  public int count;
  public String label;
  public boolean primary;
  public int sortKey;

  public PhoneEntry()
  {
    rank = -1;
    count = 0;
    label = "";
    sortKey = 0;
  }

  @Override
  public final int compareTo(Object another)
  {
    PhoneEntry candidate = (PhoneEntry)another;
    return sortKey - candidate.sortKey;
  }
}

/*
 * Callback that hands a selected integer value to whoever registered it.
 */
package com.branonia.datamodel;

public interface ValueListener {
  void onValueSelected(int value);
}

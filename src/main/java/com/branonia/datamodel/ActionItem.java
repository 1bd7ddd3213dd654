/*
 * Describes one selectable action as a mutable record: an integer action code, a display name, an
 * icon string, an optional package name and an integer value. Two items count as the same action
 * whenever their codes match, so the code alone is their identity in comparisons and hashed
 * collections.
 */
package com.branonia.datamodel;

public class ActionItem {
  public static final int ACTION_TYPE_APP = 1000;

  private int mAction;
  private String mActionName;
  private String mIconString;
  private String mPackageName;
  private int mValue;

  public ActionItem(int action, String actionName, String iconString) {
    // This constructor starts the value at -1 and leaves the package name null; the four-argument
    // one takes the value from the caller.
    this.mValue = -1;
    this.mAction = action;
    this.mActionName = actionName;
    this.mIconString = iconString;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the action codes are compared; name, icon, package and value play no part.
    return this.mAction == ((ActionItem) obj).getAction();
  }

  public int getAction() {
    return this.mAction;
  }

  public String getIconString() {
    return this.mIconString;
  }

  public String getName() {
    return this.mActionName;
  }

  public String getPackageName() {
    return this.mPackageName;
  }

  public int getValue() {
    return this.mValue;
  }

  @Override
  public int hashCode() {
    return this.mAction;
  }

  public void setAction(int action) {
    this.mAction = action;
  }

  public void setActionName(String actionName) {
    this.mActionName = actionName;
  }

  public void setIconString(String iconString) {
    this.mIconString = iconString;
  }

  public void setPackageName(String packageName) {
    this.mPackageName = packageName;
  }

  public void setValue(int value) {
    this.mValue = value;
  }

  public ActionItem(int action, String actionName, String iconString, int value) {
    this.mAction = action;
    this.mActionName = actionName;
    this.mIconString = iconString;
    this.mValue = value;
  }
}

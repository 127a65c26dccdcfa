/*
 * Contract for an item that exposes a type id and monitor type, and takes a value, flag and
 * breakable setting.
 */
package com.daltevio.mobile.android.vo.interfaces;

public interface BTMonitorable {

  boolean isBreakable();

  void setValue(String aValue);

  String getMonitorType();

  void setFlag(String aFlag);

  void setBreakable(boolean aBreakable);

  int getBTTypeId();

  boolean isQualify(int btTypeId);

}

/*
 * Thin subclass of the platform date picker, built from a context only.
 */
package com.daltevio.mobile.android.widget;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {

public DatePicker(Context context) {
  super(context);
}

}

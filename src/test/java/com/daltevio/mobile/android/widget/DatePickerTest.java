/*
 * Checks that a DatePicker built in code returns the date given to updateDate. Months count from
 * zero, so month 1 with day 29 is 29 February 2024, a leap day.
 */
package com.daltevio.mobile.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

	@Test
	public void madeInCodeItKeepsTheDateSet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DatePicker picker = new DatePicker(activity);
		picker.updateDate(2024, 1, 29);
		assertEquals(2024, picker.getYear());
		assertEquals(1, picker.getMonth());
		assertEquals(29, picker.getDayOfMonth());
	}
}

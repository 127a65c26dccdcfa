/*
 * Static helpers that format dates as text, turn null strings into empty ones, and round numbers
 * to one or two decimal places as strings. Every number overload converts its input to a decimal
 * string and goes through the shared BigDecimal rounding, so rounding works on the printed digits
 * rather than on the binary value. The two date formatters are shared static objects.
 */
package com.daltevio.mobile.android.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringHelper {
	private static final String ONE = "1";

	private StringHelper() {
	}

	/**
	 * Double-checked lazy creation of one shared object; the helpers themselves are static and
	 * need no instance.
	 */
	public static StringHelper getInstance() {
		if (instance == null) {
			synchronized (StringHelper.class) {
				if (instance == null) {
					instance = new StringHelper();
				}
			}
		}
		return instance;
	}

	private static StringHelper instance = null;

	/**
	 * The short pattern gives year/month/day with zero-padded month and day; the long one adds a
	 * 24-hour time.
	 */
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat(
	"yyyy/MM/dd");
	private static final SimpleDateFormat longDateFormat = new SimpleDateFormat(
	"yyyy/MM/dd HH:mm:ss");

	public static String getRightNowShortFormat() {
		return shortDateFormat.format(new Date());
	}

	public static String getRightNowLongFormat() {
		return longDateFormat.format(new Date());
	}

	public static String parseShortFormat(Date date) {
		return shortDateFormat.format(date);
	}

	public static String getNullString(String string) {
		return string == null ? "" : string;
	}

	public static String getRoundOffToThe2ndDecimalPlace(String targetNumber) {
		return getRoundOff(targetNumber, 2);
	}

	public static String getRoundOffToThe1ndDecimalPlace(String targetNumber) {
		return getRoundOff(targetNumber, 1);
	}

	/**
	 * String.valueOf keeps the shortest decimal form of the double, so 0.1+0.2 becomes
	 * "0.30000000000000004" and rounds to "0.30"; NaN or infinity gives a string BigDecimal
	 * rejects with NumberFormatException.
	 */
	public static String getRoundOffToThe2ndDecimalPlace(double targetNumber) {
		return getRoundOff(String.valueOf(targetNumber), 2);
	}

	public static String getRoundOffToThe1ndDecimalPlace(double targetNumber) {
		return getRoundOff(String.valueOf(targetNumber), 1);
	}

	public static String getRoundOffToThe2ndDecimalPlace(float targetNumber) {
		return getRoundOff(String.valueOf(targetNumber), 2);
	}

	public static String getRoundOffToThe1ndDecimalPlace(float targetNumber) {
		return getRoundOff(String.valueOf(targetNumber), 1);
	}

	/**
	 * The input must be a decimal string BigDecimal accepts, or a NumberFormatException is thrown.
	 */
	private static String getRoundOff(String targetNumber, int scale) {
		return getRoundOff(new BigDecimal(targetNumber), scale);
	}

	/**
	 * Dividing by one only sets the scale with half-up rounding: "2.345" to 2 places gives "2.35",
	 * "-2.345" gives "-2.35", and "2" gives "2.00".
	 */
	private static String getRoundOff(BigDecimal target, int scale) {
		return target.divide(new BigDecimal(ONE), scale, BigDecimal.ROUND_HALF_UP)
				.toString();
	}
}

/*
 * Converts raw struct values into typed settings, one kind per method; each method returns null
 * for null. The list-based methods start from getListProperty and then convert each element with
 * the scalar methods, so one bad element fails the whole value.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns CFML values (strings, numbers, booleans, structs, arrays and lists) into the types the settings take.
 * A null value stays null; a value of the wrong kind gives FieldValidationFailedException.
 */
public enum FieldTypecastUtil {
	INSTANCE;

	/** A number of seconds (a fraction allowed) or an ISO-8601 duration such as PT1M30S. */
	public Duration getDurationProperty(Object val) {
		if (val == null || val instanceof Duration)
			return (Duration) val;
		String s = val.toString().trim();
		try {
			// Seconds become exact milliseconds through BigDecimal, so 1.5 gives 1500. 0.0005 has
			// no whole millisecond, so longValueExact throws; the text then falls through to
			// Duration.parse, which rejects it as well.
			return Duration.ofMillis(new BigDecimal(s).movePointRight(3).longValueExact());
		} catch (NumberFormatException | ArithmeticException notSeconds) {
			try {
				return Duration.parse(s);
			} catch (RuntimeException e) {
				throw new FieldValidationFailedException(
						"Incorrect syntax : a number of seconds or an ISO-8601 duration expected, not " + s, e);
			}
		}
	}

	public Integer getIntegerProperty(Object val) {
		if (val == null)
			return null;
		try {
			// intValueExact accepts 3.0 as 3 but rejects 3.5 and values outside the int range.
			// Non-numeric text, the text of a Boolean included, fails with NumberFormatException.
			return new BigDecimal(val.toString().trim()).intValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new FieldValidationFailedException("Incorrect syntax : integer value expected, not " + val, e);
		}
	}

	/** true/false, yes/no, or a number (0 is false). */
	public Boolean getBooleanProperty(Object val) {
		if (val == null || val instanceof Boolean)
			return (Boolean) val;
		String s = val.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
			return Boolean.FALSE;
		try {
			// Any non-zero number is true, so -2 gives true and 0.0 gives false.
			return new BigDecimal(s).signum() != 0;
		} catch (NumberFormatException e) {
			throw new FieldValidationFailedException("Incorrect syntax : boolean value expected, not " + s, e);
		}
	}

	public String getStringProperty(Object val) {
		if (val == null)
			return null;
		// Structs and arrays are refused rather than turned into their toString text.
		if (val instanceof String || val instanceof Number || val instanceof Boolean)
			return val.toString();
		throw new FieldValidationFailedException("Incorrect syntax : string value expected", null);
	}

	public Map<String, Object> getStringObjectMapProperty(Object val) {
		if (val == null || val instanceof Map)
			return (Map<String, Object>) val;
		throw new FieldValidationFailedException("Incorrect syntax : struct value expected, not " + val, null);
	}

	public Map getMapProperty(Object val) {
		return getStringObjectMapProperty(val);
	}

	/** An array, or a comma-separated list. */
	public List getListProperty(Object val) {
		if (val == null)
			return null;
		try {
			return Cast._List(val);
		} catch (Cast.ExpressionException e) {
			throw new FieldValidationFailedException("Incorrect syntax : array value expected, not " + val, e);
		}
	}

	public List<String> getStringListProperty(Object val) {
		List list = getListProperty(val);
		if (list == null)
			return null;
		List<String> strings = new ArrayList<String>();
		for (Object o : list)
			strings.add(getStringProperty(o));
		return strings;
	}

	public Integer[] getIntegerArrayProperty(Object val) {
		List list = getListProperty(val);
		if (list == null)
			return null;
		Integer[] ints = new Integer[list.size()];
		for (int i = 0; i < ints.length; i++)
			ints[i] = getIntegerProperty(list.get(i));
		return ints;
	}

	public Set<String> getStringSetProperty(Object val) {
		List<String> list = getStringListProperty(val);
		// LinkedHashSet keeps the order in which names first appear and drops exact duplicates, so
		// a, b, a gives a, b.
		return list == null ? null : new LinkedHashSet<String>(list);
	}
}

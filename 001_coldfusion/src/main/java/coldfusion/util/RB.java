package coldfusion.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised strings: each package keeps its own RB.properties beside its classes.
 */
public class RB {

	public static String getString(Object o, String key) {
		return getString(o.getClass(), key);
	}

	public static String getString(Class c, String key) {
		try {
			return ResourceBundle.getBundle(c.getPackage().getName() + ".RB").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}

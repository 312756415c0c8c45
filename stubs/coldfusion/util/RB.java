// Stand-in for the host server's message lookup: the properties bundle named after a class.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {

	public static String getString(Class<?> owner, String key, Object... args) {
		String pattern = ResourceBundle.getBundle(owner.getName()).getString(key);
		return MessageFormat.format(pattern, args);
	}
}

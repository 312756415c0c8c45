// Stand-in for the host server's read-only scope: a map of names to values.
package coldfusion.runtime;

import java.util.HashMap;

public class ProtectedScope extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}

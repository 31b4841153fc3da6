package cft.isd.tools;

public class StringUtils {

	/**
	 * @return путь с '/' вместо '\', null для null
	 */
	public static String toForwardSlashes(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * @return путь, оканчивающийся на '/', null для null
	 */
	public static String ensureTrailingSlash(String path) {
		if (path == null || path.endsWith("/")) {
			return path;
		}
		// Only '/' counts, so "a\b" becomes "a\b/". Use toForwardSlashes first.
		return path + "/";
	}
}

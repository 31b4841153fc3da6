/*
 * Maps the os.name system property to one of the three constant strings, or to an empty string
 * when the property is missing or matches none; the three is* checks compare against that result.
 */
package cft.isd.tools;

public class SystemUtils {

	public static final String OS_WIN = "windows";
	public static final String OS_MAC = "mac";
	public static final String OS_NX = "unix|linux";

	public static String getOSType() {
		String osName = "";
		String os = System.getProperty("os.name");
		if (os != null) {
			os = os.toLowerCase();
			if (os.contains("win")) {
				osName = OS_WIN;
			}
			if (os.contains("mac")) {
				osName = OS_MAC;
			}
			// The checks are independent ifs, so when several substrings match, the last matching
			// check decides the result.
			if (os.contains("nix") || os.contains("nux")) {
				osName = OS_NX;
			}
		}
		return osName;
	}

	public static boolean isWinOS() {
		return getOSType().equals(OS_WIN);
	}

	public static boolean isMacOS() {
		return getOSType().equals(OS_MAC);
	}

	public static boolean isNxOS() {
		return getOSType().equals(OS_NX);
	}

}

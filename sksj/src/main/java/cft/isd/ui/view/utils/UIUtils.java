package cft.isd.ui.view.utils;

public final class UIUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private UIUtils() {
	}

	/** Байты в шестнадцатеричную строку (заглавные, без разделителей); null - пустая строка */
	public static String encodeHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift drops sign extension. For example, byte -1 (0xFF) gives
			// "FF", high nibble first.
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}
}

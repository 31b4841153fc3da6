/*
 * Keeps the current language bundle in a volatile field, starting with "ru". It swaps in a new
 * bundle only when the requested language differs from the current one.
 */
package cft.isd.ui.lang;

/** Текущий язык интерфейса: "ru" или "en" */
public final class SksLanguage {

	private static volatile SksLanguageBundle bundle = new SksLanguageBundle("ru");

	private SksLanguage() {
	}

	public static SksLanguageBundle getBundle() {
		return bundle;
	}

	public static String getLanguage() {
		return bundle.getLanguage();
	}

	/** Смена языка; неизвестный язык - IllegalArgumentException */
	public static void setLanguage(String language) {
		// Normalises the input first: null becomes "", and " EN " becomes "en". A failing bundle
		// constructor throws before the assignment, so the old bundle stays.
		String lang = language == null ? "" : language.trim().toLowerCase();
		if (!lang.equals(getLanguage())) {
			bundle = new SksLanguageBundle(lang);
		}
	}
}

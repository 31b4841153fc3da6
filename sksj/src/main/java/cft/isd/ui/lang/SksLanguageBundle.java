/*
 * Loads one language's texts at construction and answers lookups with MissingResourceException
 * instead of null. List texts are read back through numbered keys.
 */
package cft.isd.ui.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Тексты одного языка (ресурс sks_<язык>.properties рядом с классом).
 * Текст-список хранится под ключами KEY.0, KEY.1, ...
 */
public class SksLanguageBundle {

	private final String language;
	private final Properties texts = new Properties();

	SksLanguageBundle(String language) {
		this.language = language;
		// The name is resolved against this class's package, so "en" looks for sks_en.properties
		// next to the class.
		try (InputStream in = SksLanguageBundle.class.getResourceAsStream("sks_" + language + ".properties")) {
			if (in == null) {
				// A missing resource is reported as an unsupported language. Closing a null stream
				// in try-with-resources is skipped, so no exception comes from that.
				throw new IllegalArgumentException("unsupported language: " + language);
			}
			// Reads as UTF-8, because Properties.load(InputStream) would decode the file as
			// ISO-8859-1.
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	String getLanguage() {
		return language;
	}

	public String getString(String key) {
		String text = texts.getProperty(key);
		if (text == null) {
			throw new MissingResourceException("no text " + key + " for " + language, getClass().getName(), key);
		}
		return text;
	}

	/** index-й элемент текста-списка */
	public String getString(String key, int index) {
		// For example, ("CURRENT_PWD", 1) reads the key "CURRENT_PWD.1".
		return getString(key + "." + index);
	}

	public String[] getStringArray(String key) {
		List<String> list = new ArrayList<>();
		// Reads KEY.0, KEY.1 and so on, using list.size() as the next index, and stops at the
		// first missing key. With KEY.0, KEY.1 and KEY.3 present, only two entries come back.
		for (String text; (text = texts.getProperty(key + "." + list.size())) != null; ) {
			list.add(text);
		}
		// An empty result is treated as a missing key, so callers never receive an empty array.
		if (list.isEmpty()) {
			throw new MissingResourceException("no list " + key + " for " + language, getClass().getName(), key);
		}
		return list.toArray(new String[0]);
	}
}

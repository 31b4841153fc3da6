/*
 * Tests the Russian and English text bundles. In each language, every list key holds exactly five
 * texts, and getString(key, i) returns the i-th of them. Formatted texts keep their argument. The
 * language can switch at run time, and an upper-case code is kept as lower case. An unknown code
 * is refused. Both property files define the same set of keys.
 */
package cft.isd.ui.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cft.isd.ui.UIManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class SksLanguageBundleTest {

	/** Тексты-списки, по одному на тип кода 0..4 */
	private static final String[] LISTS = {"MSG", "MSG0", "CURRENT_PWD", "NEW_PWD", "PWD_INFO", "MSG_NEW_CODE_LENGTH",
			"TITLE_ACCEPT_INITIAL_PIN", "TITLE_CHANGE_PIN", "TITLE_UNLOCK_PIN"};

	@After
	public void backToRussian() {
		// The language is state shared by every test, so it is put back after each one; otherwise
		// an English or failed run would change what the next test reads.
		UIManager.setLanguage("ru");
	}

	@Test
	public void listTextsGiveTheIndexedTextPerCodeTypeInBothLanguages() {
		for (String lang : new String[] {"ru", "en"}) {
			UIManager.setLanguage(lang);
			SksLanguageBundle texts = SksLanguage.getBundle();
			for (String key : LISTS) {
				String[] all = texts.getStringArray(key);
				assertEquals(lang + " " + key, 5, all.length);
				for (int i = 0; i < all.length; i++) {
					assertEquals(all[i], texts.getString(key, i));
				}
			}
			// Entry 2 of PWD_INFO and the REWRITE_FILE text must each hold a format placeholder;
			// without one, String.format drops the argument and the check fails.
			assertTrue(String.format(texts.getString("PWD_INFO", 2), 7).contains("7"));
			assertTrue(String.format(texts.getString("REWRITE_FILE"), "/x/y.txt").contains("/x/y.txt"));
		}
	}

	@Test
	public void languageSwitchesAtRunTime() {
		String ru = SksLanguage.getBundle().getString("MSG", 1);
		UIManager.setLanguage("EN");
		assertEquals("en", UIManager.getLanguage());
		assertEquals("Enter the PIN", SksLanguage.getBundle().getString("MSG", 1));
		UIManager.setLanguage("ru");
		assertEquals(ru, SksLanguage.getBundle().getString("MSG", 1));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownLanguageIsRefused() {
		UIManager.setLanguage("de");
	}

	@Test
	public void bothLanguagesHoldTheSameKeys() throws Exception {
		assertEquals(load("ru").keySet(), load("en").keySet());
	}

	private static Properties load(String lang) throws Exception {
		Properties p = new Properties();
		// The files are read as UTF-8 through a reader, because Properties.load on a bare stream
		// would read ISO-8859-1 and garble the Cyrillic texts.
		p.load(new InputStreamReader(SksLanguageBundle.class.getResourceAsStream("sks_" + lang + ".properties"), StandardCharsets.UTF_8));
		return p;
	}
}

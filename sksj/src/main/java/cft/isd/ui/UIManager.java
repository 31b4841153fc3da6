/*
 * Static front for the interface. It holds one SwingSksView that every caller shares and passes
 * language and title-colour settings on to SksLanguage and SkinManager.
 */
package cft.isd.ui;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.skin.SkinManager;
import cft.isd.ui.view.swing.SwingSksView;

/** Точка входа интерфейса: диалоги, язык, цвета заголовка */
public final class UIManager {

	/**
	 * Created when the class loads, so the first use of UIManager builds the view.
	 */
	private static final SksView view = new SwingSksView();

	private UIManager() {
	}

	public static SksView getView() {
		return view;
	}

	/** "ru" или "en" */
	public static void setLanguage(String language) {
		// Throws IllegalArgumentException for a language that has no resource file.
		SksLanguage.setLanguage(language);
	}

	public static String getLanguage() {
		return SksLanguage.getLanguage();
	}

	public static void setTitleBackground(String color) {
		SkinManager.setTitleBackground(color);
	}

	public static void setTitleForeground(String color) {
		SkinManager.setTitleForeground(color);
	}
}

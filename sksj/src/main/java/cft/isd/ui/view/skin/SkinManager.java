/*
 * Keeps the title-band colours in volatile static fields that each new SksDialog reads. The
 * setters parse a string and leave the old colour in place when parsing fails.
 */
package cft.isd.ui.view.skin;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Цвета полосы заголовка диалогов */
public final class SkinManager {

	/**
	 * These are the defaults until a setter succeeds. Dialogs read the colours when they are
	 * built, so a change affects only dialogs created later.
	 */
	private static volatile Color titleBackground = new Color(0x2B5078);
	private static volatile Color titleForeground = Color.WHITE;

	private SkinManager() {
	}

	/** Цвет фона заголовка: имя ("red") или "#rrggbb"; нераспознанный цвет не меняет текущий */
	public static void setTitleBackground(String color) {
		Color c = parseColor(color);
		if (c != null) {
			titleBackground = c;
		}
	}

	/** Цвет текста заголовка: имя ("white") или "#rrggbb" */
	public static void setTitleForeground(String color) {
		Color c = parseColor(color);
		if (c != null) {
			titleForeground = c;
		}
	}

	public static Color getTitleBackground() {
		return titleBackground;
	}

	public static Color getTitleForeground() {
		return titleForeground;
	}

	private static Color parseColor(String color) {
		if (color == null || color.trim().isEmpty()) {
			return null;
		}
		String s = color.trim();
		try {
			// Strings that start with "#" or "0x" go to Color.decode, e.g. "#336699". Bad digits
			// raise NumberFormatException, which gives null.
			if (s.startsWith("#") || s.toLowerCase().startsWith("0x")) {
				return Color.decode(s);
			}
			Field f;
			try {
				// Otherwise the string is looked up as a public field of Color, first exactly as
				// given and then in lower case. So "RED" matches at once and "Red" falls back to
				// "red".
				f = Color.class.getField(s);
			} catch (NoSuchFieldException e) {
				f = Color.class.getField(s.toLowerCase());
			}
			// A field that exists but is not a static Color also gives null, so the current colour
			// stays.
			return Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class ? (Color) f.get(null) : null;
		} catch (NumberFormatException | ReflectiveOperationException e) {
			return null;
		}
	}
}

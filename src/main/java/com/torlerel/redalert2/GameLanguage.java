/*
 * Returns a valid forced "ru" or "en"; otherwise the locale's language decides.
 */
package com.torlerel.redalert2;

import java.util.Locale;

final class GameLanguage {
  static String resolve(String forced, Locale locale) {
    if ("ru".equals(forced) || "en".equals(forced)) return forced;
    return "ru".equals(locale.getLanguage()) ? "ru" : "en";
  }
}

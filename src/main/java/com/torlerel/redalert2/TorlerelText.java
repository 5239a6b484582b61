/*
 * Holds the active UI language in one flag and picks Russian or English message text from it.
 */
package com.torlerel.redalert2;

/** Russian/English UI text; Russian is the default. */
final class TorlerelText {
  /**
   * Read by t and text without locking; volatile makes a switch visible to other threads at once.
   */
  static volatile boolean ru = true;

  /**
   * An explicit ru or en app setting wins. Otherwise a Russian device language gives ru, and every
   * other value gives en.
   */
  static String effective(String appLang, String deviceLang) {
    if (appLang.equals("ru") || appLang.equals("en")) return appLang;
    return deviceLang.equals("ru") ? "ru" : "en";
  }

  /** Returns the English form of a Russian message when English is active. */
  static String t(String russian) {
    // Uses the fixed table in english, so any Russian string not listed there becomes the generic
    // retry message when English is active.
    if (!ru) return english(russian);
    return russian;
  }

  static String text(String russian, String english) {
    return ru ? russian : english;
  }

  private static String english(String russian) {
    switch (russian) {
      case "Загрузка приостановлена. Нажмите «Продолжить».": return "Download paused. Tap Resume.";
      case "Повреждённый файл игры": return "Damaged game file.";
      case "Недопустимый путь в архиве": return "Invalid archive path.";
      case "Не прошёл проверку файл ": return "File verification failed: ";
      case "В архиве не хватает игровых файлов": return "Game files are missing from the archive.";
      case "Состав архива не соответствует игре": return "Archive contents do not match this game.";
      default:
        return "Game files could not be prepared. Please retry.";
    }
  }
}

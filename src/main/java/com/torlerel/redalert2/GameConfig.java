/*
 * Loads the game's JSON configuration from GameDeliveryService and exposes news id, page and
 * whether files are listed; the constructor throws when news_id or page is missing.
 */
package com.torlerel.redalert2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameConfig {
    final JSONObject json;
    final int newsId;
    final String page;

    GameConfig(Context context) throws Exception {
        json = GameDeliveryService.config(context);
        newsId = json.getInt("news_id");
        page = json.getString("page");
    }

    boolean updatesEnabled() {
        // E.g. newsId 42 needs a page ending in "/games/42-" plus lowercase letters, digits or
        // hyphens and ".html".
        return newsId > 0 && page.matches("https://games-catalog\\.example/games/" + newsId + "-[a-z0-9-]+\\.html");
    }

    boolean hasData() {
        JSONArray files = json.optJSONArray("files");
        return files != null && files.length() > 0;
    }
}

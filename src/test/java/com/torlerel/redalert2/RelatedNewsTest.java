/*
 * Unit tests for TorlerelRelatedNews: validNewsID normalises ids, trustedURL accepts only https
 * links on the news host at the default port, parse filters rows, and load caches results against
 * the Robolectric main-looper clock through a fake Transport. reply builds a whole JSON reply from
 * raw pieces, and row builds one item that ends with a comma, so callers remove the last comma
 * when it closes the list.
 */
package com.torlerel.redalert2;

import static com.torlerel.redalert2.TorlerelRelatedNews.load;
import static com.torlerel.redalert2.TorlerelRelatedNews.parse;
import static com.torlerel.redalert2.TorlerelRelatedNews.trustedURL;
import static com.torlerel.redalert2.TorlerelRelatedNews.validNewsID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelatedNewsTest {
    private static byte[] reply(String ok, String id, String rows) {
        return ("{\"ok\":" + ok + ",\"news_id\":" + id + ",\"items\":[" + rows + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static String row(String title, String url) { return "{\"title\":\"" + title + "\",\"url\":\"https://news.example/" + url + "\",\"icon\":\"http://news.example/i.png\"},"; }

    @Test public void newsIdsAndLinksAreChecked() {
        // Leading zeros are dropped; zero, eleven digits, a sign, a leading space or null each
        // give "".
        assertEquals("7", validNewsID("007"));
        for (String bad : new String[] { "0", "12345678901", "-1", " 7", null }) assertEquals("", validNewsID(bad));
        // An upper-case host and an explicit port 443 are still accepted.
        assertTrue(trustedURL("https://NEWS.example:443/games/1.html"));
        for (String bad : new String[] { "http://news.example/", "https://news.example.evil/", "https://user@news.example/",
                "https://news.example:8443/", "https://news.example/SITEMAP.xml", "not a url" }) assertFalse(bad, trustedURL(bad));
    }

    @Test public void parseKeepsTheFirstSixRowsWithTitledTrustedUniqueLinks() throws Exception {
        // Seven rows: " A " is trimmed to "A", "again" repeats A's link, the 301-character title
        // is too long, "far" is on another host, and B and C pass. "seventh" is the seventh row,
        // beyond the first six, so the result is A, B, C.
        String rows = row(" A ", "a") + row("again", "a") + row("x".repeat(301), "long") + "{\"title\":\"far\",\"url\":\"https://far.example/\"},"
                + row("B", "b") + row("C", "c") + row("seventh", "d");
        List<String> titles = new ArrayList<>();
        // The substring removes the trailing comma left by the last row.
        for (TorlerelRelatedNews.Item item : parse(reply("true", "5", rows.substring(0, rows.length() - 1)), "5").items) {
            titles.add(item.title);
            // Each row's http icon is cleared to "".
            assertEquals("", item.icon);
        }
        assertEquals(List.of("A", "B", "C"), titles);
        // ok given as the string "true", a news_id other than the one asked for, and a reply of
        // over 70,000 bytes each yield no items.
        assertTrue(parse(reply("\"true\"", "5", row("A", "a")), "5").items.isEmpty());
        assertTrue(parse(reply("true", "6", row("A", "a")), "5").items.isEmpty());
        assertTrue(parse(reply("true", "5", row("x".repeat(70_000), "a")), "5").items.isEmpty());
    }

    @Test public void repliesAreKeptThirtySecondsAndBusyAnswersFiveSeconds() {
        int[] calls = new int[1];
        // The empty object in the list yields no item, so one item is counted.
        TorlerelRelatedNews.Transport ok = (url, max) -> { calls[0]++; return new TorlerelRelatedNews.Response(200, reply("true", "5", row("A", "a") + "{}")); };
        assertEquals(1, load("5", ok).items.size());
        // At 29 seconds the cached reply is still used; at 31 seconds in all, a second call is
        // made.
        idle(29);
        load("5", ok);
        assertEquals(1, calls[0]);
        idle(2);
        load("5", ok);
        assertEquals(2, calls[0]);
        // A 429 answer is reused for 4 seconds, and at 6 seconds the transport is called again.
        TorlerelRelatedNews.Transport busy = (url, max) -> { calls[0]++; return new TorlerelRelatedNews.Response(429, new byte[0]); };
        load("6", busy);
        idle(4);
        load("6", busy);
        assertEquals(3, calls[0]);
        idle(2);
        load("6", busy);
        assertEquals(4, calls[0]);
    }

    private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
}

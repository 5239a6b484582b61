/*
 * Checks launcher screen behaviour that needs no game data: switching language, related news cards
 * fed by a stubbed https reply, the help and status dialogs, re-enabling the action button after a
 * failure, opening the rooms page, and the support id. Before each test, up resets Host, removes
 * the related reply and clears TorlerelRelatedNews' cache by reflection, so neither a reply nor a
 * cached entry leaks from an earlier test. launcher() clears the queued delivery service, so
 * Host.await runs only the related news work.
 */
package com.torlerel.redalert2;

import static com.torlerel.redalert2.DeliveryTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The Host stub matches replies on the exact URL string, so this must equal what the launcher
     * requests.
     */
    private static final String RELATED = "https://news.example/api/related?news_id=15703";

    @Before public void up() throws Exception {
        Host.reset();
        Host.replies.remove(RELATED);
        forgetRelated();
    }

    /** Robolectric's clock starts anew in each test, so related replies cached by earlier tests are dropped. */
    private static void forgetRelated() throws Exception {
        // CACHE is a private static map, reached by reflection and emptied in place.
        Field cache = TorlerelRelatedNews.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static Activity launcher() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Without this, Host.await would also run the delivery service the launcher queued.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return activity;
    }

    private static List<String> texts(Activity activity) { return Host.texts(activity.getWindow().getDecorView()); }

    /**
     * The message of the most recent alert dialog; the help, failure, browser and support-id tests
     * all read it.
     */
    private static String dialogText() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test @Config(qualifiers = "ru")
    public void languageSwitchReRendersTheScreenAndIsKeptAfterARestart() {
        Activity activity = launcher();
        assertTrue(texts(activity).contains("РУССКАЯ ВЕРСИЯ"));
        click(activity.getWindow().getDecorView(), "Настройки");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Язык: Авто / RU / EN");
        // Picks the third option of the language list, EN in the label's Auto / RU / EN order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(texts(activity).contains("ENGLISH VERSION"));
        assertTrue(texts(activity).contains("How to play"));
        // A fresh launcher is still in English, so the choice outlives the activity.
        assertTrue(texts(launcher()).contains("ENGLISH VERSION"));
    }

    @Test public void relatedCardsShowAReplyOpenTheTappedOneAndFallBackToTheSavedCopy() throws Exception {
        // The second row repeats the first URL and the third points to another host; only the
        // first may become a card.
        Host.replies.put(RELATED, "{\"ok\":true,\"news_id\":\"15703\",\"items\":["
                + "{\"title\":\"Tiberian Sun\",\"url\":\"https://news.example/games/1-ts.html\"},"
                + "{\"title\":\"Copy\",\"url\":\"https://news.example/games/1-ts.html\"},"
                + "{\"title\":\"Elsewhere\",\"url\":\"https://elsewhere.example/x\"}]}");
        Activity activity = launcher();
        Host.await(() -> texts(activity).contains("Tiberian Sun"));
        assertFalse(texts(activity).contains("Copy") || texts(activity).contains("Elsewhere"));
        click(activity.getWindow().getDecorView(), "Tiberian Sun");
        // Tapping a card starts a view intent for that card's URL.
        assertEquals("https://news.example/games/1-ts.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // With the cache dropped and a reply that is not JSON, the card still appears, so an
        // earlier good reply must have been saved somewhere other than CACHE.
        Host.replies.put(RELATED, "not json");
        forgetRelated();
        Activity again = launcher();
        Host.await(() -> texts(again).contains("Tiberian Sun"));
    }

    @Test public void helpAndTheCutStatusMessageOpenAsDialogs() {
        Activity activity = launcher();
        click(activity.getWindow().getDecorView(), "How to play");
        assertTrue(dialogText().contains("Tap to select"));
        String detail = "A long failure text, ".repeat(20);
        // A failed snapshot with a 420-character detail (21 characters repeated 20 times); tapping
        // the status text shows the whole detail in a dialog.
        GameDeliveryService.listener.accept(new GameDeliveryService.Snapshot("failed", detail, 0, 1, 0, 0, 0));
        ((LinearLayout) activity.getWindow().getDecorView().findViewWithTag("torlerel-status")).getChildAt(1).performClick();
        assertEquals(detail, dialogText());
    }

    @Test public void aFailureShownAfterADisabledActionCanBeRetried() throws Exception {
        Activity activity = launcher();
        Field field = LauncherActivity.class.getDeclaredField("preloader");
        field.setAccessible(true);
        Ra2PreloaderView preloader = (Ra2PreloaderView) field.get(activity);
        // The action is first shown disabled; fail must enable it again so Retry can be pressed.
        preloader.action("Pause", () -> {}, false);
        preloader.fail("Failed", "No connection", () -> {});
        assertTrue(activity.getWindow().getDecorView().findViewWithTag("torlerel-action").isEnabled());
    }

    @Test public void openRoomsOpensThePageOrSaysTheBrowserIsUnavailable() {
        Activity activity = launcher();
        View rooms = activity.getWindow().getDecorView().findViewWithTag("torlerel-open-rooms");
        rooms.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/en/games/red-alert-2/", page.getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // second tap must end in the "Browser unavailable" dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rooms.performClick();
        assertEquals("Browser unavailable", dialogText());
    }

    @Test public void aLongPressShowsTheSupportIdThatStaysTheSame() {
        Activity activity = launcher();
        String id = SupportId.id();
        ((LinearLayout) activity.getWindow().getDecorView().findViewWithTag("torlerel-launch-panel").getParent().getParent()).performLongClick();
        assertEquals(id, dialogText());
        // Running initialize again keeps the same id.
        SupportId.initialize(RuntimeEnvironment.getApplication());
        assertEquals(id, SupportId.id());
    }
}

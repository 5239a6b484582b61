/*
 * Runs NetworkBridge under Robolectric on a real network link: class setup creates a veth pair
 * with a 10.213.x.1/24 address, giving the bridge a private address to host on, and removes the
 * pair at the end. Page requests go through bridge.request, and the bridge's answers are captured
 * as the scripts it would evaluate in the WebView. Peer is a real WebSocket client that joins a
 * hosted room with a key and reads snapshots, errors and relayed messages. The tests cover request
 * errors, admission by key and capacity, chat length, host-only messages and the conditions for
 * starting a game.
 */
package com.torlerel.redalert2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The room bridge, on a 10.x address this run makes itself (a veth pair, made and removed as root). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The pid keeps interface names distinct between processes: pid 1234567 gives ra2t34567 and a
     * peer named ra2t34567p.
     */
    private static final String LINK = "ra2t" + ProcessHandle.current().pid() % 100000;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private NetworkBridge bridge;

    private static void ip(String command) throws Exception {
        Process process = new ProcessBuilder(("ip " + command).split(" ")).inheritIO().start();
        // The command is the failure message, and any nonzero exit fails setup.
        assertEquals(command, 0, process.waitFor());
    }

    @BeforeClass public static void link() throws Exception {
        ip("link add " + LINK + " type veth peer name " + LINK + "p");
        // The third octet is pid % 250: pid 1234567 gives 10.213.67.1.
        ip("addr add 10.213." + ProcessHandle.current().pid() % 250 + ".1/24 dev " + LINK);
        ip("link set " + LINK + " up");
        ip("link set " + LINK + "p up");
    }

    @AfterClass public static void unlink() throws Exception { ip("link del " + LINK); }

    @Before public void up() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // evaluateJavascript only records the script text, so every answer the bridge sends to the
        // page lands in events.
        bridge = new NetworkBridge(activity, new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { events.add(script); }
        }, null);
    }

    /** Sends a request from the page and waits for the event that names its id. */
    private JSONObject call(int id, String request) throws Exception {
        bridge.request(request);
        String tag = "\"rpc\":" + id + ",";
        // Each poll moves the main looper on by a second, so callbacks the bridge posted can run.
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return events.stream().anyMatch(event -> event.contains(tag));
        });
        String event = events.stream().filter(e -> e.contains(tag)).findFirst().get();
        // The JSON argument is the text between the first '(' and the last ')' of the recorded
        // script.
        return new JSONObject(event.substring(event.indexOf('(') + 1, event.lastIndexOf(')')));
    }

    @Test public void requestsAreDispatchedAndBadOnesAnswerWithAnError() throws Exception {
        // Text that is not JSON carries no id, yet its error answer still comes back tagged rpc 0.
        assertEquals(0, call(0, "not json").getInt("rpc"));
        assertEquals("method", call(2, "{\"id\":2,\"method\":\"fly\"}").getString("error"));
        // A ticket that is not a valid admission code is refused before any connection.
        assertEquals("admission_code", call(3, "{\"id\":3,\"method\":\"joinInternet\",\"body\":{\"ticket\":\"R2XYZ\"}}").getString("error"));
        // A LAN invite pointing at a public address is refused.
        assertEquals("lan_invite", call(4, "{\"id\":4,\"method\":\"joinLan\",\"body\":{\"invite\":\"8.8.8.8:4000/00\"}}").getString("error"));
        // send with no room joined answers disconnected.
        assertEquals("disconnected", call(5, "{\"id\":5,\"method\":\"send\",\"body\":{}}").getString("error"));
        // discover with no rooms on the link returns an empty list.
        assertEquals(0, call(6, "{\"id\":6,\"method\":\"discover\"}").getJSONObject("result").getJSONArray("rooms").length());
        bridge.close();
    }

    private String host(int id, int capacity) throws Exception {
        // The invite has the form host:port/key, as the Peer constructor splits it.
        return call(id, "{\"id\":" + id + ",\"method\":\"host\",\"body\":{\"capacity\":" + capacity + "}}").getJSONObject("result").getString("invite");
    }

    @Test public void aLocalRoomAdmitsByKeyUpToItsCapacityAndKeepsItsRules() throws Exception {
        String invite = host(1, 3);
        // The hosted room's invite must carry a private IPv4 address.
        assertTrue(invite, invite.startsWith("10.") || invite.startsWith("192.168.") || invite.startsWith("172."));
        // An unknown key is refused, and the answer is room_full.
        assertEquals("room_full", new Peer(invite, "0".repeat(32)).error());
        Peer guest = new Peer(invite, invite.split("/")[1]);
        assertEquals(2, guest.snapshot().getJSONArray("members").length());
        // Reads the private local room and its ownerKey by reflection to show that even the
        // owner's key cannot join as a peer.
        Field local = NetworkBridge.class.getDeclaredField("local");
        local.setAccessible(true);
        Object room = local.get(bridge);
        Field owner = room.getClass().getDeclaredField("ownerKey");
        owner.setAccessible(true);
        assertEquals("room_full", new Peer(invite, (String) owner.get(room)).error());
        Peer third = new Peer(invite, invite.split("/")[1]);
        // Host plus two guests fills a capacity of 3, so the next guest is refused.
        assertEquals(3, third.snapshot().getJSONArray("members").length());
        assertEquals("room_full", new Peer(invite, invite.split("/")[1]).error());
        guest.send("{\"type\":\"chat\",\"text\":\"" + "a".repeat(600) + "\"}");
        // 600 characters go in and 500 are relayed, so the room cuts chat text to 500.
        assertEquals(500, new JSONObject(guest.next("\"chat\"")).getString("text").length());
        guest.send("{\"type\":\"app\",\"payload\":{\"type\":\"state-sync\",\"state\":{}}}");
        // A state-sync from a guest is refused with host_required.
        assertEquals("host_required", guest.error());
        bridge.close();
    }

    @Test public void startingTheGameNeedsEveryGuestReadyAndEveryMemberAssigned() throws Exception {
        // Each of the three stages hosts a fresh room of capacity 2: the host and one guest.
        Peer guest = new Peer(host(1, 2), null);
        // First stage: the guest is not ready and only the host is assigned, so the start is
        // refused with not_ready.
        String start = start(guest, guest.snapshot(), false);
        call(2, "{\"id\":2,\"method\":\"send\",\"body\":" + start + "}");
        Host.await(() -> events.stream().anyMatch(event -> event.contains("not_ready")));
        guest = new Peer(host(3, 2), null);
        JSONObject roster = guest.snapshot();
        ready(guest);
        // Second stage: the guest is ready but unassigned, so the refusal mentions assignments.
        call(4, "{\"id\":4,\"method\":\"send\",\"body\":" + start(guest, roster, false) + "}");
        Host.await(() -> events.stream().anyMatch(event -> event.contains("assignments")));
        guest = new Peer(host(5, 2), null);
        roster = guest.snapshot();
        ready(guest);
        // Third stage: all members are assigned and the guest is ready, so the phase becomes
        // playing and the guest receives start-game.
        call(6, "{\"id\":6,\"method\":\"send\",\"body\":" + start(guest, roster, true) + "}");
        assertEquals("playing", guest.snapshot().getString("phase"));
        assertNotNull(guest.next("start-game"));
        bridge.close();
    }

    /** The guest says it is ready; the host's page sees it. */
    private void ready(Peer guest) throws Exception {
        // Cleared so that only the ready notice caused by this send can satisfy the wait.
        events.clear();
        guest.send("{\"type\":\"app\",\"payload\":{\"type\":\"ready\",\"ready\":true}}");
        Host.await(() -> events.stream().anyMatch(event -> event.contains("\"ready\":true")));
    }

    private static String start(Peer guest, JSONObject roster, boolean everyone) throws Exception {
        JSONArray assignments = new JSONArray();
        JSONArray members = roster.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (everyone || members.getJSONObject(i).getBoolean("host")) assignments.put(new JSONObject().put("peerId", members.getJSONObject(i).getString("id")));
        return new JSONObject().put("type", "app").put("payload", new JSONObject().put("type", "start-game")
                .put("descriptor", new JSONObject().put("humanAssignments", assignments))).toString();
    }

    /** A second client on the room's address; key null takes the invite's guest key. */
    private static final class Peer extends WebSocketClient {
        private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        private final String key;

        Peer(String invite, String key) throws Exception {
            super(new URI("ws://" + invite.split("/")[0]));
            // A null key takes the guest key after the invite's slash.
            this.key = key == null ? invite.split("/")[1] : key;
            // A refused peer may be closed before this returns; next() then reads the room's error.
            connectBlocking(10, TimeUnit.SECONDS);
        }

        @Override public void onOpen(ServerHandshake handshake) {
            // hello carries NetworkBridge.COMPAT, the key as the ticket, and a fixed name.
            send("{\"type\":\"hello\",\"compat\":\"" + NetworkBridge.COMPAT + "\",\"ticket\":\"" + key + "\",\"name\":\"Guest\"}");
        }
        @Override public void onMessage(String message) { got.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception failure) {}

        String next(String part) throws InterruptedException {
            // Non-matching messages are consumed and skipped; each poll waits up to 10 seconds
            // before the search fails.
            for (String message; (message = got.poll(10, TimeUnit.SECONDS)) != null;) if (message.contains(part)) return message;
            throw new AssertionError("no message with " + part);
        }

        JSONObject snapshot() throws Exception { return new JSONObject(next("\"snapshot\"")); }

        String error() throws Exception { return new JSONObject(next("\"error\"")).getString("code"); }
    }
}

/*
 * Connects a WebView page to WebSocket play: the page calls request with a JSON command holding
 * method, body and id, a single-threaded executor runs it, and emit returns the result or error to
 * a page callback on the UI thread. Hosting starts an in-process LocalRoom server on a random
 * port, advertises it on the LAN and then connects to it as owner. Joining connects a client to a
 * LAN invite or to a fixed internet endpoint. A generation counter, raised by every connect and
 * leave, silences callbacks from replaced clients, and close stops everything.
 */
package com.torlerel.redalert2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkBridge {
    /**
     * Sent in every hello and compared exactly by LocalRoom; a peer sending any other value is
     * refused as "incompatible".
     */
    public static final String COMPAT = "ra2-torlerel-3:ed95579729888879fbfa86f068d1901c74e2ff6e7a434e04226bff4d8b733116";
    public static final String ORIGIN = "https://games.example";

    private final Activity activity;
    private final WebView web;
    /**
     * One thread serializes all requests, so hosting, joining and leave never overlap, but a
     * blocking connect (up to 12 s) delays every request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs hello timeouts and LocalRoom member removal away from the socket threads.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    private final LanDiscovery discovery;
    private volatile WebSocketClient client;
    private volatile LocalRoom local;
    /**
     * Each client captures this value when created and ignores its events once connect or leave
     * has raised it.
     */
    private volatile long generation;
    private volatile boolean disposed;

    /**
     * Entry value handed to the page once; read and cleared only under this object's lock.
     */
    private String entry;

    public NetworkBridge(Activity activity, WebView web, String initialEntry) {
        this.activity = activity;
        this.web = web;
        // Null becomes an empty string so hasEntry can call isEmpty.
        this.entry = initialEntry == null ? "" : initialEntry;
        this.discovery = new LanDiscovery(activity);
    }

    @JavascriptInterface
    public synchronized boolean hasEntry() {
        return !entry.isEmpty();
    }

    @JavascriptInterface
    public synchronized String takeEntry() {
        // Consumes the value: a second call returns an empty string.
        String value = entry;
        entry = "";
        return value;
    }

    public boolean isInRoom() {
        WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    @JavascriptInterface
    public void request(String raw) {
        // Runs on the calling JavaScript thread; an oversized request is dropped without any
        // reply, so the page never hears back for that id.
        if (disposed || raw.length() > 270_000) return;
        executor.execute(() -> {
            // Declared outside the try so the catch can still report the id; if parsing failed, id
            // 0 is used.
            JSONObject p = null;
            try {
                p = obj(raw);
                String method = p.getString("method");
                JSONObject body = p.optJSONObject("body");
                if (body == null) body = new JSONObject();
                JSONObject result;
                switch(method) {
                case "host": result = hostRoom(body); break;
                case "joinLan": result = joinLan(body); break;
                case "joinInternet": result = joinInternet(body); break;
                case "share": result = share(body); break;
                case "send":
                    WebSocketClient current = client;
                    if (current == null || !current.isOpen()) throw new Exception("disconnected");
                    if (!sendBounded(current.getConnection(), body.toString())) throw new Exception("slow_peer");
                    result = json("ok", true); break;
                case "leave":
                    leave(); result = json("ok", true); break;
                case "discover":
                    int id = p.getInt("id");
                    // Returns early because the scan callback emits the reply later under the same
                    // id, not the shared emit below.
                    discovery.scan(rooms -> emit(json("rpc", id, "result", json("rooms", rooms)))); return;
                case "website":
                    // The language flag picks the path: Russian gets the root path, other
                    // languages get "en/".
                    activity.runOnUiThread(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/" + (ru() ? "" : "en/") + "games/red-alert-2/"))));
                    result = json("ok", true); break;
                default: throw new Exception("method");
                }
                emit(json("rpc", p.getInt("id"), "result", result));
            } catch(Exception failure) {
                // The exception message becomes the error code, such as "slow_peer"; an exception
                // with no message becomes "network_error".
                emit(json("rpc", p == null ? 0 : p.optInt("id"), "error", failure.getMessage() == null ? "network_error" : failure.getMessage()));
            }
        });
    }

    private JSONObject hostRoom(JSONObject body) throws Exception {
        // leave first tears down any earlier client and room; capacity defaults to 2, and values
        // outside 2..8 make the constructor throw with message "capacity".
        leave();
        local = new LocalRoom(body.optInt("capacity", 2));
        local.start();
        // onStart or onError counts the latch down, so the wait ends early either way and failure
        // tells which one happened.
        if(!local.started.await(8, TimeUnit.SECONDS)) throw new Exception("lan_start_failed");
        if(local.failure != null) throw local.failure;
        String address = localAddress();
        // The invite has the form address:port/guestKey; only the guest key is shared, the owner
        // key never leaves this process.
        JSONObject result = json("invite", address + ":" + local.getPort() + "/" + local.guestKey);
        discovery.advertise(local.getPort(), local.guestKey, local.code);
        // The host joins its own room over loopback, which LocalRoom accepts, and the owner key
        // makes it the host member.
        connect(new URI("ws://127.0.0.1:" + local.getPort()), local.ownerKey, body.optString("name", "Torlerel"));
        return result;
    }

    private JSONObject joinLan(JSONObject body) throws Exception {
        String invite = body.getString("invite").trim();
        if(!EntryInvitation.validLan(invite)) throw new Exception("lan_invite");
        // After validLan accepts the shape, the first part is host:port and the second is the
        // admission key.
        String[] split = invite.split("/");
        URI uri = new URI("ws://" + split[0]);
        InetAddress address = InetAddress.getByName(uri.getHost());
        // Only private, non-loopback IPv4 targets on ports 1024 to 65535 pass; leave comes after
        // these checks, so a bad invite keeps the current connection.
        if(!(address instanceof Inet4Address) || !address.isSiteLocalAddress() || address.isLoopbackAddress() || uri.getPort() < 1024 || uri.getPort() > 65535) throw new Exception("lan_address");
        leave();
        connect(uri, split[1], body.optString("name", "Torlerel"));
        return json("ok", true);
    }

    private JSONObject joinInternet(JSONObject body) throws Exception {
        String admission = body.getString("ticket").trim().toUpperCase(Locale.ROOT);
        // Upper-cased before matching, so "r2" plus 20 lowercase hex digits is accepted as "R2"
        // plus uppercase.
        if(!admission.matches("R2[A-F0-9]{20}")) throw new Exception("admission_code");
        leave();
        connect(new URI("wss://games.example/ra2-room/v1"), admission, body.optString("name", "Torlerel"));
        return json("ok", true);
    }

    private JSONObject share(JSONObject body) throws Exception {
        String invite = body.optString("invite");
        if(!EntryInvitation.validLan(invite)) throw new Exception("lan_invite");
        // The validated invite is percent-encoded into the link's fragment.
        String url = ORIGIN + "/en/games/red-alert-2/#wifi=" + Uri.encode(invite);
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "TORLEREL · Red Alert 2")));
        return json("ok", true);
    }

    // Events from clients of an older generation (replaced by a later connect or leave) are dropped.
    private void connect(URI uri, String admission, String name) throws Exception {
        long current = ++generation;
        // No extensions, an empty subprotocol, a 256 KiB frame limit, the Origin header and a 10 s
        // connect timeout.
        WebSocketClient next = new WebSocketClient(uri, new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("")), 256 * 1024), Collections.singletonMap("Origin", ORIGIN), 10_000) {
            // The hello carries the admission key as ticket plus COMPAT; LocalRoom requires this
            // as the first message.
            @Override public void onOpen(ServerHandshake handshake) { send(json("type", "hello", "ticket", admission, "compat", COMPAT, "matchSettingsVersion", 1, "name", name).toString()); }
            // Text over 270,000 characters or not a JSON object is dropped silently.
            @Override public void onMessage(String text) { if(current != generation || text.length() > 270_000) return; try { emit(obj(text)); } catch(Exception ignored) {} }
            @Override public void onClose(int code, String reason, boolean remote) { if(current == generation) emit(json("type", "closed", "code", reason)); }
            @Override public void onError(Exception failure) { if(current == generation) emit(json("type", "error", "code", "connection_failed")); }
        };
        next.setConnectionLostTimeout(30);
        if("wss".equals(uri.getScheme())) next.setSocketFactory(SSLSocketFactory.getDefault());
        // Published before the blocking connect, so isInRoom can see it while still connecting and
        // report false.
        client = next;
        // False means the socket did not open within 12 s.
        if(!next.connectBlocking(12, TimeUnit.SECONDS)) throw new Exception("connection_failed");
    }

    private void leave() {
        discovery.stopAdvertising();
        // Raising generation before closing the old client keeps its close event from reaching the
        // page.
        generation++;
        WebSocketClient old = client; client = null;
        if(old != null) old.close();
        LocalRoom server = local; local = null;
        // Waits up to 500 ms for the server to stop; failures are ignored so leave always
        // finishes.
        if(server != null) try { server.stop(500); } catch (Exception ignored) {}
    }

    /**
     * disposed is set first so anything emitted during teardown is dropped.
     */
    public void close() { disposed = true; leave(); discovery.close(); executor.shutdownNow(); deadlines.shutdownNow(); }

    private void emit(JSONObject payload) {
        if(disposed) return; String encoded = payload.toString();
        // disposed is checked again on the UI thread because close may run between queuing and
        // running; the optional call does nothing if the page defines no handler.
        activity.runOnUiThread(() -> { if(!disposed) web.evaluateJavascript("window.__TORLEREL_NET_EVENT__?.(" + encoded + ")", null); });
    }

    private static JSONObject obj(String value) throws Exception { return new JSONObject(value); }
    /**
     * Arguments alternate String key and value, for example json("ok", true) gives {"ok":true}.
     */
    private static JSONObject json(Object... values) { JSONObject out = new JSONObject(); try { for(int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); } catch(Exception impossible) { throw new RuntimeException(impossible); } return out; }
    private static boolean ru() { return TorlerelText.ru; }

    /**
     * Adds up bytes waiting in the outgoing queue; once past 2 MiB the socket is closed with 1013
     * and nothing is sent. Other socket types skip the check.
     */
    private static boolean sendBounded(WebSocket socket, String value) {
        if(!socket.isOpen()) return false;
        if(socket instanceof WebSocketImpl) {
            long queued = 0;
            for(ByteBuffer b : ((WebSocketImpl) socket).outQueue) {
                queued += b.remaining();
                if(queued > 2 * 1024 * 1024) {
                    socket.close(1013, "slow_peer");
                    return false;
                }
            }
        }
        socket.send(value);
        return true;
    }

    private static String localAddress() throws Exception {
        // Returns the first private IPv4 address on any up, non-loopback interface; with several,
        // enumeration order decides.
        for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) if(networkInterface.isUp() && !networkInterface.isLoopback()) for(InetAddress address : Collections.list(networkInterface.getInetAddresses())) if(address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
        throw new Exception("wifi_required");
    }

    private static final class Member {
        /**
         * id is a fresh UUID per join, separate from the short random suffix added to the name.
         */
        final String id = UUID.randomUUID().toString(); final WebSocket ws; final String name; final boolean host; boolean ready;
        Member(WebSocket ws, String name, boolean host) { this.ws = ws; this.name = name; this.host = host; }
    }

    private final class LocalRoom extends WebSocketServer {
        /**
         * Keys are 32 hex characters, a UUID without dashes; code is the first 8 characters of
         * another UUID, sent in snapshots and advertised.
         */
        final String ownerKey = UUID.randomUUID().toString().replace("-", ""), guestKey = UUID.randomUUID().toString().replace("-", ""), code = UUID.randomUUID().toString().substring(0, 8);
        /**
         * Insertion order keeps the roster in join order; accessed under the room's lock.
         */
        final Map<WebSocket, Member> members = new LinkedHashMap<>();
        final CountDownLatch started = new CountDownLatch(1);
        final int capacity; boolean playing; Exception failure;
        /**
         * Binds every interface on a port the system picks, with one decoder thread; a bad
         * capacity throws before start is ever called.
         */
        LocalRoom(int capacity) { super(new InetSocketAddress("0.0.0.0", 0), 1, Collections.singletonList(new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("")), 256 * 1024))); if(capacity < 2 || capacity > 8) throw new IllegalArgumentException("capacity"); this.capacity = capacity; setConnectionLostTimeout(30); }
        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
            InetAddress remote = socket.getRemoteSocketAddress().getAddress();
            // Refuses peers that are neither private nor loopback, and refuses any peer once more
            // than 20 connections are open, counting sockets that have not sent hello.
            if(!remote.isSiteLocalAddress() && !remote.isLoopbackAddress() || getConnections().size() > 20) { socket.close(1008, "lan_only"); return; }
            // Attachment is the rate-limit bucket: [window start millis, messages in window].
            socket.setAttachment(new long[] { System.currentTimeMillis(), 0 });
            // A socket with no accepted hello after 10 s is closed.
            deadlines.schedule(() -> { synchronized(LocalRoom.this) { if(!members.containsKey(socket)) socket.close(1008, "hello_timeout"); } }, 10, TimeUnit.SECONDS);
        }
        @Override public synchronized void onMessage(WebSocket socket, String raw) {
            try {
                long[] bucket = socket.getAttachment(); if(bucket == null) throw new Exception("connection"); long now = System.currentTimeMillis();
                // Fixed one-second window: the 251st message counted since the window start
                // refuses the socket, and every refusal sends an error then closes with 1008.
                if(now - bucket[0] > 1000) { bucket[0] = now; bucket[1] = 0; } if(++bucket[1] > 250) throw new Exception("rate_limit");
                if(raw.length() > 262_144) throw new Exception("message_size"); JSONObject message = obj(raw); Member sender = members.get(socket);
                if(sender == null) {
                    if(!"hello".equals(message.optString("type")) || !COMPAT.equals(message.optString("compat"))) throw new Exception("incompatible");
                    String admission = message.optString("ticket"); boolean owner = ownerKey.equals(admission);
                    // Refused unless the key matches, the room is still in the lobby and below
                    // capacity, and, for the owner key, no host exists yet, so a room has at most
                    // one host.
                    if(!owner && !guestKey.equals(admission) || playing || members.size() >= capacity || owner && members.values().stream().anyMatch(member -> member.host)) throw new Exception("room_full");
                    // Control characters are stripped and the name cut to 24 characters, then a
                    // random suffix is added, e.g. "Player" becomes "Player-3f9a".
                    String name = message.optString("name", "Torlerel").replaceAll("[\\p{Cntrl}]", ""); if(name.length() > 24) name = name.substring(0, 24);
                    sender = new Member(socket, name + "-" + UUID.randomUUID().toString().substring(0, 4), owner); members.put(socket, sender); roster(); return;
                }
                // After hello only "app" and "chat" messages are allowed.
                String type = message.getString("type"); if(!type.equals("app") && !type.equals("chat")) throw new Exception("message_type");
                JSONObject envelope = json("type", type, "from", json("id", sender.id, "name", sender.name), "timestamp", System.currentTimeMillis());
                // Chat text is cut to 500 characters and sent to every member, the sender
                // included.
                if(type.equals("chat")) { envelope.put("text", message.optString("text").substring(0, Math.min(500, message.optString("text").length()))); for(Member member : members.values()) sendBounded(member.ws, envelope.toString()); return; }
                JSONObject payload = message.getJSONObject("payload"); String payloadType = payload.getString("type");
                // These payload types come only from the host.
                if(Arrays.asList("state-sync", "start-game", "map-offer", "map-chunk", "host-handover").contains(payloadType) && !sender.host) throw new Exception("host_required");
                // A state sync must name its own sender as hostPeerId.
                if(payloadType.equals("state-sync") && !sender.id.equals(payload.getJSONObject("state").optString("hostPeerId"))) throw new Exception("host_identity");
                if(payloadType.equals("ready")) sender.ready = payload.optBoolean("ready");
                if(payloadType.equals("start-game")) {
                    // Starting needs at least two members, every non-host ready and no game
                    // already running.
                    if(playing || members.size() < 2 || members.values().stream().anyMatch(member -> !member.host && !member.ready)) throw new Exception("not_ready");
                    JSONArray descriptors = payload.getJSONObject("descriptor").getJSONArray("humanAssignments"); Set<String> descriptorIds = new HashSet<>();
                    for(int index = 0; index < descriptors.length(); index++) descriptorIds.add(descriptors.getJSONObject(index).getString("peerId"));
                    Set<String> rosterIds = new HashSet<>(); for(Member member : members.values()) rosterIds.add(member.id);
                    // The length check catches duplicates that set equality misses: three
                    // assignments naming two members give 3 against 2 and are refused.
                    if(descriptors.length() != rosterIds.size() || !descriptorIds.equals(rosterIds)) throw new Exception("assignments");
                    // The roster goes out with phase "playing" before the start payload itself is
                    // forwarded.
                    playing = true; roster();
                }
                // Payloads whose type starts with "lan-game-" must carry the sender's own id as
                // fromPeerId.
                if(payloadType.startsWith("lan-game-") && !sender.id.equals(payload.optString("fromPeerId"))) throw new Exception("sender_identity");
                envelope.put("payload", payload);
                // Forwarded to every member except the sender and excludedPeerId, and only to the
                // "to" member when that field is present.
                for(Member member : members.values()) if(member != sender && !member.id.equals(message.optString("excludedPeerId")) && (!message.has("to") || member.id.equals(message.optString("to")))) sendBounded(member.ws, envelope.toString());
            } catch(Exception refused) { sendBounded(socket, json("type", "error", "code", refused.getMessage()).toString()); socket.close(1008, "protocol"); }
        }
        /**
         * Binary frames are refused; the protocol is JSON text only.
         */
        @Override public void onMessage(WebSocket socket, ByteBuffer bytes) { socket.close(1008, "json_required"); }
        @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            // The selector thread holds the socket's lock here, while onMessage holds the room lock
            // and closes sockets; taking the room lock on this thread would deadlock the two.
            try { deadlines.execute(() -> left(socket)); } catch (RejectedExecutionException closed) {}
        }
        private synchronized void left(WebSocket socket) {
            Member leaving = members.remove(socket);
            // When the host leaves, playing blocks new hellos, guests are closed and the map is
            // cleared, so their later close events find no member and only rebuild an empty
            // roster.
            if(leaving != null && leaving.host) { playing = true; discovery.stopAdvertising(); for(Member member : members.values()) member.ws.close(1000, "host_left"); members.clear(); }
            else roster();
        }
        synchronized void roster() {
            JSONArray result = new JSONArray(); for(Member member : members.values()) result.put(json("id", member.id, "name", member.name, "host", member.host, "ready", member.ready));
            // Every member gets the same list but its own selfId and host flag.
            for(Member member : members.values()) sendBounded(member.ws, json("type", "snapshot", "code", code, "capacity", capacity, "members", result, "selfId", member.id, "host", member.host, "phase", playing ? "playing" : "lobby").toString());
        }
        /**
         * Counts the start latch down so hostRoom stops waiting and throws the stored failure.
         */
        @Override public void onError(WebSocket socket, Exception problem) { failure = problem; started.countDown(); }
    }
}

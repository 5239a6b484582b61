/*
 * Advertises this device as a LAN game host over DNS-SD and scans for other hosts, returning them
 * as a JSON array of name and invite pairs. All mutable state is touched only in tasks on the main
 * looper: public methods post work, and NSD callbacks post back. A scan queues found services and
 * resolves them one at a time. It ends after 8 seconds, on discovery failure, when a new scan
 * starts, or on close, and its completion then receives what was collected. scanGeneration rises
 * on every start and finish, so callbacks from an older scan become no-ops.
 */
package com.torlerel.redalert2;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LanDiscovery {
  private static final String TYPE = "_mobsikra2._tcp.";
  private final NsdManager nsd;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by service name in insertion order, so results follow resolution order and a re-resolved
   * name replaces its entry.
   */
  private final Map<String, JSONObject> found = new LinkedHashMap<>();
  /**
   * Services waiting for resolution. resolving is true while one request is in flight, so requests
   * run strictly one after another.
   */
  private final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
  private NsdManager.RegistrationListener registration;
  private NsdManager.DiscoveryListener discovery;
  private Consumer<JSONArray> completion;
  private boolean resolving;
  private boolean closed;
  private int scanGeneration;

  LanDiscovery(Context context) {
    nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
  }

  /**
   * Replaces any current registration. key is published as a TXT attribute and becomes the last
   * part of the invite that scanners build.
   */
  void advertise(int port, String key, String name) {
    main.post(() -> {
      if (closed) return;
      unregister();
      NsdServiceInfo service = new NsdServiceInfo();
      service.setServiceName("Torlerel-RA2-" + name);
      service.setServiceType(TYPE);
      service.setPort(port);
      service.setAttribute("key", key);
      // resolveNext offers only hosts with this same compat value.
      service.setAttribute("compat", NetworkBridge.COMPAT);
      registration = new NsdManager.RegistrationListener() {
        public void onServiceRegistered(NsdServiceInfo info) {}
        public void onRegistrationFailed(NsdServiceInfo info, int error) {}
        public void onServiceUnregistered(NsdServiceInfo info) {}
        public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
      };
      // A failed registration is dropped so that unregister skips it.
      try { nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration); }
      catch (Exception ignored) { registration = null; }
    });
  }

  void scan(Consumer<JSONArray> done) {
    main.post(() -> {
      // Ending the previous scan first hands its partial results to its own completion.
      finishScan();
      // After close, callers still get an empty array instead of no answer.
      if (closed) { done.accept(new JSONArray()); return; }
      completion = done;
      found.clear();
      queue.clear();
      int generation = ++scanGeneration;
      discovery = new NsdManager.DiscoveryListener() {
        public void onStartDiscoveryFailed(String type, int error) {
          main.post(() -> { if (generation == scanGeneration) finishScan(); });
        }
        public void onStopDiscoveryFailed(String type, int error) {}
        public void onDiscoveryStarted(String type) {}
        public void onDiscoveryStopped(String type) {}
        public void onServiceLost(NsdServiceInfo service) {
          main.post(() -> { if (generation == scanGeneration) found.remove(service.getServiceName()); });
        }
        public void onServiceFound(NsdServiceInfo service) {
          main.post(() -> {
            if (generation != scanGeneration || !service.getServiceType().equals(TYPE)) return;
            // At most 32 queued or found hosts bound the work a busy network can cause.
            if (queue.size() < 32 && found.size() < 32) {
              queue.add(service);
              resolveNext(generation);
            }
          });
        }
      };
      try {
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        // The generation check stops an earlier scan's 8-second timer from ending a later scan.
        main.postDelayed(() -> { if (generation == scanGeneration) finishScan(); }, 8000);
      } catch (Exception ignored) { finishScan(); }
    });
  }

  private void resolveNext(int generation) {
    if (resolving || queue.isEmpty() || generation != scanGeneration) return;
    resolving = true;
    NsdServiceInfo service = queue.remove();
    try {
      nsd.resolveService(service, new NsdManager.ResolveListener() {
        public void onResolveFailed(NsdServiceInfo info, int error) {
          main.post(() -> { resolving = false; resolveNext(scanGeneration); });
        }
        public void onServiceResolved(NsdServiceInfo info) {
          main.post(() -> {
            resolving = false;
            if (generation == scanGeneration) {
              try {
                Map<String, byte[]> attributes = info.getAttributes();
                String compatibility = new String(attributes.getOrDefault("compat", new byte[0]), StandardCharsets.UTF_8);
                String key = new String(attributes.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
                List<InetAddress> addresses = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? info.getHostAddresses()
                    : Collections.singletonList(info.getHost());
                for (InetAddress address : addresses) {
                  if (!(address instanceof Inet4Address)) continue;
                  String invite = address.getHostAddress() + ":" + info.getPort() + "/" + key;
                  // Несовместимые при обнаружении не предлагаем.
                  if (NetworkBridge.COMPAT.equals(compatibility)
                      && EntryInvitation.validLan(invite)) {
                    found.put(info.getServiceName(), new JSONObject()
                        .put("name", info.getServiceName())
                        .put("invite", invite));
                    break;
                  }
                }
              } catch (Exception ignored) {}
            }
            // Resolution moves on with whichever scan is current, whether or not this result was
            // kept.
            resolveNext(scanGeneration);
          });
        }
      });
    } catch (Exception ignored) { resolving = false; resolveNext(generation); }
  }

  private void finishScan() {
    // Bumping the generation turns this scan's pending timer and NSD callbacks into no-ops.
    ++scanGeneration;
    queue.clear();
    if (discovery != null) {
      try { nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
    }
    discovery = null;
    Consumer<JSONArray> done = completion;
    completion = null;
    // completion is cleared before the call, so each scan reports once.
    if (done != null) done.accept(new JSONArray(found.values()));
  }

  void stopAdvertising() { main.post(this::unregister); }
  private void unregister() {
    if (registration != null) try { nsd.unregisterService(registration); } catch (Exception ignored) {}
    registration = null;
  }

  /**
   * Removes every task still pending on this handler, including scan timers and queued NSD
   * results. Calls made later post tasks that see closed and do nothing, except that scan still
   * reports an empty array.
   */
  void close() {
    main.post(() -> {
      closed = true;
      finishScan();
      unregister();
      main.removeCallbacksAndMessages(null);
    });
  }
}

/*
 * Turns an incoming deep-link intent into a JSON command for joining an internet or Wi-Fi game, or
 * returns an empty string when the link does not qualify. read checks the URI shape, takes the
 * ticket or invite from the fragment or else from an intent extra, and hands LAN invite checks to
 * validLan.
 */
package com.torlerel.redalert2;

import android.content.Intent;
import android.net.Uri;

import java.net.URI;

import org.json.JSONObject;

public final class EntryInvitation {
    public static String read(Intent intent) {
        if (intent == null) {
            return "";
        }
        Uri uri = intent.getData();
        // Links with a port, user info or query are rejected, so only host and fragment carry
        // meaning.
        if (uri == null
            || !"ra2mobsik".equals(uri.getScheme())
            || uri.getPort() != -1
            || uri.getUserInfo() != null
            || uri.getQuery() != null) {
            return "";
        }
        try {
            String route = uri.getHost();
            String ticket = uri.getFragment();
            if ("enter".equals(route) && ticket == null) {
                ticket = intent.getStringExtra("entry_token");
            }
            // A ticket is "R2" plus 20 uppercase hex digits; lowercase hex fails.
            if ("enter".equals(route) && ticket != null && ticket.matches("R2[A-F0-9]{20}")) {
                return new JSONObject().put("method", "joinInternet").put("body", new JSONObject().put("ticket", ticket)).toString();
            }
            String invite = uri.getFragment();
            if ("wifi".equals(route) && invite == null) {
                invite = intent.getStringExtra("lan_invite");
            }
            if ("wifi".equals(route) && validLan(invite)) {
                return new JSONObject().put("method", "joinLan").put("body", new JSONObject().put("invite", invite)).toString();
            }
        } catch (Exception ignored) {
            // Any JSON failure yields the empty result.
            return "";
        }
        return "";
    }

    public static boolean validLan(String invite) {
        if (invite == null || !invite.matches("[0-9.]+:[0-9]{1,5}/[a-f0-9]{32}")) {
            return false;
        }
        try {
            URI target = new URI("ws://" + invite.split("/")[0]);
            String[] octets = target.getHost().split("\\.");
            if (octets.length != 4) {
                return false;
            }
            int[] values = new int[4];
            for (int i = 0; i < 4; i++) {
                int value = Integer.parseInt(octets[i]);
                values[i] = value;
                // Leading zeros fail here: "010" parses to 10 but prints back as "10".
                if (value > 255 || !Integer.toString(value).equals(octets[i])) {
                    return false;
                }
            }
            // Only 10.x, 172.16–31.x and 192.168.x pass; a last octet of 0 or 255 fails, as does a
            // port outside 1024–65535, which the five-digit pattern alone allows.
            boolean privateIpv4 = values[0] == 10
                || values[0] == 172 && values[1] >= 16 && values[1] <= 31
                || values[0] == 192 && values[1] == 168;
            return privateIpv4
                && values[3] != 0
                && values[3] != 255
                && target.getPort() >= 1024
                && target.getPort() <= 65535;
        } catch (Exception ignored) {
            return false;
        }
    }

}

/*
 * Checks an Ed25519-signed JSON envelope holding "sig" and "payload" against a Base64 public key,
 * then reads the signed payload's version, expiry and list of line URLs. Each failed check throws
 * IllegalArgumentException with a short code, and JSON or date parse errors pass through. The
 * result is a list of bare https origins, lowercased and deduplicated in their original order.
 * verify is a shortcut that returns only that list.
 */
package com.ralderen.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

final class ManifestVerifier {
    static final class Manifest {
        final long version;
        final String payload;
        final List<String> lines;
        Manifest(long version, String payload, List<String> lines) {
            this.version = version; this.payload = payload; this.lines = lines;
        }
    }

    static List<String> verify(String envelopeJson, String trustRoot, long nowMs) throws Exception {
        return read(envelopeJson, trustRoot, nowMs).lines;
    }

    /**
     * The signature is checked over the exact UTF-8 bytes of the payload string before any payload
     * field is read, and the payload is then parsed from that same string.
     */
    static Manifest read(String envelopeJson, String trustRoot, long nowMs) throws Exception {
        JSONObject envelope = new JSONObject(envelopeJson);
        byte[] key = Base64.getDecoder().decode(trustRoot);
        byte[] sig = Base64.getDecoder().decode(envelope.getString("sig"));
        byte[] payloadBytes = envelope.getString("payload").getBytes(StandardCharsets.UTF_8);
        // The key must be 32 bytes and the signature 64 bytes before verification is attempted.
        if (key.length != Ed25519.PUBLIC_KEY_SIZE || sig.length != Ed25519.SIGNATURE_SIZE
                || !Ed25519.verify(sig, 0, key, 0, payloadBytes, 0, payloadBytes.length)) {
            throw new IllegalArgumentException("SIGNATURE");
        }
        JSONObject payload = new JSONObject(envelope.getString("payload"));
        long version = payload.getLong("version");
        if (version < 1) throw new IllegalArgumentException("VERSION");
        // An expiry equal to nowMs already counts as expired.
        if (OffsetDateTime.parse(payload.getString("expires_at")).toInstant().toEpochMilli() <= nowMs)
            throw new IllegalArgumentException("EXPIRED");
        JSONArray array = payload.getJSONArray("lines");
        // The limit of 1 to 12 counts raw entries, before duplicates are removed.
        if (array.length() == 0 || array.length() > 12) throw new IllegalArgumentException("LINES");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            URI uri = new URI(array.getJSONObject(i).getString("base_url"));
            // Only an https URL with a host and no user info, query, fragment, explicit port or
            // path other than "/" is accepted.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPort() != -1 || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath())))
                throw new IllegalArgumentException("URL");
            // The host is lowercased and any trailing slash is dropped, so entries differing only
            // in case or in that slash collapse to one origin.
            String normalized = "https://" + uri.getHost().toLowerCase(Locale.ROOT);
            if (!lines.contains(normalized)) lines.add(normalized);
        }
        return new Manifest(version, envelope.getString("payload"), lines);
    }

}

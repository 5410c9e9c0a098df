// Stand-in for the Apache Commons Id UUID class (org.apache.commons.id.uuid.UUID; no registry serves
// Commons Id): only the members this app calls, written from its callers. Name-based UUIDs are the
// RFC 4122 version-5 (SHA-1) ones: the namespace's 16 bytes followed by the name in UTF-8.
package org.apache.commons.id.uuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UUID {

    // The only name-based encoding the app asks for.
    private static final String SHA1_ENCODING = "SHA1";

    private final java.util.UUID value;

    /** Parses the canonical 8-4-4-4-12 hex form; throws IllegalArgumentException otherwise. */
    public UUID(String uuidString) {
        this(java.util.UUID.fromString(uuidString));
    }

    private UUID(java.util.UUID value) {
        this.value = value;
    }

    /** Returns the name-based UUID of {@code name} in the {@code namespace}, version 5 for "SHA1". */
    public static UUID nameUUIDFromString(String name, UUID namespace, String encoding) {
        // Only "SHA1" is accepted here, and anything else throws IllegalArgumentException; Commons
        // Id also accepts "MD5" and gives a version-3 UUID for it.
        if (!SHA1_ENCODING.equals(encoding)) {
            throw new IllegalArgumentException("Unsupported name-based UUID encoding: " + encoding);
        }
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            ByteBuffer ns = ByteBuffer.allocate(16);
            ns.putLong(namespace.value.getMostSignificantBits());
            ns.putLong(namespace.value.getLeastSignificantBits());
            digest.update(ns.array());
            hash = digest.digest(name.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);   // version 5
        hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);   // IETF variant
        ByteBuffer bits = ByteBuffer.wrap(hash, 0, 16);
        return new UUID(new java.util.UUID(bits.getLong(), bits.getLong()));
    }

    /** The canonical lower-case form, without a "urn:uuid:" prefix. */
    @Override
    public String toString() {
        return value.toString();
    }
}

/*
 * Uses the basic decoder, which rejects malformed input with IllegalArgumentException.
 */
package BraroTix;

import java.util.Base64;

/**
 * Base64 decoding of byte arrays.
 */
public class Base64Codec {
    public static byte[] decode(byte[] data) {
        return Base64.getDecoder().decode(data);
    }
}

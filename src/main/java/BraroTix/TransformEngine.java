/*
 * Wraps one javax.crypto Mac. Calls go in this order: construct with an algorithm name, call init
 * with a key, feed bytes through update, then finish, after which getResult returns the digest.
 * Creation and key errors surface as ProcessingException.
 */
package BraroTix;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed transform over the javax.crypto MAC its schema names, such as HmacSHA256.
 */
public class TransformEngine {
    private final Mac mac;
    /**
     * Stays empty until finish runs, so getResult before any finish gives zero bytes.
     */
    private byte[] result = new byte[0];

    public TransformEngine(String schema) throws ProcessingException {
        try {
            mac = Mac.getInstance(schema);
        } catch (GeneralSecurityException ex) {
            throw new ProcessingException(ex);
        }
    }

    public void init(byte[] key) throws ProcessingException {
        try {
            // The key spec reuses the Mac's own algorithm name; SecretKeySpec signals a rejected
            // key with IllegalArgumentException, hence the second catch.
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new ProcessingException(ex);
        }
    }

    public void reset() {
        mac.reset();
    }

    /**
     * Feeds the bytes; nothing is written to output.
     */
    public void update(byte[] data, int offset, int length, byte[] output, int outputOffset) {
        mac.update(data, offset, length);
    }

    /**
     * Feeds the last bytes and completes the result.
     */
    public void finish(byte[] data, int offset, int length) {
        mac.update(data, offset, length);
        result = mac.doFinal();
    }

    public byte[] getResult() {
        return result;
    }
}

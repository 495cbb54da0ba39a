package BraroTix;

import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes a keyed MAC over the bytes fed to it; algorithm 13 is HMAC-SHA256.
 */
public class MacCalculator {
    private boolean encodeOutput;
    private String algorithm;
    private Mac mac;
    private byte[] result;

    /**
     * With encodeOutput, the result is the MAC's Base64 text instead of its bytes.
     */
    public void setEncodeOutput(boolean encodeOutput) {
        this.encodeOutput = encodeOutput;
    }

    public void setAlgorithm(int algorithm) throws ProviderException {
        if (algorithm != 13) {
            throw Errors.create("500", "Unsupported MAC algorithm: {0}", algorithm);
        }
        this.algorithm = "HmacSHA256";
    }

    public void setKey(byte[] key) throws ProviderException {
        try {
            mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw Errors.create("500", "Invalid MAC key: {0}", Utils.errorMessage(ex));
        }
    }

    public void update(byte[] data) {
        mac.update(data);
    }

    public void finish() {
        byte[] digest = mac.doFinal();
        result = encodeOutput ? Base64.getEncoder().encode(digest) : digest;
    }

    public byte[] getResult() {
        return result;
    }
}

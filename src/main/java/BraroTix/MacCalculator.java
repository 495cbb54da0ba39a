/*
 * Computes an HMAC-SHA256 through a TransformEngine, either as raw bytes or as Base64 text. Calls
 * must come in order: setAlgorithm first, then setKey, which builds the engine from the chosen
 * algorithm name, then any number of update calls, then finish. getResult gives the MAC only after
 * finish.
 */
package BraroTix;

import java.util.Base64;

/**
 * Computes a keyed MAC over the bytes fed to it; algorithm 13 is HMAC-SHA256.
 */
public class MacCalculator {
    private boolean encodeOutput;
    private String algorithm;
    private TransformEngine engine;
    private byte[] result;

    /**
     * With encodeOutput, the result is the MAC's Base64 text instead of its bytes.
     */
    public void setEncodeOutput(boolean encodeOutput) {
        this.encodeOutput = encodeOutput;
    }

    public void setAlgorithm(int algorithm) throws ProviderException {
        // Only code 13 is accepted; any other code throws before the algorithm name is set.
        if (algorithm != 13) {
            throw Errors.create("500", "Unsupported MAC algorithm: {0}", algorithm);
        }
        this.algorithm = "HmacSHA256";
    }

    public void setKey(byte[] key) throws ProviderException {
        try {
            // Each call makes a new engine, so setting a key also discards any data fed to the
            // engine it replaces.
            engine = new TransformEngine(algorithm);
            engine.init(key);
        } catch (ProcessingException ex) {
            throw Errors.create("500", "Invalid MAC key: {0}", ex.getMessage());
        }
    }

    public void update(byte[] data) {
        engine.update(data, 0, data.length, null, 0);
    }

    public void finish() {
        // An empty final block closes the engine. The result is set only here, so getResult is
        // null until finish runs.
        engine.finish(new byte[0], 0, 0);
        result = encodeOutput ? Base64.getEncoder().encode(engine.getResult()) : engine.getResult();
    }

    public byte[] getResult() {
        return result;
    }
}

/*
 * Streams bytes through a TransformEngine built for the given schema. begin sets the engine up,
 * and write feeds it chunks until the one flagged last, whose call stores the engine's result. end
 * resets the engine.
 */
package BraroTix;

public class JsonByteWriter implements ByteProcessor {
    /**
     * Stays empty until a write with last set has run.
     */
    private byte[] output = new byte[0];
    private TransformEngine encoder;

    @Override
    public void begin(String schema, byte[] buffer) throws ProcessingException {
        this.encoder = new TransformEngine(schema);
        this.encoder.init(buffer);
        this.encoder.reset();
    }

    @Override
    public void write(byte[] buffer, boolean last) throws ProcessingException {
        if (last) {
            this.encoder.finish(buffer, 0, buffer.length);
            this.output = this.encoder.getResult();
        } else {
            this.encoder.update(buffer, 0, buffer.length, null, 0);
        }
    }

    @Override
    public void end() throws ProcessingException {
        this.encoder.reset();
    }

    @Override
    public byte[] getOutput() {
        return this.output;
    }
}

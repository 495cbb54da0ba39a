/*
 * Collects bytes and can turn everything written so far into one tagged element, which is then
 * written into an outer buffer.
 */
package BraroTix;

import java.io.ByteArrayOutputStream;

/**
 * Bytes being encoded.
 */
public class EncodingBuffer {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(byte[] data) {
        bytes.writeBytes(data);
    }

    /**
     * Makes the content one element: the tag, the DER length, then the content.
     */
    public void wrap(int tag) {
        byte[] content = bytes.toByteArray();
        bytes = new ByteArrayOutputStream();
        bytes.write(tag);
        if (content.length < 128) {
            bytes.write(content.length);
        } else {
            // Works out how many bytes the length needs: (39 - leading zeros) / 8 rounds the bit
            // length up to whole bytes. For 200, with 24 leading zeros, this gives 1, so the
            // header is 0x81 0xC8.
            int count = (39 - Integer.numberOfLeadingZeros(content.length)) / 8;
            bytes.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits, so each shift emits one byte, most
                // significant first.
                bytes.write(content.length >>> (8 * i));
            }
        }
        bytes.writeBytes(content);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}

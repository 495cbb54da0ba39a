/*
 * Reads and writes one tag-length-content element. decode checks the tag and reads a short or
 * long-form length, then hands off to readBlockEnd, which subclasses replace to read nested
 * elements. finishDecode sets complete. encodeTo wraps value with the tag in a fresh
 * EncodingBuffer and appends the result to the stream.
 */
package BraroTix;

import java.util.Arrays;

/**
 * One DER element: tag, length and content. By itself it holds a byte value; elements made of
 * other elements override encodeTo and readBlockEnd.
 */
public class EncodedElement {
    public int tag;
    /**
     * True once decode has read the whole element.
     */
    public boolean complete;
    public byte[] value = new byte[0];
    /**
     * The content length decode read.
     */
    protected int length;

    public void encodeTo(EncodingBuffer stream) throws EncodingException {
        EncodingBuffer target = new EncodingBuffer();
        target.write(value);
        target.wrap(tag);
        stream.write(target.toByteArray());
    }

    /**
     * Reads the tag and length at index and the content through readBlockEnd. It gives the
     * position reached; on cut data, or another tag, complete stays false.
     */
    public int decode(byte[] data, int index) {
        complete = false;
        // The tag and first length byte need two bytes; with fewer, or with a different tag,
        // nothing is consumed.
        int pos = index + 2;
        if (pos > data.length || (data[index] & 0xFF) != tag) {
            return index;
        }
        length = data[index + 1] & 0xFF;
        // Above 127, the low seven bits count the length bytes that follow, big-endian; for
        // example, 0x82 0x01 0x2C gives 300.
        if (length > 127) {
            int count = length - 128;
            if (pos + count > data.length) {
                return index;
            }
            for (length = 0; count > 0; count--) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        }
        return readBlockEnd(data, pos);
    }

    protected int readBlockEnd(byte[] data, int index) {
        // When the content is cut short, this returns the content's start, not the element's
        // start, and complete stays false.
        if (index + length > data.length) {
            return index;
        }
        // value gets a copy of the content bytes.
        value = Arrays.copyOfRange(data, index, index + length);
        return finishDecode(data, index + length);
    }

    /**
     * Marks the element read and gives the position after it.
     */
    protected int finishDecode(byte[] data, int index) {
        complete = true;
        return index;
    }
}

/*
 * Unit tests for four small helpers. They cover ReplaceFunction's argument rules, how
 * ChainedProcessor passes one processor's result columns to the next, DocumentEncoder's round trip
 * and its stop on truncated input, and JsonByteWriter's HMAC over all written chunks.
 */
package BraroTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class SmallPartsTest {

    @Test
    void replaceFunction() throws Exception {
        ReplaceFunction replace = new ReplaceFunction();
        // Every occurrence is replaced: abcbc with b to - gives a-c-c. A null search argument or
        // an empty source gives null.
        assertEquals("a-c-c", replace.evaluate(null, new Object[] {"abcbc", "b", "-"}));
        assertNull(replace.evaluate(null, new Object[] {"abc", null, "-"}));
        assertNull(replace.evaluate(null, new Object[] {"", "b", "-"}));
        // An empty search string over abc yields the replacement alone.
        assertEquals("-", replace.evaluate(null, new Object[] {"abc", "", "-"}));
        // Two arguments instead of three throw ProviderException.
        assertThrows(ProviderException.class, () -> replace.evaluate(null, new Object[] {"abc", "b"}));
    }

    @Test
    void chainedProcessorHandsEachOutputOn() throws Exception {
        ColumnInfo a = new ColumnInfo("a", null);
        ColumnInfo b = new ColumnInfo("b", null);
        ResultProcessor addB = context -> {
            context.resultColumns = Arrays.copyOf(context.columns, context.columns.length + 1);
            context.resultColumns[context.columns.length] = b;
        };
        ResultProcessor nothing = context -> { };
        ColumnContext context = new ColumnContext(null, new ColumnInfo[] {a});
        // The chain feeds the first processor's resultColumns in as the second's columns, so addB
        // twice gives a, b, b.
        new ChainedProcessor(addB, addB).process(context);
        assertArrayEquals(new ColumnInfo[] {a, b, b}, context.resultColumns);
        // context.columns is still {a} here, and when the second processor writes nothing the
        // first one's result stays.
        new ChainedProcessor(addB, nothing).process(context);
        assertArrayEquals(new ColumnInfo[] {a, b}, context.resultColumns);
        // The resultColumns left by earlier calls does not survive: with neither processor
        // writing, the chain leaves it null.
        new ChainedProcessor(nothing, nothing).process(context);
        assertNull(context.resultColumns);
    }

    @Test
    void documentEncoderRoundTripsAndStopsOnCutData() throws Exception {
        DocumentEncoder encoder = new DocumentEncoder();
        encoder.header.value = new byte[] {1, 2, 3};
        encoder.body.value = new byte[300];
        encoder.body.value[299] = 9;
        EncodingBuffer buffer = new EncodingBuffer();
        encoder.encodeTo(buffer);
        byte[] data = buffer.toByteArray();
        // Only the first 13 bytes are pinned; the total of 313 is those 13 plus the 300 body
        // bytes.
        assertArrayEquals(new byte[] {48, (byte) 0x82, 1, 53, (byte) 0x80, 3, 1, 2, 3, (byte) 0x81, (byte) 0x82, 1, 44},
                Arrays.copyOf(data, 13));
        assertEquals(313, data.length);

        DocumentEncoder decoded = new DocumentEncoder();
        assertEquals(313, decoded.decode(data, 0));
        assertTrue(decoded.complete);
        assertArrayEquals(encoder.header.value, decoded.header.value);
        assertArrayEquals(encoder.body.value, decoded.body.value);

        DocumentEncoder cut = new DocumentEncoder();
        // Cut to 200 bytes, decode returns 13 instead of 313. The header is then complete while
        // the body and the whole message are not.
        assertEquals(13, cut.decode(Arrays.copyOf(data, 200), 0));
        assertFalse(cut.complete);
        assertTrue(cut.header.complete);
        assertFalse(cut.body.complete);
    }

    @Test
    void jsonByteWriterGivesTheMacOfAllWrites() throws Exception {
        byte[] key = "secret".getBytes(StandardCharsets.UTF_8);
        JsonByteWriter writer = new JsonByteWriter();
        // Output stays empty after a non-final write, and the MAC of all chunks appears only after
        // the final write and end().
        writer.begin("HmacSHA256", key);
        writer.write("{\"a\":".getBytes(StandardCharsets.UTF_8), false);
        assertEquals(0, writer.getOutput().length);
        writer.write("1}".getBytes(StandardCharsets.UTF_8), true);
        writer.end();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        assertArrayEquals(mac.doFinal("{\"a\":1}".getBytes(StandardCharsets.UTF_8)), writer.getOutput());
        // An unknown algorithm name makes begin() throw ProcessingException.
        assertThrows(ProcessingException.class, () -> new JsonByteWriter().begin("NoSuchMac", key));
    }
}

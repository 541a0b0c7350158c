/*
 * Checks the GameCanvas two-byte helpers: toBytes writes the high byte first, toShort reads a pair
 * back as a signed value and toUnsignedShort reads it as 0 to 65535.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The two-byte helpers the saved game is written and read with. */
public class BytesTest {

    @Test
    public void signedValuesSurviveARoundTripHighByteFirst() {
        int[] values = {0, 1, 127, 128, 255, 256, 32767, -1, -2, -128, -32768};
        for (int value : values) {
            byte[] bytes = GameCanvas.toBytes(value);
            assertEquals("value " + value, value, GameCanvas.toShort(bytes[0], bytes[1]));
        }
        // -2 is 0xFFFE, so the high byte is -1 and the low byte -2; 256 gives 1 and then 0.
        assertArrayEquals(new byte[] {-1, -2}, GameCanvas.toBytes(-2));
        assertArrayEquals(new byte[] {1, 0}, GameCanvas.toBytes(256));
    }

    @Test
    public void unsignedReadingNeverGoesNegative() {
        // The same two bytes read as 0xFFFE are 65534 unsigned and -2 signed.
        assertEquals(65534, GameCanvas.toUnsignedShort((byte) -1, (byte) -2));
        assertEquals(-2, GameCanvas.toShort((byte) -1, (byte) -2));
        assertEquals(32768, GameCanvas.toUnsignedShort((byte) -128, (byte) 0));
        // 1 * 256 + 44 = 300.
        assertEquals(300, GameCanvas.toUnsignedShort((byte) 1, (byte) 44));
    }
}

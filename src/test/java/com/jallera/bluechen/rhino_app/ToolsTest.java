/*
 * Tests of Tools' conversions between bytes, hex text, ASCII and integers, of its frame checksum
 * and of its decoding of an error bitmap into code strings.
 */
package com.jallera.bluechen.rhino_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallera.bluechen.rhino_app.util.Tools;

import org.junit.Test;

/** The byte, hex and bitmap conversions the protocol rests on. */
public class ToolsTest {

    @Test
    public void hexAndAsciiConversions() {
        assertEquals("AB", Tools.byteToHex((byte) 0xAB));
        // A count of 2 formats only the first two bytes, so the third byte, 0x11, is left out.
        assertEquals("FF0A", Tools.bytesToHex(new byte[]{(byte) 0xFF, 0x0A, 0x11}, 2));
        assertEquals("Hi~", Tools.bytesToASCII(new byte[]{'H', 'i', '~'}));
        assertEquals(255, Tools.convertByteToUnsignedInt((byte) 0xFF));
        assertEquals(0x1234, Tools.fromBytesToInt(new byte[]{0x12, 0x34}));
        assertTrue(Tools.byte_compare("5B", (byte) 0x5B));
        assertFalse(Tools.byte_compare("5B", (byte) 0xA1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aByteAbove127IsNotAscii() {
        Tools.bytesToASCII(new byte[]{'A', (byte) 0x80});
    }

    @Test
    public void checksumIsTheTwosComplementOfTheSumFromTheControlByte() {
        // The sum from index 2 is 1+2+0 = 3, and -3 as a byte is 0xFD; in the next line, 0x08+0x61
        // = 0x69 gives 0x97.
        assertEquals((byte) 0xFD, Tools.checksum(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x01, 0x02, 0x00}));
        assertEquals((byte) 0x97, Tools.checksum(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x08, 0x61, 0x00, 0x00}));
    }

    @Test
    public void fromHexStringReadsItsThreeForms() {
        byte[] expected = {0x0A, (byte) 0xFB};
        assertArrayEquals(expected, Tools.fromHexString("0A-FB"));
        assertArrayEquals(expected, Tools.fromHexString("0A FB"));
        assertArrayEquals(expected, Tools.fromHexString("0AFB"));
        // With an odd length, the lone last digit is dropped.
        assertArrayEquals(new byte[]{0x0A}, Tools.fromHexString("0AF"));
    }

    @Test
    public void anErrorBitmapDecodesToItsCodes() {
        // Per these expectations, bit b of 16-bit word w sits at codes[w][b+1] as the hex of
        // (w+1)*0x10+b: 0x0009 sets bits 0 and 3, and 0x8000 sets bit 15.
        String[][] codes = Tools.decodeByteToStringArray("0009" + "0000" + "8000");
        assertEquals("10", codes[0][1]);
        assertEquals("13", codes[0][4]);
        assertEquals("3f", codes[2][16]);
        assertEquals("3f", Tools.decodeStringArray(codes));
        assertEquals("00", Tools.decodeStringArray(Tools.decodeByteToStringArray("00000000")));
    }
}

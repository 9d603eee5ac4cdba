/*
 * Static helpers convert between byte arrays, hex text, ASCII text and ints, and compute a
 * one-byte frame checksum. The hex helpers all index the same digit table with a 4-bit value, and
 * checksum, fromBytesToInt and byte_compare reuse the hex converters or hex parsing instead of
 * doing their own arithmetic. decodeByteToStringArray turns 4-hex-digit groups into a grid of
 * bit-position codes, and decodeStringArray reduces such a grid to one code. No state is kept
 * between calls.
 */
package com.jallera.bluechen.rhino_app.util;

import java.util.List;

public class Tools {

    /**
     * Indexed by a value from 0 to 15 to get its upper-case hex digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes the char with the same code; any negative byte (0x80 to 0xFF) throws
     * IllegalArgumentException, so no partial string is returned.
     */
    public static String bytesToASCII(byte[] Data) {

        StringBuilder _Sb = new StringBuilder(Data.length);

        for(int i=0;i<Data.length;i++)
        {
            if(Data[i] < 0) {
                // The ASCII Table only goes up to 127.
                throw new IllegalArgumentException();

            }
            _Sb.append((char)Data[i]);

        }
        return _Sb.toString();
    }


    public static String byteToHex( byte m ){

        char[] hexChar = new char[2];

        // Masking turns the signed byte into 0..255 so the shift never yields a negative index;
        // for example, (byte)0xA5 is -91, masks to 165, and gives 'A' from 165>>>4=10 and '5' from
        // 165&0x0F.
        int v = m & 0xFF;
        hexChar[0] = hexArray[v >>> 4];
        hexChar[1] = hexArray[v & 0x0F];

        return new String(hexChar);
    }


    public static String bytesToHex(byte[] bytes){
        return bytesToHex(bytes,bytes.length);
    }


    /**
     * Converts only the first len bytes, two digits each; len 0 gives "", and a len larger than
     * the array throws ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int len){

        char[] hexChars = new char[len * 2];

        for ( int j = 0; j < len; j++ ) {

            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }


        return new String(hexChars);
    }


    /**
     * A dash separator wins over a space; with neither, the text is cut into two-character pairs
     * and an odd last character is dropped, so "0A-FF" and "0AFF" both give {0x0A, -1}.
     */
    public static final byte[] fromHexString(String source) {

        String[] split;
        if(source.indexOf("-") != -1){
            split = source.split("-");
        }else if(source.indexOf(" ") != -1){
            split = source.split(" ");
        }else{
            split = new String[source.length()/2];
            for(int i = 0; i < split.length; i++){
                split[i] = source.substring(i * 2, (i+1) * 2);
            }
        }

        byte[] array = new byte[split.length];

        int index = 0;

        for(String s : split)
            array[index++] = Integer.decode("0x"+s).byteValue();

        return array;
    }


    /**
     * Reads the bytes big-endian through hex text, so {0x01,0x02} gives "0102" and then 258; an
     * empty array, or any value above 7FFFFFFF, makes parseInt throw NumberFormatException.
     */
    public static final int fromBytesToInt(byte[] source) {
        return Integer.parseInt(bytesToHex(source),16);
    }


    public static byte HexString(String source)
    {
        return Integer.decode("0x"+source).byteValue();
    }


    /**
     * Arrays of three bytes or fewer add nothing, so the result is 0.
     */
    public static byte checksum(byte[] receiveBuffer)
    {
        byte sumNew = 0x00;
        // Sum from the third byte up to, but not including, the last byte
        for(int counter = 2; counter < receiveBuffer.length - 1; counter++) {
            sumNew += receiveBuffer[counter];
        }
        // Negating the byte sum makes sum plus result wrap to 0; for example, summed bytes 0x10
        // and 0x20 give 0x30, and ~0x30+1 masked gives 0xD0, because 0x30+0xD0 = 0x100. The hex
        // round trip returns that same byte.
        return HexString(byteToHex((byte) ((0xFF & (~sumNew+1)))));//byte check sum 算法
    }


    public static boolean byte_compare(String source, byte target)
    {
        // Only the low 8 bits are compared, so "FF" matches (byte)-1; text that is not hex throws
        // NumberFormatException.
        byte source_byte = (byte)(Integer.parseInt(source,16) & 0xFF);

        if ( source_byte == target ){
            return true; //same
        }
        return false;

    }


    public static void print(List<Byte> bytelist)

    {

        for (int i = 0; i < bytelist.size(); i++) {

        }
    }

    public static void print(String bytelist)

    {

    }


    public static void print(char bytelist)

    {

    }


    public static void print(int str)

    {

    }


    public static void print(int[] str)

    {
        for (int i = 0; i < str.length; i++) {
        }

    }


    public static void print(String[] str)

    {

        for (int i = 0; i < str.length; i++) {

        }

    }


    public static void print(byte[] str) {

        for (int i = 0; i < str.length; i++) {

        }

    }


    public static void print(String[][] str) {

        for (int i = 0; i < str.length; i++) {
            for (int j = 0; j < str.length; j++) {

                if (str[i][j] != null) {

                }

            }

        }

    }


    public static String[][] decodeByteToStringArray(String SourceString) {

        int INIT = 0;
        int END = 4;
        // Characters beyond the last full group of four are ignored; more than 30 groups overflow
        // the 30-row grid and throw ArrayIndexOutOfBoundsException.
        int NodeSum = SourceString.length() / 4; //4 char hex format by a node.

        String[] NodeHexData = new String[NodeSum];
        int[] NodeHex2Dec1 = new int[NodeSum];
        int[] NodeValue = new int[NodeSum];

        int[][] NodeSource = new int[30][30];
        String[][] StringNodeSource = new String[30][30];

        for (int i = 0; i < NodeSum; i++) {

            NodeHexData[i] = SourceString.substring(INIT, END);
            INIT += 4;
            END += 4;
            // The node number (i+1) goes in the high nibble of every code for this row.
            NodeHex2Dec1[i] = (i + 1) << 4;

            NodeValue[i] = Integer.parseInt(NodeHexData[i], 16);

            NodeHexData[i] = Integer.toBinaryString(NodeValue[i]);

            char[] c = NodeHexData[i].toCharArray();

            // Walking from the last binary digit makes length-j the 1-based bit position; for
            // "0005", binary "101" puts "10" at [0][1] and "12" at [0][3].
            for (int j = NodeHexData[i].length() - 1; j >= 0; j--) {
                if (c[j] == '1') {
                    NodeSource[i][NodeHexData[i].length() - j] = (NodeHex2Dec1[i] | ((NodeHexData[i].length() - j) - 1));
                    StringNodeSource[i][NodeHexData[i].length() - j] = Integer.toHexString(NodeSource[i][NodeHexData[i].length() - j]);
                    print(StringNodeSource[i][NodeHexData[i].length() - j]);
                }
            }
        }
        return StringNodeSource;

    }


    /**
     * Scans row by row and keeps the last non-null entry, so the grid from "0005" gives "12"; a
     * grid with no entries gives "00".
     */
    public static String decodeStringArray(String[][] StringData) {

        String printString = "";

        for (int i = 0; i < StringData.length; i++) {
            for (int j = 0; j < StringData.length; j++) {

                if (StringData[i][j] != null) {

                    printString = (StringData[i][j]);
                }
            }
        }
        if(printString == ""){
            printString = "00";
        }

        return printString;
    }


    public static int convertByteToUnsignedInt( byte value ) {
        // For example, (byte)0xF0 is -16 and becomes 240.
        return value & 0x000000FF;
    }

}

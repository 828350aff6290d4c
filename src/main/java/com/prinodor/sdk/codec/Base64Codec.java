/*
 * Converts bytes to standard Base64 text using '+', '/' and '=' padding, and converts such text
 * back to bytes. The static block fills both lookup tables once; encode reads encodeTable, decode
 * reads decodeTable, and no other state is kept.
 */
package com.prinodor.sdk.codec;

public final class Base64Codec {

    private static final char[] encodeTable = new char[64];
    /**
     * Indexed by character code. -1 marks characters outside the alphabet, and '=' maps to 0 so
     * that padding adds only zero bits.
     */
    private static final byte[] decodeTable = new byte[256];

    static {

        for (int i = 0; i < 26; ++i) {
            encodeTable[i] = (char) ('A' + i);
        }
        for (int i = 26, j = 0; i < 52; ++i, ++j) {
            encodeTable[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i < 62; ++i, ++j) {
            encodeTable[i] = (char) ('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';

        for (int i = 0; i < 256; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        decodeTable['='] = 0;
    }

    public static String encode(byte[] data) {
        // Four characters for each started three-byte group; for example, 4 bytes give (4+2)/3*4 =
        // 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);

        int i = 0;
        // Handles only full three-byte groups. The bound data.length - 2 stops before a tail of
        // one or two bytes, and it is negative for empty input, so nothing is written.
        for (; i < data.length - 2; i += 3) {
            int val = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            sb.append(encodeTable[(val >> 18) & 0x3F]);
            sb.append(encodeTable[(val >> 12) & 0x3F]);
            sb.append(encodeTable[(val >> 6) & 0x3F]);
            sb.append(encodeTable[val & 0x3F]);
        }

        // Tail example: bytes 0x4D 0x61 give val 0x4D6100 and sextets 19, 22, 4, so the output is
        // "TWE=". A single byte yields two characters followed by "==".
        if (i < data.length) {
            int val = (data[i] & 0xFF) << 16;
            // No mask is needed here: val is below 2^24, so shifting by 18 leaves at most 63.
            sb.append(encodeTable[val >> 18]);
            if (i + 1 < data.length) {
                val |= (data[i + 1] & 0xFF) << 8;
                sb.append(encodeTable[(val >> 12) & 0x3F]);
                sb.append(encodeTable[(val >> 6) & 0x3F]);
            } else {
                sb.append(encodeTable[(val >> 12) & 0x3F]);
                sb.append('=');
            }
            sb.append('=');
        }

        return sb.toString();
    }

    public static byte[] decode(String data) {
        int padding = 0;
        int idx = data.length() - 1;
        // Counts trailing '=' characters. The input must be non-empty and a whole number of
        // four-character groups.
        while (data.charAt(idx) == '=') {
            padding++;
            idx--;
        }

        // Example: "TWE=" gives 4*6/8 - 1 = 2 bytes.
        int outLen = data.length() * 6 / 8 - padding;
        byte[] out = new byte[outLen];

        int outIdx = 0;
        for (int i = 0; i < data.length(); i += 4) {
            int val = (decodeTable[data.charAt(i)] << 18) +
                    (decodeTable[data.charAt(i + 1)] << 12) +
                    (decodeTable[data.charAt(i + 2)] << 6) +
                    decodeTable[data.charAt(i + 3)];

            for (int j = 0; j < 3; j++) {
                // Keeps the zero bytes that padding produces in the last group from being written
                // past outLen.
                if (outIdx + j < outLen) {
                    out[outIdx + j] = (byte) ((val >> (16 - j * 8)) & 0xFF);
                }
            }
            outIdx += 3;
        }

        return out;
    }

}

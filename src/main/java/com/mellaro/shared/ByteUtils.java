/*
 * Little-endian and big-endian conversions between Java integers and byte arrays, plus helpers for
 * zero-terminated strings, hex text, zeroing, copying and random bytes. Each conversion wraps the
 * caller's array in a new ByteBuffer, sets its byte order and reads or writes at an offset, so no
 * state is kept between calls and the class is used only through its static methods. The
 * int/short/long pairs and the Int16/32/64 readers both decode little-endian; the BE variants read
 * big-endian.
 */
package com.mellaro.shared;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Byte utils.
 */
public class ByteUtils {

    /**
     * Returns a new 4-byte array with the low byte first, e.g. 0x12345678 gives {0x78, 0x56, 0x34,
     * 0x12}.
     */
    public static byte[] intToBytes(int value) {
        byte[] dest = new byte[4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        return dest;
    }


    /**
     * Writes into the caller's array at an absolute index without moving any position; dest must
     * hold offset + 4 bytes or ByteBuffer throws IndexOutOfBoundsException.
     */
    public static void intToBytes(int value, byte[] dest, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(offset, value);
    }

    public static int bytesToInt(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt(offset);
    }

    public static byte[] shortToBytes(short value) {
        byte[] dest = new byte[2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value);
        return dest;
    }


    public static void shortToBytes(short value, byte[] dest, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(offset, value);
    }

    /**
     * Reads a signed short and widens it to int, so {0xFF, 0xFF} yields -1 rather than 65535.
     */
    public static int bytesToShort(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getShort(offset);
    }

    public static byte[] longToBytes(long value) {
        byte[] dest = new byte[8];
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(value);
        return dest;
    }


    public static void longToBytes(long value, byte[] dest, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(dest);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(offset, value);
    }

    public static long bytesToLong(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getLong(offset);
    }

    /**
     * Copies forward one byte at a time; a length of zero or less copies nothing, and a range past
     * either array's end throws ArrayIndexOutOfBoundsException after the bytes before it are
     * written.
     */
    public static void copyBytes(byte[] dest, int destPos, byte[] src, int srcPos, int length) {
        for (int i = 0; i < length; i++) {
            dest[destPos + i] = src[srcPos + i];
        }
    }

    /**
     * Decodes as UTF-8 through the charset-name overload below.
     */
    public static String bytesToString(byte[] src) {
        return bytesToString(src, "UTF-8");
    }

    /**
     * Treats src as a zero-terminated buffer: only the bytes before the first 0 are decoded, so
     * {0x41, 0x42, 0, 0x43} gives "AB", and an array with no zero is decoded whole.
     */
    public static String bytesToString(byte[] src, String codeType) {
        int length = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] != 0) {
                length++;
            } else {
                break;
            }
        }
        try {
            return new String(src, 0, length, codeType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when codeType names an unsupported charset, so callers get null rather than
        // an exception.
        return null;
    }

    public static short bytesToInt16(byte[] src) {
        return bytesToInt16(src, 0);
    }

    /**
     * The wrap limits the buffer to offset..offset+2, so getShort reads exactly those two bytes;
     * fewer than two remaining bytes throws, as do the 32- and 64-bit readers for their widths.
     */
    public static short bytesToInt16(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short value = byteBuffer.getShort();
        byteBuffer.clear();
        return value;
    }

    public static int bytesToInt32(byte[] src) {
        return bytesToInt32(src, 0);
    }

    public static int bytesToInt32(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int value = byteBuffer.getInt();
        byteBuffer.clear();
        return value;
    }

    public static long bytesToInt64(byte[] src) {
        return bytesToInt64(src, 0);
    }

    public static long bytesToInt64(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        long value = byteBuffer.getLong();
        byteBuffer.clear();
        return value;
    }

    public static short bytesToInt16BE(byte[] src) {
        return bytesToInt16BE(src, 0);
    }

    /**
     * Big-endian read: {0x01, 0x02} gives 0x0102 = 258, where the little-endian bytesToInt16 gives
     * 0x0201 = 513.
     */
    public static short bytesToInt16BE(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 2);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        short value = byteBuffer.getShort();
        byteBuffer.clear();
        return value;
    }

    public static int bytesToInt32BE(byte[] src) {
        return bytesToInt32BE(src, 0);
    }

    public static int bytesToInt32BE(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 4);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        int value = byteBuffer.getInt();
        byteBuffer.clear();
        return value;
    }

    public static long bytesToInt64BE(byte[] src) {
        return bytesToInt64BE(src, 0);
    }

    public static long bytesToInt64BE(byte[] src, int offset) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src, offset, 8);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        long value = byteBuffer.getLong();
        byteBuffer.clear();
        return value;
    }

    public static void zero(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            b[i] = 0;
        }
    }

    /**
     * Parses each pair of hex digits into one byte, upper or lower case, e.g. "0aFF" gives {0x0A,
     * (byte) 0xFF}; an odd trailing digit is ignored because the length is halved, and a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    /**
     * Emits two uppercase digits per byte; the %X conversion treats a byte as unsigned, so -1
     * becomes "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        String res = "";
        for (int i = 0; i < bytes.length; i++) {
            res += String.format("%02X", bytes[i]);
        }
        return res;
    }

    /**
     * Fills size bytes from a new java.util.Random; a size of zero returns an empty array.
     */
    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        Random random = new Random();
        random.nextBytes(bytes);
        return bytes;
    }
}

/*
 * Converts between Java values and the big-endian byte fields of MHL messages. Also checks
 * version, key code and running-state values against MHLCmdConsts.
 */
package com.renvetro.kmc.mhl;

import android.text.TextUtils;

public class MHLCmdUtils {

    /**
     * Combines the first two bytes high byte first, e.g. {0x80, 0x01} gives 0x8001. There is no
     * length check, so a shorter array throws and extra bytes are ignored.
     */
    public static int byteArrayToWord(byte[] buf) {

        int result = (buf[0] & 0xFF);
        result = (result << 8) | (buf[1] & 0xFF);
        return result;
    }

    /**
     * Keeps only the low 16 bits, high byte first, so 0x8001 becomes {0x80, 0x01}.
     */
    public static byte[] wordToByteArray(int word) {

        byte[] buf = new byte[2];
        buf[0] = (byte) ((word >> 8) & 0xFF);
        buf[1] = (byte) (word & 0xFF);
        return buf;
    }

    public static byte[] dwordToByteArray(long dword) {

        byte[] buf = new byte[4];
        buf[0] = (byte) ((dword >> 24) & 0xFF);
        buf[1] = (byte) ((dword >> 16) & 0xFF);
        buf[2] = (byte) ((dword >> 8) & 0xFF);
        buf[3] = (byte) (dword & 0xFF);
        return buf;
    }

    public static long byteArrayToDword(byte buf[]) {
        if ((buf == null) || (buf.length != 4)) {
            throw new IllegalArgumentException();
        }
        // Accumulating in a long keeps values with the top bit set positive, so {0xFF, 0xFF, 0xFF,
        // 0xFF} gives 4294967295 rather than -1.
        long result = (buf[0] & 0xFF);
        result = (result << 8) | (buf[1] & 0xFF);
        result = (result << 8) | (buf[2] & 0xFF);
        result = (result << 8) | (buf[3] & 0xFF);

        return result;
    }

    public static long byteArrayToQDword(byte buf[]) {
        if ((buf == null) || (buf.length != 8)) {
            throw new IllegalArgumentException();
        }
        // Eight bytes fill all 64 bits, so a first byte of 0x80 or more yields a negative long.
        long result = (buf[0] & 0xFF);
        result = (result << 8) | (buf[1] & 0xFF);
        result = (result << 8) | (buf[2] & 0xFF);
        result = (result << 8) | (buf[3] & 0xFF);
        result = (result << 8) | (buf[4] & 0xFF);
        result = (result << 8) | (buf[5] & 0xFF);
        result = (result << 8) | (buf[6] & 0xFF);
        result = (result << 8) | (buf[7] & 0xFF);

        return result;
    }

    public static String byteArrayToString(byte buf[]) {
        if ((buf == null) || (buf.length <= 0)) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder();
        boolean isStop = false;
        // Stops at the first zero byte. With no zero byte the method returns null, so the array
        // must hold a terminator.
        for (byte b : buf) {
            if (b == 0) {
                isStop = true;
                break;
            }
            sb.append((char) b);
        }
        if (!isStop) {
            return null;
        }

        return sb.toString();
    }

    public static final byte[] ZERO_WORD = MHLCmdUtils.wordToByteArray(0x0000);
    public static final byte[] ONE_WORD = MHLCmdUtils.wordToByteArray(0x0001);

    public static byte[] stringToByteArray(String str, boolean addTail) {
        if ((str == null) || TextUtils.isEmpty(str)) {
            return null;
        }

        // The extra slot holds the zero terminator that byteArrayToString looks for; "AB" with
        // addTail gives {0x41, 0x42, 0x00}.
        byte[] buffer = new byte[str.length() + (addTail ? 1 : 0)];
        for (int i = 0; i < str.length(); ++i) {
            String temp = String.format("%c", str.charAt(i));
            // Any non-ASCII character makes the whole result null rather than a partial array.
            if (!temp.matches("\\p{ASCII}*")) {
                return null;
            }
            buffer[i] = (byte) str.charAt(i);
        }
        if (addTail) {
            buffer[buffer.length - 1] = 0x00;
        }

        return buffer;
    }

    public static boolean isValidVersion(int version) {
        int ver = (version & 0xFF);
        // Compares only the upper nibbles of the low bytes, so 0x05 passes against version 0x01
        // while 0x10 fails.
        return (getUpperNibble(ver) == getUpperNibble(MHLCmdConsts.MHL_PROTOCOL_VERSION));
    }

    public static int getUpperNibble(int value) {
        // Takes bits 4 to 7, e.g. 0x35 gives 3.
        return (value & 0xFF) >> 4 & 0x0F;
    }

    public static boolean isValidKeyCode(int value) {
        // Only the four defined key codes pass; MHL_KEY_CODE_INVALID (0x00FF) is rejected.
        return ((value == MHLCmdConsts.MHL_KEY_CODE_TRACKUP)
                || (value == MHLCmdConsts.MHL_KEY_CODE_TRACKDOWN)
                || (value == MHLCmdConsts.MHL_KEY_CODE_PLAY)
                || (value == MHLCmdConsts.MHL_KEY_CODE_PAUSE));
    }

    public static boolean isValidRunningState(int value) {
        return ((value == MHLCmdConsts.MHL_RUNNING_STATE_STOPPING)
                || (value == MHLCmdConsts.MHL_RUNNING_STATE_RUNNING));
    }
}

/*
 * Encodes two command messages as byte arrays. Each starts with a big-endian two-byte command code
 * from MHLCmdConsts, followed by its payload.
 */
package com.renvetro.kmc.mhl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MHLCmdBuilder {

    /**
     * Produces eight bytes: command code 0x80 0x01, the low byte of MaxEvents, a zero byte, then
     * MaxX and MaxY as big-endian words. For example MaxX 1280 becomes 0x05 0x00, and values above
     * 0xFFFF lose their high bits.
     */
    public static byte[] buildCmdReturnConnect(int MaxEvents, int MaxX,
            int MaxY) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] bufMHLFlag = MHLCmdUtils
                .wordToByteArray(MHLCmdConsts.MHL_CMD_RETURN_CONNECT);
        byte[] bufMaxX = MHLCmdUtils.wordToByteArray(MaxX);
        byte[] bufMaxY = MHLCmdUtils.wordToByteArray(MaxY);

        try {
            bos.write(bufMHLFlag);
            bos.write(MaxEvents);
            bos.write(0x00);
            bos.write(bufMaxX);
            bos.write(bufMaxY);

            return bos.toByteArray();

        } catch (IOException e) {
        }

        // Reached only if a write throws, so callers must be ready for null.
        return null;
    }

    public static byte[] buildCmdNotifyAppState(boolean foreground) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] bufMHLFlag = MHLCmdUtils
                .wordToByteArray(MHLCmdConsts.MHL_CMD_NOTIFY_APP_STATE);

        try {
            bos.write(bufMHLFlag);
            // The message is three bytes in all: 0x80 0x10, then 0x01 for foreground or 0x00 for
            // background. write(int) keeps only the low byte.
            bos.write(foreground ? MHLCmdConsts.MHL_APP_STATE_FOREGROUND
                    : MHLCmdConsts.MHL_APP_STATE_BACKGROUND);

            return bos.toByteArray();

        } catch (IOException e) {
        }

        return null;
    }
}

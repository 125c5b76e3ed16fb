/*
 * Holds the numeric codes of the MHL message protocol: the protocol version, command codes, data
 * lengths, and the value sets for app state, touch state, running state and key codes.
 */
package com.renvetro.kmc.mhl;

public class MHLCmdConsts {
    /**
     * MHLCmdUtils.isValidVersion looks only at the upper nibble, so any version from 0x00 to 0x0F
     * matches this one.
     */
    public static final int MHL_PROTOCOL_VERSION = 0x01;

    // MHL CMD
    public static final int MHL_CMD_RETURN_CONNECT = (0x8000 | 0x0001);
    /**
     * Both codes with bit 0x8000 set are the ones MHLCmdBuilder encodes as the first two bytes of
     * a message.
     */
    public static final int MHL_CMD_NOTIFY_APP_STATE = (0x8000 | 0x0010);

    /**
     * These codes have the high bit clear, and MHLCmdBuilder builds none of them.
     */
    public static final int MHL_CMD_CONNECT = 0x0001;
    public static final int MHL_CMD_NOTIFY_TOUCH_INFO = 0x0002;
    public static final int MHL_CMD_NOTIFY_KEY_INFO = 0x0003;
    public static final int MHL_CMD_NOTIFY_RUNNING_STATE = 0x0004;
    public static final int MHL_CMD_NOTIFY_RESUME_APP = 0x0005;
    public static final int MHL_CMD_DISCONNECT = 0x0006;

    // AppState
    public static final int MHL_APP_STATE_BACKGROUND = 0x0000;
    public static final int MHL_APP_STATE_FOREGROUND = 0x0001;

    // DataLength
    public static final int MHL_LEN_CMD_CONNECT = 0x0003;
    public static final int MHL_LEN_CMD_NOTIFY_TOUCH_INFO = 0x0011;
    public static final int MHL_LEN_CMD_NOTIFY_KEY_INFO = 0x0003;
    public static final int MHL_LEN_CMD_NOTIFY_RUNNING_STATE = 0x0003;
    public static final int MHL_LEN_CMD_NOTIFY_RESUME_APP = 0x0002;
    public static final int MHL_LEN_CMD_DISCONNECT = 0x0002;

    // Touch
    public static final int MHL_TOUCH_STATE_PRESSED = 0x0000;
    /**
     * MHLCmdUtils has no validator for touch states, unlike key codes and running states.
     */
    public static final int MHL_TOUCH_STATE_DRAGGED = 0x0001;
    public static final int MHL_TOUCH_STATE_RELEASED = 0x0002;

    // RunningState
    public static final int MHL_RUNNING_STATE_STOPPING = 0x0000;
    public static final int MHL_RUNNING_STATE_RUNNING = 0x0001;

    // KeyCode
    public static final int MHL_KEY_CODE_TRACKUP = 0x0000;
    public static final int MHL_KEY_CODE_TRACKDOWN = 0x0001;
    public static final int MHL_KEY_CODE_PLAY = 0x0002;
    public static final int MHL_KEY_CODE_PAUSE = 0x0003;

    // KeyCodeInvalid
    public static final int MHL_KEY_CODE_INVALID = 0x00FF;

}

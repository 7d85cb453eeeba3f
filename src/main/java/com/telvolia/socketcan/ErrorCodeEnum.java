/*
 * Pairs each negative error code, from -1 down to -12, with a fixed message text. A caller can
 * also turn a bare numeric code back into its message.
 */
package com.telvolia.socketcan;

public enum ErrorCodeEnum {
    ERR_SEND_FAIL(-1, "failed to write CAN frame."),
    ERR_INVALID_ARGUMENT(-2, "unable to find idField or dataField or dlcField field."),
    ERR_MISSING_CAN_DLC(-3, "array length mismatch."),
    ERR_NOT_FIND_CLASS(-4, "not find CanFrame class."),
    ERR_PARSING_DATA(-5, "data conversion failed."),
    ERR_FD_STATUS(-6, "Failed to open or close the can socket."),
    ERR_BIND_SOCKET(-7, "bind socket failed."),
    ERR_SOCKET_NOT_OPEN(-8, "this socket is not open."),
    ERR_TOO_MANY_FILTERS(-9, "Cannot add more than two filters."),
    ERR_CAN_ID_OUT_OF_RANGE(-10, "CAN ID Out of Range"),
    ERR_INVALID_PARAMETER(-11, "Invalid parameter"),
    ERR_REMOVE_MASK(-12, "remove error.");

    private final int errorCode;
    private final String value;

    ErrorCodeEnum(int errorCode, String value) {
        this.errorCode = errorCode;
        this.value = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the message of the matching code. An
     * unknown code, such as 0 or -13, returns an empty string rather than null.
     */
    public static String getValue(int errorCode) {
        for (ErrorCodeEnum errorCodeEnum : ErrorCodeEnum.values()) {
            if (errorCodeEnum.errorCode == errorCode) {
                return errorCodeEnum.value;
            }
        }
        return "";
    }
}

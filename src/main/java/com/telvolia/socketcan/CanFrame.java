/*
 * Holds one CAN frame as a mutable, serializable value: identifier, payload bytes, data length
 * code, and the extended and remote flags. The constructor and setters store values as given, with
 * no check that canDlc matches data.length or that canId fits the chosen identifier format.
 */
package com.telvolia.socketcan;

import java.io.Serializable;
import java.util.Arrays;

public class CanFrame implements Serializable {
    private static final long serialVersionUID = 1L;
    private int canId;            // 種類： int32_t
    private byte[] data;
    private int canDlc;
    private boolean isExtended;     // ex：false
    private boolean isRemote;       // ex：false

    // 私有建構子
    private CanFrame() {
        // 禁止外部創建
    }

    // 構造函式
    public CanFrame(int canId, byte[] data, int canDlc, boolean isExtended, boolean isRemote) {
        this.canId = canId;
        // The array reference itself is kept, so later changes the caller makes to that array show
        // up in this frame, and getData returns that same array.
        this.data = data;
        this.canDlc = canDlc;
        this.isExtended = isExtended;
        this.isRemote = isRemote;
    }

    // Getters and Setters
    public int getCanId() {
        return canId;
    }

    public void setCanId(int canId) {
        this.canId = canId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getCanDlc() {
        return canDlc;
    }

    public void setCanDlc(int canDlc) {
        this.canDlc = canDlc;
    }

    public boolean isExtended() {
        return isExtended;
    }

    public void setExtended(boolean extended) {
        isExtended = extended;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null payload, so toString also works on a frame
        // without data.
        return "CanFrame{" +
                "canId=" + canId +
                ", data=" + Arrays.toString(data) +
                ", canDlc=" + canDlc +
                ", isExtended=" + isExtended +
                ", isRemote=" + isRemote +
                '}';
    }
}

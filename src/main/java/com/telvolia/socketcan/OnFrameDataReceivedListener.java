/*
 * Callback through which a received CanFrame is passed to its implementer.
 */
package com.telvolia.socketcan;

public interface OnFrameDataReceivedListener {
    void onDataReceived(CanFrame canFrame);
}

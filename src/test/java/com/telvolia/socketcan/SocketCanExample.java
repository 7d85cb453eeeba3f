/*
 * Opens a sending and a receiving socket on port 0 at 500000, filters the receiver, sends four
 * frames and prints each result code with its text, then closes both sockets. Only the receiver
 * gets a listener, which prints each frame it accepts.
 */
package com.telvolia.socketcan;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short example of the library as an app uses it: mvn -q test -Dtest=SocketCanExample
 */
@RunWith(RobolectricTestRunner.class)
public class SocketCanExample {
    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        SocketCan sender = new SocketCan(context, null);
        SocketCan receiver = new SocketCan(context, frame -> System.out.println("received: " + frame));
        System.out.println("open sender: " + sender.open(0, "500000"));
        System.out.println("open receiver: " + receiver.open(0, "500000"));

        // The receiver takes ids 0x100 to 0x1FF only.
        Mask mask = new Mask();
        mask.setFilterId1(0x100);
        // Mask 0x700 compares only the top three bits of an 11-bit id, so 0x1F0 & 0x700 = 0x100
        // matches while 0x200 & 0x700 = 0x200 does not.
        mask.setMask1(0x700);
        System.out.println("setMaskFilter: " + receiver.setMaskFilter(mask));

        // 0x800 does not fit an 11-bit standard id, so its send prints an out-of-range error
        // instead of 0.
        CanFrame[] frames = {
                new CanFrame(0x101, new byte[]{1, 2, 3}, 3, false, false),
                new CanFrame(0x1F0, new byte[0], 0, false, true),
                new CanFrame(0x200, new byte[]{4}, 1, false, false),
                new CanFrame(0x800, new byte[]{5}, 1, false, false)};
        for (CanFrame frame : frames) {
            int result = sender.send(frame);
            System.out.println("send " + frame + ": " + result + " " + ErrorCodeEnum.getValue(result));
        }
        // Gives the listener time to print accepted frames before the sockets close.
        Thread.sleep(300);
        System.out.println("close receiver: " + receiver.close());
        System.out.println("close sender: " + sender.close());
    }
}

/*
 * Checks SocketCan under Robolectric: opening and closing a port and the speed property this sets,
 * frame delivery by polling and by listener, send validation errors, and adding, removing and
 * clearing mask filters. Sockets made through the open helper are kept in a list so that closeAll
 * shuts each one after the test, even when an assertion fails partway. Frames sent from one socket
 * on port 0 reach the other sockets on that port, and a recv that returns null means nothing more
 * is pending.
 */
package com.telvolia.socketcan;

import static com.telvolia.socketcan.ErrorCodeEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketCanTest {
    private final List<SocketCan> opened = new ArrayList<>();

    private SocketCan open(OnFrameDataReceivedListener listener) {
        SocketCan can = new SocketCan(RuntimeEnvironment.getApplication(), listener);
        opened.add(can);
        // Fails the test at once unless open returns a positive descriptor.
        assertTrue(can.open(0, "500000") > 0);
        return can;
    }

    @After
    public void closeAll() {
        for (SocketCan can : opened) {
            can.close();
        }
    }

    /** Sends 0x100, 0x200 and 0x300 from a and returns the ids that b receives. */
    private static List<Integer> exchange(SocketCan a, SocketCan b) {
        List<Integer> ids = new ArrayList<>();
        for (int id = 0x100; id <= 0x300; id += 0x100) {
            assertEquals(0, a.send(new CanFrame(id, new byte[]{1}, 1, false, false)));
        }
        // Drains b until recv returns null, so the list holds only the frames that passed b's
        // filters, in the order they were sent.
        for (CanFrame frame = b.recv(); frame != null; frame = b.recv()) {
            ids.add(frame.getCanId());
        }
        return ids;
    }

    @Test
    public void opensAndClosesPort() {
        SocketCan can = new SocketCan(RuntimeEnvironment.getApplication(), null);
        int fd = can.open(0, "500000");
        assertTrue(fd > 0);
        // Open stores the requested speed in this system property, and close resets it to "0".
        assertEquals("500000", SystemProperties.get("persist.sys.can_speed"));
        // Opening a socket that is already open returns the same descriptor rather than a new one.
        assertEquals(fd, can.open(0, "500000"));
        assertEquals(0, can.close());
        assertFalse(can.isOpened());
        // /proc/self/fd lists this process's open descriptors, so the missing entry shows that
        // close released fd.
        assertFalse(new File("/proc/self/fd/" + fd).exists());
        assertEquals("0", SystemProperties.get("persist.sys.can_speed"));

        SocketCan missing = new SocketCan(RuntimeEnvironment.getApplication(), null);
        // Port 5 fails to open, so open returns -1 and the socket stays closed.
        assertEquals(-1, missing.open(5, "500000"));
        assertFalse(missing.isOpened());
    }

    @Test
    public void receivesSentFramesByPolling() {
        SocketCan a = open(null);
        SocketCan b = open(null);
        CanFrame[] frames = {
                new CanFrame(0x123, new byte[]{1, 2, (byte) 0xFF}, 3, false, false),
                new CanFrame(0x1ABCDEF0, new byte[]{9, 8, 7, 6, 5, 4, 3, 2}, 8, true, false),
                new CanFrame(0x7FF, new byte[0], 0, false, true)};
        for (CanFrame sent : frames) {
            assertEquals(0, a.send(sent));
            // String.valueOf turns a null recv into "null", so a missing frame fails the
            // comparison instead of throwing.
            assertEquals(sent.toString(), String.valueOf(b.recv()));
        }
        assertNull(b.recv());
    }

    @Test
    public void eachListenerGetsFramesOfItsSocket() throws InterruptedException {
        BlockingQueue<CanFrame> toC = new LinkedBlockingQueue<>();
        BlockingQueue<CanFrame> toD = new LinkedBlockingQueue<>();
        open(toC::add);
        open(toD::add);
        SocketCan a = open(null);
        assertEquals(0, a.send(new CanFrame(0x10, new byte[]{1}, 1, false, false)));
        assertEquals(0, a.send(new CanFrame(0x20, new byte[]{2}, 1, true, false)));
        for (BlockingQueue<CanFrame> received : List.of(toC, toD)) {
            // poll waits up to two seconds because the listeners may be called after send returns.
            // A timeout yields null, and calling getCanId on it fails the test.
            assertEquals(0x10, received.poll(2, TimeUnit.SECONDS).getCanId());
            assertTrue(received.poll(2, TimeUnit.SECONDS).isExtended());
        }
    }

    @Test
    public void sendRejectsBadFrames() {
        CanFrame frame = new CanFrame(0x800, new byte[]{1}, 1, false, false);
        SocketCan closed = new SocketCan(RuntimeEnvironment.getApplication(), null);
        assertEquals("this socket is not open.", ErrorCodeEnum.getValue(closed.send(frame)));

        SocketCan a = open(null);
        assertEquals("CAN ID Out of Range", ErrorCodeEnum.getValue(a.send(frame)));
        frame.setExtended(true);
        // The same id 0x800 is legal as a 29-bit extended id, while 0x20000000 exceeds 0x1FFFFFFF.
        assertEquals(0, a.send(frame));
        frame.setCanId(0x20000000);
        assertEquals(ERR_CAN_ID_OUT_OF_RANGE.getErrorCode(), a.send(frame));
        frame.setCanId(0x100);
        frame.setCanDlc(2);
        assertEquals("array length mismatch.", ErrorCodeEnum.getValue(a.send(frame)));
        frame.setRemote(true);
        // A remote frame carries no data, so a DLC of 2 with a one-byte array passes. DLC 9 still
        // fails because it exceeds 8.
        assertEquals(0, a.send(frame));
        frame.setCanDlc(9);
        assertEquals(ERR_MISSING_CAN_DLC.getErrorCode(), a.send(frame));
    }

    @Test
    public void maskFilterSelectsFrames() {
        SocketCan a = open(null);
        SocketCan b = open(null);
        Mask mask = new Mask();
        mask.setFilterId1(0x100);
        // Mask 0x7FF compares all 11 bits, so filter 0x100 accepts only id 0x100.
        mask.setMask1(0x7FF);
        assertEquals(0, b.setMaskFilter(mask));
        // getAllMaskFilter returns the very Mask object that was passed in.
        assertSame(mask, b.getAllMaskFilter());
        assertEquals(List.of(0x100), exchange(a, b));
        mask.setFilterId2(0x200);
        mask.setMask2(0x7FF);
        assertEquals(0, b.setMaskFilter(mask));
        assertEquals(List.of(0x100, 0x200), exchange(a, b));
        assertEquals(0, b.removeMaskFilter(0x100));
        assertEquals(List.of(0x200), exchange(a, b));
        assertEquals(0, b.removeMaskFilter(0x200));
        // With both filters removed, the socket accepts every id again.
        assertEquals(List.of(0x100, 0x200, 0x300), exchange(a, b));
        b.setMaskFilter(mask);
        assertEquals(0, b.clearAndResetMaskFilter());
        // Clearing drops the stored Mask along with its filtering.
        assertNull(b.getAllMaskFilter());
        assertEquals(List.of(0x100, 0x200, 0x300), exchange(a, b));
    }

    @Test
    public void maskFilterErrors() {
        int notOpen = ERR_SOCKET_NOT_OPEN.getErrorCode();
        SocketCan closed = new SocketCan(RuntimeEnvironment.getApplication(), null);
        assertEquals(notOpen, closed.setMaskFilter(null));
        assertEquals(notOpen, closed.removeMaskFilter(0x100));
        assertEquals(notOpen, closed.clearAndResetMaskFilter());
        assertNull(closed.getAllMaskFilter());

        SocketCan b = open(null);
        // A freshly built Mask, with no filter id set on it, is rejected as an invalid parameter.
        assertEquals(ERR_INVALID_PARAMETER.getErrorCode(), b.setMaskFilter(new Mask()));
        int removeError = ERR_REMOVE_MASK.getErrorCode();
        assertEquals(removeError, b.removeMaskFilter(0x100));
        Mask mask = new Mask();
        mask.setFilterId1(0x100);
        mask.setMask1(0x7FF);
        b.setMaskFilter(mask);
        // Removing an id that no filter holds gives the same error as removing when no filter is
        // set.
        assertEquals(removeError, b.removeMaskFilter(0x300));
    }
}

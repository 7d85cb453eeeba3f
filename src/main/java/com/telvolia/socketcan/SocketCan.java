/*
 * Wraps a native CAN socket: the constructor hands the listener to native code, open writes a
 * speed system property and then opens the interface named "can" plus the port, and close closes
 * the fd and resets that property to "0". Shared state lives in isOpened, mSocketFd, mPort and
 * maskFilter. The filter methods edit the stored Mask and push it whole to native code, so they
 * all require an open socket. Frames reach the caller either through the JNI callback to the
 * listener or by polling recv when no listener was given.
 */
package com.telvolia.socketcan;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class SocketCan {
    private static final String TAG = "SocketCan";

    private boolean isOpened;
    private Context mContext;
    private int mSocketFd;
    private int mPort;
    private String mSpeed;
    private OnFrameDataReceivedListener mDataReceivedListener;
    private Mask maskFilter;

    public boolean isOpened() {
        return isOpened;
    }

    public int getmSocketFd() {
        return mSocketFd;
    }

    public int getmPort() {
        return mPort;
    }

    public String getmSpeed() {
        return mSpeed;
    }

    public OnFrameDataReceivedListener getmDataReceivedListener() {
        return mDataReceivedListener;
    }

    static {
        // Runs at class initialisation, before any native method can be called; if the library
        // cannot be found, loading this class fails with UnsatisfiedLinkError.
        System.loadLibrary("SocketCan");
    }

    public SocketCan(Context context, OnFrameDataReceivedListener listener) {
        this.mContext = context;
        this.mDataReceivedListener = listener;
        isOpened = false;
        mSocketFd = -1;
        mPort = -1;
        initNative(listener);
    }

    public synchronized int open(int port, String speed) {
        String iFaceName = getIfaceName(port);
        // Calling open on an open socket returns the old fd and leaves the speed property as is.
        if (isOpened) {
            return mSocketFd;
        }
        // The speed property is written before the open attempt, so it stays set even when
        // openNative fails.
        config(iFaceName, speed);
        int socketFd = openNative(iFaceName);
        if (socketFd == -1) {
            Log.d(TAG, "Failed to open Can socket for interface " + iFaceName);
        } else {
            isOpened = true;
            mSocketFd = socketFd;
            mPort = port;
            mSpeed = speed;
            return socketFd;
        }
        // On failure, isOpened, mSocketFd and mPort keep their earlier values.
        return -1;
    }

    public synchronized int close() {
        if (!isOpened) {
            return 0;
        } else {
            // If closing fails, the object stays marked open with the same fd, so close can be
            // called again.
            int errored = closeNative(mSocketFd);
            if (errored != 0) {
                Log.d(TAG, "Failed to close Can socket fd.");
                return -1;
            }
            maskFilter = null;
            isOpened = false;
            mSocketFd = -1;
            // mPort is not reset above, so down still sees the last opened port and resets the
            // speed.
            down();
            return errored;
        }
    }

    public int send(CanFrame frame) {
        Log.d(TAG, "send : " + frame.toString());
        if (!isOpened) {
            return ErrorCodeEnum.ERR_SOCKET_NOT_OPEN.getErrorCode();
        }
        return sendFrameNative(mSocketFd, frame);
    }

    public CanFrame recv() {
        // Polling and callback delivery are exclusive: with a listener registered, recv always
        // returns null.
        if (isOpened && (mDataReceivedListener == null)) {
            return recvFrameNative(mSocketFd);
        }
        return null;
    }

    public int setMaskFilter(Mask mask) {
        if (!isOpened) {
            return ErrorCodeEnum.ERR_SOCKET_NOT_OPEN.getErrorCode();
        }
        // A null mask is accepted and clears the filter; a non-null mask with both groups unset is
        // rejected.
        if (mask != null && !mask.isGroup1Valid() && !mask.isGroup2Valid()) {
            return ErrorCodeEnum.ERR_INVALID_PARAMETER.getErrorCode();
        }
        maskFilter = mask;
        return updateFilter();
    }

    public int removeMaskFilter(int maskId) {
        if (!isOpened) {
            return ErrorCodeEnum.ERR_SOCKET_NOT_OPEN.getErrorCode();
        }
        if (maskFilter == null) {
            return ErrorCodeEnum.ERR_REMOVE_MASK.getErrorCode();
        }
        // For example, with filterId1 5 and filterId2 7, maskId 5 resets only group 1 and then
        // pushes the result; if both ids equal maskId, both groups are reset.
        if ((maskId != maskFilter.getFilterId1() && maskId != maskFilter.getFilterId2())) {
            return ErrorCodeEnum.ERR_REMOVE_MASK.getErrorCode();
        }
        if (maskId == maskFilter.getFilterId1()) {
            maskFilter.setFilterId1(-1);
            maskFilter.setMask1(-1);
        }
        if (maskId == maskFilter.getFilterId2()) {
            maskFilter.setFilterId2(-1);
            maskFilter.setMask2(-1);
        }
        return updateFilter();
    }

    public Mask getAllMaskFilter() {
        if (!isOpened) {
            return null;
        }
        // Returns the stored reference itself, so changes the caller makes to it reach native code
        // only on the next updateFilter.
        return maskFilter;
    }

    public int clearAndResetMaskFilter() {
        if (!isOpened) {
            return ErrorCodeEnum.ERR_SOCKET_NOT_OPEN.getErrorCode();
        }
        maskFilter = null;
        return updateFilter();
    }

    private native int sendFrameNative(int socketFd, CanFrame frame);

    private native CanFrame recvFrameNative(int socketFd);

    private native int setMaskFilterNative(int socketFd, Mask maskFilter);

    private int updateFilter() {
        // maskFilter may be null here, after a clear or after passing null to setMaskFilter.
        return setMaskFilterNative(mSocketFd, maskFilter);
    }

    private native int openNative(String name);

    private native int closeNative(int socketFd);

    private native void initNative(OnFrameDataReceivedListener listener);

    /*
     * Called from the native code via JNI.
     * */
    private void OnCanReceiveDataFromJNI(int canId, byte[] buf, int length, boolean extFrm, boolean remote) {
        // Frames are dropped when no listener is set.
        if (mDataReceivedListener != null) {
            mDataReceivedListener.onDataReceived(new CanFrame(canId, buf, length, extFrm, remote));
        }
    }

    private void config(String name, String speed) {
        // The speed goes into a single global property; the interface name plays no part in it.
        setProp(mContext, "persist.sys.can_speed", speed);
    }

    private void down() {
        // mPort stays -1 until an open succeeds, so nothing is reset if no open ever succeeded.
        if (mPort != -1) {
            String iFaceName = getIfaceName(mPort);
            Log.d(TAG, "iface : " + iFaceName);
            setProp(mContext, "persist.sys.can_speed", "0");
        }
    }

    private String getIfaceName(final int port) {
        return "can" + port;
    }

    private static void setProp(Context context, String key, String val)
            throws IllegalArgumentException {
        try {
            // SystemProperties is loaded by reflection because it is not part of the public SDK.
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            @SuppressWarnings("unchecked")
            Method set = SystemProperties.getMethod("set", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = val;
            // set is static, so the class object passed as the receiver is ignored.
            set.invoke(SystemProperties, params);

        } catch (IllegalArgumentException iAE) {
            // IllegalArgumentException, for example from invoke, reaches the caller, while every
            // other exception is swallowed below.
            throw iAE;
        } catch (Exception e) {
            // failures to set the property are ignored
        }
    }

    @Override
    public String toString() {
        return "SocketCan{" +
                "isOpened=" + isOpened +
                ", mSocketFd=" + mSocketFd +
                ", mPort=" + mPort +
                ", mSpeed='" + mSpeed + '\'' +
                ", mDataReceivedListener=" + mDataReceivedListener +
                '}';
    }
}

/*
 * Stand-in for the native serial library, which creates each UsbSerialBridge by its handle and is
 * not part of this code. This Robolectric shadow takes the bridge's four static native callbacks
 * and records every call in order, so that a test or the example sees what the native side was
 * told. Calls arrive from the ReadPump thread too, so the record is guarded by this class's lock.
 */
package org.drarovo.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drarovo.serial.UsbSerialBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbSerialBridge.class)
public class ShadowUsbSerialBridge {

    /** One callback as the native library received it. */
    public static final class Call {
        public final String name;
        public final long handle;
        public final int code;
        public final String message;
        public final byte[] data;
        public final boolean granted;

        Call(String name, long handle, int code, String message, byte[] data, boolean granted) {
            this.name = name;
            this.handle = handle;
            this.code = code;
            this.message = message;
            this.data = data;
            this.granted = granted;
        }

        @Override
        public String toString() {
            switch (name) {
                case "nativeOnDataReceived":
                    return name + "(" + handle + ", " + Arrays.toString(data) + ")";
                case "nativeOnError":
                    return name + "(" + handle + ", " + code + ", \"" + message + "\")";
                case "nativeOnPermissionResult":
                    return name + "(" + handle + ", " + granted + ")";
                default:
                    return name + "()";
            }
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** How many calls next() has handed out. */
    private static int taken;

    @Implementation
    protected static void nativeOnDataReceived(long nativeHandle, byte[] data) {
        record(new Call("nativeOnDataReceived", nativeHandle, 0, null, data.clone(), false));
    }

    @Implementation
    protected static void nativeOnError(long nativeHandle, int code, String message) {
        record(new Call("nativeOnError", nativeHandle, code, message, null, false));
    }

    @Implementation
    protected static void nativeOnPermissionResult(long nativeHandle, boolean granted) {
        record(new Call("nativeOnPermissionResult", nativeHandle, 0, null, null, granted));
    }

    @Implementation
    protected static void nativeOnDeviceListChanged() {
        record(new Call("nativeOnDeviceListChanged", 0, 0, null, null, false));
    }

    private static synchronized void record(Call call) {
        calls.add(call);
        ShadowUsbSerialBridge.class.notifyAll();
    }

    /** Every call since the last reset, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The call after the last one handed out, waiting up to timeoutMillis; null if none came. */
    public static synchronized Call next(long timeoutMillis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (taken >= calls.size()) {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            ShadowUsbSerialBridge.class.wait(left);
        }
        return calls.get(taken++);
    }

    /** Forgets every call; Robolectric keeps this class's static state from one test to the next. */
    public static synchronized void reset() {
        calls.clear();
        taken = 0;
    }
}

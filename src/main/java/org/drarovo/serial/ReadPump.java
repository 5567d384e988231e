/*
 * Runs a dedicated thread that keeps several asynchronous bulk-in transfers queued on the driver's
 * read endpoint and forwards each completed, non-empty transfer to native code after the driver's
 * processReadBuffer. The constructor captures the driver's connection, read endpoint and buffer
 * size once. run() queues every slot, then loops on requestWait, maps each returned request back
 * to its buffer slot, delivers the data and re-queues that slot. Failures are reported through
 * UsbSerialBridge.nativeOnError with a code, and the thread then ends. stopAndJoin, called from
 * another thread, sets the stop flag and closes the shared connection so that a blocked wait ends.
 */
package org.drarovo.serial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

final class ReadPump extends Thread {

    /**
     * Number of transfers kept in flight, so the endpoint has another buffer ready while a
     * finished one is being copied out and re-queued.
     */
    private static final int QUEUE_DEPTH = 4;

    private final long nativeHandle;

    private final UsbSerialDriver driver;

    private final UsbDeviceConnection connection;

    private final UsbEndpoint readEndpoint;

    /**
     * Comes from getReadBufferSize: the endpoint's max packet size, or 64 when the driver has no
     * read endpoint, in which case run() exits at once anyway.
     */
    private final int bufferSize;

    /**
     * Volatile because stopAndJoin writes it on the closing thread while run() reads it on the
     * pump thread; once set, it also silences error reports for failures caused by the shutdown
     * itself.
     */
    private volatile boolean stopRequested = false;

    ReadPump(long nativeHandle, UsbSerialDriver driver) {
        super("libserial-ReadPump-" + nativeHandle);
        this.nativeHandle = nativeHandle;
        this.driver = driver;
        this.connection = driver.getConnection();
        this.readEndpoint = driver.getReadEndpoint();
        this.bufferSize = driver.getReadBufferSize();
    }

    @Override
    public void run() {
        // A driver without a connection or read endpoint gives a pump that ends silently, with no
        // error callback.
        if (connection == null || readEndpoint == null) {
            return;
        }

        final UsbRequest[] requests = new UsbRequest[QUEUE_DEPTH];
        final ByteBuffer[] buffers = new ByteBuffer[QUEUE_DEPTH];
        // Keys on object identity, so the lookup finds the exact UsbRequest instance that
        // requestWait hands back, whatever its equals does.
        final Map<UsbRequest, Integer> slotByRequest =
                new IdentityHashMap<>(QUEUE_DEPTH);

        try {
            // Pre-queue every slot. If any initialize/queue fails the
            // pump reports an error and stops.
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                final UsbRequest req = new UsbRequest();
                requests[i] = req;
                if (!req.initialize(connection, readEndpoint)) {
                    UsbSerialBridge.nativeOnError(nativeHandle,
                            UsbSerialBridge.ERROR_OPEN,
                            "ReadPump: UsbRequest.initialize failed");
                    return;
                }
                buffers[i] = ByteBuffer.allocate(bufferSize);
                slotByRequest.put(req, i);
                if (!req.queue(buffers[i], bufferSize)) {
                    UsbSerialBridge.nativeOnError(nativeHandle,
                            UsbSerialBridge.ERROR_OPEN,
                            "ReadPump: UsbRequest.queue failed");
                    return;
                }
            }

            // Main loop. requestWait blocks until one of the queued
            // requests completes and returns it.
            while (!stopRequested) {
                // requestWait returns whichever request on this connection completed, which is why
                // the slot lookup below can miss.
                UsbRequest req = connection.requestWait();
                if (req == null) {
                    // Connection closed underneath us; bail cleanly.
                    if (!stopRequested) {
                        // Reported only when the null was not caused by stopAndJoin closing the
                        // connection.
                        UsbSerialBridge.nativeOnError(nativeHandle,
                                UsbSerialBridge.ERROR_RESOURCE,
                                "ReadPump: connection closed or device detached");
                    }
                    return;
                }
                final Integer slotObj = slotByRequest.get(req);
                if (slotObj == null) {
                    // Not one of our requests; ignore it.
                    continue;
                }
                final int slot = slotObj;
                final ByteBuffer buf = buffers[slot];
                // The buffer's position is taken as the byte count; for example, a 10-byte
                // transfer into a 64-byte buffer leaves position 10, so data gets 10 bytes.
                final int got = buf.position();
                if (got > 0) {
                    final byte[] data = new byte[got];
                    // Moves the position back to 0 so get(data) copies from the start of the
                    // buffer instead of past the received bytes.
                    buf.rewind();
                    buf.get(data);
                    // With the base processReadBuffer and got equal to data.length, the same array
                    // comes back unchanged.
                    final byte[] processed = driver.processReadBuffer(data, got);
                    if (processed != null && processed.length > 0) {
                        UsbSerialBridge.nativeOnDataReceived(nativeHandle, processed);
                    }
                }

                // Re-queue the slot for the next transfer.
                buf.clear();
                // The same request object is re-queued on the same buffer, so its slot mapping
                // stays valid for the next completion.
                if (!req.queue(buf, bufferSize)) {
                    if (!stopRequested) {
                        UsbSerialBridge.nativeOnError(nativeHandle,
                                UsbSerialBridge.ERROR_READ,
                                "ReadPump: re-queue failed");
                    }
                    return;
                }
            }
        } finally {
            // Best-effort close of any allocated requests.
            for (int i = 0; i < QUEUE_DEPTH; i++) {
                if (requests[i] != null) {
                    // Each created request is closed, including one whose initialize failed, and a
                    // throw from one close doesn't stop the rest.
                    try { requests[i].close(); } catch (Throwable ignoredClose) {}
                }
            }
        }
    }

    /** Called from close(). Waits up to two seconds for the thread to
     *  exit. */
    void stopAndJoin() {
        // Set before the connection is closed, so the failures that the close causes in run() are
        // treated as shutdown and not reported.
        stopRequested = true;
        // Closing the connection unblocks a pending requestWait().
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable ignored) {
        }
        try {
            // Bounded wait: after 2000 ms the method returns even if the thread is still running.
            join(2000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}

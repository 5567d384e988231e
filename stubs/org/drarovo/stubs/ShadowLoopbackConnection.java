/*
 * Stand-in for the USB connection to the serial adapter, in place of Robolectric's own shadow,
 * whose requests block inside queue() until their buffer is full. This one behaves like a loopback
 * plug: bulk writes go to the UsbSerialAdapter, which loops them back as IN packets; queued
 * UsbRequests are completed by requestWait one packet at a time, and closing the connection wakes
 * a waiting requestWait with null.
 */
package org.drarovo.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackConnection {

    /** Set by ShadowAdapterUsbManager.openDevice before the connection is handed out. */
    UsbSerialAdapter adapter;

    /** Requests waiting for an IN packet, oldest first; guarded by the adapter's lock. */
    private final ArrayDeque<ShadowLoopbackRequest> queued = new ArrayDeque<>();

    private boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        synchronized (adapter) {
            if (closed) return false;
            adapter.claim(intf.getId());
            return true;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (adapter) {
            return !closed && adapter.release(intf.getId());
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        synchronized (adapter) {
            return closed ? -1 : adapter.control(requestType, request, value, index, buffer, length);
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (adapter) {
            return closed ? -1 : adapter.bulkOut(buffer, length);
        }
    }

    @Implementation
    protected UsbRequest requestWait() {
        synchronized (adapter) {
            while (!closed && (queued.isEmpty() || !adapter.hasInPacket())) {
                try {
                    adapter.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (closed) return null;
            final ShadowLoopbackRequest request = queued.poll();
            request.complete(adapter.takeInPacket());
            return request.realRequest;
        }
    }

    @Implementation
    protected void close() {
        synchronized (adapter) {
            if (closed) return;
            closed = true;
            queued.clear();
            adapter.releaseAll();
        }
    }

    /** Called with the adapter's lock held. */
    boolean isClosed() {
        return closed;
    }

    boolean enqueue(ShadowLoopbackRequest request) {
        synchronized (adapter) {
            if (closed) return false;
            queued.add(request);
            adapter.notifyAll();
            return true;
        }
    }

    void cancel(ShadowLoopbackRequest request) {
        synchronized (adapter) {
            queued.remove(request);
        }
    }
}

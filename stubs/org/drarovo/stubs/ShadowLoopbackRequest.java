/*
 * Stand-in for a USB request on the serial adapter's IN endpoint, in place of Robolectric's own
 * shadow: queue() returns at once and leaves the request with its ShadowLoopbackConnection, whose
 * requestWait copies one IN packet into the buffer, leaving its position at the byte count as
 * Android does.
 */
package org.drarovo.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class ShadowLoopbackRequest {

    @RealObject
    UsbRequest realRequest;

    private ShadowLoopbackConnection connection;

    private ByteBuffer buffer;

    private int length;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        this.buffer = buffer;
        this.length = length;
        return connection.enqueue(this);
    }

    @Implementation
    protected void close() {
        if (connection != null) connection.cancel(this);
    }

    void complete(byte[] packet) {
        buffer.put(packet, 0, Math.min(packet.length, length));
    }
}

/*
 * Defines the operations every chip driver provides to UsbSerialBridge and ReadPump: open, close,
 * write, line settings, modem control lines, flow control and break. The base class holds the
 * device and connection and offers the accessors ReadPump uses. The protected interface and
 * endpoint fields start null and are set by subclasses; until readEndpoint is set,
 * getReadBufferSize falls back to 64. processReadBuffer by default only trims a read to the
 * received length, and subclasses can override it.
 */
package org.drarovo.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public abstract class UsbSerialDriver {

    public static final int FLOW_NONE = 0;

    public static final int FLOW_HARDWARE = 1;

    public static final int FLOW_SOFTWARE = 2;

    public static final int PARITY_NONE = 0;

    public static final int PARITY_ODD = 1;

    public static final int PARITY_EVEN = 2;

    public static final int PARITY_MARK = 3;

    public static final int PARITY_SPACE = 4;

    public static final int STOP_1 = 1;

    public static final int STOP_2 = 2;

    /**
     * Stop-bit values are the bit count itself, with 1.5 written as 15.
     */
    public static final int STOP_1_5 = 15;

    /**
     * Bit masks for getControlLines results; each line has its own bit, so several can be set at
     * once.
     */
    public static final int LINE_DTR = 0x04;

    public static final int LINE_RTS = 0x40;

    public static final int LINE_CTS = 0x80;

    public static final int LINE_DCD = 0x08;

    public static final int LINE_DSR = 0x10;

    public static final int LINE_RI = 0x20;

    protected UsbDevice device;

    protected UsbDeviceConnection connection;

    protected UsbInterface dataInterface;

    protected UsbEndpoint readEndpoint;

    protected UsbEndpoint writeEndpoint;

    protected UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public int getReadBufferSize() {
        // One max-size packet per queued read: for example, 64 on a full-speed bulk endpoint or
        // 512 on a high-speed one, and 64 when there is no read endpoint.
        return readEndpoint == null ? 64 : readEndpoint.getMaxPacketSize();
    }

    public abstract void open() throws IOException;

    public abstract void close();

    public abstract int write(byte[] data, int timeoutMillis) throws IOException;

    public abstract boolean setParameters(
            int baud, int dataBits, int stopBits, int parity);

    public abstract boolean setDtr(boolean state);

    public abstract boolean setRts(boolean state);

    public abstract int getControlLines();

    public abstract boolean setFlowControl(int newMode);

    public abstract boolean sendBreak(int timeoutMillis);

    /**
     * Returns null for a length of zero or less, the same array when it is exactly length long,
     * and otherwise a copy of the first length bytes; for example, length 5 on an 8-byte array
     * gives a new 5-byte array. ReadPump treats a null or empty result as nothing to deliver.
     */
    public byte[] processReadBuffer(byte[] buffer, int length) {
        if (length <= 0) return null;
        if (length == buffer.length) return buffer;
        final byte[] trimmed = new byte[length];
        System.arraycopy(buffer, 0, trimmed, 0, length);
        return trimmed;
    }
}

package org.drarovo.serial.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import org.drarovo.serial.UsbSerialDriver;

/**
 * Prolific PL2303 driver.
 *
 * <p>The bulk endpoints of the data interface are looked up by direction.
 * Line coding uses the standard CDC SET_LINE_CODING packet and the
 * control lines use SET_CONTROL_LINE_STATE; failures of either are
 * reported as a {@code false} return value.
 */
public class Pl2303Driver extends UsbSerialDriver {

    private static final int PL2303_VID = 0x067b;

    /** Product ids recognised by this driver. */
    private static final int[] PL2303_PIDS = {
            0x2303, 0x23a3, 0x23b3, 0x23c3, 0x23d3,
    };

    /**
     * This works out to 0xC0: vendor type, device-to-host, device recipient.
     */
    private static final int REQTYPE_VENDOR_DEV_IN =
            UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
    /**
     * This works out to 0x40: vendor type, host-to-device, device recipient.
     */
    private static final int REQTYPE_VENDOR_DEV_OUT =
            UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    // Class request, host-to-device, interface recipient
    private static final int REQTYPE_HTDCLS_IFACE_OUT = 0x21;

    /** Vendor read request code. */
    private static final int REQ_VENDOR_READ = 0x01;
    /** Vendor write request code. */
    private static final int REQ_VENDOR_WRITE = 0x01;

    private static final int REQ_SET_LINE_CODING = 0x20;
    private static final int REQ_SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQ_RESET_DOWNSTREAM_PORT = 0x03;

    private static final int CLS_DTR = 1;
    private static final int CLS_RTS = 2;

    private static final int DEFAULT_TIMEOUT_MS = 500;

    /** wIndex for interface operations (data interface id). */
    private int mIfaceIndex = 0;

    private boolean mDtr = false;
    private boolean mRts = false;

    public Pl2303Driver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    /**
     * Requires both the vendor id and one of the listed product ids.
     */
    public static boolean matches(UsbDevice device) {
        if (device == null || device.getVendorId() != PL2303_VID) return false;
        int pid = device.getProductId();
        for (int p : PL2303_PIDS) if (p == pid) return true;
        return false;
    }

    public static Pl2303Driver probe(UsbDevice device, UsbDeviceConnection connection) {
        if (!matches(device) || connection == null) return null;
        // Only interface 0 is examined. Its id is then used as wIndex for every class request.
        if (device.getInterfaceCount() == 0) return null;
        UsbInterface intf = device.getInterface(0);

        // Look up the bulk endpoints by direction.
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
        }
        if (in == null || out == null) return null;

        Pl2303Driver d = new Pl2303Driver(device, connection);
        d.dataInterface = intf;
        d.readEndpoint = in;
        d.writeEndpoint = out;
        d.mIfaceIndex = intf.getId();
        return d;
    }

    @Override
    public void open() throws IOException {
        if (dataInterface == null) throw new IOException("PL2303: no data interface");
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("PL2303: failed to claim interface");
        }
        // Vendor read with wValue 0x8484; the returned status byte
        // is ignored.
        byte[] info = new byte[1];
        // Neither vendor transfer below is checked, so open() succeeds once the interface is
        // claimed, even if both transfers fail.
        connection.controlTransfer(REQTYPE_VENDOR_DEV_IN,
                REQ_VENDOR_READ, 0x8484, 0,
                info, info.length, DEFAULT_TIMEOUT_MS);
        // Vendor request 0x03; the result is ignored.
        connection.controlTransfer(REQTYPE_VENDOR_DEV_OUT,
                REQ_RESET_DOWNSTREAM_PORT, 0, 0,
                null, 0, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void close() {
        if (dataInterface != null && connection != null) {
            connection.releaseInterface(dataInterface);
        }
    }

    @Override
    public int write(byte[] src, int timeoutMs) throws IOException {
        if (writeEndpoint == null || connection == null) {
            throw new IOException("PL2303: not open");
        }
        if (src == null || src.length == 0) return 0;
        // A timeout of zero or less falls back to 500 ms. A negative result from bulkTransfer
        // becomes an IOException.
        int sent = connection.bulkTransfer(writeEndpoint, src, src.length,
                timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS);
        if (sent < 0) throw new IOException("PL2303: bulkTransfer failed");
        return sent;
    }

    @Override
    public boolean setParameters(int baud, int dataBits, int stop, int parity) {
        // SET_LINE_CODING payload (CDC standard, 7 bytes):
        //   dwDTERate (4, LE) + bCharFormat (1) + bParityType (1) + bDataBits (1)
        byte[] payload = new byte[7];
        // The rate is written little-endian, so 115200 (0x1C200) becomes 00 C2 01 00.
        payload[0] = (byte) (baud & 0xFF);
        payload[1] = (byte) ((baud >> 8) & 0xFF);
        payload[2] = (byte) ((baud >> 16) & 0xFF);
        payload[3] = (byte) ((baud >> 24) & 0xFF);
        payload[4] = (byte) stopFormatFromStop(stop);
        payload[5] = (byte) parityToCdc(parity);
        // Data bits are sent as given, without range checking.
        payload[6] = (byte) dataBits;

        // CDC SET_LINE_CODING on wIndex = iface id.
        return connection.controlTransfer(REQTYPE_HTDCLS_IFACE_OUT,
                REQ_SET_LINE_CODING, 0, mIfaceIndex,
                payload, payload.length, DEFAULT_TIMEOUT_MS) >= 0;
    }

    @Override
    public boolean setDtr(boolean on) {
        mDtr = on;
        // Both line states are sent on every call, so changing DTR keeps the cached RTS level.
        return applyControlLineState();
    }

    @Override
    public boolean setRts(boolean on) {
        mRts = on;
        return applyControlLineState();
    }

    @Override
    public int getControlLines() {
        int bits = 0;
        // These use the same bit layout as the FTDI driver, but no input lines are ever reported.
        if (mDtr) bits |= LINE_DTR;
        if (mRts) bits |= LINE_RTS;
        // Only the output lines set by this driver are reported.
        return bits;
    }

    @Override
    public boolean sendBreak(int durationMs) {
        // Break is not supported by this driver.
        return false;
    }

    @Override
    public boolean setFlowControl(int mode) {
        // Only "no flow control" (FLOW_NONE) is supported.
        return mode == FLOW_NONE;
    }

    private boolean applyControlLineState() {
        // DTR is bit 0 and RTS is bit 1, so both lines on gives 3.
        int value = (mDtr ? CLS_DTR : 0) | (mRts ? CLS_RTS : 0);
        return connection.controlTransfer(REQTYPE_HTDCLS_IFACE_OUT,
                REQ_SET_CONTROL_LINE_STATE, value, mIfaceIndex,
                null, 0, DEFAULT_TIMEOUT_MS) >= 0;
    }

    private static int stopFormatFromStop(int stop) {
        switch (stop) {
            case STOP_2: return 2;
            case STOP_1_5: return 1;
            // Any other value falls back to 1 stop bit.
            default: return 0;
        }
    }

    private static int parityToCdc(int parity) {
        switch (parity) {
            case PARITY_ODD: return 1;
            case PARITY_EVEN: return 2;
            case PARITY_MARK: return 3;
            case PARITY_SPACE: return 4;
            // Any unrecognised parity code is sent as none.
            default: return 0; // none
        }
    }
}

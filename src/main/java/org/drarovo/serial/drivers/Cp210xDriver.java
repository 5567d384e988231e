package org.drarovo.serial.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import org.drarovo.serial.UsbSerialDriver;

/**
 * Silicon Labs CP210x USB-to-UART driver.
 *
 * <p>The UART is driven through the bulk endpoint pair of interface 0.
 * Control transfers are vendor-class
 * ({@code bmRequestType} 0x41 for device-out, 0xC1 for device-in),
 * directed to the interface number as wIndex.</p>
 *
 * <p>Initialization sequence (performed in {@link #open()}):</p>
 * <ol>
 *   <li>Claim data interface.</li>
 *   <li>{@code IFC_ENABLE = 1}.</li>
 * </ol>
 * <p>{@link #setParameters(int, int, int, int)} configures baud/line.</p>
 *
 * <p>{@link #sendBreak(int)} is not supported; it returns {@code false}.</p>
 */
public class Cp210xDriver extends UsbSerialDriver {

    private static final int DEFAULT_TIMEOUT_MS = 500;

    // Vendor request codes (bRequestType directions).
    private static final int REQTYPE_VENDOR_IFACE_IN  = 0xC1;
    private static final int REQTYPE_VENDOR_IFACE_OUT = 0x41;

    // Request codes (bRequest field of vendor control transfers).
    private static final int REQ_IFC_ENABLE   = 0x00;
    private static final int REQ_GET_MDMSTS   = 0x08;
    private static final int REQ_SET_MHS      = 0x07;  // modem handshake: DTR/RTS
    private static final int REQ_SET_LINE_CTL = 0x03;
    private static final int REQ_SET_BAUDRATE = 0x1E;
    private static final int REQ_SET_FLOW     = 0x13;

    // IFC_ENABLE values.
    private static final int IFC_DISABLE = 0;
    private static final int IFC_ENABLE  = 1;

    // SET_MHS / GET_MDMSTS bit layout.
    private static final int MHS_DTR   = 0x0001;
    private static final int MHS_RTS   = 0x0002;
    private static final int MDMSTS_DTR = 0x01;
    private static final int MDMSTS_RTS = 0x02;
    private static final int MDMSTS_CTS = 0x10;
    private static final int MDMSTS_DSR = 0x20;
    private static final int MDMSTS_RI  = 0x40;
    private static final int MDMSTS_DCD = 0x80;

    // Matched vendor ID and product ID range 0xEA60..0xEA80.
    private static final int CP210X_VID = 0x10C4;
    /**
     * The range is inclusive at both ends.
     */
    private static final int CP210X_PID_MIN = 0xEA60;
    private static final int CP210X_PID_MAX = 0xEA80;

    /**
     * Sent as wIndex in every vendor request. probe sets it from the id of interface 0; otherwise
     * it stays 0.
     */
    private int mIfaceIndex = 0;
    private boolean mDtr = false;
    private boolean mRts = false;

    public Cp210xDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public static boolean matches(UsbDevice device) {
        if (device == null) return false;
        if (device.getVendorId() != CP210X_VID) return false;
        int pid = device.getProductId();
        return pid >= CP210X_PID_MIN && pid <= CP210X_PID_MAX;
    }

    public static Cp210xDriver probe(UsbDevice device, UsbDeviceConnection connection) {
        if (!matches(device) || connection == null) return null;

        // Use interface 0 directly and pick its bulk endpoints.
        if (device.getInterfaceCount() == 0) return null;
        UsbInterface iface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
        }
        if (in == null || out == null) return null;

        Cp210xDriver driver = new Cp210xDriver(device, connection);
        driver.dataInterface = iface;
        driver.readEndpoint = in;
        driver.writeEndpoint = out;
        driver.mIfaceIndex = iface.getId();
        return driver;
    }

    @Override
    public void open() throws IOException {
        if (dataInterface == null) throw new IOException("CP210x: no data interface");
        // The claim must succeed before IFC_ENABLE is sent, and a failed enable aborts open.
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("CP210x: failed to claim interface");
        }
        int ret = vendorOut(REQ_IFC_ENABLE, IFC_ENABLE, null);
        if (ret < 0) throw new IOException("CP210x: IFC_ENABLE failed");
    }

    @Override
    public void close() {
        if (connection != null) {
            // Disable is tried first and any throwable is swallowed, so the release below still
            // runs.
            try { vendorOut(REQ_IFC_ENABLE, IFC_DISABLE, null); } catch (Throwable ignore) { }
        }
        if (dataInterface != null && connection != null) {
            connection.releaseInterface(dataInterface);
        }
    }

    @Override
    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        byte[] baudBuf = new byte[4];
        // No rate table is used: any value is sent as 4 little-endian bytes. For example, 9600 =
        // 0x2580 gives 80 25 00 00.
        baudBuf[0] = (byte) (baudRate & 0xFF);
        baudBuf[1] = (byte) ((baudRate >> 8) & 0xFF);
        baudBuf[2] = (byte) ((baudRate >> 16) & 0xFF);
        baudBuf[3] = (byte) ((baudRate >> 24) & 0xFF);
        int r = vendorOut(REQ_SET_BAUDRATE, 0, baudBuf);
        // If the rate transfer fails, the line control is not sent.
        if (r < 0) return false;

        int value = encodeLineCtl(dataBits, stopBits, parity);
        r = vendorOut(REQ_SET_LINE_CTL, value, null);
        return r >= 0;
    }

    @Override
    public boolean setFlowControl(int flowControl) {
        long controlHandshake;
        long flowReplace;
        // Modes other than the three FLOW_* values return false without any transfer.
        switch (flowControl) {
            case FLOW_NONE:
                controlHandshake = 0x01;
                flowReplace = 0x40;
                break;
            case FLOW_HARDWARE:
                controlHandshake = 0x09;
                flowReplace = 0x80;
                break;
            case FLOW_SOFTWARE:
                controlHandshake = 0x01;
                flowReplace = 0x42;
                break;
            default:
                return false;
        }
        byte[] buf = new byte[16];
        // Layout: control handshake, flow replace, XON limit, XOFF limit.
        long xonLimit = 512;
        long xoffLimit = 512;
        // Each word is 4 bytes little-endian, 16 bytes in all; 512 becomes 00 02 00 00.
        putLe32(buf, 0,  controlHandshake);
        putLe32(buf, 4,  flowReplace);
        putLe32(buf, 8,  xonLimit);
        putLe32(buf, 12, xoffLimit);

        int r = vendorOut(REQ_SET_FLOW, 0, buf);
        return r >= 0;
    }

    @Override
    public boolean setDtr(boolean val) {
        mDtr = val;
        return applyMhs();
    }

    @Override
    public boolean setRts(boolean val) {
        mRts = val;
        return applyMhs();
    }

    @Override
    public int getControlLines() {
        int mask = 0;
        // DTR and RTS come from the tracked fields, not from the status byte. The output uses the
        // same bit layout as the other drivers.
        if (mDtr) mask |= LINE_DTR;
        if (mRts) mask |= LINE_RTS;
        // Read modem status; only applied when at least one byte came back.
        byte[] sts = new byte[1];
        int ret = connection.controlTransfer(REQTYPE_VENDOR_IFACE_IN, REQ_GET_MDMSTS,
                0, mIfaceIndex, sts, sts.length, DEFAULT_TIMEOUT_MS);
        // The byte's sign does not matter here, because each test masks a single bit, including
        // 0x80 for DCD.
        if (ret >= 1) {
            if ((sts[0] & MDMSTS_CTS) != 0) mask |= LINE_CTS;
            if ((sts[0] & MDMSTS_DSR) != 0) mask |= LINE_DSR;
            if ((sts[0] & MDMSTS_RI)  != 0) mask |= LINE_RI;
            if ((sts[0] & MDMSTS_DCD) != 0) mask |= LINE_DCD;
        }
        return mask;
    }

    @Override
    public boolean sendBreak(int durationMs) {
        // Not supported.
        return false;
    }

    @Override
    public int write(byte[] src, int timeoutMs) throws IOException {
        if (writeEndpoint == null || connection == null) {
            throw new IOException("CP210x: not open");
        }
        if (src == null || src.length == 0) return 0;
        int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (n < 0) throw new IOException("CP210x: bulkTransfer failed");
        return n;
    }

    // ---- internals ----

    private boolean applyMhs() {
        // High byte (0x03) selects both DTR and RTS for update; low bits hold their state.
        int value = 0x0300;
        // Because the high byte selects both lines, every call rewrites both of them. DTR on and
        // RTS off gives 0x0301, with RTS cleared.
        if (mDtr) value |= MHS_DTR;
        if (mRts) value |= MHS_RTS;
        int r = vendorOut(REQ_SET_MHS, value, null);
        return r >= 0;
    }

    /**
     * Encode line control. dataBits sets the high byte; stopBits and
     * parity are encoded in the low byte.
     */
    private static int encodeLineCtl(int dataBits, int stopBits, int parity) {
        // Only the low 8 bits of dataBits are used. Example: 8 data bits, parity 2 and 2 stop bits
        // give 0x0800 | 0x20 | 0x02 = 0x0822. An unknown parity leaves the parity bits at 0.
        int v = (dataBits & 0xFF) << 8;
        switch (parity) {
            case PARITY_ODD: v |= 0x10; break;
            case PARITY_EVEN: v |= 0x20; break;
            case PARITY_MARK: v |= 0x30; break;
            case PARITY_SPACE: v |= 0x40; break;
            default: break;
        }
        // STOP_1_5 selects code 1, the same value the CDC driver sends for 1.5 stop bits.
        // Anything other than STOP_2 or STOP_1_5 leaves 0.
        if      (stopBits == STOP_2)   v |= 0x02;
        else if (stopBits == STOP_1_5) v |= 0x01;
        return v;
    }

    private int vendorOut(int request, int value, byte[] data) {
        // The length follows the payload, so null sends a zero-length request.
        int length = (data == null) ? 0 : data.length;
        return connection.controlTransfer(REQTYPE_VENDOR_IFACE_OUT, request, value,
                mIfaceIndex, data, length, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Only the low 32 bits of v are written. Taking a long lets values up to 0xFFFFFFFF be passed
     * without sign issues.
     */
    private static void putLe32(byte[] buf, int off, long v) {
        buf[off]     = (byte) (v & 0xFF);
        buf[off + 1] = (byte) ((v >> 8) & 0xFF);
        buf[off + 2] = (byte) ((v >> 16) & 0xFF);
        buf[off + 3] = (byte) ((v >> 24) & 0xFF);
    }
}

package org.drarovo.serial.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import org.drarovo.serial.UsbSerialDriver;

/**
 * FTDI (vid 0x0403) driver.
 *
 * <p>FTDI uses vendor-specific control transfers, not the CDC-ACM class
 * requests, so this driver builds its own. Coverage (all through the
 * SIO_* opcodes below):
 * <ul>
 *   <li>baud rates via the fractional divisor, plus 2 and 3 Mbaud,</li>
 *   <li>data bits, none/odd/even/mark/space parity, 1, 1.5 or 2 stop
 *       bits, break signalling,</li>
 *   <li>RTS/CTS hardware flow control and XON/XOFF software flow control,</li>
 *   <li>DTR/RTS toggling and modem-line polling.</li>
 * </ul>
 *
 * <p>Notes:
 * <ul>
 *   <li>Every FTDI bulk-IN packet starts with a 2-byte modem/line status
 *       header which {@link #processReadBuffer(byte[], int)} strips.</li>
 *   <li>{@link #open()} issues SIO_RESET.</li>
 *   <li>Multi-interface devices address each port through the low
 *       byte of <code>wIndex</code> (interface id + 1); single-interface
 *       devices use index 0. This is set in
 *       {@link #probe(UsbDevice,UsbDeviceConnection)}.</li>
 * </ul>
 */
public class FtdiDriver extends UsbSerialDriver {

    /**
     * Only the vendor id is checked, so every product from this vendor is claimed by matches() and
     * probe().
     */
    private static final int FTDI_VID = 0x0403;

    // bmRequestType
    private static final int REQTYPE_VENDOR_OUT = 0x40;
    /**
     * This works out to 0xC0: vendor type, device-to-host. It is used only by the modem-status
     * poll.
     */
    private static final int REQTYPE_VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;

    // Request codes (SIO_*)
    private static final int SIO_RESET = 0x00;
    private static final int SIO_MODEM_CTRL = 0x01;
    private static final int SIO_SET_FLOW_CTRL = 0x02;
    private static final int SIO_SET_BAUDRATE = 0x03;
    private static final int SIO_SET_DATA = 0x04;
    private static final int SIO_POLL_MODEM_STATUS = 0x05;

    // Purge actions for SIO_RESET wValue
    private static final int RESET_ALL = 0;

    // Flow control wIndex high byte
    private static final int FLOW_BITS_NONE = 0;
    private static final int FLOW_BITS_RTS_CTS = 1;
    private static final int FLOW_BITS_XON_XOFF = 4;

    // Every bulk IN response begins with 2 status bytes (modem + line status)
    private static final int STATUS_HEADER_LEN = 2;

    private static final int DEFAULT_TIMEOUT_MS = 500;

    /** wIndex value identifying the data port (0 on single-interface devices). */
    private int mPortIndex = 0;

    // Cached line settings so we can re-apply them in sendBreak()
    private int mCurrentDataBits = 8;
    private int mCurrentStop = STOP_1;
    private int mCurrentParity = PARITY_NONE;
    private boolean mDtr = false;
    private boolean mRts = false;

    public FtdiDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public static boolean matches(UsbDevice device) {
        return device != null && device.getVendorId() == FTDI_VID;
    }

    /**
     * Returns the first interface that has both a bulk IN and a bulk OUT endpoint, or null if the
     * device does not match, the connection is null, or no interface qualifies.
     */
    public static FtdiDriver probe(UsbDevice device, UsbDeviceConnection connection) {
        if (!matches(device) || connection == null) return null;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;

            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
            }

            if (in != null && out != null) {
                FtdiDriver d = new FtdiDriver(device, connection);
                d.dataInterface = intf;
                d.readEndpoint = in;
                d.writeEndpoint = out;
                // Single-interface devices use wIndex 0.
                // Multi-interface devices address each port by
                // interface id + 1.
                d.mPortIndex = (device.getInterfaceCount() > 1) ? (intf.getId() + 1) : 0;
                return d;
            }
        }
        return null;
    }

    @Override
    public void open() throws IOException {
        if (dataInterface == null) throw new IOException("FTDI: no data interface");
        // With force set to true, Android detaches any kernel driver bound to the interface before
        // claiming it.
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("FTDI: failed to claim interface");
        }
        // Bring the chip into a known state.
        if (vendorOut(SIO_RESET, RESET_ALL, mPortIndex, null) < 0) {
            throw new IOException("FTDI: SIO_RESET failed");
        }
    }

    @Override
    public void close() {
        // Release ownership of the data interface.
        if (dataInterface != null && connection != null) {
            connection.releaseInterface(dataInterface);
        }
    }

    @Override
    public int write(byte[] src, int timeoutMs) throws IOException {
        if (writeEndpoint == null || connection == null) {
            throw new IOException("FTDI: not open");
        }
        if (src == null || src.length == 0) return 0;
        // A timeout of zero or less falls back to 500 ms. The count returned is whatever
        // bulkTransfer reports, which the caller must compare against src.length.
        int sent = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS);
        if (sent < 0) throw new IOException("FTDI: bulkTransfer failed");
        return sent;
    }

    @Override
    public byte[] processReadBuffer(byte[] raw, int length) {
        // Strip the 2-byte modem/line status header from the bulk IN packet.
        // A packet that contains only the header carries no payload.
        if (length <= STATUS_HEADER_LEN) return null;
        byte[] out = new byte[length - STATUS_HEADER_LEN];
        System.arraycopy(raw, STATUS_HEADER_LEN, out, 0, out.length);
        return out;
    }

    @Override
    public boolean setParameters(int baud, int dataBits, int stop, int parity) {
        long divisor = encodeBaudDivisor(baud);
        if (divisor < 0) return false;

        int value = (int) (divisor & 0xFFFF);
        // Bit 16 of the divisor moves to bit 8 of wIndex, above the port number. For 9600 baud on
        // port 0, value is 0x4138 and index is 0x0000.
        int index = (int) (((divisor >> 16) & 0xFF) << 8) | (mPortIndex & 0xFF);

        if (vendorOut(SIO_SET_BAUDRATE, value, index, null) < 0) return false;
        // Sent only after the baud rate succeeds. If this transfer fails, the new baud rate stays
        // applied.
        if (vendorOut(SIO_SET_DATA, encodeSetDataValue(dataBits, stop, parity, false), mPortIndex, null) < 0) {
            return false;
        }
        // Cached only once the chip has taken them, so a rejected call leaves what sendBreak()
        // reapplies unchanged.
        mCurrentDataBits = dataBits;
        mCurrentStop = stop;
        mCurrentParity = parity;
        return true;
    }

    @Override
    public boolean setDtr(boolean on) {
        mDtr = on;
        // High byte is the mask of lines to change and low byte is their new level, so DTR on
        // gives 0x0101 and RTS is left untouched.
        int v = (1 << 8) | (on ? 1 : 0);
        return vendorOut(SIO_MODEM_CTRL, v, mPortIndex, null) >= 0;
    }

    @Override
    public boolean setRts(boolean on) {
        mRts = on;
        // RTS uses mask bit 1, so RTS on gives 0x0202.
        int v = (2 << 8) | (on ? 2 : 0);
        return vendorOut(SIO_MODEM_CTRL, v, mPortIndex, null) >= 0;
    }

    @Override
    public int getControlLines() {
        // The output bits come from the cached requests, not from the chip. They show the
        // requested state even if the last transfer failed.
        int bits = 0;
        if (mDtr) bits |= LINE_DTR;
        if (mRts) bits |= LINE_RTS;

        // SIO_POLL_MODEM_STATUS returns the modem-status byte.
        // Bits 4..7 are CTS, DSR, RI, RLSD.
        byte[] resp = new byte[2];
        int n = connection.controlTransfer(REQTYPE_VENDOR_IN, SIO_POLL_MODEM_STATUS,
                0, mPortIndex, resp, resp.length, DEFAULT_TIMEOUT_MS);
        // If the poll fails, only the cached DTR/RTS bits are returned.
        if (n >= 1) {
            int status = resp[0] & 0xFF;
            if ((status & 0x10) != 0) bits |= LINE_CTS;
            if ((status & 0x20) != 0) bits |= LINE_DSR;
            if ((status & 0x40) != 0) bits |= LINE_RI;
            if ((status & 0x80) != 0) bits |= LINE_DCD;
        }
        return bits;
    }

    @Override
    public boolean setFlowControl(int mode) {
        // The mode goes in the high byte of wIndex. For example, RTS/CTS on port 2 gives 0x0102.
        int index;
        switch (mode) {
            case FLOW_NONE:
                index = (FLOW_BITS_NONE << 8);
                break;
            case FLOW_HARDWARE: // RTS/CTS
                index = (FLOW_BITS_RTS_CTS << 8);
                break;
            case FLOW_SOFTWARE: // XON/XOFF
                index = (FLOW_BITS_XON_XOFF << 8);
                break;
            default:
                return false;
        }
        index |= (mPortIndex & 0xFF);
        // wValue low byte = XON char (0x11), high byte = XOFF char (0x13).
        // Only used when xon/xoff flow control is active.
        int value = 0;
        if (mode == FLOW_SOFTWARE) {
            // Gives 0x1311.
            value = (0x13 << 8) | 0x11;
        }
        return vendorOut(SIO_SET_FLOW_CTRL, value, index, null) >= 0;
    }

    @Override
    public boolean sendBreak(int durationMs) {
        // Force break by writing SIO_SET_DATA with the break bit (bit 14),
        // hold, then clear it. The cached line settings are kept
        // across both writes.
        if (vendorOut(SIO_SET_DATA,
                encodeSetDataValue(mCurrentDataBits, mCurrentStop, mCurrentParity, true),
                mPortIndex, null) < 0) {
            return false;
        }
        try {
            // Negative durations are clamped to 0.
            Thread.sleep(Math.max(0, durationMs));
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored and the break is still cleared below, so the line is
            // not left in break.
            Thread.currentThread().interrupt();
        }
        return vendorOut(SIO_SET_DATA,
                encodeSetDataValue(mCurrentDataBits, mCurrentStop, mCurrentParity, false),
                mPortIndex, null) >= 0;
    }

    /** Vendor-OUT control transfer with an optional payload. */
    private int vendorOut(int request, int value, int index, byte[] data) {
        // Returns the controlTransfer result, which is negative on failure.
        int len = (data == null) ? 0 : data.length;
        return connection.controlTransfer(REQTYPE_VENDOR_OUT, request,
                value, index, data, len, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Encode the 16-bit value for SIO_SET_DATA.
     *
     * <p>Layout:
     * <ul>
     *   <li>bits 0..3 — data bits</li>
     *   <li>bits 8..10 — parity (0=none,1=odd,2=even,3=mark,4=space)</li>
     *   <li>bits 11..12 — stop bits (0=1 stop, 1=1.5 stops, 2=2 stops)</li>
     *   <li>bit 14 — break enable</li>
     * </ul>
     */
    private static int encodeSetDataValue(int dataBits, int stopBits,
                                          int parity, boolean breakOn) {
        // For 8 data bits, no parity and 1 stop bit the result is 0x0008. With even parity and 2
        // stop bits it is 0x1208, and break adds 0x4000.
        int value = (dataBits & 0x0F);
        switch (parity) {
            case PARITY_NONE: /* bits 8..10 left at 0 */ break;
            case PARITY_ODD: value |= 1 << 8; break;
            case PARITY_EVEN: value |= 2 << 8; break;
            case PARITY_MARK: value |= 3 << 8; break;
            case PARITY_SPACE: value |= 4 << 8; break;
            default:
                // leave parity field at 0 (none)
                break;
        }
        switch (stopBits) {
            case STOP_2: value |= 2 << 11; break;
            case STOP_1_5: value |= 1 << 11; break;
            default: /* 1 stop bit: leave at 0 */ break;
        }
        if (breakOn) value |= 1 << 14;
        return value;
    }

    /**
     * Compute the baud-rate divisor encoded in the lower 18 bits of the
     * wValue/wIndex pair.
     *
     * <p>The divisor is computed in eighths against a 24 MHz reference,
     * giving an integer part (14 bits, at least 2) and a 3-bit fractional
     * part. 2 Mbaud and 3 Mbaud have special encodings.
     */
    private static long encodeBaudDivisor(int baud) {
        // Returns -1 for any rate that cannot be encoded.
        if (baud <= 0) return -1;

        // Special high-speed encodings
        if (baud == 3000000) return 0;
        if (baud == 2000000) return 1;

        // Generic case: pick the nearest divisor in eighths, with the
        // 3-bit fractional sub-divisor.
        final int clk = 24000000;
        // For 9600 baud: (24000000 + 4800) / 9600 = 2500, which splits into intDiv 312 and frac 4.
        int divider = (clk + baud / 2) / baud; // round-to-nearest
        int intDiv = divider >> 3;
        int frac = divider & 0x07;

        // intDiv of at least 2 needs a divider of 16 or more, so rates above about 1.5 Mbaud are
        // rejected apart from 2M and 3M. A 14-bit intDiv puts the lowest accepted rate at 184
        // baud.
        if (intDiv < 2 || intDiv > 0x3FFF) return -1;

        // FTDI's 8-step fractional encoding
        final int[] fracTable = new int[]{0, 3, 2, 4, 1, 5, 6, 7};
        // For frac 4, encFrac is 1, which sets bit 14 only. 9600 baud therefore encodes as 0x4138.
        int encFrac = fracTable[frac];

        // The 3-bit encoded fraction is split across bits 14..15 of wValue
        // and bit 16 (carried into wIndex).
        int wValueBits = (encFrac & 0x03) << 14;
        int wIndexBit16 = ((encFrac >> 2) & 0x01) << 16;

        return ((long) intDiv & 0x3FFF) | wValueBits | wIndexBit16;
    }
}

package org.drarovo.serial.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import org.drarovo.serial.UsbSerialDriver;

/**
 * WCH CH34x family UART-to-USB bridge driver.
 *
 * Vendor control-transfer register protocol:
 *
 * <ul>
 *   <li>{@link #open} — claim data interface, probe version, initialize
 *       chip registers ({@code 0x1312}, {@code 0x0f2c}) and
 *       issue {@code REQ_SERIAL_INIT 0xA1}.</li>
 *   <li>{@link #setParameters} — write the divisor register
 *       ({@code 0x1312}) and config word ({@code 0x2518}).</li>
 *   <li>{@link #setDtr}/{@link #setRts} — modem control request
 *       {@code 0xa4}.</li>
 *   <li>{@link #setFlowControl} — we accept {@code 0} and reject
 *       anything else.</li>
 *   <li>{@link #write} / read — bulk endpoints from interface 0.</li>
 * </ul>
 *
 * <p>For unsupported baud rates the driver returns {@code false}.
 */
public class Ch34xDriver extends UsbSerialDriver {

    /**
     * Matching is exact on this vendor id and the listed product ids, so a new variant needs its
     * id added here.
     */
    private static final int CH34X_VID = 0x1A86;
    private static final int[] CH34X_PIDS = new int[] {
            0x5523,
            0x7522,
            0x7523,
            0x55D4,
    };

    private static final int DEFAULT_TIMEOUT_MS = 500;

    // Vendor request types for control transfers
    private static final int REQTYPE_VENDOR_DEV_OUT = 0x40;
    private static final int REQTYPE_VENDOR_DEV_IN  = 0xC0;

    // Vendor request codes
    private static final int REQ_WRITE_REG    = 0x9A;
    private static final int REQ_READ_REG     = 0x95;
    private static final int REQ_SERIAL_INIT  = 0xA1;
    private static final int REQ_MODEM_CTRL   = 0xA4;
    private static final int REQ_GET_STATUS   = 0x95;
    private static final int REQ_GET_VERSION  = 0x5F;

    // Register addresses
    private static final int REG_DIVISOR       = 0x1312;
    private static final int REG_CONFIG        = 0x2518;

    // Modem control bits
    private static final int MDM_RTS = 0x40;
    private static final int MDM_DTR = 0x20;

    // Status bits returned from REQ_GET_STATUS
    private static final int MDM_CTS = 0x01;
    private static final int MDM_DSR = 0x02;
    private static final int MDM_RI  = 0x04;
    private static final int MDM_DCD = 0x08;

    private boolean mDtr = false;
    private boolean mRts = false;

    public Ch34xDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    public static boolean matches(UsbDevice device) {
        if (device == null) return false;
        if (device.getVendorId() != CH34X_VID) return false;
        int pid = device.getProductId();
        for (int c : CH34X_PIDS) if (c == pid) return true;
        return false;
    }

    public static Ch34xDriver probe(UsbDevice device, UsbDeviceConnection connection) {
        if (!matches(device) || connection == null) return null;
        // Only interface 0 is used. A device with no interfaces is rejected before getInterface(0)
        // is called.
        if (device.getInterfaceCount() == 0) return null;
        UsbInterface iface = device.getInterface(0);
        // Pick whatever bulk endpoints are present on interface 0.
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
        }
        if (in == null || out == null) return null;
        Ch34xDriver driver = new Ch34xDriver(device, connection);
        driver.dataInterface = iface;
        driver.readEndpoint  = in;
        driver.writeEndpoint = out;
        return driver;
    }

    @Override
    public void open() throws IOException {
        if (dataInterface == null) throw new IOException("CH34x: no data interface");
        // The interface is claimed before any vendor request is sent.
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("CH34x: failed to claim interface");
        }

        // Probe version. The result is not used.
        byte[] ver = new byte[8];
        // This read may fail or return fewer than 8 bytes; neither outcome stops open.
        connection.controlTransfer(REQTYPE_VENDOR_DEV_IN, REQ_GET_VERSION,
                0, 0, ver, ver.length, DEFAULT_TIMEOUT_MS);

        // Write the init register sequence.
        if (writeReg(REG_DIVISOR, 0xB282) < 0) {
            throw new IOException("CH34x: init write to 0x1312 failed");
        }
        // Unlike the version probe and the serial init, both register writes are fatal: a negative
        // result makes open throw.
        if (writeReg(0x0F2C, 0x08) < 0) {
            throw new IOException("CH34x: init write to 0x0f2c failed");
        }
        // REQ_SERIAL_INIT with no payload; the result is ignored.
        connection.controlTransfer(REQTYPE_VENDOR_DEV_OUT, REQ_SERIAL_INIT,
                0, 0, null, 0, DEFAULT_TIMEOUT_MS);
    }

    @Override
    public void close() {
        if (dataInterface != null && connection != null) {
            connection.releaseInterface(dataInterface);
        }
    }

    @Override
    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        // Rates outside the ten in encodeBaudWrite fail here, before any register is written.
        int divisorWord = encodeBaudWrite(baudRate);
        if (divisorWord < 0) return false;
        if (writeReg(REG_DIVISOR, divisorWord) < 0) return false;

        // Example: 8 data bits, 2 stop bits and parity 2 give 0xC3 | 0x04 | 0x18 = 0xDF.
        int lcr = 0;
        switch (dataBits) {
            case 5:  lcr |= 0xC0; break;
            case 6:  lcr |= 0xC1; break;
            case 7:  lcr |= 0xC2; break;
            case 8:  lcr |= 0xC3; break;
            default: return false;
        }
        // Only STOP_2 sets the stop bit. Every other value, including STOP_1_5, yields the one-stop
        // encoding.
        if (stopBits == STOP_2) lcr |= 0x04;
        switch (parity) {
            case PARITY_NONE: break;
            case PARITY_ODD: lcr |= 0x08; break;
            case PARITY_EVEN: lcr |= 0x18; break;
            case PARITY_MARK: lcr |= 0x28; break;
            case PARITY_SPACE: lcr |= 0x38; break;
            default: lcr |= 0x08; break;
        }
        return writeReg(REG_CONFIG, lcr) >= 0;
    }

    @Override
    public boolean setFlowControl(int flowControl) {
        // No flow-control register; accept only FLOW_NONE.
        return flowControl == FLOW_NONE;
    }

    @Override
    public boolean setDtr(boolean val) {
        mDtr = val;
        return applyModemCtrl();
    }

    @Override
    public boolean setRts(boolean val) {
        mRts = val;
        return applyModemCtrl();
    }

    @Override
    public int getControlLines() {
        int mask = 0;
        // DTR and RTS come from the tracked fields; only the other four lines are read from the
        // chip.
        if (mDtr) mask |= LINE_DTR;
        if (mRts) mask |= LINE_RTS;
        byte[] status = new byte[2];
        int n = connection.controlTransfer(REQTYPE_VENDOR_DEV_IN, REQ_GET_STATUS,
                0x0706, 0, status, status.length, DEFAULT_TIMEOUT_MS);
        // If the transfer fails or returns no bytes, only the DTR and RTS bits are reported.
        if (n >= 1) {
            // Status bits are active-low, so invert them.
            int raw = ~status[0] & 0xFF;
            if ((raw & MDM_CTS) != 0) mask |= LINE_CTS;
            if ((raw & MDM_DSR) != 0) mask |= LINE_DSR;
            if ((raw & MDM_RI)  != 0) mask |= LINE_RI;
            if ((raw & MDM_DCD) != 0) mask |= LINE_DCD;
        }
        return mask;
    }

    @Override
    public boolean sendBreak(int durationMs) {
        // Set register 0x1805 for the break duration, then clear it.
        if (writeReg(0x1805, 0x01) < 0) return false;
        // Negative durations sleep 0 ms. If interrupted, the flag is restored and the register is
        // still cleared.
        try { Thread.sleep(Math.max(0, durationMs)); }
        catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
        return writeReg(0x1805, 0x00) >= 0;
    }

    @Override
    public int write(byte[] src, int timeoutMs) throws IOException {
        if (writeEndpoint == null || connection == null) {
            throw new IOException("CH34x: not open");
        }
        if (src == null || src.length == 0) return 0;
        int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (n < 0) throw new IOException("CH34x: bulkTransfer failed");
        return n;
    }

    // ---- internals ----

    private int writeReg(int reg, int val) {
        // Register number goes in wValue, the value goes in wIndex.
        return connection.controlTransfer(REQTYPE_VENDOR_DEV_OUT, REQ_WRITE_REG,
                reg, val, null, 0, DEFAULT_TIMEOUT_MS);
    }

    /**
     * The value is active-low: start from all ones and clear the bit of each asserted line. DTR
     * and RTS both on gives 0xFF & ~0x20 & ~0x40 = 0x9F. open sends no modem request; the first
     * one goes out from setDtr or setRts.
     */
    private boolean applyModemCtrl() {
        int mcr = 0xFF;
        if (mDtr) mcr &= ~MDM_DTR;
        if (mRts) mcr &= ~MDM_RTS;
        int result = connection.controlTransfer(REQTYPE_VENDOR_DEV_OUT,
                REQ_MODEM_CTRL, mcr, 0, null, 0, DEFAULT_TIMEOUT_MS);
        return result >= 0;
    }

    /**
     * Encode a baud rate to the value written to register 0x1312.
     * Returns -1 for unsupported rates.
     */
    private static int encodeBaudWrite(int baud) {
        // Only these ten rates are accepted, and each word is written to the register as is. -1
        // cannot collide with them, since all are non-negative 16-bit values.
        switch (baud) {
            case 2400:   return 0xD901;
            case 4800:   return 0x6402;
            case 9600:   return 0xB202;
            case 19200:  return 0xD902;
            case 38400:  return 0x6403;
            case 57600:  return 0x9803;
            case 115200: return 0xCC03;
            case 230400: return 0xE603;
            case 460800: return 0xF303;
            case 921600: return 0xF307;
            default:     return -1;
        }
    }
}

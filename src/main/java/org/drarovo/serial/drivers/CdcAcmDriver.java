package org.drarovo.serial.drivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

import org.drarovo.serial.UsbSerialDriver;

/**
 * USB CDC-ACM ("communications device class" / "abstract control model")
 * driver.
 *
 * <p>Baud / data bits / stop bits / parity map to the SET_LINE_CODING
 * request, and DTR / RTS map to SET_CONTROL_LINE_STATE.
 *
 * <p>This driver claims both the CDC-Control interface (class 2, subclass 2,
 * used for the line-coding and control-line requests) and the CDC-Data
 * interface (class 10, used for the bulk IN/OUT endpoints).
 *
 * <p><b>Protocol notes:</b>
 * <ul>
 *   <li>SET_LINE_CODING (0x20): control transfer with OUT direction carrying
 *       a 7-byte {@code dwDTERate | bCharFormat | bParityType | bDataBits}
 *       struct, in little-endian for the 32-bit baud.</li>
 *   <li>SET_CONTROL_LINE_STATE (0x22): control transfer with 0-length OUT,
 *       {@code wValue} = bit0 DTR, bit1 RTS.</li>
 *   <li>{@link #sendBreak} is unsupported and {@link #setFlowControl} only
 *       accepts no flow control.</li>
 * </ul>
 */
public class CdcAcmDriver extends UsbSerialDriver {

    private static final int DEFAULT_TIMEOUT_MS = 500;

    private static final int USB_CLASS_COMM = 0x02;
    private static final int USB_CLASS_CDC_DATA = 0x0A;
    private static final int USB_CDC_SUBCLASS_ACM = 0x02;

    private static final int REQTYPE_HOST_TO_DEVICE_CLASS_INTERFACE = 0x21;

    private static final int REQUEST_SET_LINE_CODING = 0x20;
    private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_GET_LINE_CODING = 0x21;

    private static final int CLS_DTR = 0x01;
    private static final int CLS_RTS = 0x02;

    private UsbInterface mControlInterface;
    private boolean mDtr = true;
    private boolean mRts = true;

    public CdcAcmDriver(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    /**
     * Cheap filter only: the device class must be one of the three accepted values and some
     * interface must be CDC-Data. A control interface is not required to match.
     */
    public static boolean matches(UsbDevice device) {
        if (device == null) return false;
        int devCls = device.getDeviceClass();
        if (devCls != USB_CLASS_COMM && devCls != UsbConstants.USB_CLASS_MISC
                && devCls != UsbConstants.USB_CLASS_PER_INTERFACE) return false;
        // Accept the device if it has a data interface (class 0xA), since
        // that's where bulk endpoints live.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    public static CdcAcmDriver probe(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        if (!matches(device)) return null;

        UsbInterface control = null;
        UsbInterface data = null;
        // When several interfaces of one kind exist, the last one scanned wins. A missing control
        // interface is allowed; class requests then go to the data interface.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int ifClass = iface.getInterfaceClass();
            int ifSub   = iface.getInterfaceSubclass();
            if (ifClass == USB_CLASS_COMM && ifSub == USB_CDC_SUBCLASS_ACM) {
                control = iface;
            } else if (ifClass == USB_CLASS_CDC_DATA) {
                data = iface;
            }
        }
        if (data == null) return null;

        CdcAcmDriver driver = new CdcAcmDriver(device, connection);
        driver.mControlInterface = control;
        driver.dataInterface     = data;
        return driver;
    }

    @Override
    public void open() throws IOException {
        if (dataInterface == null) {
            throw new IOException("CdcAcm: no data interface");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("CdcAcm: failed to claim data interface");
        }
        if (mControlInterface != null) {
            // Failure to claim the control interface is ignored.
            connection.claimInterface(mControlInterface, true);
        }
        // Endpoints are resolved here rather than in probe. The last bulk endpoint found in each
        // direction wins, and non-bulk endpoints are skipped.
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = ep;
            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                writeEndpoint = ep;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("CdcAcm: missing bulk endpoint(s)");
        }
        // mDtr and mRts start true, so open asserts both lines. The result of this request is
        // ignored, so open still succeeds if the device rejects it.
        applyControlLineState();
    }

    @Override
    public void close() {
        if (dataInterface != null && connection != null) {
            connection.releaseInterface(dataInterface);
        }
        if (mControlInterface != null && connection != null) {
            connection.releaseInterface(mControlInterface);
        }
    }

    @Override
    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        // Seven bytes: the 4-byte rate, then char format, parity and data bits.
        byte[] data = new byte[7];
        // dwDTERate LE
        data[0] = (byte) (baudRate & 0xff);
        // Example: 115200 is 0x0001C200, giving the bytes 00 C2 01 00.
        data[1] = (byte) ((baudRate >> 8) & 0xff);
        data[2] = (byte) ((baudRate >> 16) & 0xff);
        data[3] = (byte) ((baudRate >> 24) & 0xff);
        data[4] = (byte) charFormatFromStop(stopBits);
        data[5] = (byte) parityFromLibserial(parity);
        // dataBits is sent with no range check; the cast keeps only its low 8 bits.
        data[6] = (byte) dataBits;
        // wValue is 0 here; every setting travels in the payload.
        return classOut(REQUEST_SET_LINE_CODING, 0, data);
    }

    @Override
    public boolean setFlowControl(int flowControl) {
        // No transfer is made. Only FLOW_NONE is reported as accepted.
        return flowControl == FLOW_NONE;
    }

    @Override
    public boolean setDtr(boolean val) {
        mDtr = val;
        return applyControlLineState();
    }

    @Override
    public boolean setRts(boolean val) {
        mRts = val;
        return applyControlLineState();
    }

    @Override
    public int getControlLines() {
        // Only the locally tracked DTR/RTS states are reported.
        int mask = 0;
        // Same bit layout as the other drivers: 0x04 for DTR and 0x40 for RTS. With the initial
        // state the result is 0x44.
        if (mDtr) mask |= LINE_DTR;
        if (mRts) mask |= LINE_RTS;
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
            throw new IOException("CdcAcm: not open");
        }
        // Null or empty input returns 0 without a transfer, but only after the not-open check has
        // passed.
        if (src == null || src.length == 0) return 0;
        // A timeout of zero or less falls back to the 500 ms default.
        int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
        // This is a single bulk transfer. The count it returns can be smaller than src.length, and
        // that count is passed back with no retry.
        int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (n < 0) throw new IOException("CdcAcm: bulkTransfer failed");
        return n;
    }

    // -------- Internals --------

    private boolean applyControlLineState() {
        // Both lines are always sent together from the tracked fields, so changing one re-sends
        // the other. DTR and RTS both on gives 0x03.
        int value = 0;
        if (mDtr) value |= CLS_DTR;
        if (mRts) value |= CLS_RTS;
        return classOut(REQUEST_SET_CONTROL_LINE_STATE, value, null);
    }

    /**
     * CDC-ACM bCharFormat: 0=1 stop, 1=1.5 stop, 2=2 stop. STOP_2 maps to 2,
     * STOP_1_5 to 1, anything else to 0.
     */
    private static int charFormatFromStop(int stopBits) {
        switch (stopBits) {
            case STOP_2:   return 2;
            case STOP_1_5: return 1;
            default: return 0;
        }
    }

    /**
     * CDC-ACM bParityType. Parity values 1..4 are passed through unchanged;
     * anything else maps to 0.
     */
    private static int parityFromLibserial(int parity) {
        switch (parity) {
            case PARITY_ODD:   return 1;
            case PARITY_EVEN:  return 2;
            case PARITY_MARK:  return 3;
            case PARITY_SPACE: return 4;
            default: return 0;
        }
    }

    /**
     * Issue a class-interface OUT control transfer (requestType 0x21).
     * Direction is OUT, so {@code data} is sent as the data-stage payload;
     * if {@code data} is null, we send wLength=0. Returns true on
     * success.
     */
    private boolean classOut(int request, int value, byte[] data) {
        // wIndex is the control interface id when present, otherwise the data interface id,
        // otherwise 0.
        int ifaceId = 0;
        if (mControlInterface != null) ifaceId = mControlInterface.getId();
        else if (dataInterface != null) ifaceId = dataInterface.getId();
        int len = (data == null) ? 0 : data.length;
        int ret = connection.controlTransfer(
                REQTYPE_HOST_TO_DEVICE_CLASS_INTERFACE,
                request, value, ifaceId,
                data, len,
                DEFAULT_TIMEOUT_MS);
        // Any non-negative result counts as success, including 0 for a zero-length request.
        return ret >= 0;
    }
}

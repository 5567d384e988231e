/*
 * Stand-in for a USB serial adapter plugged into the phone, which cannot be had here. Plugging in
 * builds a real android.hardware.usb.UsbDevice, laid out as each chip's driver looks for it, adds
 * it to Robolectric's UsbManager and broadcasts the attach; unplugging undoes both. The adapter
 * also holds the far end of the wire that ShadowLoopbackConnection drives: the connections opened
 * to it, what was written to it, the IN packets waiting, the control transfers it received, the
 * claimed interfaces, a settable modem-status byte and the request codes it is told to fail. Its
 * lock guards all of them.
 */
package org.drarovo.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

public final class UsbSerialAdapter {

    /**
     * The chip families this stand-in can be, a two-port FTDI chip, a CDC device with only its
     * data interface, and one device that no driver claims.
     */
    public enum Chip {
        FTDI(0x0403, 0x6001, "FTDI", "FT232R USB UART"),
        FT2232(0x0403, 0x6010, "FTDI", "Dual RS232"),
        CP210X(0x10C4, 0xEA60, "Silicon Labs", "CP2102 USB to UART Bridge Controller"),
        CH34X(0x1A86, 0x7523, "QinHeng Electronics", "CH340 serial converter"),
        PL2303(0x067B, 0x2303, "Prolific Technology", "USB-Serial Controller"),
        CDC_ACM(0x2E8A, 0x000A, "Raspberry Pi", "Pico"),
        CDC_DATA_ONLY(0x2E8A, 0x000B, "Raspberry Pi", "Pico data port"),
        UNCLAIMED(0x1234, 0x5678, "Acme", "Vendor gadget");

        final int vendorId;
        final int productId;
        final String manufacturer;
        final String product;

        Chip(int vendorId, int productId, String manufacturer, String product) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.manufacturer = manufacturer;
            this.product = product;
        }
    }

    /** One control transfer as the adapter received it; payload is null when nothing was sent. */
    public static final class ControlTransfer {
        public final int requestType;
        public final int request;
        public final int value;
        public final int index;
        public final byte[] payload;

        ControlTransfer(int requestType, int request, int value, int index, byte[] payload) {
            this.requestType = requestType;
            this.request = request;
            this.value = value;
            this.index = index;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return String.format("type=0x%02X request=0x%02X value=0x%04X index=0x%04X payload=%s",
                    requestType, request, value, index, Arrays.toString(payload));
        }
    }

    /** Passed to setFailing to make bulk transfers fail; control request codes fit in 8 bits. */
    public static final int BULK_TRANSFER = 0x100;

    private static final int MAX_PACKET = 64;

    /** The two status bytes an FTDI chip puts before the data of every IN packet. */
    private static final int FTDI_HEADER = 2;

    private static final Map<String, UsbSerialAdapter> byDeviceName = new ConcurrentHashMap<>();

    /** Never reset, so each plug gets a new device name for the whole run. */
    private static int plugged;

    public final Chip chip;

    public final UsbDevice device;

    private final List<ControlTransfer> controlTransfers = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> inPackets = new ArrayDeque<>();
    private final Set<Integer> claimed = new HashSet<>();
    private final Set<Integer> failing = new HashSet<>();
    private final List<ShadowLoopbackConnection> connections = new ArrayList<>();
    private int modemStatus;

    private UsbSerialAdapter(Chip chip, UsbDevice device) {
        this.chip = chip;
        this.device = device;
    }

    /** Plugs in an adapter of that chip family: the device is listed and the attach broadcast. */
    public static UsbSerialAdapter plugIn(Context context, Chip chip) {
        final int number;
        synchronized (UsbSerialAdapter.class) {
            number = ++plugged;
        }
        final String serial = String.format("SN%04d", number);
        final boolean cdc = chip == Chip.CDC_ACM || chip == Chip.CDC_DATA_ONLY;
        final List<Parcelable> interfaces = new ArrayList<>();
        if (chip == Chip.CDC_ACM) interfaces.add(new UsbInterface(0, 0, "CDC ACM", 2, 2, 1));
        if (cdc) interfaces.add(withBulkPair(new UsbInterface(1, 0, "CDC Data", 10, 0, 0), 1));
        for (int id = 0; !cdc && id < (chip == Chip.FT2232 ? 2 : 1); id++) {
            interfaces.add(withBulkPair(new UsbInterface(id, 0, chip.product, 0xFF, 0xFF, 0xFF), id + 1));
        }
        final UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces.toArray(new Parcelable[0]));
        final UsbDevice device = new UsbDevice.Builder(
                String.format("/dev/bus/usb/001/%03d", number), chip.vendorId, chip.productId,
                cdc ? 2 : 0, 0, 0, chip.manufacturer, chip.product, "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        final UsbSerialAdapter adapter = new UsbSerialAdapter(chip, device);
        byDeviceName.put(device.getDeviceName(), adapter);
        Shadows.shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return adapter;
    }

    private static UsbInterface withBulkPair(UsbInterface intf, int endpointNumber) {
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x80 | endpointNumber, 2, MAX_PACKET, 0),
                new UsbEndpoint(endpointNumber, 2, MAX_PACKET, 0)});
        return intf;
    }

    /** Pulls the adapter out: the device leaves the list and the detach is broadcast. */
    public void unplug(Context context) {
        Shadows.shadowOf(usbManager(context)).removeUsbDevice(device);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /**
     * Answers the last permission request as the user would in the system dialog; does nothing
     * when no request is waiting.
     */
    public static void answerPermission(Context context, boolean granted) {
        final ShadowAdapterUsbManager dialog = Shadow.extract(usbManager(context));
        dialog.answer(context, granted);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbManager usbManager(Context context) {
        return (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(Context context, String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbSerialAdapter of(UsbDevice device) {
        return byDeviceName.get(device.getDeviceName());
    }

    /** The byte that a control transfer reading from the chip gets back. */
    public synchronized void setModemStatus(int status) {
        modemStatus = status;
    }

    /** Makes transfers with that request code (or BULK_TRANSFER) return -1, or work again. */
    public synchronized void setFailing(int request, boolean fail) {
        if (fail) failing.add(request);
        else failing.remove(request);
    }

    public synchronized List<ControlTransfer> controlTransfers() {
        return new ArrayList<>(controlTransfers);
    }

    /** The last control transfer with that request code, or null. */
    public synchronized ControlTransfer last(int request) {
        for (int i = controlTransfers.size() - 1; i >= 0; i--) {
            if (controlTransfers.get(i).request == request) return controlTransfers.get(i);
        }
        return null;
    }

    /** Every byte written to the OUT endpoint. */
    public synchronized byte[] written() {
        return written.toByteArray();
    }

    public synchronized Set<Integer> claimedInterfaces() {
        return new HashSet<>(claimed);
    }

    synchronized int control(int requestType, int request, int value, int index,
                             byte[] buffer, int length) {
        final boolean in = (requestType & 0x80) != 0;
        controlTransfers.add(new ControlTransfer(requestType, request, value, index,
                in || buffer == null ? null : Arrays.copyOf(buffer, length)));
        if (failing.contains(request)) return -1;
        if (in && length > 0) buffer[0] = (byte) modemStatus;
        return length;
    }

    /** Takes bytes on the OUT endpoint and loops them back. */
    synchronized int bulkOut(byte[] buffer, int length) {
        if (failing.contains(BULK_TRANSFER)) return -1;
        written.write(buffer, 0, length);
        receive(Arrays.copyOf(buffer, length));
        return length;
    }

    /**
     * Sends bytes from the far end of the serial line as IN packets. An FTDI chip puts its two
     * status bytes before each packet's data, and sends them alone when there is no data.
     */
    public synchronized void receive(byte[] data) {
        final int header = chip.vendorId == 0x0403 ? FTDI_HEADER : 0;
        int off = 0;
        do {
            final int n = Math.min(MAX_PACKET - header, data.length - off);
            final byte[] packet = new byte[header + n];
            if (header > 0) {
                packet[0] = (byte) (modemStatus | 0x01);
                packet[1] = 0x60;
            }
            System.arraycopy(data, off, packet, header, n);
            if (packet.length > 0) inPackets.add(packet);
            off += n;
        } while (off < data.length);
        notifyAll();
    }

    /** The next IN packet, or null. */
    synchronized byte[] takeInPacket() {
        return inPackets.poll();
    }

    synchronized boolean hasInPacket() {
        return !inPackets.isEmpty();
    }

    synchronized void opened(ShadowLoopbackConnection connection) {
        connection.adapter = this;
        connections.add(connection);
    }

    /** How many connections to this adapter are open. */
    public synchronized int openConnections() {
        int open = 0;
        for (ShadowLoopbackConnection connection : connections) {
            if (!connection.isClosed()) open++;
        }
        return open;
    }

    synchronized void claim(int interfaceId) {
        claimed.add(interfaceId);
    }

    synchronized boolean release(int interfaceId) {
        return claimed.remove(interfaceId);
    }

    /** Closing a connection releases every interface it claimed, as the kernel does. */
    synchronized void releaseAll() {
        claimed.clear();
        notifyAll();
    }
}

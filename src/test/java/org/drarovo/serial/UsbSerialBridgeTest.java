package org.drarovo.serial;

import static org.drarovo.stubs.UsbSerialAdapter.Chip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.drarovo.serial.drivers.CdcAcmDriver;
import org.drarovo.serial.drivers.Ch34xDriver;
import org.drarovo.serial.drivers.Cp210xDriver;
import org.drarovo.serial.drivers.FtdiDriver;
import org.drarovo.serial.drivers.Pl2303Driver;
import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.ShadowUsbSerialBridge.Call;
import org.drarovo.stubs.UsbSerialAdapter;
import org.junit.Test;

/** One test for each job the native library gives the bridge. */
public class UsbSerialBridgeTest extends SerialTestBase {

    @Test
    public void attachAndDetachOfAPortNoBridgeHoldsEachReportOnlyTheDeviceList() {
        // The plug-in and the unplug each log one device-list callback, and since no bridge holds
        // the device, the detach reports no error.
        bridge(1, null);
        plugIn(Chip.FTDI).unplug(app);
        final List<Call> calls = ShadowUsbSerialBridge.calls();
        assertEquals(2, calls.size());
        for (Call call : calls) assertEquals("nativeOnDeviceListChanged", call.name);
    }

    @Test
    public void enumerateListsOnlyClaimedDevices() {
        final UsbSerialAdapter ftdi = plugIn(Chip.FTDI);
        // The unclaimed device is attached too, but it has no driver, so it gets no entry in the
        // list.
        plugIn(Chip.UNCLAIMED);
        assertArrayEquals(new String[] {UsbSerialBridge.portNameFor(ftdi.device)},
                UsbSerialBridge.enumerateDevices(app));
    }

    @Test
    public void deviceInfoDescribesTheNamedPortOnly() {
        final UsbSerialAdapter adapter = plugIn(Chip.CP210X);
        final String port = UsbSerialBridge.portNameFor(adapter.device);
        final UsbSerialBridge.DeviceInfo info = UsbSerialBridge.getDeviceInfo(app, port);
        assertEquals(port, info.portName);
        assertEquals(0x10C4, info.vendorId);
        assertEquals(0xEA60, info.productId);
        assertEquals("Silicon Labs", info.manufacturerName);
        assertEquals(adapter.device.getProductName(), info.productName);
        assertEquals(adapter.device.getSerialNumber(), info.serialNumber);
        // A port name that no attached device has gives null rather than a DeviceInfo.
        assertNull(UsbSerialBridge.getDeviceInfo(app, "usb:999-999"));
    }

    @Test
    public void permissionAnswersReachTheNativeSide() throws Exception {
        final UsbSerialBridge bridge = bridge(3, plugIn(Chip.FTDI));
        assertFalse(bridge.hasPermission());
        bridge.requestPermission();
        UsbSerialAdapter.answerPermission(app, true);
        // The stub grants the permission along with a true answer, so hasPermission becomes true.
        // The later false answer is still delivered, and results arrive in the order the answers
        // were given.
        assertTrue(bridge.hasPermission());
        bridge.requestPermission();
        UsbSerialAdapter.answerPermission(app, false);
        assertEquals("nativeOnPermissionResult(3, true)", ShadowUsbSerialBridge.next(0).toString());
        assertEquals("nativeOnPermissionResult(3, false)", ShadowUsbSerialBridge.next(0).toString());
    }

    @Test
    public void openGivesEachChipFamilyItsDriverAndStartsThePump() {
        final Chip[] chips = {Chip.FTDI, Chip.CP210X, Chip.CH34X, Chip.PL2303, Chip.CDC_ACM};
        final Class<?>[] drivers = {FtdiDriver.class, Cp210xDriver.class, Ch34xDriver.class,
                Pl2303Driver.class, CdcAcmDriver.class};
        final UsbSerialAdapter[] adapters = new UsbSerialAdapter[chips.length];
        // All five adapters are plugged in before any is opened, and the loop index doubles as
        // each bridge's handle, 0 to 4.
        for (int i = 0; i < chips.length; i++) adapters[i] = plugIn(chips[i]);
        for (int i = 0; i < chips.length; i++) {
            final UsbSerialBridge bridge = open(i, adapters[i]);
            assertEquals(drivers[i], field(bridge, "driver").getClass());
            // The pump thread is already running when open returns.
            assertTrue(this.<ReadPump>field(bridge, "readPump").isAlive());
        }
        // No callback of any kind was logged, the five opens included.
        assertEquals("[]", ShadowUsbSerialBridge.calls().toString());
    }

    @Test
    public void writeSendsTheBytesToTheOutEndpoint() {
        final UsbSerialAdapter adapter = plugIn(Chip.CH34X);
        assertEquals(5, open(5, adapter).write("hello".getBytes(), 5));
        // write returns the count passed in, and the adapter saw exactly those bytes on its OUT
        // endpoint.
        assertArrayEquals("hello".getBytes(), adapter.written());
    }

    @Test
    public void receivedBytesReachTheNativeSideWithoutFtdiStatusBytes() throws Exception {
        // The adapter loops the bytes back with FTDI status bytes added, so the data callback must
        // carry only ping.
        open(6, plugIn(Chip.FTDI)).write("ping".getBytes(), 4);
        final Call call = ShadowUsbSerialBridge.next(2000);
        assertEquals("nativeOnDataReceived", call.name);
        assertEquals(6, call.handle);
        assertArrayEquals("ping".getBytes(), call.data);
    }

    @Test
    public void eachLineSetterSendsTheWholeLineCoding() {
        final UsbSerialAdapter adapter = plugIn(Chip.CDC_ACM);
        final UsbSerialBridge bridge = open(7, adapter);
        assertTrue(bridge.setBaudRate(115200));
        assertTrue(bridge.setDataBits(7));
        assertTrue(bridge.setParity(UsbSerialDriver.PARITY_EVEN));
        assertTrue(bridge.setStopBits(UsbSerialDriver.STOP_2));
        // SET_LINE_CODING to the communications interface, 0: rate, stop, parity, data bits.
        final UsbSerialAdapter.ControlTransfer coding = adapter.last(0x20);
        assertEquals(0, coding.index);
        // The payload is 115200 little-endian as 00 C2 01 00, then 2 for two stop bits, 2 for even
        // parity and 7 data bits, so the last setter's request carries all four settings.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 2, 2, 7}, coding.payload);
    }

    @Test
    public void controlLinesAreSetAndModemStatusIsMappedToLineBits() {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        final UsbSerialBridge bridge = open(8, adapter);
        assertTrue(bridge.setDtr(true));
        // The low byte sets the line and the high byte marks which line changes: 0x0101 for DTR,
        // 0x0202 for RTS.
        assertEquals(0x0101, adapter.last(0x01).value);
        assertTrue(bridge.setRts(true));
        assertEquals(0x0202, adapter.last(0x01).value);
        adapter.setModemStatus(0x10 | 0x80);
        // Status bit 0x10 reads as CTS and 0x80 as DCD, then 0x20 as DSR and 0x40 as RI. DTR and
        // RTS come from what was set, not from the status.
        assertEquals(UsbSerialDriver.LINE_DTR | UsbSerialDriver.LINE_RTS
                | UsbSerialDriver.LINE_CTS | UsbSerialDriver.LINE_DCD, bridge.getControlLines());
        adapter.setModemStatus(0x20 | 0x40);
        assertEquals(UsbSerialDriver.LINE_DTR | UsbSerialDriver.LINE_RTS
                | UsbSerialDriver.LINE_DSR | UsbSerialDriver.LINE_RI, bridge.getControlLines());
    }

    @Test
    public void hardwareFlowControlSendsTheCp210xFlowBlock() {
        final UsbSerialAdapter adapter = plugIn(Chip.CP210X);
        assertTrue(open(9, adapter).setFlowControl(UsbSerialDriver.FLOW_HARDWARE));
        // Compared with the FLOW_NONE block, byte 0 is 0x09 instead of 0x01 and byte 4 is 0x80
        // instead of 0x40.
        assertArrayEquals(new byte[] {0x09, 0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0},
                adapter.last(0x13).payload);
    }

    @Test
    public void breakSetsThenClearsTheFtdiBreakBit() {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        assertTrue(open(10, adapter).sendBreak(5));
        final List<UsbSerialAdapter.ControlTransfer> sent = adapter.controlTransfers();
        // 0x0008 is the 8N1 data word left by open, and 0x4008 is that word with the break bit
        // added; the last transfer clears the bit.
        assertEquals(0x4008, sent.get(sent.size() - 2).value);
        assertEquals(0x0008, sent.get(sent.size() - 1).value);
        assertEquals(0x04, sent.get(sent.size() - 1).request);
    }

    @Test
    public void unplugOfAnOpenPortReportsAResourceErrorThenTheDeviceList() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.PL2303);
        open(11, adapter);
        adapter.unplug(app);
        final Call error = ShadowUsbSerialBridge.next(0);
        assertEquals(11, error.handle);
        // The error for the open handle comes before the device-list callback.
        assertEquals(UsbSerialBridge.ERROR_RESOURCE, error.code);
        assertEquals("nativeOnDeviceListChanged", ShadowUsbSerialBridge.next(0).name);
    }

    @Test
    public void closeStopsThePumpReleasesTheInterfaceAndStopsPermissionAnswers() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        final UsbSerialBridge bridge = open(12, adapter);
        final ReadPump pump = field(bridge, "readPump");
        bridge.requestPermission();
        // Once a byte has come back the pump has queued its requests and waits for more.
        bridge.write(new byte[] {1}, 1);
        assertEquals("nativeOnDataReceived", ShadowUsbSerialBridge.next(2000).name);
        assertEquals(1, adapter.claimedInterfaces().size());
        // The pump is blocked in requestWait with its requests queued, and closing the connection
        // wakes it with null so it can end.
        bridge.close();
        // A permission answer that arrives after close produces no callback.
        UsbSerialAdapter.answerPermission(app, true);
        assertFalse(pump.isAlive());
        assertTrue(adapter.claimedInterfaces().isEmpty());
        assertNull(ShadowUsbSerialBridge.next(0));
    }
}

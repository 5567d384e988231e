/*
 * Exercises the failures UsbSerialBridge meets: no device, a device that no driver claims, a
 * failing bulk write, calls on a bridge that is not open, and a permission answer meant for
 * another bridge. Each test checks which callbacks reach the native side through the
 * ShadowUsbSerialBridge log, and which failures make none.
 */
package org.drarovo.serial;

import static org.drarovo.stubs.UsbSerialAdapter.Chip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.ShadowUsbSerialBridge.Call;
import org.drarovo.stubs.UsbSerialAdapter;
import org.junit.Test;

/** The error paths UsbSerialBridge reports to the native library, and those it keeps quiet. */
public class UsbSerialBridgeErrorsTest extends SerialTestBase {

    @Test
    public void withNoDeviceOpenFailsAndPermissionIsDeniedAtOnce() throws Exception {
        final UsbSerialBridge bridge = bridge(1, null);
        assertFalse(bridge.open());
        bridge.requestPermission();
        // next(0) does not wait, so both reports were already logged: an ERROR_NOT_OPEN, then an
        // immediate denial for handle 1.
        assertEquals(UsbSerialBridge.ERROR_NOT_OPEN, ShadowUsbSerialBridge.next(0).code);
        assertEquals("nativeOnPermissionResult(1, false)", ShadowUsbSerialBridge.next(0).toString());
    }

    @Test
    public void deviceNoDriverClaimsIsUnsupportedAndItsConnectionClosed() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.UNCLAIMED);
        assertFalse(bridge(2, adapter).open());
        final Call error = ShadowUsbSerialBridge.next(0);
        assertEquals(2, error.handle);
        assertEquals(UsbSerialBridge.ERROR_UNSUPPORTED_OPERATION, error.code);
        // The connection opened to look for a driver is closed again when no driver claims the
        // device.
        assertEquals(0, adapter.openConnections());
    }

    @Test
    public void failedWriteIsReportedAndReturnsMinusOne() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.PL2303);
        final UsbSerialBridge bridge = open(3, adapter);
        adapter.setFailing(UsbSerialAdapter.BULK_TRANSFER, true);
        assertEquals(-1, bridge.write(new byte[] {1, 2}, 2));
        assertEquals(UsbSerialBridge.ERROR_WRITE, ShadowUsbSerialBridge.next(0).code);
    }

    @Test
    public void closedBridgeRefusesEverythingQuietlyAndStoresNothing() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.CDC_ACM);
        final UsbSerialBridge bridge = bridge(4, adapter);
        // Before open, every call fails at once with -1, false or 0 and logs nothing.
        assertEquals(-1, bridge.write(new byte[] {1}, 1));
        assertFalse(bridge.setBaudRate(115200));
        assertFalse(bridge.setDataBits(7));
        assertFalse(bridge.setParity(UsbSerialDriver.PARITY_EVEN));
        assertFalse(bridge.setStopBits(UsbSerialDriver.STOP_2));
        assertFalse(bridge.setFlowControl(UsbSerialDriver.FLOW_NONE));
        assertFalse(bridge.setDtr(true));
        assertFalse(bridge.sendBreak(0));
        assertEquals(0, bridge.getControlLines());
        assertNull(ShadowUsbSerialBridge.next(0));
        bridge.open();
        // The open applied the defaults, 9600 8N1, not the values set while closed.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, adapter.last(0x20).payload);
        bridge.write(new byte[] {1}, 1);
        assertEquals("nativeOnDataReceived", ShadowUsbSerialBridge.next(2000).name);
        bridge.close();
        // Closing twice makes no callback either time.
        bridge.close();
        assertNull(ShadowUsbSerialBridge.next(0));
    }

    @Test
    public void permissionAnswerForAnotherDeviceIsIgnored() throws Exception {
        final UsbSerialBridge first = bridge(5, plugIn(Chip.FTDI));
        final UsbSerialBridge second = bridge(6, plugIn(Chip.CH34X));
        // Clears whatever the plug-ins logged, so only permission results remain.
        ShadowUsbSerialBridge.reset();
        first.requestPermission();
        second.requestPermission();
        // The stub keeps only the latest request, which is for the CH34X device, so the answer
        // names that device and only handle 6 gets a result.
        UsbSerialAdapter.answerPermission(app, true);
        assertEquals("[nativeOnPermissionResult(6, true)]", ShadowUsbSerialBridge.calls().toString());
    }
}

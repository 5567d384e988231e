package org.drarovo.serial;

import static org.drarovo.stubs.UsbSerialAdapter.Chip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.UsbSerialAdapter;
import org.drarovo.stubs.UsbSerialAdapter.ControlTransfer;
import org.junit.Test;

/** CP210x and CH34x, as UsbSerialBridge opens and sets them. */
public class VendorDriversTest extends SerialTestBase {

    private static final int CP210X_IFC_ENABLE = 0x00;
    private static final int CP210X_SET_LINE_CTL = 0x03;
    private static final int CP210X_SET_BAUDRATE = 0x1E;
    private static final int CP210X_SET_FLOW = 0x13;
    private static final int CH34X_WRITE_REG = 0x9A;
    private static final int CH34X_MODEM_CTRL = 0xA4;

    @Test
    public void cp210xLineControlWordAndLittleEndianRate() {
        final UsbSerialAdapter adapter = plugIn(Chip.CP210X);
        final UsbSerialBridge bridge = open(1, adapter);
        assertTrue(bridge.setBaudRate(921600));
        // 921600 is 0x000E1000, sent little-endian.
        assertArrayEquals(new byte[] {0x00, 0x10, 0x0E, 0x00}, adapter.last(CP210X_SET_BAUDRATE).payload);
        bridge.setDataBits(7);
        bridge.setParity(UsbSerialDriver.PARITY_MARK);
        assertTrue(bridge.setStopBits(UsbSerialDriver.STOP_1_5));
        // The high byte is the data-bit count 7, and the low byte 0x31 holds the codes for mark
        // parity and 1.5 stop bits.
        assertEquals(0x0731, adapter.last(CP210X_SET_LINE_CTL).value);
    }

    @Test
    public void cp210xFlowBlockForNoneAndSoftwareAndNoOtherMode() {
        final UsbSerialAdapter adapter = plugIn(Chip.CP210X);
        final UsbSerialBridge bridge = open(2, adapter);
        assertTrue(bridge.setFlowControl(UsbSerialDriver.FLOW_NONE));
        // The block is 16 bytes; with no flow control byte 0 is 0x01 and byte 4 is 0x40, and
        // software flow changes byte 4 to 0x42.
        assertArrayEquals(new byte[] {0x01, 0, 0, 0, 0x40, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0},
                adapter.last(CP210X_SET_FLOW).payload);
        assertTrue(bridge.setFlowControl(UsbSerialDriver.FLOW_SOFTWARE));
        assertEquals(0x42, adapter.last(CP210X_SET_FLOW).payload[4]);
        assertRefusedQuietly(adapter, () -> bridge.setFlowControl(7));
    }

    @Test
    public void cp210xFailedEnableFailsTheOpenAndARetryStartsAfresh() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.CP210X);
        final UsbSerialBridge bridge = bridge(3, adapter);
        adapter.setFailing(CP210X_IFC_ENABLE, true);
        assertFalse(bridge.open());
        // The failed enable is reported as ERROR_OPEN and the connection is closed, so the bridge
        // stays unopened.
        assertEquals(UsbSerialBridge.ERROR_OPEN, ShadowUsbSerialBridge.next(0).code);
        assertEquals(0, adapter.openConnections());
        adapter.setFailing(CP210X_IFC_ENABLE, false);
        // The retry opens one new connection and sends the enable with value 1, as a vendor
        // request to the interface with request type 0x41.
        assertTrue(bridge.open());
        assertEquals(1, adapter.openConnections());
        assertEquals(0x41, adapter.last(CP210X_IFC_ENABLE).requestType);
        assertEquals(1, adapter.last(CP210X_IFC_ENABLE).value);
    }

    @Test
    public void ch34xRateTableRefusesAnUnlistedRateBeforeWritingAnyRegister() {
        final UsbSerialAdapter adapter = plugIn(Chip.CH34X);
        final UsbSerialBridge bridge = open(4, adapter);
        assertTrue(bridge.setBaudRate(115200));
        final List<ControlTransfer> sent = adapter.controlTransfers();
        // The divisor register, then the line register.
        assertEquals(0x1312, sent.get(sent.size() - 2).value);
        // 0xCC03 puts the divisor byte 0xCC above the prescaler byte 0x03.
        assertEquals(0xCC03, sent.get(sent.size() - 2).index);
        // Prescaler 3 doubled (0x07) is a 12 MHz clock: 12 MHz / (256 - 0xF3) = 923077 baud.
        assertTrue(bridge.setBaudRate(921600));
        final List<ControlTransfer> fastest = adapter.controlTransfers();
        assertEquals(0xF307, fastest.get(fastest.size() - 2).index);
        // 14400 is not in the rate table, so nothing is written, not even the divisor.
        assertRefusedQuietly(adapter, () -> bridge.setBaudRate(14400));
    }

    @Test
    public void ch34xLineRegisterFromDataBitsStopBitsAndParity() {
        final UsbSerialAdapter adapter = plugIn(Chip.CH34X);
        final UsbSerialBridge bridge = open(5, adapter);
        // After open, the line register holds 0xC3 for the defaults of 8 data bits, no parity and
        // one stop bit.
        assertEquals(0xC3, adapter.last(CH34X_WRITE_REG).index);
        bridge.setDataBits(5);
        bridge.setStopBits(UsbSerialDriver.STOP_2);
        assertTrue(bridge.setParity(UsbSerialDriver.PARITY_EVEN));
        assertEquals(0x2518, adapter.last(CH34X_WRITE_REG).value);
        // Five data bits, two stop bits and even parity change the register to 0xDC.
        assertEquals(0xDC, adapter.last(CH34X_WRITE_REG).index);
        assertFalse(bridge.setDataBits(9));
        assertEquals(0x1312, adapter.last(CH34X_WRITE_REG).value);
        assertFalse(bridge.setDataBits(4));
        assertEquals(0x1312, adapter.last(CH34X_WRITE_REG).value);
    }

    @Test
    public void ch34xModemControlAndStatusAreActiveLow() {
        final UsbSerialAdapter adapter = plugIn(Chip.CH34X);
        final UsbSerialBridge bridge = open(6, adapter);
        assertTrue(bridge.setDtr(true));
        // Asserting DTR clears bit 0x20 of 0xFF, giving 0xDF; asserting RTS as well also clears
        // 0x40, giving 0x9F.
        assertEquals(0xDF, adapter.last(CH34X_MODEM_CTRL).value);
        assertTrue(bridge.setRts(true));
        assertEquals(0x9F, adapter.last(CH34X_MODEM_CTRL).value);
        // CTS (0x01) and DCD (0x08) held low are asserted; DSR and RI high are not.
        adapter.setModemStatus(0xF6);
        // DTR and RTS are reported from what was set, not from the status byte.
        assertEquals(UsbSerialDriver.LINE_DTR | UsbSerialDriver.LINE_RTS
                | UsbSerialDriver.LINE_CTS | UsbSerialDriver.LINE_DCD, bridge.getControlLines());
    }
}

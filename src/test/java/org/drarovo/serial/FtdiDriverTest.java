package org.drarovo.serial;

import static org.drarovo.stubs.UsbSerialAdapter.Chip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.UsbSerialAdapter;
import org.drarovo.stubs.UsbSerialAdapter.ControlTransfer;
import org.junit.Test;

public class FtdiDriverTest extends SerialTestBase {

    private static final int SIO_SET_FLOW_CTRL = 0x02;
    private static final int SIO_SET_BAUDRATE = 0x03;
    private static final int SIO_SET_DATA = 0x04;

    /**
     * Looks only at the latest transfer with that request code, so each check must come straight
     * after the call that sent it.
     */
    private static void assertSent(UsbSerialAdapter adapter, int request, int value, int index) {
        final ControlTransfer sent = adapter.last(request);
        assertEquals("value", value, sent.value);
        assertEquals("index", index, sent.index);
    }

    @Test
    public void baudDivisorEncodesFractionsAndTheTwoFastRatesAndRefusesOthers() {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        final UsbSerialBridge bridge = open(1, adapter);
        // Open alone has already sent the rate for the default 9600 baud.
        assertSent(adapter, SIO_SET_BAUDRATE, 0x4138, 0);
        assertTrue(bridge.setBaudRate(14400));
        // A fraction of 3/8 is encoded as 4, whose top bit goes to bit 8 of wIndex.
        assertSent(adapter, SIO_SET_BAUDRATE, 0x00D0, 0x0100);
        // 3000000 and 2000000 go out as divisors 0 and 1, while 2500000 and 100 are refused
        // without any transfer.
        assertTrue(bridge.setBaudRate(3000000));
        assertSent(adapter, SIO_SET_BAUDRATE, 0, 0);
        assertTrue(bridge.setBaudRate(2000000));
        assertSent(adapter, SIO_SET_BAUDRATE, 1, 0);
        assertRefusedQuietly(adapter, () -> bridge.setBaudRate(2500000));
        assertRefusedQuietly(adapter, () -> bridge.setBaudRate(100));
    }

    @Test
    public void setDataWordCarriesDataBitsParityStopBitsAndTheBreakBit() {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        final UsbSerialBridge bridge = open(2, adapter);
        bridge.setDataBits(7);
        bridge.setParity(UsbSerialDriver.PARITY_ODD);
        assertTrue(bridge.setStopBits(UsbSerialDriver.STOP_1_5));
        // 0x0907 keeps the 7 data bits in its low byte, and odd parity with 1.5 stop bits fills
        // 0x0900 above it.
        assertSent(adapter, SIO_SET_DATA, 0x0907, 0);
        bridge.setParity(UsbSerialDriver.PARITY_SPACE);
        assertTrue(bridge.setStopBits(UsbSerialDriver.STOP_2));
        assertSent(adapter, SIO_SET_DATA, 0x1407, 0);
        final int sent = adapter.controlTransfers().size();
        assertTrue(bridge.sendBreak(0));
        // The first transfer after the break starts is the current word 0x1407 plus 0x4000. The
        // last transfer is the plain word again, so the break bit has been cleared.
        assertEquals(0x5407, adapter.controlTransfers().get(sent).value);
        assertSent(adapter, SIO_SET_DATA, 0x1407, 0);
    }

    @Test
    public void secondPortOfATwoPortChipIsAddressedInEveryRequest() {
        final UsbSerialAdapter adapter = plugIn(Chip.FT2232);
        final UsbSerialBridge bridge = open(3, adapter);
        // On the FT2232 this bridge drives the second port, so even the rate request sent by open
        // carries 1 in the low byte of wIndex.
        assertSent(adapter, SIO_SET_BAUDRATE, 0x4138, 0x0001);
        assertTrue(bridge.setFlowControl(UsbSerialDriver.FLOW_NONE));
        assertSent(adapter, SIO_SET_FLOW_CTRL, 0, 0x0001);
        assertTrue(bridge.setFlowControl(UsbSerialDriver.FLOW_HARDWARE));
        // The flow mode goes in the high byte of wIndex beside the port number: 0x01 for hardware,
        // or 0x04 for software, whose value carries XOFF 0x13 and XON 0x11.
        assertSent(adapter, SIO_SET_FLOW_CTRL, 0, 0x0101);
        assertTrue(bridge.setFlowControl(UsbSerialDriver.FLOW_SOFTWARE));
        assertSent(adapter, SIO_SET_FLOW_CTRL, 0x1311, 0x0401);
        assertRefusedQuietly(adapter, () -> bridge.setFlowControl(3));
    }

    @Test
    public void packetOfOnlyStatusBytesGivesNoData() throws Exception {
        final UsbSerialAdapter adapter = plugIn(Chip.FTDI);
        open(4, adapter);
        // An empty payload arrives as a packet with nothing past its status bytes. The first
        // callback holds 42, which shows that packet produced no data callback.
        adapter.receive(new byte[0]);
        adapter.receive(new byte[] {42});
        assertArrayEquals(new byte[] {42}, ShadowUsbSerialBridge.next(2000).data);
    }
}

/*
 * Checks the CDC SET_LINE_CODING and SET_CONTROL_LINE_STATE requests that the PL2303 and CDC-ACM
 * drivers send: the seven-byte line coding, the control-line bits, and which interface each
 * request addresses.
 */
package org.drarovo.serial;

import static org.drarovo.stubs.UsbSerialAdapter.Chip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.drarovo.stubs.UsbSerialAdapter;
import org.junit.Test;

/** PL2303 and CDC-ACM, which both speak the CDC class requests. */
public class LineCodingDriversTest extends SerialTestBase {

    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    @Test
    public void pl2303LineCodingAndControlLineState() {
        final UsbSerialAdapter adapter = plugIn(Chip.PL2303);
        final UsbSerialBridge bridge = open(1, adapter);
        bridge.setBaudRate(115200);
        bridge.setDataBits(7);
        bridge.setParity(UsbSerialDriver.PARITY_ODD);
        assertTrue(bridge.setStopBits(UsbSerialDriver.STOP_1_5));
        assertEquals(0x21, adapter.last(SET_LINE_CODING).requestType);
        // 115200 is 0x0001C200, sent little-endian, followed by the CDC codes 1 for 1.5 stop bits
        // and 1 for odd parity, then 7 data bits.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 1, 1, 7},
                adapter.last(SET_LINE_CODING).payload);
        assertTrue(bridge.setRts(true));
        // Bit 0 is DTR and bit 1 is RTS, and each request carries both lines, so raising DTR after
        // RTS gives 3.
        assertEquals(2, adapter.last(SET_CONTROL_LINE_STATE).value);
        assertTrue(bridge.setDtr(true));
        assertEquals(3, adapter.last(SET_CONTROL_LINE_STATE).value);
    }

    @Test
    public void cdcAcmRaisesBothLinesOnOpenAndKeepsOneWhenTheOtherDrops() {
        final UsbSerialAdapter adapter = plugIn(Chip.CDC_ACM);
        final UsbSerialBridge bridge = open(2, adapter);
        assertEquals(3, adapter.last(SET_CONTROL_LINE_STATE).value);
        assertTrue(bridge.setRts(false));
        assertEquals(1, adapter.last(SET_CONTROL_LINE_STATE).value);
        assertEquals(UsbSerialDriver.LINE_DTR, bridge.getControlLines());
    }

    @Test
    public void cdcAcmWithoutACommunicationsInterfaceAddressesTheDataInterface() {
        final UsbSerialAdapter adapter = plugIn(Chip.CDC_DATA_ONLY);
        open(3, adapter);
        // With no communications interface, both requests go to the data interface, number 1,
        // instead of interface 0.
        assertEquals(1, adapter.last(SET_LINE_CODING).index);
        assertEquals(1, adapter.last(SET_CONTROL_LINE_STATE).index);
    }
}

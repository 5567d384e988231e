/*
 * Walks one simulated serial adapter through the whole life of a port, in the order the native
 * library drives UsbSerialBridge. The steps are: list ports and read their details, find the
 * device, ask for permission and grant it, open, set 115200 8N1 and raise DTR and RTS, write text
 * and collect it as it loops back, read the control lines, send a break and close.
 * ShadowUsbSerialBridge logs the callbacks made toward native code, and they are printed after
 * each step, so the output shows which step caused which callback.
 */
package org.drarovo.example;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.drarovo.serial.UsbSerialBridge;
import org.drarovo.serial.UsbSerialDriver;
import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.ShadowUsbSerialBridge.Call;
import org.drarovo.stubs.UsbSerialAdapter;
import org.drarovo.stubs.UsbSerialAdapter.Chip;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives one port as the native library does, on the stand-in adapter under Robolectric:
 *
 * <pre>mvn -B -q test -Dtest=SerialExample -Dchip=FTDI -Dtext="Hello, serial"</pre>
 *
 * -Dchip is FTDI, CP210X, CH34X, PL2303, CDC_ACM or UNCLAIMED.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExample {

    private static final long HANDLE = 1;

    @Test
    public void run() throws InterruptedException {
        final Context app = RuntimeEnvironment.getApplication();
        // Lower case and hyphens are accepted, so cdc-acm becomes CDC_ACM; a name that matches no
        // Chip makes valueOf throw IllegalArgumentException.
        final Chip chip = Chip.valueOf(
                System.getProperty("chip", "FTDI").toUpperCase(Locale.ROOT).replace('-', '_'));
        final byte[] text = System.getProperty("text", "Hello, serial").getBytes(StandardCharsets.UTF_8);

        final UsbSerialBridge bridge = new UsbSerialBridge(HANDLE, app);
        final UsbSerialAdapter adapter = UsbSerialAdapter.plugIn(app, chip);
        printCallbacks();

        final String[] ports = UsbSerialBridge.enumerateDevices(app);
        System.out.println("ports: " + Arrays.toString(ports));
        final String port = UsbSerialBridge.portNameFor(adapter.device);
        final UsbSerialBridge.DeviceInfo info = UsbSerialBridge.getDeviceInfo(app, port);
        System.out.printf("%s: %s %s, serial %s, vid 0x%04X pid 0x%04X%n", info.portName,
                info.manufacturerName, info.productName, info.serialNumber, info.vendorId,
                info.productId);

        bridge.findDevice(port);
        System.out.println("hasPermission: " + bridge.hasPermission());
        bridge.requestPermission();
        UsbSerialAdapter.answerPermission(app, true);
        printCallbacks();

        final boolean opened = bridge.open();
        System.out.println("open: " + opened);
        printCallbacks();
        // An adapter that no driver claims, such as UNCLAIMED, fails to open here, so every later
        // step is skipped.
        if (!opened) return;
        // The non-short-circuit & runs all four setters even when an earlier one returns false,
        // and the line prints true only if every one succeeded.
        System.out.println("115200 8N1: " + (bridge.setBaudRate(115200) & bridge.setDataBits(8)
                & bridge.setParity(UsbSerialDriver.PARITY_NONE)
                & bridge.setStopBits(UsbSerialDriver.STOP_1)));
        System.out.println("DTR, RTS: " + bridge.setDtr(true) + ", " + bridge.setRts(true));

        System.out.println("write: " + bridge.write(text, text.length));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Call call;
        // The adapter loops the written bytes back, possibly over several nativeOnDataReceived
        // callbacks. The loop stops once as many bytes as were written have arrived, or when 2000
        // ms pass with no callback; other callbacks are printed but not counted.
        while (received.size() < text.length && (call = ShadowUsbSerialBridge.next(2000)) != null) {
            System.out.println("callback: " + call);
            if ("nativeOnDataReceived".equals(call.name)) received.write(call.data, 0, call.data.length);
        }
        System.out.println("received: \"" + received.toString(StandardCharsets.UTF_8) + "\"");

        System.out.printf("control lines: 0x%02X%n", bridge.getControlLines());
        System.out.println("break: " + bridge.sendBreak(100));
        bridge.close();
        System.out.println("closed");
        printCallbacks();
    }

    /**
     * With a timeout of 0 it only drains callbacks already logged and returns when none is left,
     * without waiting for more.
     */
    private static void printCallbacks() throws InterruptedException {
        Call call;
        while ((call = ShadowUsbSerialBridge.next(0)) != null) {
            System.out.println("callback: " + call);
        }
    }
}

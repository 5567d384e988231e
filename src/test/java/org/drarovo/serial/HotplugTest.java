package org.drarovo.serial;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.List;

import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HotplugTest {

    @Test
    public void attachAndDetachOfAPortNoBridgeHoldsEachReportTheDeviceList() {
        ShadowUsbSerialBridge.reset();
        final Context app = RuntimeEnvironment.getApplication();
        new UsbSerialBridge(1, app);
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001,
                0, 0, 0, "FTDI", "FT232R", "1.0", new UsbConfiguration[0], "A1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
        for (String action : new String[] {
                UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
            app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        final List<ShadowUsbSerialBridge.Call> calls = ShadowUsbSerialBridge.calls();
        assertEquals(2, calls.size());
        for (ShadowUsbSerialBridge.Call call : calls) {
            assertEquals("nativeOnDeviceListChanged", call.name);
        }
    }
}

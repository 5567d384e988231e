package org.drarovo.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Process-wide receiver for USB attach and detach broadcasts, registered once by
 * UsbSerialBridge.ensureHotplugRegistered. A detach goes to UsbSerialBridge.onDeviceDetached; an
 * attach only tells native code that the device list changed.
 */
final class HotplugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbSerialBridge.onDeviceDetached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbSerialBridge.nativeOnDeviceListChanged();
        }
    }
}

package org.drarovo.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Forwards the USB permission decision to native code for the bridge's handle, but only for the
 * device captured when this receiver was created.
 */
final class PermissionReceiver extends BroadcastReceiver {

    private final long nativeHandle;

    private final UsbDevice expectedDevice;

    PermissionReceiver(long nativeHandle, UsbDevice expectedDevice) {
        this.nativeHandle = nativeHandle;
        this.expectedDevice = expectedDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (!UsbSerialBridge.ACTION_USB_PERMISSION.equals(action)) return;
        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Honor the intent only if it's for THIS bridge's device. A bridge
        // built for one device won't get notified about another device's
        // permission decision.
        if (device == null || expectedDevice == null || !device.equals(expectedDevice)) return;
        // A missing grant extra counts as a denial.
        final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        UsbSerialBridge.nativeOnPermissionResult(nativeHandle, granted);
    }
}

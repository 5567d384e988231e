/*
 * Stand-in for the system's USB permission dialog and the host's USB connections: Robolectric's
 * UsbManager shadow with requestPermission added, which keeps the PendingIntent it is given until
 * UsbSerialAdapter.answerPermission answers as the user would (a grant also grants the
 * permission), and with each connection openDevice makes handed to its UsbSerialAdapter.
 */
package org.drarovo.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowAdapterUsbManager extends ShadowUsbManager {

    private UsbDevice askedFor;

    private PendingIntent pendingAnswer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        askedFor = device;
        pendingAnswer = pi;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        final UsbDeviceConnection connection = super.openDevice(device);
        UsbSerialAdapter.of(device).opened(Shadow.extract(connection));
        return connection;
    }

    void answer(Context context, boolean granted) {
        if (pendingAnswer == null) return;
        if (granted) grantPermission(askedFor);
        try {
            pendingAnswer.send(context, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, askedFor)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        pendingAnswer = null;
    }
}

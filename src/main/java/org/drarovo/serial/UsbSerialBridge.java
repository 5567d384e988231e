/*
 * Connects native code to USB serial devices: each instance is tied to one native handle and
 * reports data, errors and permission results back through the static native callbacks. A caller
 * resolves a device by port name with findDevice, may check or request permission, then calls
 * open(), which opens the connection, picks the first driver that claims the device, applies the
 * cached line settings and starts a ReadPump. close() tears these down, pump first. Open bridges
 * are kept in a process-wide map keyed by port name, so onDeviceDetached can route a detach to the
 * right native handle. Static helpers list supported devices and describe one without opening it.
 */
package org.drarovo.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.drarovo.serial.drivers.CdcAcmDriver;
import org.drarovo.serial.drivers.Ch34xDriver;
import org.drarovo.serial.drivers.Cp210xDriver;
import org.drarovo.serial.drivers.FtdiDriver;
import org.drarovo.serial.drivers.Pl2303Driver;

public class UsbSerialBridge {
    /**
     * Codes passed to nativeOnError as its code argument.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_DEVICE_NOT_FOUND = 1;
    public static final int ERROR_PERMISSION = 2;
    public static final int ERROR_OPEN = 3;
    public static final int ERROR_WRITE = 4;
    public static final int ERROR_READ = 5;
    public static final int ERROR_RESOURCE = 6;
    public static final int ERROR_UNSUPPORTED_OPERATION = 7;
    public static final int ERROR_UNKNOWN = 8;
    public static final int ERROR_TIMEOUT = 9;
    public static final int ERROR_NOT_OPEN = 10;

    /**
     * Port name to open bridge: filled by open(), cleared by close(), read by onDeviceDetached; a
     * concurrent map because these can run on different threads.
     */
    private static final ConcurrentHashMap<String, UsbSerialBridge> sOpenBridges =
            new ConcurrentHashMap<>();

    /**
     * Non-null once the process-wide attach/detach receiver has been registered.
     */
    private static volatile HotplugReceiver sHotplugReceiver = null;

    /**
     * Action of the permission PendingIntent; PermissionReceiver ignores broadcasts with any other
     * action.
     */
    public static final String ACTION_USB_PERMISSION =
            "org.drarovo.serial.USB_PERMISSION";

    private final long nativeHandle;

    private final Context context;

    private final UsbManager usbManager;

    private UsbDevice device;

    private UsbDeviceConnection connection;

    private UsbSerialDriver driver;

    private ReadPump readPump;

    private BroadcastReceiver permissionReceiver;

    /**
     * Cached line settings, so each setter can resend the full set and open() has values to apply.
     * They start at 9600 8N1, and close() doesn't reset them, so a reopened port gets the last
     * values set while a driver was open.
     */
    private int currentBaud = 9600;
    private int currentDataBits = 8;
    private int currentStop = UsbSerialDriver.STOP_1;
    private int currentParity = UsbSerialDriver.PARITY_NONE;

    public UsbSerialBridge(long nativeHandle, Context context) {
        this.nativeHandle = nativeHandle;
        // The application context is held, and receivers are registered on it, so the bridge
        // doesn't keep the caller's context.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        ensureHotplugRegistered(this.context);
    }

    /**
     * Synchronized together with the null check, so registration happens once even when several
     * bridges are constructed at the same time.
     */
    private static synchronized void ensureHotplugRegistered(Context context) {
        if (sHotplugReceiver != null) return;
        final HotplugReceiver recv = new HotplugReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // RECEIVER_NOT_EXPORTED on API 33+; older APIs use the two-arg
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(recv, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(recv, filter);
        }
        // Registered once per process.
        sHotplugReceiver = recv;
    }

    /**
     * Builds the port name the same way open() did; an open bridge for that name gets
     * ERROR_RESOURCE, and the device-list callback fires either way. The entry stays in the map
     * until that bridge's close() runs.
     */
    static void onDeviceDetached(UsbDevice device) {
        if (device == null) return;
        final String portName = portNameFor(device);
        final UsbSerialBridge bridge = sOpenBridges.get(portName);
        if (bridge != null) {
            nativeOnError(bridge.nativeHandle,
                    ERROR_RESOURCE, "Device detached: " + portName);
        }
        nativeOnDeviceListChanged();
    }

    public static final class DeviceInfo {
        public String portName;
        public String manufacturerName;
        public String serialNumber;
        public String productName;
        public int vendorId;
        public int productId;
    }

    /**
     * Each setter returns false without storing anything when no driver is open; otherwise it
     * records the value, resends all four settings and returns the driver's result. The value
     * stays cached even when the driver rejects it.
     */
    public boolean setBaudRate(int newBaudRate) {
        if (driver == null) return false;
        this.currentBaud = newBaudRate;
        return driver.setParameters(currentBaud, currentDataBits, currentStop, currentParity);
    }

    public boolean setDataBits(int newDataBits) {
        if (driver == null) return false;
        this.currentDataBits = newDataBits;
        return driver.setParameters(currentBaud, currentDataBits, currentStop, currentParity);
    }

    public boolean setParity(int newParity) {
        if (driver == null) return false;
        this.currentParity = newParity;
        return driver.setParameters(currentBaud, currentDataBits, currentStop, currentParity);
    }

    public boolean setStopBits(int newStop) {
        if (driver == null) return false;
        this.currentStop = newStop;
        return driver.setParameters(currentBaud, currentDataBits, currentStop, currentParity);
    }

    /**
     * Returns false rather than failing when no port is open; the same holds for setRts and
     * sendBreak.
     */
    public boolean setDtr(boolean state) {
        return driver != null && driver.setDtr(state);
    }

    public boolean setRts(boolean state) {
        return driver != null && driver.setRts(state);
    }

    /**
     * 0 means no LINE_* bit is set, which is also what a closed port reports.
     */
    public int getControlLines() {
        return driver != null ? driver.getControlLines() : 0;
    }

    public boolean sendBreak(int timeoutMilliseconds) {
        return driver != null && driver.sendBreak(timeoutMilliseconds);
    }

    public boolean setFlowControl(int newFlowControl) {
        if (driver == null) return false;
        return driver.setFlowControl(newFlowControl);
    }

    public boolean clearBuffer(int buffer) {
        // Purging is not supported; always reports failure.
        return false;
    }

    /**
     * False until findDevice has resolved a device.
     */
    public boolean hasPermission() {
        return device != null && usbManager != null && usbManager.hasPermission(device);
    }

    /**
     * With no device or UsbManager, an immediate negative result is sent, so the native side still
     * gets a callback.
     */
    public void requestPermission() {
        if (device == null || usbManager == null) {
            nativeOnPermissionResult(nativeHandle, false);
            return;
        }
        // Registered only once per bridge and bound to the device resolved at that moment; it is
        // removed in close().
        if (permissionReceiver == null) {
            permissionReceiver = new PermissionReceiver(nativeHandle, device);
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // RECEIVER_NOT_EXPORTED on API 33+; the permission result comes
            // back through this app's own PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
        }
        // The system fills in the device and result extras, so the
        // PendingIntent must be mutable on API 31+.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0;
        // Request code 0 and an intent limited to this app's package; the system adds EXTRA_DEVICE
        // and EXTRA_PERMISSION_GRANTED, which PermissionReceiver reads.
        final PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                flags);
        usbManager.requestPermission(device, pi);
    }

    private void unregisterPermissionReceiver() {
        if (permissionReceiver != null) {
            // Unregistering an already-removed receiver throws IllegalArgumentException; catching
            // it lets close() run more than once.
            try { context.unregisterReceiver(permissionReceiver); }
            catch (IllegalArgumentException alreadyUnregistered) { /* fine */ }
            permissionReceiver = null;
        }
    }

    /**
     * Lists port names only for devices that some driver's matches() accepts; each failure case
     * returns an empty array, never null.
     */
    public static String[] enumerateDevices(Context context) {
        if (context == null) return new String[0];
        final UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (um == null) return new String[0];
        final HashMap<String, UsbDevice> devices = um.getDeviceList();
        if (devices == null || devices.isEmpty()) return new String[0];
        final List<String> names = new ArrayList<>(devices.size());
        for (UsbDevice d : devices.values()) {
            if (!probeMatches(d)) continue;
            names.add(portNameFor(d));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Checks the drivers in the same order as probeDriver.
     */
    private static boolean probeMatches(UsbDevice d) {
        if (FtdiDriver.matches(d)) return true;
        if (Cp210xDriver.matches(d)) return true;
        if (Ch34xDriver.matches(d)) return true;
        if (Pl2303Driver.matches(d)) return true;
        if (CdcAcmDriver.matches(d)) return true;
        return false;
    }

    /**
     * Joins the device path's last two segments; for example, /dev/bus/usb/001/004 splits into "",
     * dev, bus, usb, 001, 004 and gives usb:001-004. A name with no slash gives usb: plus the
     * whole name, and a null device or name gives an empty string.
     */
    public static String portNameFor(UsbDevice d) {
        if (d == null) return "";
        final String devName = d.getDeviceName();
        if (devName == null) return "";
        final String[] parts = devName.split("/");
        if (parts.length < 2) return "usb:" + devName;
        final String bus = parts[parts.length - 2];
        final String dev = parts[parts.length - 1];
        return "usb:" + bus + "-" + dev;
    }

    /**
     * Finds the device by the same port-name scheme and copies its descriptor strings, with null
     * replaced by an empty string; returns null when no device has that name.
     */
    public static DeviceInfo getDeviceInfo(Context context, String portName) {
        if (context == null || portName == null) return null;
        final UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (um == null) return null;
        final HashMap<String, UsbDevice> devices = um.getDeviceList();
        if (devices == null) return null;
        for (UsbDevice d : devices.values()) {
            if (!portName.equals(portNameFor(d))) continue;
            final DeviceInfo info = new DeviceInfo();
            info.portName = portName;
            info.productName = d.getProductName() != null ? d.getProductName() : "";
            info.manufacturerName = d.getManufacturerName() != null ? d.getManufacturerName() : "";
            info.vendorId = d.getVendorId();
            info.productId = d.getProductId();
            try {
                final String s = d.getSerialNumber();
                info.serialNumber = s != null ? s : "";
            } catch (SecurityException perm) {
                // getSerialNumber may throw SecurityException until USB
                // permission is granted.
                info.serialNumber = "";
            }
            return info;
        }
        return null;
    }

    /** Tries each driver in order. Returns the first match or null if no
     *  driver claims the device. */
    private static UsbSerialDriver probeDriver(UsbDevice device, UsbDeviceConnection conn) {
        // CdcAcmDriver is tried last, so any of the four drivers before it takes precedence for a
        // device both would claim.
        UsbSerialDriver d;
        if ((d = FtdiDriver.probe(device, conn)) != null) return d;
        if ((d = Cp210xDriver.probe(device, conn)) != null) return d;
        if ((d = Ch34xDriver.probe(device, conn)) != null) return d;
        if ((d = Pl2303Driver.probe(device, conn)) != null) return d;
        if ((d = CdcAcmDriver.probe(device, conn)) != null) return d;
        return null;
    }

    /**
     * Only stores the device, without opening it or checking permission; a failed lookup leaves
     * any previously found device in place.
     */
    public boolean findDevice(String portName) {
        if (portName == null || usbManager == null) return false;
        final HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null) return false;
        for (UsbDevice d : devices.values()) {
            if (portName.equals(portNameFor(d))) {
                this.device = d;
                return true;
            }
        }
        return false;
    }

    /**
     * Each failure path reports through nativeOnError and undoes what it had set up, leaving
     * connection and driver null so open() can be tried again.
     */
    public boolean open() {
        if (device == null || usbManager == null) {
            nativeOnError(nativeHandle, ERROR_NOT_OPEN,
                    "open: no device resolved");
            return false;
        }
        if (connection != null) return true; // already open

        connection = usbManager.openDevice(device);
        if (connection == null) {
            nativeOnError(nativeHandle, ERROR_OPEN,
                    "UsbManager.openDevice returned null");
            return false;
        }
        driver = probeDriver(device, connection);
        if (driver == null) {
            nativeOnError(nativeHandle, ERROR_UNSUPPORTED_OPERATION,
                    "No libserial driver for device vid="
                            + device.getVendorId() + " pid=" + device.getProductId());
            connection.close();
            connection = null;
            return false;
        }
        try {
            driver.open();
        } catch (IOException e) {
            nativeOnError(nativeHandle, ERROR_OPEN,
                    "driver.open: " + e.getMessage());
            driver = null;
            connection.close();
            connection = null;
            return false;
        }
        // Apply the stored line coding; the chip keeps its post-probe
        // defaults until told otherwise.
        driver.setParameters(currentBaud, currentDataBits, currentStop, currentParity);
        // The pump starts after the line settings are applied, and the bridge is registered under
        // its port name last, once it is fully open.
        readPump = new ReadPump(nativeHandle, driver);
        readPump.start();
        sOpenBridges.put(portNameFor(device), this);
        return true;
    }

    public void close() {
        if (device != null) {
            // The two-argument remove deletes the entry only if it still maps to this bridge, so
            // closing one bridge won't evict another bridge registered under the same port name.
            sOpenBridges.remove(portNameFor(device), this);
        }
        if (readPump != null) {
            // The pump is stopped first; its stopAndJoin closes the shared connection to end a
            // blocked wait, and the connection is closed again below with any exception ignored.
            readPump.stopAndJoin();
            readPump = null;
        }
        if (driver != null) {
            try { driver.close(); } catch (Throwable ignored) {}
            driver = null;
        }
        if (connection != null) {
            try { connection.close(); } catch (Throwable ignored) {}
            connection = null;
        }
        unregisterPermissionReceiver();
    }

    /**
     * Returns the driver's result, or -1 when no port is open or the driver throws; a throw is
     * also reported as ERROR_WRITE.
     */
    public int write(byte[] data, int size) {
        if (driver == null) return -1;
        try {
            return driver.write(data, size);
        } catch (IOException e) {
            nativeOnError(nativeHandle, ERROR_WRITE,
                    "write: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Static callbacks into native code; every one except nativeOnDeviceListChanged takes the
     * handle of the bridge the event belongs to.
     */
    public static native void nativeOnDataReceived(long nativeHandle, byte[] data);

    public static native void nativeOnError(long nativeHandle, int code, String message);

    public static native void nativeOnPermissionResult(long nativeHandle, boolean granted);

    public static native void nativeOnDeviceListChanged();

}

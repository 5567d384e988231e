/*
 * Gives each serial test a fresh start and a tidy end. Before each test the callback log is
 * emptied and the static hotplug receiver field is cleared. Every bridge made through bridge or
 * open is recorded and closed after the test. Helpers plug in a simulated adapter, find its
 * device, open it, and check that a refused call sent nothing.
 */
package org.drarovo.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.drarovo.stubs.ShadowUsbSerialBridge;
import org.drarovo.stubs.UsbSerialAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Drives UsbSerialBridge as the native library does, on the stand-in adapter. */
@RunWith(RobolectricTestRunner.class)
public abstract class SerialTestBase {

    protected Context app;

    private final List<UsbSerialBridge> bridges = new ArrayList<>();

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        ShadowUsbSerialBridge.reset();
        // Robolectric keeps static fields across tests but gives each test a new application.
        ReflectionHelpers.setStaticField(UsbSerialBridge.class, "sHotplugReceiver", null);
    }

    @After
    public void closeBridges() {
        // Closing stops each open bridge's read pump, so its thread does not run on into the next
        // test.
        for (UsbSerialBridge bridge : bridges) bridge.close();
    }

    protected UsbSerialBridge bridge(long handle, UsbSerialAdapter adapter) {
        final UsbSerialBridge bridge = new UsbSerialBridge(handle, app);
        bridges.add(bridge);
        // A null adapter leaves the bridge with no device, which the error tests rely on;
        // otherwise the device must be found.
        if (adapter != null) assertTrue(bridge.findDevice(UsbSerialBridge.portNameFor(adapter.device)));
        return bridge;
    }

    protected UsbSerialBridge open(long handle, UsbSerialAdapter adapter) {
        final UsbSerialBridge bridge = bridge(handle, adapter);
        assertTrue(bridge.open());
        return bridge;
    }

    protected UsbSerialAdapter plugIn(UsbSerialAdapter.Chip chip) {
        return UsbSerialAdapter.plugIn(app, chip);
    }

    /** The call returns false and sends the adapter nothing. */
    protected static void assertRefusedQuietly(UsbSerialAdapter adapter, BooleanSupplier call) {
        final int sent = adapter.controlTransfers().size();
        assertFalse(call.getAsBoolean());
        assertEquals(sent, adapter.controlTransfers().size());
    }

    /**
     * The result type is inferred at the call site, so a wrong type fails there, with a
     * ClassCastException.
     */
    protected static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }
}

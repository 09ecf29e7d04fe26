/*
 * Stand-in for Android's USB host service where the usb-fip display is plugged in: openDevice
 * gives a FipDisplay connection, and requestPermission does what Android does once the user has
 * accepted its permission dialog. Named in robolectric.properties.
 */
package com.galdato.shell.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowFipUsbManager extends ShadowUsbManager {
    /** The connection opened last. */
    public FipDisplay opened;

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        opened = new FipDisplay(device);
        return opened;
    }

    /** Grants the permission, then sends the PendingIntent filled with the answer. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws Exception {
        grantPermission(device);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}

/*
 * Stand-in for Android's USB host service where the usb-fip display is plugged in: attach and
 * detach plug it in and out with the system's broadcasts, openDevice gives a FipDisplay
 * connection, and requestPermission does what Android does once the user has accepted its
 * permission dialog. Named in robolectric.properties.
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
    private UsbDevice plugged;
    private int plugs;

    /** Plugs in a fresh display, without permission as a newly plugged device is. */
    public UsbDevice attach() {
        plugged = UsbDevices.fipDisplay(String.format("/dev/bus/usb/001/%03d", ++plugs + 1));
        addOrUpdateUsbDevice(plugged, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return plugged;
    }

    /** Unplugs the display: it leaves the device list and its connection fails from now on. */
    public void detach() {
        if (plugged != null) {
            removeUsbDevice(plugged);
            if (opened != null) {
                opened.unplug();
            }
            broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
            plugged = null;
        }
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, plugged));
    }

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

package com.galdato.shell.bg;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galdato.shell.stubs.UsbDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbVFDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private UsbDevice plug(String path, String productName, int vendorId, int productId) {
        UsbDevice device = UsbDevices.device(path, productName, vendorId, productId);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Test
    public void deviceLookupMatchesNamePrefixOrCh341IdsAndNormalLookupNameOnly() {
        plug("/dev/bus/usb/001/001", "keyboard", 0x046d, 0xc31c);
        assertNull(UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));

        UsbDevice spi = plug("/dev/bus/usb/001/002", "USB SPI", 6790, 21778);
        assertSame(spi, UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(spi);

        UsbDevice serial = plug("/dev/bus/usb/001/003", null, 6790, 21795);
        assertSame(serial, UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(serial);

        UsbDevice named = plug("/dev/bus/usb/001/004", "usb-fip display", 0x1234, 0x5678);
        assertSame(named, UsbVFDService.getFipUsbDevice(context));
        assertSame(named, UsbVFDService.getFipUsbDeviceNormal(context));
    }
}

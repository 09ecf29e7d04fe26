/*
 * Calls UsbVFDService's static device lookups and its CH341 helpers directly, using the part taken
 * from a running service. Lookups run against devices added to the shadow's list. The helpers run
 * on a display started by startWithDisplay and on a part that has no connection, and their bytes
 * are judged by the frames FipDisplay decodes.
 */
package com.galdato.shell.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galdato.shell.stubs.FipDisplay;
import com.galdato.shell.stubs.ShadowFipUsbManager;
import com.galdato.shell.stubs.UsbDevices;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UsbVFDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowFipUsbManager usb = Shadow.extract(context.getSystemService(UsbManager.class));

    /**
     * Adds the device without permission and, with no endpoints passed, with an empty interface.
     */
    private UsbDevice plug(String path, String productName, int vendorId, int productId) {
        UsbDevice device = UsbDevices.device(path, productName, vendorId, productId);
        usb.addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Test
    public void deviceLookupMatchesNamePrefixOrCh341IdsAndNormalLookupNameOnly() {
        // A keyboard matches neither lookup.
        plug("/dev/bus/usb/001/001", "keyboard", 0x046d, 0xc31c);
        assertNull(UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));

        // Matched by the ids the test name calls CH341 ids, not by name, so only getFipUsbDevice
        // finds it. It is removed afterwards so later cases do not see it.
        UsbDevice spi = plug("/dev/bus/usb/001/002", "USB SPI", 6790, 21778);
        assertSame(spi, UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));
        usb.removeUsbDevice(spi);

        // A null product name does not stop the id match for this second product id.
        UsbDevice serial = plug("/dev/bus/usb/001/003", null, 6790, 21795);
        assertSame(serial, UsbVFDService.getFipUsbDevice(context));
        assertNull(UsbVFDService.getFipUsbDeviceNormal(context));
        usb.removeUsbDevice(serial);

        // The "usb-fip" name prefix matches both lookups whatever the ids.
        UsbDevice named = plug("/dev/bus/usb/001/004", "usb-fip display", 0x1234, 0x5678);
        assertSame(named, UsbVFDService.getFipUsbDevice(context));
        assertSame(named, UsbVFDService.getFipUsbDeviceNormal(context));
    }

    private static UsbVFDService part(ServiceController<ApkInstallerService> controller) {
        // parts is package-private, readable since this test shares the package;
        // ApkInstallerService creates the display part as its only part.
        return (UsbVFDService) controller.get().parts[0];
    }

    @Test
    public void ch341CallsDriveTheInitialisedDisplay() throws Exception {
        UsbVFDService vfd = part(UsbDisplayTest.startWithDisplay());
        FipDisplay display = usb.opened;

        // FipDisplay records a frame only when STB rises after an addressed write with data, so
        // this mode byte alone adds none.
        vfd.sm1628_write(new byte[] { 0x40 });
        // 0xC0 addresses memory 0. Then 0x90,0 lights B,C, which is 1; 0xAE,2 lights A,B,D,E,G,
        // which is 2, with colon bit 3; 0xB4,2 lights A,B,C,D,G, which is 3; 0xB0,1 lights
        // B,C,F,G, which is 4.
        vfd.sm1628_write(new byte[] { (byte) 0xC0,
                (byte) 0x90, 0, (byte) 0xAE, 2, (byte) 0xB4, 2, (byte) 0xB0, 1 }); // 1, 2 with colon, 3, 4
        assertEquals("12:34", display.frames.get(display.frames.size() - 1));

        // Only 0x80 has top bits 10, so it sets STB from its bit 0, which is zero; FipDisplay
        // ignores 0x7F and 0x20.
        vfd.bulkWrite(new byte[] { (byte) 0xAB, 0x7F, (byte) 0x80, 0x20 }, 4, 100); // STB low
        // With STB low, 0xC0 addresses memory 0, then 0xB4 and 3 overwrite the first digit:
        // B,C,D,G plus A,F gives ABCDFG, which is 9.
        vfd.bulkWrite(new byte[] { (byte) 0xA8, (byte) 0xC0, (byte) 0xB4, 3 }, 4, 100);
        // The three SPI bytes just shifted in are the three waiting to be read.
        assertEquals(3, vfd.bulkRead(new byte[32], 0, 32, 100));
        vfd.gpio_write(); // STB high again
        assertEquals("92:34", display.frames.get(display.frames.size() - 1));

        // 0x50 shifted left one is 0xA0; the flag sets bit 0, giving 0xA1.
        assertEquals((byte) 0xA0, UsbVFDService.getAddressByte(0x50, false));
        assertEquals((byte) 0xA1, UsbVFDService.getAddressByte(0x50, true));
    }

    @Test
    public void ch341CallsFailAsWritten() throws Exception {
        // Started with no device, this part has no connection to transfer on.
        UsbVFDService idle = part(Robolectric.buildService(ApkInstallerService.class).create());
        assertThrows(IllegalStateException.class, () -> idle.bulkWrite(new byte[1], 1, 100));
        assertThrows(IllegalStateException.class, () -> idle.bulkRead(new byte[1], 0, 1, 100));

        UsbVFDService vfd = part(UsbDisplayTest.startWithDisplay());
        // 24 bytes is more than one display write may carry.
        assertThrows(IllegalArgumentException.class, () -> vfd.sm1628_write(new byte[24]));
        // FipDisplay answers -1 when no bytes are pending, and bulkRead must turn that into an
        // IOException.
        assertThrows(IOException.class, () -> vfd.bulkRead(new byte[32], 0, 32, 100)); // nothing to read
        usb.detach();
        // After detach every transfer returns -1, so writes fail the same way.
        assertThrows(IOException.class, () -> vfd.bulkWrite(new byte[] { (byte) 0xAB, 0x20 }, 2, 100));
    }
}

/*
 * Stand-in for the USB devices that Android's USB host service reports: UsbDevice objects built
 * as the system builds them from a device's descriptors.
 */
package com.galdato.shell.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class UsbDevices {
    private UsbDevices() {
    }

    /** The usb-fip display: a CH341 in SPI mode with its bulk IN and OUT endpoints. */
    public static UsbDevice fipDisplay(String path) {
        return device(path, "usb-fip", 6790, 21778,
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0));
    }

    /** A device at the bus path, with one vendor-specific interface holding the given endpoints. */
    public static UsbDevice device(String path, String productName, int vendorId, int productId,
            UsbEndpoint... endpoints) {
        UsbInterface usbInterface =
                new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        return new UsbDevice.Builder(path, vendorId, productId, UsbConstants.USB_CLASS_VENDOR_SPEC,
                0, 0, null, productName, "1.0", new UsbConfiguration[] { configuration }, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
    }
}

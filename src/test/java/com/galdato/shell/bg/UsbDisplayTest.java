/*
 * Plugs the display in before the service starts, then checks the permission request, the first
 * frame, the clock frames and recovery after detach and attach. All of this is judged by the
 * frames FipDisplay records. startWithDisplay also serves the other two test classes.
 */
package com.galdato.shell.bg;

import static com.galdato.shell.bg.ApkInstallerServiceTest.idle;
import static com.galdato.shell.bg.ApkInstallerServiceTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galdato.shell.stubs.FipDisplay;
import com.galdato.shell.stubs.ShadowFipUsbManager;

import java.time.LocalTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/** The service as Android starts it with the stand-in display plugged in. */
@RunWith(RobolectricTestRunner.class)
public class UsbDisplayTest {
    /**
     * Robolectric resets this shadow for each test, so usb.opened is the connection this test's
     * service opened.
     */
    private final ShadowFipUsbManager usb =
            Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));

    /** Plugs the display in without permission, starts the service and lets it initialise. */
    static ServiceController<ApkInstallerService> startWithDisplay() {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice device = ((ShadowFipUsbManager) Shadow.extract(usbManager)).attach();
        ServiceController<ApkInstallerService> controller =
                Robolectric.buildService(ApkInstallerService.class).create();
        // A newly attached device has no permission; after the first 1000 ms the service has
        // asked, and the shadow has granted it and sent the answer.
        assertFalse(usbManager.hasPermission(device));
        idle(1000);
        assertTrue(usbManager.hasPermission(device));
        return controller;
    }

    private static String clock() {
        LocalTime now = LocalTime.now();
        // Hours mod 12 match the frames, e.g. 13:05 gives "0105" and 12:40 gives "0040".
        return String.format("%02d%02d", now.getHour() % 12, now.getMinute());
    }

    @Test
    public void permissionIsAskedForAndOnceGrantedTheDisplayIsInitialised() {
        startWithDisplay();
        FipDisplay display = usb.opened;
        assertEquals(1, logged("Permission granted to usb-fip device"));
        // Initialisation leaves exactly one frame: four zeros with the colon dark.
        assertEquals(List.of("00 00"), display.frames);
    }

    @Test
    public void framesShowTheWallClockOnTwelveHoursWithTheColonAlternating() {
        startWithDisplay();
        FipDisplay display = usb.opened;
        // The minute may change during the 3000 ms, so each frame may match the reading before or
        // the one after.
        String before = clock();
        idle(3000);
        String after = clock();
        // Skips the "00 00" initialisation frame.
        List<String> frames = display.frames.subList(1, display.frames.size());
        assertTrue(frames.size() >= 4);
        for (int i = 0; i < frames.size(); i++) {
            String frame = frames.get(i);
            // Drops the colon position, so "01:05" becomes "0105".
            String digits = frame.substring(0, 2) + frame.substring(3);
            assertTrue(frame, digits.equals(before) || digits.equals(after));
            // Even-indexed frames have the colon dark and odd ones lit, so the colon starts dark
            // and flips every frame.
            assertEquals(frame, i % 2 == 0 ? ' ' : ':', frame.charAt(2));
        }
    }

    @Test
    public void detachStopsTheFramesAndAttachBringsTheDisplayBack() {
        startWithDisplay();
        FipDisplay first = usb.opened;
        idle(1000); // the first tick registers the attach and detach receiver
        // From here every transfer on the first connection returns -1.
        usb.detach();
        idle(3000);
        // Requires the detach broadcast to stop the ticks, so the part neither fails on the dead
        // connection nor goes back to searching for a device.
        assertEquals(0, logged("sm1628_write Bulk read error: -1"));
        assertEquals(0, logged("no usb-fip present "));
        usb.attach();
        idle(3000);
        FipDisplay second = usb.opened;
        // openDevice builds a new FipDisplay on each open, so a different object proves the part
        // reopened the device.
        assertNotSame(first, second);
        assertEquals("00 00", second.frames.get(0));
        assertTrue(second.frames.size() >= 3);
    }
}

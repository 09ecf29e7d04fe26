/*
 * Runs ApkInstallerService under Robolectric with no device plugged in, or with the display via
 * UsbDisplayTest, and checks what its one part does on start, on a message and on destroy, judged
 * by log lines under the part's tag and by the FipDisplay connection. UsbDisplayTest and
 * UsbVFDServiceTest import logged and idle statically. Time moves only when idle advances the main
 * looper, so each count after an idle pins the schedule down to the millisecond.
 */
package com.galdato.shell.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galdato.shell.stubs.FipDisplay;
import com.galdato.shell.stubs.ShadowFipUsbManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/** The service as Android starts it, with no display plugged in. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallerServiceTest {
    /**
     * Must equal the tag the display part logs under, or every count below reads zero.
     */
    static final String TAG = "galdato.bg.UsbVFDService";

    /**
     * Matches whole messages exactly, so the trailing space in "no usb-fip present " is part of
     * what is counted.
     */
    static long logged(String message) {
        return ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Advances the clock by ms and runs every message due by then; idle(0) runs only what is
     * already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void withNoDeviceChecksElevenTimesOneSecondApartThenStops() {
        // create logs the first check at once, the next lands at exactly 1000 ms (none at 999),
        // and ten more by 10000 ms make eleven, after which nothing stays queued.
        Robolectric.buildService(ApkInstallerService.class).create();
        assertEquals(1, logged("no usb-fip present "));
        idle(999);
        assertEquals(1, logged("no usb-fip present "));
        idle(1);
        assertEquals(2, logged("no usb-fip present "));
        idle(9000);
        assertEquals(11, logged("no usb-fip present "));
        idle(60000);
        assertEquals(11, logged("no usb-fip present "));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void messageThroughTheMessengerReachesTheDisplayPartAndIsConsumed() throws Exception {
        ServiceController<ApkInstallerService> controller =
                Robolectric.buildService(ApkInstallerService.class).create();
        // The message goes through the binder to the service's Handler, so it is handled only when
        // idle(0) runs the looper. The 6 below skips the Messenger, and true means a part consumed
        // it.
        new Messenger(controller.get().onBind(new Intent())).send(Message.obtain(null, 5));
        idle(0);
        assertEquals(1, logged("handle message 5"));
        assertTrue(controller.get().handleMessage(Message.obtain(null, 6)));
    }

    @Test
    public void destroyReachesTheDisplayPart() {
        Robolectric.buildService(ApkInstallerService.class).create().destroy();
        assertEquals(1, logged("onDestroy"));
    }

    @Test
    public void destroyStopsTheTicksAndReleasesTheReceiversAndTheConnection() {
        ServiceController<ApkInstallerService> controller = UsbDisplayTest.startWithDisplay();
        idle(1000); // the first tick registers the attach and detach receiver
        FipDisplay display = ((ShadowFipUsbManager) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))).opened;
        controller.destroy();
        // Counted after destroy, so the next 3000 ms must add no frame.
        int frames = display.frames.size();
        idle(3000);
        assertEquals(frames, display.frames.size());
        assertTrue(display.closed);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}

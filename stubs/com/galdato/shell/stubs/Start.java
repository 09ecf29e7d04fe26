/*
 * The start command, a stand-in for Android hosting the app: it starts ApkInstallerService under
 * Robolectric as Android would, runs the main looper in real time, prints the service's log lines,
 * and takes commands from standard input while it runs:
 *   message N   sends a Message with what=N through the Messenger that onBind gives
 *   detach      unplugs the stand-in display, with the system's detach broadcast
 *   attach      plugs a fresh one in, without permission, with the attach broadcast
 *   stop        destroys the service and ends the run (so does the end of input)
 * It plugs in the stand-in usb-fip display, without permission, before the service starts; with
 * -Dfip.device=none it starts with no device. Run it with: mvn -q test-compile exec:java
 */
package com.galdato.shell.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galdato.shell.bg.ApkInstallerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** How often the main looper is brought up to the wall clock, in ms. */
    private static final int STEP = 10;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        BlockingQueue<String> commands = startReading();

        ShadowFipUsbManager usb = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        if (!"none".equals(System.getProperty("fip.device"))) {
            usb.attach();
        }
        ServiceController<ApkInstallerService> controller =
                Robolectric.buildService(ApkInstallerService.class).create();
        Messenger messenger = new Messenger(controller.get().onBind(new Intent()));

        long last = Instant.now().toEpochMilli();
        while (true) {
            String command = commands.poll(STEP, TimeUnit.MILLISECONDS);
            long now = Instant.now().toEpochMilli();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            shadowOf(Looper.getMainLooper()).idle();
            last = now;
            if (command == null || command.isEmpty()) {
                continue;
            }
            String[] words = command.split("\\s+");
            if (words[0].equals("stop")) {
                controller.destroy();
                return;
            } else if (words[0].equals("detach")) {
                usb.detach();
            } else if (words[0].equals("attach")) {
                usb.attach();
            } else if (words[0].equals("message") && words.length == 2 && words[1].matches("-?\\d+")) {
                messenger.send(Message.obtain(null, Integer.parseInt(words[1])));
            } else {
                System.out.println("unknown command: " + command + " (message N, detach, attach, stop)");
            }
        }
    }

    /** Lines of standard input, read on their own thread; the end of input reads as stop. */
    private static BlockingQueue<String> startReading() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}

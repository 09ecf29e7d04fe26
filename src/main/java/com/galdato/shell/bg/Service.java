package com.galdato.shell.bg;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galdato.shell.Logger;

/**
 * The host of the app's background parts. It makes the Logger and a main-looper Handler, starts
 * and stops its parts with itself, and hands the Handler's messages to them. Clients reach that
 * Handler through the Messenger that onBind gives.
 */
public abstract class Service extends android.app.Service implements Handler.Callback {
    private Logger logger;
    private Handler handler;
    BaseService[] parts;

    /** The parts this service hosts, created once in onCreate. */
    protected abstract BaseService[] createParts();

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new Logger();
        handler = new Handler(Looper.getMainLooper(), this);
        parts = createParts();
        for (BaseService part : parts) {
            part.onCreate(this, logger, handler);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        for (BaseService part : parts) {
            if (part.handleMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(handler).getBinder();
    }

    @Override
    public void onDestroy() {
        for (BaseService part : parts) {
            part.onDestroy(this);
        }
        super.onDestroy();
    }
}

package com.galdato.shell.bg;

import android.os.Handler;
import android.os.Message;

import com.galdato.shell.Logger;

/**
 * A part of the host {@link Service}: the host calls onCreate and onDestroy from its own, and
 * hands each message of its Handler to handleMessage until one part consumes it.
 */
public abstract class BaseService {
    protected final String name;

    public BaseService(String name) {
        this.name = name;
    }

    public abstract void onCreate(Service service, Logger logger, Handler handler);

    /** Returns true when the message is consumed. */
    public abstract boolean handleMessage(Message msg);

    public abstract void onDestroy(Service service);
}

package com.galdato.shell;

/** Intent actions that belong to the app itself. */
public final class CommonActions {
    /** Sent back by UsbManager.requestPermission once the user has answered. */
    public static final String ACTION_USB_PERMISSION = "com.galdato.shell.USB_PERMISSION";

    private CommonActions() {
    }
}

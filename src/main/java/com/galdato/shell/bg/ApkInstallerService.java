package com.galdato.shell.bg;

/** The app's background service, declared in the manifest and started by Android. */
public class ApkInstallerService extends Service {
    @Override
    protected BaseService[] createParts() {
        return new BaseService[] { new UsbVFDService(this) };
    }
}

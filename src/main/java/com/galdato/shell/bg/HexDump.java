package com.galdato.shell.bg;

/** Hex text of byte arrays, for the logs. */
public final class HexDump {
    private HexDump() {
    }

    /** Two upper-case hex digits a byte, separated by spaces, e.g. "0A FF 00". */
    public static String dumpHexString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}

/*
 * Stand-in for the usb-fip display on the USB bus: a CH341 bridge in SPI mode driving an SM1628
 * display controller. It takes the bulk writes as UsbVFDService sends them (the UIO stream 0xAB
 * setting the GPIO lines, the SPI stream 0xA8 carrying SM1628 command bytes while STB is low),
 * answers the read that follows each SPI write, and keeps the controller's display memory. After
 * each complete display write it prints the frame: the four characters, ':' between them when the
 * colon is lit, '?' for a pattern that is no known character.
 */
package com.galdato.shell.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FipDisplay extends UsbDeviceConnection {
    /** The CH341 GPIO line wired to the controller's STB input. */
    private static final int STB_BIT = 0;

    /** Lit segments of 0-9, A-F and blank, as the letters A-G. */
    private static final List<String> PATTERNS = Arrays.asList("ABCDEF", "BC", "ABDEG", "ABCDG",
            "BCFG", "ACDFG", "ACDEFG", "ABC", "ABCDEFG", "ABCDFG", "ABCEFG", "CDEFG", "ADEF", "BCDEG",
            "ADEFG", "AEFG", "");
    private static final String CHARACTERS = "0123456789AbCdEF ";

    /** Every frame shown, oldest first. */
    public final List<String> frames = new ArrayList<>();

    private final byte[] memory = new byte[14];
    private boolean strobe = true;
    /** Bytes of the current STB-low command, its command byte first. */
    private int commandBytes;
    private boolean addressing;
    private boolean increment = true;
    private int address;
    /** SPI bytes shifted in and not read yet. */
    private int unread;
    private boolean unplugged;
    /** Whether the app has closed this connection. */
    public boolean closed;

    public FipDisplay(UsbDevice device) {
        super(device);
    }

    /** From now on every transfer fails, as on a device pulled out. */
    public void unplug() {
        unplugged = true;
    }

    @Override
    public boolean claimInterface(UsbInterface intf, boolean force) {
        return !unplugged;
    }

    @Override
    public boolean releaseInterface(UsbInterface intf) {
        return !unplugged;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (unplugged) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int count = Math.min(length, unread);
            if (count == 0) {
                return -1; // nothing to answer: the read times out
            }
            Arrays.fill(buffer, offset, offset + count, (byte) 0xFF); // DIO idles high
            unread -= count;
            return count;
        }
        int command = buffer[offset] & 0xFF;
        for (int i = offset + 1; i < offset + length; i++) {
            if (command == 0xA8) {
                unread++;
                if (!strobe) {
                    sm1628(buffer[i]);
                }
            } else if (command == 0xAB && (buffer[i] & 0xC0) == 0x80) {
                setStrobe((buffer[i] & (1 << STB_BIT)) != 0);
            }
        }
        return length;
    }

    private void sm1628(byte data) {
        if (commandBytes++ > 0) {
            if (addressing) {
                memory[address] = data;
                address = increment ? (address + 1) % memory.length : address;
            }
        } else if ((data & 0xC0) == 0x40) {
            increment = (data & 0x04) == 0;
        } else if ((data & 0xC0) == 0xC0) {
            addressing = true;
            address = (data & 0x0F) % memory.length;
        }
    }

    private void setStrobe(boolean high) {
        if (high && !strobe && addressing && commandBytes > 1) {
            StringBuilder frame = new StringBuilder();
            for (int digit = 0; digit < 4; digit++) {
                frame.append(digit == 2 ? ((memory[2] & 0x08) != 0 ? ":" : " ") : "");
                frame.append(character(memory[2 * digit], memory[2 * digit + 1]));
            }
            frames.add(frame.toString());
            System.out.println("usb-fip display: [" + frame + "]");
        }
        if (!high) {
            commandBytes = 0;
            addressing = false;
        }
        strobe = high;
    }

    /** Byte 0: B bit 7, G bit 5, C bit 4, colon bit 3, D bit 2, E bit 1; byte 1: A bit 1, F bit 0. */
    private static char character(byte first, byte second) {
        if ((first & 0x41) != 0 || (second & 0xFC) != 0) {
            return '?';
        }
        String lit = ((second & 0x02) != 0 ? "A" : "") + ((first & 0x80) != 0 ? "B" : "")
                + ((first & 0x10) != 0 ? "C" : "") + ((first & 0x04) != 0 ? "D" : "")
                + ((first & 0x02) != 0 ? "E" : "") + ((second & 0x01) != 0 ? "F" : "")
                + ((first & 0x20) != 0 ? "G" : "");
        int index = PATTERNS.indexOf(lit);
        return index < 0 ? '?' : CHARACTERS.charAt(index);
    }
}

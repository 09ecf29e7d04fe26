/*
 * Drives a clock on a four-digit seven-segment display attached through a CH341 USB bridge, using
 * a polling loop that runs on the service's Handler. The mRun runnable is a state machine over
 * mFipdevInitState. It looks for the device, asks for USB permission through a broadcast, then
 * opens the bulk endpoints, initialises the display and redraws hours and minutes about twice a
 * second. Display commands go out as CH341 SPI streams framed by GPIO strobe changes, and I2C
 * stream helpers read and write a 256-byte EEPROM in 8-byte chunks. All command builders share
 * writeBuffer and readBuffer, so their calls must not overlap, and each transfer needs
 * InitFipDevice to have set the connection and endpoints first.
 */
package com.galdato.shell.bg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdato.shell.CommonActions;
import com.galdato.shell.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class UsbVFDService extends BaseService {
    private static String TAG = "galdato.bg.UsbVFDService";

    private static final String USBFIP_DEVICE_NAME = "usb-fip";

    /**
     * Timeout in milliseconds for every bulk transfer made through the CH341 helpers.
     */
    private static final int USB_TIMEOUT = 2000;

    /**
     * Size of both shared buffers, so each command packet built below must fit in 32 bytes,
     * including its command and end bytes.
     */
    private static final int MAX_TRANSFER_SIZE = 32;

    /**
     * Values of mFipdevInitState, which selects the branch mRun takes on each pass.
     */
    private static final int FIPDEV_INIT_STATE_NO_DEV = 0;
    private static final int FIPDEV_INIT_STATE_NO_PERM = 1;
    private static final int FIPDEV_INIT_STATE_DONE = 2;

    /**
     * Bounds the retries made while no device is found; the loop then stops until an attach
     * broadcast resets the count.
     */
    private static final int USB_DEVICE_CHECK_ATTEMPTS_MAX = 10;

    // CH341 -----------------------------------------------------------------
    // i2c streams cmds
    private static final int CH341_CMD_I2C_STREAM 	= 0xAA;
    /**
     * Sub-commands inside an I2C stream; as readRegData and writeRegData use it, the low bits of
     * OUT give the number of bytes that follow it.
     */
    private static final int CH341_CMD_I2C_STM_STA 	= 0x74;
    private static final int CH341_CMD_I2C_STM_STO 	= 0x75;
    private static final int CH341_CMD_I2C_STM_OUT 	= 0x80;
    private static final int CH341_CMD_I2C_STM_IN 	= 0xC0;
    private static final int CH341_CMD_I2C_STM_SET 	= 0x60;
    private static final int CH341_CMD_I2C_STM_END 	= 0x00;		// Set end of stream

    // spi streams cmds
    private static final int CH341_CMD_SPI_STREAM 	= 0xA8;

    // uio cmds
    private static final int CH341_CMD_UIO_STREAM 	= 0xAB;
    /**
     * Sub-commands inside a UIO stream; gpio_write puts a 6-bit pin value in the low bits of DIR
     * and OUT, so that value must stay below 0x40 to leave the command bits intact.
     */
    private static final int CH341_CMD_UIO_STM_IN 	= 0x00;
    private static final int CH341_CMD_UIO_STM_OUT 	= 0x80;
    private static final int CH341_CMD_UIO_STM_DIR 	= 0x40;
    private static final int CH341_CMD_UIO_STM_END 	= 0x20;
    private static final int CH341_CMD_UIO_STM_US 	= 0xC0;

    private static final int LED_BIT = 2;
    private static final int RST_BIT = 2;

    // -----------------------------------------------------------------------
    private static final String EEPROM_ASSET_NAME = "eeprom.bin";

    /**
     * Given in decimal; the device scan logs IDs in hex, where these read 1a86, 5512 and 5523.
     */
    public static final int CH341_USB_VID = 6790;
    public static final int CH341_USB_SPI_PID = 21778;
    public static final int CH341_USB_SERIAL_PID = 21795;

    Logger logger;
    Service service;
    Handler handler;

    /**
     * Shared by every packet builder and by gpio_write, so a builder's bytes are overwritten by
     * the next call.
     */
    private final byte [] writeBuffer = new byte [MAX_TRANSFER_SIZE];
    private final byte [] readBuffer = new byte [MAX_TRANSFER_SIZE];

    private UsbEndpoint usbReadEndpoint = null;
    private UsbEndpoint usbWriteEndpoint = null;

    private UsbManager mUsbManager = null;

    UsbDevice device = null;
    private UsbDeviceConnection mUsbConn = null;
    UsbInterface mUsbIntf = null;

    /**
     * Counts failed device searches; it is reset to zero on each attach or detach broadcast.
     */
    private int mUsbDeviceCheckCnt = 0;
    private int mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
    private boolean ch341_need_restart = false;
    private boolean ch341_eeprom_checked = false;

    /**
     * Delay in milliseconds for each reschedule of mRun; it starts at 1000 and is rewritten by
     * UpdateFip on every redraw.
     */
    private long mFipUpdateNext = 1000;

    /**
     * The argument is not stored; the service, logger and handler arrive only through onCreate, so
     * nothing here can touch USB before that call.
     */
    public UsbVFDService(ApkInstallerService service) {
        super("UsbVFDService");
    }

    /**
     * Fetches the UsbManager before posting mRun, because the first pass calls InitFipDevice,
     * which needs it.
     */
    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;

        info("onCreate");
        mUsbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);

        // start checking
        handler.post(mRun);
    }

    /**
     * Each message is only logged and reported as handled by returning true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        info("handle message " +msg.what);
        return true;
    }

    /**
     * Removing pending runs first stops the loop from registering receivers or touching the
     * connection again while they are torn down.
     */
    @Override
    public void onDestroy(Service service) {
        info("onDestroy");
        handler.removeCallbacks(mRun);
        if (mUsbPermRecv != null)
            service.unregisterReceiver(mUsbPermRecv);
        if (mUsbConnectionChangeRecv != null)
            service.unregisterReceiver(mUsbConnectionChangeRecv);
        if (mUsbConn != null) {
            mUsbConn.releaseInterface(mUsbIntf);
            mUsbConn.close();
        }
    }


    //--------- USB stuff ---------//
    private boolean no_action = false;

    /**
     * Each pass acts on mFipdevInitState and, except when it waits for a broadcast or gives up,
     * posts itself again after mFipUpdateNext milliseconds.
     */
    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            switch(mFipdevInitState) {
                case FIPDEV_INIT_STATE_NO_DEV:
                    // When no_action is set, the loop ends here without rescheduling.
                    if (no_action)
                        return;

                    mFipdevInitState = InitFipDevice();
                    // The counter is only checked and incremented while no device is found: from 0
                    // it allows reschedules at counts 0 to 9, so a missing device is searched for
                    // 11 times in all before the loop stops.
                    if (mFipdevInitState != FIPDEV_INIT_STATE_NO_DEV || mUsbDeviceCheckCnt++ < USB_DEVICE_CHECK_ATTEMPTS_MAX) {
                        info("mUsbDeviceCheckCnt " + mUsbDeviceCheckCnt);
                        handler.postDelayed(mRun, mFipUpdateNext);
                    }
                    break;
                case FIPDEV_INIT_STATE_NO_PERM:
                    // On the first pass this registers a receiver, asks for the permission and does
                    // not reschedule, so the loop waits for the permission broadcast to post mRun.
                    // Any later pass drops the receiver and retries initialisation.
                    if(mUsbPermRecv == null)
                    {
                        info("start waiting for device permission");
                        mUsbPermRecv = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                info("onReceive");
                                String action = intent.getAction();

                                // Any broadcast for a device with the CH341 SPI IDs posts mRun,
                                // even a denied request; the next pass then rechecks permission
                                // through InitFipDevice, so a denial leads back to another
                                // request.
                                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                int usbDevVID = usbDevice.getVendorId();
                                int usbDevPID = usbDevice.getProductId();

                                if(usbDevVID == CH341_USB_VID && usbDevPID == CH341_USB_SPI_PID) {
                                    if (CommonActions.ACTION_USB_PERMISSION.equals(action)) {
                                        info("Permission granted to " + USBFIP_DEVICE_NAME + " device");
                                        handler.post(mRun);
                                    }
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(CommonActions.ACTION_USB_PERMISSION);
                        service.registerReceiver(mUsbPermRecv, filter);
                        // The system delivers the result as an ACTION_USB_PERMISSION broadcast
                        // carrying EXTRA_DEVICE, which the receiver above reads.
                        mUsbManager.requestPermission(device, PendingIntent.getBroadcast(service, 0,
                                new Intent(CommonActions.ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE));
                    }
                    else {
                        info("waiting for device permission...");
                        service.unregisterReceiver(mUsbPermRecv);
                        mUsbPermRecv = null;
                        mFipdevInitState = InitFipDevice();
                        handler.postDelayed(mRun, mFipUpdateNext);
                    }
                    break;
                case FIPDEV_INIT_STATE_DONE:
                    // The attach and detach receiver is registered only on the first pass that
                    // reaches this state, and it stays registered until onDestroy.
                    if(mUsbConnectionChangeRecv == null)
                    {
                        mUsbConnectionChangeRecv = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {

                                String action = intent.getAction();
                                info("mUsbDisconnectRecv " + action);

                                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                                int usbDevVID = usbDevice.getVendorId();
                                int usbDevPID = usbDevice.getProductId();

                                if(usbDevVID == CH341_USB_VID && usbDevPID == CH341_USB_SPI_PID) {
                                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                                        info(USBFIP_DEVICE_NAME + " device attached");
                                        // Restarting from NO_DEV with a zero count gives a
                                        // replugged device a fresh set of retries after one
                                        // second.
                                        mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
                                        mUsbDeviceCheckCnt = 0;
                                        handler.postDelayed(mRun, 1000);
                                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                                        info(USBFIP_DEVICE_NAME + " device detached");
                                        // Dropping the pending pass stops UpdateFip from writing
                                        // to a removed device; the loop then stays idle until an
                                        // attach broadcast posts it again.
                                        handler.removeCallbacks(mRun);
                                        mFipdevInitState = FIPDEV_INIT_STATE_NO_DEV;
                                        mUsbDeviceCheckCnt = 0;
                                    }
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        service.registerReceiver(mUsbConnectionChangeRecv, filter);
                    }

                    // UpdateFip recomputes mFipUpdateNext, so the delay used on the next line
                    // aligns the next redraw to a half-second boundary.
                    UpdateFip();
                    handler.postDelayed(mRun, mFipUpdateNext);
                    break;
                default:
                    handler.postDelayed(mRun, mFipUpdateNext);
                    break;
            }
        }
    };

    BroadcastReceiver mUsbPermRecv = null;
    BroadcastReceiver mUsbConnectionChangeRecv = null;


    /**
     * Returns the new init state: NO_DEV when no device is listed, NO_PERM without permission, and
     * otherwise DONE after opening the device and initialising the display.
     */
    private int InitFipDevice() {
        // Only the product-name match is used here, unlike getFipUsbDevice, which also accepts the
        // CH341 vendor and product IDs.
        device = UsbVFDService.getFipUsbDeviceNormal(service);

        if(device == null) {
            info("no "+USBFIP_DEVICE_NAME+" present ");
            return FIPDEV_INIT_STATE_NO_DEV;
        }

        if(!mUsbManager.hasPermission(device)) {
            info("can`t access to fip device "+USBFIP_DEVICE_NAME);
            return FIPDEV_INIT_STATE_NO_PERM;
        }

        // Only interface 0 is scanned; if it had several bulk endpoints in one direction, the last
        // one listed would win.
        mUsbIntf = device.getInterface(0);
        for (int i = 0; i < mUsbIntf.getEndpointCount(); i++) {
            UsbEndpoint ep = mUsbIntf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    usbReadEndpoint = ep;
                else
                    usbWriteEndpoint = ep;
            }
        }

        // A replugged device gets a new connection, so the previous one is closed first.
        if (mUsbConn != null)
            mUsbConn.close();
        mUsbConn = mUsbManager.openDevice(device);
        // Passing true as the force flag lets Android detach any kernel driver bound to the
        // interface before claiming it.
        mUsbConn.claimInterface(mUsbIntf, true);

        Log.i(TAG, "readEP: "+usbReadEndpoint+" writeEP: "+usbWriteEndpoint);

        // Must come after the endpoints and connection are set, because sm1628_init sends its
        // commands through them.
        sm1628_init();

        Log.d(TAG, "InitFipDevice done");
        return FIPDEV_INIT_STATE_DONE;
    }

    /**
     * Redraws the clock and sets mFipUpdateNext so the next pass lands on the next whole or half
     * second.
     */
    private void UpdateFip() {

        Calendar t = Calendar.getInstance();
        int millis = t.get(Calendar.MILLISECOND);
        // For example, at 120 ms past the second the delay is 500 - 120 = 380, and at 730 ms it is
        // 1000 - 730 = 270, so redraws come about every 500 ms.
        mFipUpdateNext = (millis < 500 ? 500 : 1000) - millis;

        // Calendar.HOUR is the 12-hour field, from 0 to 11, so the tens digit of the hour is only
        // ever 0 or 1.
        sm1628_showtime(t.get(Calendar.HOUR),t.get(Calendar.MINUTE));
    }
    //-----------------------------//

    //----------------------------//
    private byte gpio_bits=0;
    /**
     * Returns the first device found whose product name starts with the usb-fip prefix or whose
     * IDs match either CH341 mode; the order follows the HashMap, so it is not fixed.
     */
    public static UsbDevice getFipUsbDevice(Context context) {
        UsbDevice device = null;
        UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usb_manager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        while (iterator.hasNext())
        {
            device = iterator.next();
            String deviceName = device.getProductName();
            int usbDevVID = device.getVendorId();
            int usbDevPID = device.getProductId();

            Log.i(TAG, "-- " + deviceName + " " + Integer.toHexString(usbDevVID) + " " + Integer.toHexString(usbDevPID));
            if( (deviceName != null && deviceName.startsWith(USBFIP_DEVICE_NAME)) ||
                (usbDevVID == CH341_USB_VID && usbDevPID == CH341_USB_SPI_PID) ||
                (usbDevVID == CH341_USB_VID && usbDevPID == CH341_USB_SERIAL_PID) ) {
                return device;
            }
        }

        return null;
    }

    /**
     * Same scan as getFipUsbDevice, but a device matches only by its product-name prefix, and one
     * with no product name never matches.
     */
    public static UsbDevice getFipUsbDeviceNormal(Context context) {
        UsbDevice device = null;
        UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usb_manager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        while (iterator.hasNext())
        {
            device = iterator.next();
            String deviceName = device.getProductName();
            int usbDevVID = device.getVendorId();
            int usbDevPID = device.getProductId();

            Log.i(TAG, "-- " + deviceName + " " + Integer.toHexString(usbDevVID) + " " + Integer.toHexString(usbDevPID));
            if( (deviceName != null && deviceName.startsWith(USBFIP_DEVICE_NAME)) ) {
                return device;
            }
        }

        return null;
    }


    /**
     * Fills eep_buf from the named asset only if the asset's available size equals the buffer
     * length exactly, and returns false on a size mismatch or an IOException.
     */
    private boolean loadEEPROM_file(String path, byte[] eep_buf) {
        Log.d(TAG, "loadEEPROM_file " + eep_buf.length);
        InputStream eep = null;

        try {
            eep = service.getAssets().open(path);

            if (eep.available() != eep_buf.length) {
                Log.d(TAG, "can't load " + EEPROM_ASSET_NAME + ", invalid size");
                return false;
            }

            eep.read(eep_buf);
            eep.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends three vendor-type, host-to-device control requests with no data stage, in this order;
     * their results are only logged.
     */
    private void restartToSPIMode() {
        int res = mUsbConn.controlTransfer(0x40, 0xA4, 0xFFEF, 0, null, 0, 1000);
        Log.d(TAG, "res=" + res);
        res = mUsbConn.controlTransfer(0x40, 0xA4, 0xFFDF, 0, null, 0, 1000);
        Log.d(TAG, "res=" + res);
        res = mUsbConn.controlTransfer(0x40, 0xA4, 0xFF9F, 0, null, 0, 1000);
        Log.d(TAG, "res=" + res);
    }
	
    //--------- CH341 stuff ---------//
    public final int bulkRead(byte[] data, int offset, int len, int timeout) throws IOException {
        // Returns the number of bytes read, which may be fewer than len; a missing endpoint throws
        // IllegalStateException and a negative transfer result throws IOException.
        if (usbReadEndpoint == null) {
            throw new IllegalStateException("Bulk read endpoint is not set");
        }
        int res = mUsbConn.bulkTransfer(usbReadEndpoint, data, offset, len, timeout);
        if (res < 0) {
            throw new IOException("Bulk read error: " + res);
        }
        return res;
    }

    public final void bulkWrite(byte[] data, int len, int timeout) throws IOException {
        // Unlike bulkRead, a short transfer is an error here: fewer bytes written than len throws
        // IOException.
        if (usbWriteEndpoint == null) {
            throw new IllegalStateException("Bulk write endpoint is not set");
        }
        int res = mUsbConn.bulkTransfer(usbWriteEndpoint, data, len, timeout);
        if (res < 0) {
            throw new IOException("Bulk write error: " + res);
        }
        if (res < len) {
            throw new IOException("Bulk write length error, expected: " + len + " byte(s), written: " + res + " byte(s)");
        }
    }

    private int readBulkData(byte[] data, int len) throws IOException {
        return bulkRead(data, 0, len, USB_TIMEOUT);
    }

    /**
     * After sending, it reads up to MAX_TRANSFER_SIZE bytes into readBuffer and copies all of them
     * into recv, so recv must hold as many bytes as the device returns. It returns that count, or
     * recvLen unchanged when no reply is asked for.
     */
    private int transferBulkData(byte[] send, int sendLen, byte[] recv, int recvLen) throws IOException {
        writeBulkData(send, sendLen);
        if (recvLen > 0) {
            int recved = readBulkData(readBuffer, MAX_TRANSFER_SIZE);
            System.arraycopy(readBuffer, 0, recv, 0, recved);
            recvLen = recved;
        }
        return recvLen;
    }

    private void writeBulkData(byte[] data, int len) throws IOException {
        bulkWrite(data, len, USB_TIMEOUT);
    }

    /**
     * Shifts the 7-bit address left and puts the read flag in bit 0; for example, 0x50 gives 0xA0
     * for a write and 0xA1 for a read.
     */
    public static byte getAddressByte(int addr, boolean rw) {
        return (byte) ((addr << 1) | (rw ? 1 : 0));
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * Runs in two bulk writes: the first sets the register pointer with no stop, and the second
     * issues a repeated start, reads len bytes and stops. The second packet is len + 6 bytes, so
     * len can be at most 26.
     */
    private void readRegData(int addr, int reg, byte[] data, int len) throws IOException {
        int idx=0;
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STREAM;

        // send start sequence
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_STA;

        // Write operation, ACK
        writeBuffer[idx++] = (byte) (CH341_CMD_I2C_STM_OUT | 2);
        writeBuffer[idx++] = getAddressByte(addr, false);

        // address in chip register
        writeBuffer[idx++] = (byte) reg;

        // send data
        writeBulkData(writeBuffer, idx);

        // The index restarts because the second packet reuses writeBuffer from the start.
        idx=0;
        writeBuffer[idx++] = (byte) CH341_CMD_I2C_STREAM;

        // send start sequence
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_STA;

        // Read operation, ACK
        writeBuffer[idx++] = (byte) (CH341_CMD_I2C_STM_OUT | 1);
        writeBuffer[idx++] = getAddressByte(addr, true);

        // Read data
        if (len > 0) {
            // Read N-1 bytes with ACK
            for (int i = 0; i < len - 1; i++) {
                writeBuffer[idx++] = (byte) (CH341_CMD_I2C_STM_IN | 1);
            }

            // Read last byte with NACK
            writeBuffer[idx++] = (byte) (CH341_CMD_I2C_STM_IN);
        }

        // send stop sequence
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_STO;

        // set end operation command
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_END;

        // send data
        transferBulkData(writeBuffer, idx, data, len);
    }

    /**
     * The packet is len + 7 bytes, so with the 32-byte buffer len can be at most 25; for len 8 the
     * OUT byte is 0x80 | 10 = 0x8A and the packet is 15 bytes.
     */
    private void writeRegData(int addr, int reg, byte[] data, int len) throws IOException {
        int idx=0;
        writeBuffer[idx++] =(byte) CH341_CMD_I2C_STREAM;

        // send start sequence
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_STA;

        // Write operation, send dev addr + reg addr + data bytes
        writeBuffer[idx++] = (byte)(CH341_CMD_I2C_STM_OUT | (len+2));
        writeBuffer[idx++] = getAddressByte(addr, false);
        // address in chip register
        writeBuffer[idx++] = (byte) reg;

        // write data bytes
        System.arraycopy(data, 0, writeBuffer, idx, len);
        // The copied data bytes are counted in the OUT byte above together with the two address
        // bytes.
        idx+=len;

        // send stop sequence
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_STO;

        // set end operation command
        writeBuffer[idx++] = (byte)CH341_CMD_I2C_STM_END;

        // send data
        writeBulkData(writeBuffer, idx);
    }

    /**
     * Writes the first 256 bytes of buffer as 32 chunks of 8, using each chunk's offset as the
     * register address. An exception stops the remaining chunks and is only printed, so a failure
     * can leave the EEPROM partly written.
     */
    private void eeprom_write(byte[] buffer) {
        Log.i(TAG, "eeprom data to write: "+ HexDump.dumpHexString(buffer));
        try {
            int begin_addr = 0;
            int end_addr = 256;

            byte[] temp_buffer = new byte[8];
            for (int i = begin_addr; i < end_addr; i += 8)
            {
                System.arraycopy(buffer, i, temp_buffer, 0, temp_buffer.length);
                writeRegData(EEPROM_I2C_ADDR, i, temp_buffer, temp_buffer.length);
                Thread.sleep(10); // wait for end of writing 8 bytes
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads 32 chunks of 8 bytes into a scratch array and copies it into data only after every
     * chunk succeeds, so data is left untouched when it returns false.
     */
    private boolean eeprom_read(byte[] data) {
        if (data.length != 256) {
            Log.e(TAG, "eeprom_read: read buf length != 256");
            return false;
        }

        try {
            byte[] all_data = new byte[256];

            byte[] temp_buffer = new byte[8];
            for (int i = 0; i < 256; i+=8)
            {
                readRegData(EEPROM_I2C_ADDR, i, temp_buffer, temp_buffer.length);
                System.arraycopy(temp_buffer, 0, all_data, i, temp_buffer.length);
            }
            Log.i(TAG, "eeprom all data: " + HexDump.dumpHexString(all_data));

            System.arraycopy(all_data, 0, data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 7-bit I2C address of the EEPROM, turned into address bytes by getAddressByte.
     */
    private static final int EEPROM_I2C_ADDR   = 0x50;
    /**
     * GPIO bit numbers for the display's clock, data and strobe lines; _COLON is the segment bit
     * for the colon, which shares its byte with the hours-ones digit.
     */
    private static final int CLK_BIT = 3;
    private static final int DIO_BIT = 5;
    private static final int STB_BIT = 0;
    private static final byte _COLON = (byte)(1<<3);
    /**
     * Drives all three lines high before the first command, so each sm1628_write starts its frame
     * from a strobe-high idle state. Each command is sent in its own call, because every call is
     * framed by one strobe pulse. The 15-byte data command draws 0 on all four digits and zeroes
     * the remaining six bytes.
     */
    private void sm1628_init() {
        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();

        byte wr_buf[] = new byte[15];

        sm1628_write(new byte[]{(byte) 0x03});
        sm1628_write(new byte[]{(byte) 0x40}); // set increment of registers addresses

        wr_buf[0]=(byte) 0xC0;
        wr_buf[1]=characters[0][0]; wr_buf[2]=characters[0][1];
        wr_buf[3]=characters[0][0]; wr_buf[4]=characters[0][1];
        wr_buf[5]=characters[0][0]; wr_buf[6]=characters[0][1];
        wr_buf[7]=characters[0][0]; wr_buf[8]=characters[0][1];
        wr_buf[9]=0; wr_buf[10]=0; wr_buf[11]=0; wr_buf[12]=0; wr_buf[13]=0; wr_buf[14]=0;
        sm1628_write(wr_buf);

        sm1628_write(new byte[]{(byte) 0x89});
    }
    /**
     * gpioClear and gpioSet only change gpio_bits; the pins change only when gpio_write sends the
     * value.
     */
    private void gpioClear(int i) {
        gpio_bits &= ~(1<<i);
    }
    private void gpioSet(int i) {
        gpio_bits |= (1<<i);
    }

    // CMD_UIO_STREAM
    // CMD_UIO_STM_DIR
    // CMD_UIO_STM_OUT
    public final void gpio_write() {
        int idx=0;

        writeBuffer[idx++] = (byte)CH341_CMD_UIO_STREAM;

        // Bits 0 to 5 are set in the direction mask, and gpio_bits only ever holds bits 0, 3 and
        // 5, so the OR on the next line stays below 0x40 and cannot change the command bits.
        writeBuffer[idx++] = (byte)(CH341_CMD_UIO_STM_DIR | 0x3F);
        writeBuffer[idx++] = (byte)(CH341_CMD_UIO_STM_OUT | gpio_bits);
        writeBuffer[idx++] = (byte)(CH341_CMD_UIO_STM_END);

        mUsbConn.bulkTransfer(usbWriteEndpoint, writeBuffer, idx, USB_TIMEOUT);
    }

    // STB DIO CLK
    public final void sm1628_write(byte[] buf) {
        // Each call is one display transaction: strobe low, the SPI bytes, then strobe high again.
        // Because of this, a multi-byte command must go in a single call.
        if (buf.length > 23) throw new IllegalArgumentException("Message is too long: " + buf.length + " byte(s)");

        gpioClear(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();

        // The SPI stream command byte comes first, so buf is copied in after it and the packet is
        // buf.length + 1 bytes.
        writeBuffer[0] = (byte)CH341_CMD_SPI_STREAM;
        System.arraycopy(buf, 0, writeBuffer, 1, buf.length);

        int res = mUsbConn.bulkTransfer(usbWriteEndpoint, writeBuffer, buf.length + 1, USB_TIMEOUT);

        // The write result is overwritten here without a check, and the read reply of buf.length
        // bytes is only checked for a negative result, which is logged.
        res = mUsbConn.bulkTransfer(usbReadEndpoint, readBuffer, 0, buf.length, USB_TIMEOUT);

        if (res < 0) {
            Log.e(TAG, "sm1628_write Bulk read error: " + res);
        }

        gpioSet(STB_BIT);
        gpioSet(CLK_BIT);
        gpioSet(DIO_BIT);
        gpio_write();

    }

    /**
     * Flipped on each redraw; with redraws about every 500 ms, the colon is lit for one half
     * second and dark for the next.
     */
    private boolean tick_colon = false;
    /**
     * Sends four digits as byte pairs after 0xC0; for 10:07 the pairs come from characters[1],
     * [0], [0] and [7]. Hours 0 to 11 and minutes 0 to 59 keep every index between 0 and 9.
     */
    private void sm1628_showtime(int hh, int mm) {
        byte wr_buf[] = new byte[9];

        sm1628_write(new byte[]{(byte) 0x40}); // set increment of registers addresses

        wr_buf[0]=(byte) 0xC0;
        wr_buf[1] = characters[hh / 10][0];
        wr_buf[2] = characters[hh / 10][1];

        // The colon bit is ORed into the first byte of the hours-ones digit, where _COLON does not
        // overlap any segment bit used in that byte.
        wr_buf[3] = (byte) (characters[hh % 10][0] | (tick_colon?_COLON:0x00));
        wr_buf[4] = characters[hh % 10][1];

        wr_buf[5] = characters[mm / 10][0];
        wr_buf[6] = characters[mm / 10][1];
        wr_buf[7] = characters[mm % 10][0];
        wr_buf[8] = characters[mm % 10][1];

        sm1628_write(wr_buf);

        tick_colon = !tick_colon;
    }

    /**
     * Bit positions of the segments within their register byte. _A and _E share bit 1 because they
     * sit in different bytes of a digit's pair, with A and F in the second byte and the rest in
     * the first.
     */
    private static final byte _G = (byte)(1<<5);
    private static final byte _F = (byte)(1<<0);
    private static final byte _A = (byte)(1<<1);
    private static final byte _E = (byte)(1<<1);
    private static final byte _B = (byte)(1<<7);
    private static final byte _C = (byte)(1<<4);
    private static final byte _D = (byte)(1<<2);

    // segment patterns per digit, two register bytes each: B, C, D, E and G in the first, A and F
    // in the second
    private static final byte characters[][]={
            /*0*/{_B|_C|_D|_E,	_A|_F},
            /*1*/{_B|_C,	0},
            /*2*/{_B|_D|_E|_G,	_A},
            /*3*/{_B|_C|_D|_G,	_A},
            /*4*/{_B|_C|_G,	_F},

            /*5*/{_C|_D|_G,	_A|_F},
            /*6*/{_C|_D|_E|_G,	_A|_F},
            /*7*/{_B|_C,	_A},
            /*8*/{_B|_C|_D|_E|_G,	_A|_F},
            /*9*/{_B|_C|_D|_G,	_A|_F},

            /*A*/{_B|_C|_E|_G,	_A|_F},
            /*b*/{_C|_D|_E|_G,	_F},
            /*C*/{_D|_E,	_A|_F},
            /*d*/{_B|_C|_D|_E|_G,	0},
            /*E*/{_D|_E|_G,	_A|_F},
            /*F*/{_E|_G,	_A|_F},
    };
}

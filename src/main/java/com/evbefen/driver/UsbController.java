/*
 * Drives supported USB devices through Android's UsbManager. A scan fills three parallel lists
 * with device paths, display names and product ids. openDevice then takes a name from that scan,
 * finds its path, asks the user for access if needed, and opens the device into a 16-slot table
 * that holds the connection and the bulk IN and OUT endpoints of interface 0. read, write and
 * ioctl take the connection's file descriptor, map it back to a slot, and pass through
 * handleCommand with commands 33, 34 and 32. A device's slot is its position in the last scan, so
 * a scan must come before opening.
 */
package com.evbefen.driver;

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

import com.evbefen.iddk.android.IddkResult;

import java.util.ArrayList;
import java.util.HashMap;

public class UsbController {
    /**
     * Timeouts are in milliseconds; the read timeout is only the starting value of mReadTimeout.
     */
    private static final int USB_DEFAULT_READ_TIMEOUT = 10000;
    private static final int USB_DEFAULT_WRITE_TIMEOUT = 10000;
    /**
     * Size of the slot table; slot indexes come from scan-list positions.
     */
    private static final int USB_MAX_DEVICES = 16;
    private static final int USB_CONTROL_GET_TIMEOUT = 5000;
    /**
     * Size of the shared staging buffer, which also caps each single bulk read.
     */
    private static final int USB_MAX_TRANSFER_SIZE = 16384;

    /**
     * The permission PendingIntent and the receiver's filter both use this action, so onReceive
     * only sees replies to this app's own requests.
     */
    private static final String ACTION_USB_PERMISSION = "com.evbefen.driver.USB_PERMISSION";

    private Context mApplicationContext = null;
    private UsbManager mUsbManager = null;
    private UsbNotification mNotification = null;

    /**
     * Endpoints and connections are indexed by slot; a slot counts as open only while conn holds a
     * connection.
     */
    private UsbEndpoint[] mEpIN = null;
    private UsbEndpoint[] mEpOUT = null;

    private UsbDeviceConnection[] conn = null;

    /**
     * Parallel lists rebuilt by every scan: entry i of each describes the same device, and i is
     * also that device's slot.
     */
    private ArrayList<String> devicePaths = null;
    private ArrayList<String> deviceNames = null;
    private ArrayList<Integer> deviceProductIds = null;

    /**
     * Read timeout in milliseconds, changed by ioctl code 16 and used for every bulk read.
     */
    private int mReadTimeout = USB_DEFAULT_READ_TIMEOUT;
    /**
     * Staging buffer used by every read and write on every slot; user data is copied through it
     * chunk by chunk.
     */
    private byte[] mIOData = new byte[USB_MAX_TRANSFER_SIZE];
    /**
     * When false, openDevice reports a missing permission with -7 but never asks the user.
     */
    private boolean requestPermission = true;

    private static interface IPermissionListener {
        void onPermissionDenied(UsbDevice d);
    }

    private class PermissionReceiver extends BroadcastReceiver {
        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            mPermissionListener = permissionListener;
        }

        /**
         * The receiver unregisters itself before anything else, so each registration handles one
         * reply. A grant only logs and checks support, so opening the device takes another
         * openDevice call.
         */
        public void onReceive(Context context, Intent intent) {
            UsbLog.writeToFile("-->onReceive", 1);
            mApplicationContext.unregisterReceiver(this);
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                if (!intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    mPermissionListener
                            .onPermissionDenied((UsbDevice) intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE));
                else {
                    UsbLog.writeToFile("Permission granted",
                            1);
                    UsbDevice dev = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (dev != null) {
                        UsbProductId.isDeviceSupported(dev.getVendorId(),
                                dev.getProductId());
                    } else {
                        UsbLog.writeToFile("device not present!",
                                1);
                    }

                }
            }

            UsbLog.writeToFile("<--onReceive", 1);
        }
    }

    /**
     * requestPerm controls whether openDevice prompts for access. Each construction clears the log
     * file.
     */
    public UsbController(Context context, boolean requestPerm) {
        mApplicationContext = context;
        mUsbManager = (UsbManager) context
                .getSystemService(Context.USB_SERVICE);
        UsbLog.clearFile();
        devicePaths = new ArrayList<String>();
        deviceNames = new ArrayList<String>();
        deviceProductIds = new ArrayList<Integer>();
        requestPermission = requestPerm;
        mNotification = UsbNotification.getInstance(context);

        conn = new UsbDeviceConnection[USB_MAX_DEVICES];

        mEpIN = new UsbEndpoint[USB_MAX_DEVICES];
        mEpOUT = new UsbEndpoint[USB_MAX_DEVICES];

        for (int i = 0; i < USB_MAX_DEVICES; i++) {
            conn[i] = null;
            mEpIN[i] = null;
            mEpOUT[i] = null;
        }
    }

    /**
     * Registered by openDevice's permission listener and unregistered either by onReceive or by
     * the close methods; its denial handler only logs.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(
            new IPermissionListener() {

                @Override
                public void onPermissionDenied(UsbDevice d) {
                    UsbLog.writeToFile("Permission denied on "
                            + d.getDeviceId(), 1);
                }

            });

    /**
     * Converts milliseconds to whole seconds, truncating, and narrows to a byte: 10000 ms gives
     * 10, while the 200000 ms that ioctl 16 allows would wrap to -56.
     */
    public byte getReadTimeout() {
        return (byte) (mReadTimeout / 1000);
    }

    /**
     * Returns data.length once every byte is sent, -3 if a bulk transfer fails, and -1 for a
     * missing buffer or a descriptor that matches no open slot.
     */
    public int write(UsbDataObject data, int descriptor) {
        if (data == null) {
            return -1;
        }

        if (data.data == null) {
            return -1;
        }

        if (getDeviceIndex(descriptor) < 0) {
            return -1;

        }

        return handleCommand(data, 34, -1,
                getDeviceIndex(descriptor));
    }

    /**
     * Fills data.data up to data.length from the IN endpoint; returns data.length, -2 on a
     * transfer error, or -1 as for write.
     */
    public int read(UsbDataObject data, int descriptor) {
        if (data == null) {
            return -1;
        }

        if (getDeviceIndex(descriptor) < 0) {
            return -1;

        }

        return handleCommand(data, 33, -1,
                getDeviceIndex(descriptor));

    }

    /**
     * Any nonzero result is logged with its IddkResult text, including positive byte counts
     * returned by control transfers.
     */
    public int ioctl(int controlCommand, UsbDataObject data, int descriptor) {
        if (data == null) {
            return -1;
        }

        if (getDeviceIndex(descriptor) < 0) {
            return -1;

        }
        int retValue = handleCommand(data, 32,
                controlCommand, getDeviceIndex(descriptor));

        if (retValue != 0)
            UsbLog.writeToFile(String.format(
                    "ioctl(code = %d) failed. %s", controlCommand, (new IddkResult(retValue).toString())),
                    1);

        return retValue;
    }

    /**
     * Clears the caller's list, and enumerate then fills it with the same names it stores
     * internally; those names are what openDevice and getDeviceDescriptor accept.
     */
    public int scanDevice(ArrayList<String> deviceNames) {
        if (deviceNames == null) {
            UsbLog.writeToFile("ScanDevice: invalid parameter !",
                    1);
            return -1;
        }

        deviceNames.clear();

        return enumerate(deviceNames);
    }

    /**
     * Returns 0 when opened, -7 when access is missing or the device cannot be set up, -8 when no
     * connected supported device has the scanned path for this name, and -1 for a null name.
     */
    public int openDevice(final String deviceName) {
        if (deviceName == null) {
            UsbLog.writeToFile("OpenDevice: invalid parameter. '"
                    + deviceName + "'", 1);
            return -1;
        }

        // When access is missing, this listener sends a permission request whose reply arrives at
        // mPermissionReceiver.
        return enumerate(new IPermissionListener() {
            @Override
            public void onPermissionDenied(UsbDevice d) {
                UsbLog.writeToFile("-->onPermissionDenied",
                        1);
                UsbManager manager = (UsbManager) mApplicationContext
                        .getSystemService(Context.USB_SERVICE);

                // The intent names this app, and stays mutable so that the system can add the
                // device and the grant to it.
                PendingIntent permissionIntent = PendingIntent
                        .getBroadcast(
                                mApplicationContext,
                                0,
                                new Intent(ACTION_USB_PERMISSION)
                                        .setPackage(mApplicationContext.getPackageName()),
                                PendingIntent.FLAG_MUTABLE);
                // The receiver is registered not exported, so only broadcasts from within this app
                // reach it.
                mApplicationContext.registerReceiver(mPermissionReceiver,
                        new IntentFilter(ACTION_USB_PERMISSION),
                        Context.RECEIVER_NOT_EXPORTED);
                manager.requestPermission(d, permissionIntent);
                UsbLog.writeToFile("<--onPermissionDenied",
                        1);

            }
        }, deviceName);
    }

    /**
     * Unregisters the permission receiver, which may already be gone because onReceive unregisters
     * itself. It then closes the slot and clears its endpoints. A descriptor with no open slot
     * gives -1.
     */
    public int closeDevice(int descriptor) {
        int deviceIndex = getDeviceIndex(descriptor);
        int retValue = 0;

        if (deviceIndex < 0) {
            return -1;
        }

        try {
            if (mApplicationContext != null) {
                try {
                    mApplicationContext.unregisterReceiver(mPermissionReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver is not registered
                }
            }

            if (null != conn) {
                if (conn[deviceIndex] != null) {
                    conn[deviceIndex].close();
                    conn[deviceIndex] = null;
                    mEpOUT[deviceIndex] = null;
                    mEpIN[deviceIndex] = null;
                }
            }
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return retValue;
    }

    /**
     * Same teardown as closeDevice, applied to every open slot.
     */
    public int closeDevices() {
        int retValue = 0;

        try {
            if (mApplicationContext != null) {
                try {
                    mApplicationContext.unregisterReceiver(mPermissionReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver is not registered
                }
            }

            if (null != conn) {
                for (int i = 0; i < conn.length; i++) {
                    if (conn[i] != null) {
                        conn[i].close();
                        conn[i] = null;
                        mEpOUT[i] = null;
                        mEpIN[i] = null;
                    }
                }
            } else {
                return retValue;
            }
        } catch (IllegalArgumentException e) {
            return -1;
        }
        return retValue;
    }

    public boolean checkIfDeviceOpened() {
        boolean retValue = false;

        // True when any slot holds an open connection.
        for (int i = 0; i < conn.length; i++) {
            if (null != conn[i]) {
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Returns 0 when the name is not in the last scan or its slot has no open connection.
     */
    public int getDeviceDescriptor(String deviceName) {
        int deviceIndex = getDeviceIndex(deviceName);

        if (deviceIndex < 0 || deviceIndex >= USB_MAX_DEVICES
                || conn[deviceIndex] == null) {
            return 0;
        }
        return conn[deviceIndex].getFileDescriptor();
    }

    /**
     * Linear search over open slots for a matching file descriptor; -1 when none matches.
     */
    private int getDeviceIndex(int descriptor) {
        for (int i = 0; i < conn.length; i++) {
            if (conn[i] != null) {
                if (conn[i].getFileDescriptor() == descriptor)
                    return i;
            } else
                continue;
        }

        return -1;
    }

    public int getDeviceProductId(int descriptor) {
        int deviceIndex = getDeviceIndex(descriptor);
        // A descriptor with no open connection yields -1.
        return deviceIndex < 0 ? -1 : deviceProductIds.get(deviceIndex);
    }

    /**
     * Position of the name in the last scan, which is also the device's slot; -1 when absent.
     */
    private int getDeviceIndex(String deviceName) {
        for (int i = 0; i < deviceNames.size(); i++) {
            if (deviceName.equals(deviceNames.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns "" when the lists are out of step or the name is unknown; "" matches no device path,
     * so enumerate then ends with -8.
     */
    private String getDevicePath(String deviceName) {

        if (deviceNames.size() != devicePaths.size())
            return "";

        for (int i = 0; i < deviceNames.size(); i++) {
            if (deviceName.equals(deviceNames.get(i))) {
                return devicePaths.get(i);
            }
        }

        return "";

    }

    /**
     * Walks the devices that are attached now and acts only on the supported one whose path the
     * scan recorded for deviceName. The first match decides the result.
     */
    private int enumerate(IPermissionListener permissionListener,
                          String deviceName) {
        if (mUsbManager == null) {
            return -1;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        for (UsbDevice device : deviceList.values()) {
            UsbLog.writeToFile(
                    "Found device: "
                            + String.format("%04X:%04X",
                            device.getVendorId(),
                            device.getProductId()), 1);

            if (UsbProductId.isDeviceSupported(device.getVendorId(),
                    device.getProductId())) {
                UsbLog.writeToFile(
                        "Device under: " + device.getDeviceName(),
                        1);
                if (getDevicePath(deviceName).equals(device.getDeviceName())) {
                    UsbLog.writeToFile("Specified device matched with: " + deviceName,
                            1);

                    // Without access the result is -7 whether or not a request was sent; the
                    // caller retries after the user answers.
                    if (!mUsbManager.hasPermission(device)) {
                        UsbLog.writeToFile("Permission denied!",
                                1);
                        if (requestPermission)
                            permissionListener.onPermissionDenied(device);

                        return -7;
                    } else {
                        UsbLog.writeToFile(
                                "Have permission to access to device!",
                                1);
                        // The path matched, so the name is in the scan list and index is its slot.
                        int index = getDeviceIndex(deviceName);
                        int res = analyzeDevice(device, index);
                        // On failure analyzeDevice may leave an opened connection in the slot, so
                        // it is closed here.
                        if (res == 0) {
                            mNotification
                                    .createNotification("Connected to IriShield.");
                        } else if (conn[index] != null) {
                            // A connection that could not be set up is closed, and its slot freed.
                            conn[index].close();
                            conn[index] = null;
                        }
                        UsbLog.writeToFile(
                                "<--enumerate: " + res,
                                1);
                        return res;
                    }
                }
            }
        }

        return -8;

    }

    /**
     * Rebuilds the three internal lists from the attached devices; a null device list leaves them
     * empty and still returns 0.
     */
    private int enumerate(ArrayList<String> deviceNames) {
        UsbLog.writeToLogCat("enumerating");

        if (mUsbManager == null) {
            return -1;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        devicePaths.clear();
        this.deviceNames.clear();
        deviceProductIds.clear();
        if (deviceList == null) {
            return 0;
        }

        int count = 0;
        for (UsbDevice device : deviceList.values()) {
            // count goes up for every attached device, supported or not, so names carry that
            // position: if the second device is the first supported one, it is named with " #2".
            count++;

            UsbLog.writeToFile(
                    "Found device: "
                            + String.format("%04X:%04X",
                            device.getVendorId(),
                            device.getProductId()), 1);

            UsbLog.writeToLogCat("Found device: "
                    + String.format("%04X:%04X",
                    device.getVendorId(),
                    device.getProductId()));

            if (UsbProductId.isDeviceSupported(device.getVendorId(),
                    device.getProductId())) {
                UsbLog.writeToFile(
                        "Device under: " + device.getDeviceName(),
                        1);

                // Path, name and product id are appended together, keeping the lists parallel for
                // getDevicePath and getDeviceProductId.
                devicePaths.add(device.getDeviceName());

                // Goes into the caller's list.
                deviceNames
                        .add(UsbProductId.nameOfDevice(device.getProductId())
                                + " #" + count);

                // Goes into the internal list used for name lookups.
                this.deviceNames
                        .add(UsbProductId.nameOfDevice(device.getProductId())
                                + " #" + count);

                deviceProductIds.add(device.getProductId());
            }
        }

        return 0;
    }

    /**
     * Opens the device into the given slot, claims interface 0, and records its bulk endpoints. It
     * returns 0, or -7 at the first failing step; after a failure the connection may still be
     * stored in the slot.
     */
    private int analyzeDevice(UsbDevice device, int index) {
        int retValue = 0;

        UsbLog.writeToFile("-->analyzeDevice",
                1);

        // Create connection
        conn[index] = mUsbManager.openDevice(device);
        if (conn[index] == null) {
            UsbLog.writeToFile("Open device failed !", 1);
            return -7;
        }
        int interfaceCount = device.getInterfaceCount();
        if (interfaceCount <= 0) {
            UsbLog.writeToFile(
                    "There is no interface in usb !", 1);
            return -7;
        }

        // force is true, so a kernel driver bound to the interface is detached.
        if (!conn[index].claimInterface(device.getInterface(0), true)) {
            UsbLog.writeToFile("Claim interface failed !",
                    1);
            return -7;
        }

        UsbInterface intf = device.getInterface(0);

        // Bulk IN endpoints go to mEpIN and every other bulk endpoint to mEpOUT; when there are
        // several, the last one wins.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    UsbLog.writeToFile("Endpoint IN found !",
                            1);

                    mEpIN[index] = intf.getEndpoint(i);
                } else {
                    UsbLog.writeToFile("Endpoint OUT found!",
                            1);

                    mEpOUT[index] = intf.getEndpoint(i);
                }
            }
        }

        // Both directions are needed, because handleCommand refuses a slot that lacks either.
        if (mEpIN[index] == null || mEpOUT[index] == null) {
            UsbLog.writeToFile("No endpoint found !", 1);
            retValue = -7;
        }

        UsbLog.writeToFile("<--analyzeDevice: " + retValue,
                1);
        return retValue;
    }

    /**
     * Dispatches on command: 34 writes, 33 reads, and 32 runs the ioctl selected by code. Read and
     * write return from inside their cases, and other commands return retValue, which starts at 0.
     */
    private int handleCommand(UsbDataObject data, int command, int code,
                              int deviceIndex) {
        int retValue = 0;
        // A slot is usable only with a connection and both endpoints.
        if (conn[deviceIndex] == null || mEpOUT[deviceIndex] == null
                || mEpIN[deviceIndex] == null)
            return -1;

        switch (command) {
            case 34: // write
                int lenLeft = data.length;
                int nBytesWrite = 0;

                // Writes go out at most one max packet at a time: with 64-byte packets, 150 bytes
                // are sent as 64, 64 and 22.
                int toWrite = mEpOUT[deviceIndex].getMaxPacketSize();

                while (lenLeft > 0) {
                    if (toWrite > lenLeft)
                        toWrite = lenLeft;

                    // The source offset is recomputed from what was actually sent, so a short
                    // transfer resumes at the first unsent byte.
                    int dataWriteSoFar = data.length - lenLeft;
                    System.arraycopy(data.data, dataWriteSoFar, mIOData, 0,
                            toWrite);

                    nBytesWrite = conn[deviceIndex].bulkTransfer(
                            mEpOUT[deviceIndex], mIOData, toWrite,
                            USB_DEFAULT_WRITE_TIMEOUT);

                    // A failed chunk returns -3 at once; earlier chunks have already reached the
                    // device.
                    if (nBytesWrite < 0) {
                        return -3;
                    }

                    lenLeft -= nBytesWrite;
                }

                return data.length;

            case 33: // read
                lenLeft = data.length;
                nBytesWrite = 0;

                while (lenLeft > 0) {
                    // Reads are split at 16384 bytes: a 40000-byte request asks for 16384, 16384
                    // and 7232 bytes, and any short read simply moves the offset forward.
                    int toRead = lenLeft > USB_MAX_TRANSFER_SIZE ?
                            USB_MAX_TRANSFER_SIZE : lenLeft;
                    nBytesWrite = conn[deviceIndex].bulkTransfer(
                            mEpIN[deviceIndex], mIOData, toRead,
                            mReadTimeout);

                    if (nBytesWrite < 0) {
                        return -2;
                    } else {
                        // Each chunk is copied from the staging buffer to where the previous one
                        // ended.
                        int dataReadSoFar = data.length - lenLeft;
                        System.arraycopy(mIOData, 0, data.data, dataReadSoFar,
                                nBytesWrite);
                        lenLeft -= nBytesWrite;
                    }
                }

                return data.length;

            case 32: // ioctl; unknown codes return 0
                switch (code) {
                    // The reply replaces the caller's buffer and length.
                    case 17: // fixed 4-byte reply
                        data.data = new byte[4];
                        data.data[0] = 0;
                        data.data[1] = 0;
                        data.data[2] = 0;
                        data.data[3] = 1;
                        data.length = 4;
                        break;
                    case 18:
                        int ret = 0;
                        // Vendor OUT request 1 with no data stage; a failure maps to -4, and
                        // otherwise the transfer's count (0 here) is returned.
                        ret = conn[deviceIndex].controlTransfer(
                                UsbConstants.USB_DIR_OUT
                                        | UsbConstants.USB_TYPE_VENDOR
                                        | 0x01, 1, // recipient: interface
                                0, // value
                                0, // index
                                null, // buffer
                                0,
                                USB_CONTROL_GET_TIMEOUT);

                        UsbLog.writeToFile("Data control return: " + ret,
                                1);

                        if (ret < 0) {
                            UsbLog.writeToFile(
                                    String.format(
                                            "controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d",
                                            ret), 1);

                            retValue = -4;
                            break;
                        }

                        retValue = ret;
                        break;

                    case 20:
                        int maxBufferSize = 4;

                        // Vendor IN request 2 reads up to 4 bytes straight into data.data, so the
                        // caller's buffer must hold at least 4 bytes. The length is set to 4 even
                        // when the transfer fails, and a negative result is passed back unchanged.
                        ret = conn[deviceIndex].controlTransfer(
                                UsbConstants.USB_DIR_IN
                                        | UsbConstants.USB_TYPE_VENDOR
                                        | 0x01, 2, // recipient: interface
                                0, // value
                                0, // index
                                data.data, // buffer
                                maxBufferSize, USB_CONTROL_GET_TIMEOUT);

                        UsbLog.writeToFile(String.format("controlTransfer return %d", ret),
                                1);

                        if (ret < 0) {
                            UsbLog.writeToFile("Data control return: " + ret,
                                    1);
                        }

                        data.length = 4;
                        retValue = ret;
                        break;

                    case 16: // read timeout in seconds, 0 selects 16
                        // The replacement is written back into the caller's buffer, so 0 becomes a
                        // 16000 ms timeout.
                        if (data.data[0] == 0)
                            data.data[0] = 16;

                        // The timeout is given in whole seconds in the first byte, taken as
                        // unsigned, for example 5 gives 5000 ms and 0xC8 gives 200000 ms.
                        mReadTimeout = (data.data[0] & 0xFF) * 1000;
                        break;

                    case 225:
                        maxBufferSize = 4;

                        // Same as code 20 but with vendor request 225, under the same 4-byte
                        // buffer rule.
                        ret = conn[deviceIndex].controlTransfer(
                                UsbConstants.USB_DIR_IN
                                        | UsbConstants.USB_TYPE_VENDOR
                                        | 0x01, 225, // recipient: interface
                                0, // value
                                0, // index
                                data.data, // buffer
                                maxBufferSize, USB_CONTROL_GET_TIMEOUT);

                        UsbLog.writeToFile(String.format("controlTransfer return %d", ret),
                                1);

                        if (ret < 0) {
                            UsbLog.writeToFile("Data control return: " + ret,
                                    1);
                        }

                        data.length = 4;
                        retValue = ret;
                        break;

                    // These codes are refused with -6 and touch no device.
                    case 19:
                    case 23:
                    case 24:
                        retValue = -6;
                        break;

                    case 22:
                        // CLEAR_FEATURE(ENDPOINT_HALT) on both bulk endpoints
                        ret = conn[deviceIndex].controlTransfer(
                                0x02, 1, 0, //  value
                                mEpIN[deviceIndex].getAddress(), null, // buffer
                                0, USB_CONTROL_GET_TIMEOUT);

                        // IN is cleared first; if it fails, OUT is left untouched and -4 is
                        // returned.
                        if (ret < 0) {
                            retValue = -4;
                            break;
                        }

                        ret = conn[deviceIndex].controlTransfer(
                                0x02, 1, 0, // value
                                mEpOUT[deviceIndex].getAddress(), null, // buffer
                                0, USB_CONTROL_GET_TIMEOUT);
                        if (ret < 0) {
                            retValue = -4;
                            break;
                        }

                        retValue = ret;
                        break;
                }

                break;
        }// end switch

        // Only ioctl results and unknown commands reach this log, because read and write return
        // earlier.
        if (UsbLog.enableLog)
            UsbLog.writeToFile("-->handleCommand: " + retValue,
                    1);

        return retValue;
    }
}

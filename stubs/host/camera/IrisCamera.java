// Stand-in for the iris camera device, used by the tests and the start command: a Robolectric
// shadow of UsbDeviceConnection that serves the camera's USB side (vendor requests, bulk IN/OUT)
// from IrisFirmware, plus the static calls that plug the camera in and put an eye before it.
package camera;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.evbefen.driver.UsbProductId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Enable with {@code @Config(shadows = IrisCamera.class)}, then call {@link #attach()} and
 * {@link #placeEye(String)}. Robolectric's own ShadowUsbDeviceConnection cannot serve a device
 * (its IN transfers write to the same pipe as OUT ones), so this one replaces it.
 */
@Implements(UsbDeviceConnection.class)
public class IrisCamera {
    private static IrisFirmware device = new IrisFirmware();
    private static UsbDevice attached;
    private static int nextFd = 100;

    private final int fd;
    private boolean closed;

    public IrisCamera() {
        synchronized (IrisCamera.class) {
            fd = nextFd++;
        }
    }

    /**
     * Plugs in a fresh camera (the monocular product, empty gallery, no eye) with permission
     * granted, and returns it.
     */
    public static synchronized UsbDevice attach() {
        device = new IrisFirmware();
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "iris", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "iris", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {intf});
        attached = new UsbDevice.Builder("/dev/bus/usb/001/002", UsbProductId.VENDOR_ID,
                IrisFirmware.PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "stand-in",
                "iris camera", "1.0", new UsbConfiguration[] {configuration},
                new String(IrisFirmware.SERIAL), false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(attached, true);
        return attached;
    }

    /** Unplugs the camera: it leaves the device list and every transfer fails. */
    public static synchronized void detach() {
        if (attached != null) Shadows.shadowOf(usbManager()).removeUsbDevice(attached);
        attached = null;
    }

    /** Puts an eye before the camera (null takes it away); a running capture completes on it. */
    public static synchronized void placeEye(String eyeId) {
        device.eye = eyeId;
    }

    /** Template the camera makes of this eye: the same bytes every time, for this eye only. */
    public static byte[] templateOf(String eyeId) {
        return IrisFirmware.template(eyeId);
    }

    /** Makes the camera answer the next block of this command code with this result code. */
    public static synchronized void failNext(int commandCode, int resultCode) {
        device.faults.put(commandCode & 0xFFFF, resultCode);
    }

    /** Timeout (ms) the host gave the last bulk IN read for this command code, or null. */
    public static synchronized Integer readTimeout(int commandCode) {
        return device.readTimeouts.get(commandCode & 0xFFFF);
    }

    public static synchronized boolean isLocked() {
        return device.locked;
    }

    /** Id logged in, or null. */
    public static synchronized String loggedIn() {
        return device.loggedIn;
    }

    /** Lit LEDs as the firmware numbers them (bit per LED). */
    public static synchronized int leds() {
        return device.leds;
    }

    public static synchronized int sleepMode() {
        return device.sleepMode;
    }

    public static synchronized int recoveries() {
        return device.recoveries;
    }

    public static synchronized byte[] customerCertificate() {
        return device.customerCertificate;
    }

    public static synchronized byte[] nonvolatileInfo() {
        return device.nonvolatileInfo;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    protected int getFileDescriptor() {
        return closed ? -1 : fd; // UsbController takes 0 as "not open"
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return !closed;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int offset, int length, int timeout) {
        synchronized (IrisCamera.class) {
            if (closed || attached == null) return -1;
            return device.control(requestType, request, buffer, offset, length);
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (IrisCamera.class) {
            if (closed || attached == null) return -1;
            // A bulk IN with nothing queued fails here at once with -1, whereas Android's
            // bulkTransfer waits up to the timeout before failing; the timeout is only recorded.
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? device.read(buffer, offset, length, timeout)
                    : device.write(buffer, offset, length);
        }
    }
}

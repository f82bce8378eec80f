/*
 * Exercises Iddk2000Apis under Robolectric with the IrisCamera shadow. The shadow lets a test
 * place a named eye, detach the device, force a failure and read back camera state such as LEDs,
 * lock, login and certificates. Before each test the shadow is attached and the first scanned
 * device is opened into the shared handle h, which is closed afterwards. ok() requires a result of
 * 0, while the error tests compare the exact code returned. The capture helper inits the camera,
 * starts a capture and polls to status 3. The result, gallery and admin tests therefore begin from
 * a finished capture of a chosen eye.
 */
package com.evbefen.iddk.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import camera.IrisCamera;

import android.content.Context;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbProductId;
import com.evbefen.firmware.FirmwareData;
import com.evbefen.firmware.FirmwareProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Iddk2000Apis against the camera stand-in, one test per group of calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrisCamera.class)
public class Iddk2000ApisTest {
    /**
     * NOT_ENROLLED is what the tests expect for an enrollee id that is not in a gallery. NO_RESULT
     * is what they expect when no capture result is held.
     */
    private static final int NOT_ENROLLED = 0x4001, NO_RESULT = 0x3002; // the stand-in's codes
    private Iddk2000Apis api;
    private final HIRICAMM h = new HIRICAMM();
    /**
     * These out-parameters are shared across calls, and each call overwrites them, so a value is
     * read straight after the call that filled it. The gallery asserts expect ids to hold only the
     * current gallery each time.
     */
    private final IddkInteger n = new IddkInteger(), used = new IddkInteger(), max = new IddkInteger();
    private final ArrayList<String> ids = new ArrayList<>();

    @Before
    public void openCamera() {
        // Attaching first lets scanDevices find a device. After detach, errorPaths expects scan
        // and open to return 2.
        IrisCamera.attach();
        api = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<String> names = new ArrayList<>();
        ok(api.scanDevices(names));
        ok(api.openDevice(names.get(0), h));
    }

    @After
    public void closeCamera() {
        // The result is not checked. Tests that closed h themselves or detached the camera still
        // pass through here.
        api.closeDevice(h);
    }

    @Test
    public void device() {
        StringBuffer description = new StringBuffer();
        ok(Iddk2000Apis.getSdkDescription(description));
        assertTrue(description.toString().contains("SDK version"));
        IddkConfig config = new IddkConfig(0, true, 0, true, true);
        ok(Iddk2000Apis.getSdkConfig(config));
        assertEquals(1, config.getCommStd().getValue());
        assertFalse(config.isResetOnOpenDevice());

        IddkInteger version = new IddkInteger(), minor = new IddkInteger();
        ok(api.getDeviceVersion(h, version, minor));
        assertEquals(0x00030017, version.getValue());
        assertEquals(0x00040001, minor.getValue());

        IddkDeviceInfo info = new IddkDeviceInfo();
        ok(api.getDeviceInfo(h, info));
        assertEquals(UsbProductId.PRODUCT_ID_MONOCULAR, info.getProductId().getValue());
        assertTrue(info.getSerialNumber().startsWith("SI00000001"));
        assertEquals(4, info.getKernelVersion());
        // bino starts at 9, so reading 0 proves that Iddk_IsBinocular wrote to it for this
        // monocular device.
        IddkInteger bino = new IddkInteger(9);
        ok(api.Iddk_IsBinocular(h, bino));
        assertEquals(0, bino.getValue());

        IddkDeviceConfig dc = new IddkDeviceConfig();
        ok(api.getDeviceConfig(h, dc));
        assertTrue(dc.isEnableStream());
        assertEquals(2, dc.getStreamScale());
        // Changes two fields, writes the config, then reads it into a fresh object. The asserts
        // thus show the camera kept the changes, and the untouched authen threshold stays 1.0.
        dc.setCompressionQuality((byte) 50);
        dc.setSleepTimeout(30);
        ok(api.setDeviceConfig(h, dc));
        IddkDeviceConfig back = new IddkDeviceConfig();
        ok(api.getDeviceConfig(h, back));
        assertEquals(50, back.getCompressionQuality());
        assertEquals(30, back.getSleepTimeout());
        assertEquals(1.0f, back.getAuthenThreshold(), 0f);

        HIRICAMM again = new HIRICAMM();
        ArrayList<String> names = new ArrayList<>();
        ok(api.scanDevices(names));
        assertEquals(Arrays.asList("Iris Camera Monocular #1"), names);
        // Opening the already-open device into h succeeds. Opening it into a second HIRICAMM
        // returns 5 but still hands back the same handle.
        ok(api.openDevice(names.get(0), h));
        assertEquals(5, api.openDevice(names.get(0), again).getValue()); // already open
        assertEquals(h.getHandle(), again.getHandle());
        ok(api.closeDevice(h));
        // Once closed, h counts as an unknown handle and calls return 14, as with a handle that
        // was never opened.
        assertEquals(14, api.getDeviceInfo(h, info).getValue());
        // Re-opens h so that closeCamera has an open device to close.
        ok(api.openDevice(names.get(0), h));
    }

    @Test
    public void capture() throws Exception {
        IddkInteger width = new IddkInteger(), height = new IddkInteger();
        ok(api.initCamera(h, width, height));
        assertEquals(640, width.getValue());
        assertEquals(480, height.getValue());
        ok(start(null));
        IddkCaptureStatus status = new IddkCaptureStatus();
        // With no eye placed, the status is polled twice and still reads 2, meaning capturing.
        ok(api.getCaptureStatus(h, status));
        ok(api.getCaptureStatus(h, status));
        assertEquals(2, status.getValue()); // no eye yet: still capturing
        IrisCamera.placeEye("alice");
        ArrayList<IddkImage> images = new ArrayList<>();
        // Once an eye is present, one stream frame of 160 by 120 comes back and the status moves
        // to 3.
        ok(api.getStreamImage(h, images, n, status));
        assertEquals(3, status.getValue());
        assertEquals(1, n.getValue());
        assertEquals(160, images.get(0).getImageWidth());
        assertEquals(120, images.get(0).getImageHeight());
        ok(api.operateCapture(h));
        ok(api.stopCapture(h));
        IddkDataBuffer template = new IddkDataBuffer();
        // The template stays readable after stopCapture. Only clearCapture discards it, after
        // which reading it gives NO_RESULT.
        ok(api.getResultTemplate(h, template));
        ok(api.clearCapture(h, new IddkEyeSubType(0)));
        assertEquals(NO_RESULT, api.getResultTemplate(h, template).getValue());

        IrisCamera.placeEye(null); // a run with no eye goes on until it is stopped
        CountDownLatch stopped = new CountDownLatch(1);
        // With a callback the capture reports asynchronously. With no eye it runs until
        // stopCapture, after which the callback sees status 5. The latch waits up to 10 seconds
        // for that.
        ok(start((imgs, count, st, error) -> {
            if (st != null && st.getValue() == 5) stopped.countDown();
        }));
        ok(api.stopCapture(h));
        assertTrue(stopped.await(10, TimeUnit.SECONDS));

        IrisCamera.placeEye("alice");
        CountDownLatch complete = new CountDownLatch(1);
        // With an eye placed, the callback reaches status 3 without any stop. stopCapture is
        // called afterwards.
        ok(start((imgs, count, st, error) -> {
            if (st != null && st.getValue() == 3) complete.countDown();
        }));
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        ok(api.stopCapture(h));
        ok(api.deinitCamera(h));
    }

    @Test
    public void results() {
        capture("alice");
        ArrayList<IddkImage> images = new ArrayList<>();
        // Image kind 1 in format 2 comes back as the full 640 by 480 frame at one byte per pixel,
        // 307200 bytes.
        ok(api.getResultImage(h, new IddkImageKind(1), new IddkImageFormat(2), (byte) 90, images, n));
        assertEquals(1, n.getValue());
        IddkImage raw = images.get(0);
        assertEquals(640, raw.getImageWidth());
        // A copy is taken so that the later comparison does not depend on the first image object
        // staying unchanged after the list is refilled.
        byte[] pixels = raw.getImageData().clone();
        assertEquals(640 * 480, pixels.length);
        // Format 130 returns an image that needs getImageData to unpack. The unpacked pixels must
        // equal the raw frame byte for byte.
        ok(api.getResultImage(h, new IddkImageKind(1), new IddkImageFormat(130), (byte) 90, images, n));
        IddkImage unpacked = new IddkImage();
        ok(api.getImageData(images.get(0), unpacked));
        assertEquals(480, unpacked.getImageHeight());
        assertArrayEquals(pixels, unpacked.getImageData());

        ArrayList<IddkIrisQuality> qualities = new ArrayList<>();
        ok(api.getResultQuality(h, qualities, n));
        assertTrue(qualities.get(0).getTotalScore() >= 60);

        IddkDataBuffer iso = new IddkDataBuffer();
        // The ISO record is an 8-byte header, "IIR\0" then "020\0", followed by the raw pixels.
        // That gives 8 + 307200 = 307208 bytes.
        ok(api.getResultIsoImage(h, new IddkIsoRevision(2), new IddkImageFormat(2), new IddkImageKind(1),
                (byte) 90, new IddkEyeSubType(0), iso));
        assertEquals("IIR\0" + "020\0", new String(iso.getData(), 0, 8, UTF_8));
        assertEquals(8 + 640 * 480, iso.getData().length);

        IddkDataBuffer template = new IddkDataBuffer();
        ok(api.getResultTemplate(h, template));
        // The result template is the shadow's fixed template for the eye's name, so two captures
        // of "alice" give equal templates.
        assertArrayEquals(IrisCamera.templateOf("alice"), template.getData());
        IddkTemplateInfo info = new IddkTemplateInfo();
        ok(api.getTemplateInfo(h, template, info));
        assertEquals(2, info.getTemplateVersion());
        assertEquals((byte) 1, info.getTotalIrisCount());
    }

    @Test
    public void galleryAndMatching() {
        capture("alice");
        IddkDataBuffer alice = new IddkDataBuffer(), bob = new IddkDataBuffer(), t = new IddkDataBuffer();
        ok(api.getResultTemplate(h, alice));
        // enrollCapture enrolls the capture currently held, while enrollTemplate enrolls bob from
        // a buffer. The gallery then lists both in enrollment order.
        ok(api.enrollCapture(h, "alice"));
        capture("bob");
        ok(api.getResultTemplate(h, bob));
        ok(api.enrollTemplate(h, "bob", bob));
        ok(api.getGalleryInfo(h, ids, n, used, max));
        assertEquals(Arrays.asList("alice", "bob"), ids);
        assertEquals(FirmwareData.IDDK_GAL_MAX_SIZE, max.getValue());
        IddkTemplateInfo info = new IddkTemplateInfo();
        ok(api.getEnrolleeInfo(h, "bob", info));
        assertEquals((byte) 1, info.getTotalIrisCount());
        ok(api.getEnrolleeTemplate(h, "alice", t));
        assertArrayEquals(alice.getData(), t.getData());

        // The last capture is bob's. Comparing with bob gives 0.0, while alice lands above
        // MATCHING_MAX_THRESHOLD, the same limit IrisCaptureVerifyActivity uses for a match.
        IddkFloat d = new IddkFloat(); // the camera now holds bob's eye
        ok(api.compare11(h, "bob", d));
        assertEquals(0f, d.getValue(), 0f);
        ok(api.compare11(h, "alice", d));
        assertTrue(d.getValue() > FirmwareData.MATCHING_MAX_THRESHOLD);
        ok(api.compare11WithTemplate(h, alice, d));
        assertTrue(d.getValue() > FirmwareData.MATCHING_MAX_THRESHOLD);
        ok(api.compare11WithTemplate(h, bob, d));
        assertEquals(0f, d.getValue(), 0f);
        ArrayList<IddkComparisonResult> hits = new ArrayList<>();
        // With threshold 1.0 only bob is returned. A second call into the same list still leaves
        // one entry, so the call replaces the list's contents rather than appending.
        ok(api.compare1N(h, 1.0f, hits));
        assertEquals(1, hits.size());
        assertEquals("bob", hits.get(0).getEnrolleeId());
        ok(api.compare1N(h, 1.0f, hits)); // the same list again: this comparison's results only
        assertEquals(1, hits.size());

        // A second unenroll of bob returns NOT_ENROLLED. The commit then saves a gallery holding
        // alice only.
        ok(api.unenrollTemplate(h, "bob"));
        assertEquals(NOT_ENROLLED, api.unenrollTemplate(h, "bob").getValue());
        ok(api.commitGallery(h));
        // A null id unenrolls everyone, leaving 0 entries. loadGallery then restores the committed
        // gallery, alice alone.
        ok(api.unenrollTemplate(h, null));
        ok(api.getGalleryInfo(h, ids, n, used, max));
        assertEquals(0, n.getValue());
        ok(api.loadGallery(h, ids, n, used, max)); // back to the committed gallery
        assertEquals(Arrays.asList("alice"), ids);
    }

    @Test
    public void securityAndAdmin() {
        IddkDataBuffer cert = new IddkDataBuffer();
        ok(api.getCameraCertificate(h, cert));
        byte[] original = cert.getData();
        // After an update the certificate reads back as the new bytes. resetCertificates with both
        // flags restores the original camera certificate and clears the customer one.
        ok(api.updateCameraCertificate(h, buffer("camera cert"), buffer("key")));
        ok(api.getCameraCertificate(h, cert));
        assertEquals("camera cert", new String(cert.getData(), UTF_8));
        ok(api.updateCustomerCertificate(h, buffer("customer cert")));
        assertArrayEquals(bytes("customer cert"), IrisCamera.customerCertificate());
        ok(api.resetCertificates(h, true, true));
        assertNull(IrisCamera.customerCertificate());
        ok(api.getCameraCertificate(h, cert));
        assertArrayEquals(original, cert.getData());
        ok(api.updateNonvolatileInfo(h, buffer("site 7")));
        assertArrayEquals(bytes("site 7"), IrisCamera.nonvolatileInfo());

        capture("alice");
        // enrollAsAdmin works only on an id already in the gallery, so "nobody" gets NOT_ENROLLED.
        // Alice is therefore enrolled first.
        ok(api.enrollCapture(h, "alice"));
        ok(api.enrollAsAdmin(h, "alice"));
        assertEquals(NOT_ENROLLED, api.enrollAsAdmin(h, "nobody").getValue());
        ok(api.getAdminGalleryInfo(h, ids, n, used, max));
        assertEquals(Arrays.asList("alice"), ids);
        // Login is seen through the shadow's loggedIn, and logout clears it back to null.
        ok(api.login(h, "alice", new IddkSystemRole(1)));
        assertEquals("alice", IrisCamera.loggedIn());
        ok(api.setUserRole(h, "alice", new IddkSystemRole(2)));
        ok(api.logout(h));
        assertNull(IrisCamera.loggedIn());
        ok(api.lockDevice(h));
        assertTrue(IrisCamera.isLocked());
        ok(api.unlockDevice(h));
        assertFalse(IrisCamera.isLocked());
        // Removing alice from the admin gallery leaves it empty, which getAdminGalleryInfo reports
        // as a count of 0.
        ok(api.unenrollAdmin(h, "alice"));
        ok(api.getAdminGalleryInfo(h, ids, n, used, max));
        assertEquals(0, n.getValue());
    }

    @Test
    public void power() {
        // LED 4 shows up as bit 2 and LED 6 as bit 4. Turning 4 on gives 2, blinking 6 adds 4 for
        // 6, and turning 4 off leaves 4.
        ok(api.controlLed(h, new IddkLedId(4), true, 1000));
        assertEquals(2, IrisCamera.leds()); // firmware numbers LED 4 as bit 2
        ok(api.controlBlinkingLed(h, new IddkLedId(6), true, 100, 1000));
        assertEquals(2 | 4, IrisCamera.leds());
        ok(api.controlLed(h, new IddkLedId(4), false, 0));
        assertEquals(4, IrisCamera.leds());
        ok(api.sleepDevice(h, new IddkSleepCode(2), 10));
        assertEquals(2, IrisCamera.sleepMode());
        // Recovery code 4 is counted once by the shadow, while code 1 returns 20.
        ok(api.recovery(h, new IddkRecoveryCode(4)));
        assertEquals(1, IrisCamera.recoveries());
        assertEquals(20, api.recovery(h, new IddkRecoveryCode(1)).getValue());
    }

    @Test
    public void errorPaths() {
        HIRICAMM bad = new HIRICAMM();
        // 12345 was never opened, so every call on it returns 14, whatever the call.
        bad.setHandle(12345);
        assertEquals(14, api.getDeviceInfo(bad, new IddkDeviceInfo()).getValue());
        assertEquals(14, api.initCamera(bad, null, null).getValue());
        assertEquals(14, api.compare11(bad, "alice", new IddkFloat()).getValue());

        // Starting a capture before initCamera returns 12289.
        assertEquals(12289, api.startCapture(h, new IddkCaptureMode(1), 3, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue()); // not initialised
        ok(api.initCamera(h, null, null));
        // After init but before any capture, getStreamImage returns 12293 and stopCapture 12291. A
        // template comparison finds no result to compare.
        assertEquals(12293, api.getStreamImage(h, new ArrayList<>(), n, null).getValue());
        assertEquals(12291, api.stopCapture(h).getValue());
        assertEquals(NO_RESULT, api.compare11WithTemplate(h, buffer("x"), new IddkFloat()).getValue());

        // Each of these returns 15. The cases are a null output, a config the SDK rejects, a
        // capture count of 0 where 3 works, an id containing spaces, LED 5 where 4 and 6 work,
        // image kind 4 and null gallery outputs.
        assertEquals(15, Iddk2000Apis.getSdkDescription(null).getValue());
        assertEquals(15, Iddk2000Apis.setSdkConfig(new IddkConfig(3, false, 0, false, false)).getValue());
        assertEquals(15, api.startCapture(h, new IddkCaptureMode(1), 0, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue());
        assertEquals(15, api.enrollCapture(h, "no spaces").getValue());
        assertEquals(15, api.controlLed(h, new IddkLedId(5), true, 10).getValue());
        assertEquals(15, api.getResultImage(h, new IddkImageKind(4), new IddkImageFormat(2), (byte) 90,
                new ArrayList<>(), n).getValue());
        assertEquals(15, api.getGalleryInfo(h, null, null, null, null).getValue());
        // The camera is deinitialised while the device is still attached.
        ok(api.deinitCamera(h));

        // With the device gone, a status poll on the still-open handle returns 8. Scanning and
        // opening return 2.
        IrisCamera.detach(); // no device
        assertEquals(8, api.getCaptureStatus(h, new IddkCaptureStatus()).getValue());
        assertEquals(2, api.scanDevices(new ArrayList<>()).getValue());
        assertEquals(2, api.openDevice("Iris Camera Monocular #1", h).getValue());
    }

    @Test
    public void adminGalleryInfoReturnsTheCameraFailure() {
        // With the shadow's failNext set to NOT_ENROLLED, getAdminGalleryInfo must return that
        // same code rather than a different one.
        IrisCamera.failNext(0x9008, NOT_ENROLLED);
        assertEquals(NOT_ENROLLED, api.getAdminGalleryInfo(h, ids, n, used, max).getValue());
    }

    @Test
    public void resetCertificatesWaits200Seconds() {
        // The shadow records the read timeout used for each command. The reset is expected to use
        // 200000 ms, 200 seconds.
        ok(api.resetCertificates(h, true, false));
        assertEquals(Integer.valueOf(200000), IrisCamera.readTimeout(4112));
    }

    @Test
    public void driverAndProtocolKeepToTheirOwnDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh controller knows no descriptor 12345 and returns -1. It then scans and opens the
        // camera itself.
        UsbController usb = new UsbController(app, false);
        assertEquals(-1, usb.getDeviceProductId(12345)); // no device open with that descriptor
        ArrayList<String> names = new ArrayList<>();
        assertEquals(0, usb.scanDevice(names));
        assertEquals(0, usb.openDevice(names.get(0)));
        FirmwareProtocol protocol = new FirmwareProtocol(usb);
        // A second protocol is built over a controller with nothing open. The command sent through
        // the first must still reach the camera, which the lock state confirms.
        new FirmwareProtocol(new UsbController(app, false)); // a second one, with no device open
        assertEquals(0, protocol.executeSimple((short) 0x9006, 0, 0, usb.getDeviceDescriptor(names.get(0))).getValue());
        assertTrue(IrisCamera.isLocked());
    }

    /**
     * Uses the same capture parameters that IrisCaptureVerifyActivity passes. A null proc means
     * the caller polls with getCaptureStatus instead of taking callbacks.
     */
    private IddkResult start(IddkCaptureProc proc) {
        return api.startCapture(h, new IddkCaptureMode(1), 3, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, proc);
    }

    /** Captures the eye until the camera reports the capture complete. */
    private void capture(String eye) {
        ok(api.initCamera(h, null, null));
        IrisCamera.placeEye(eye);
        ok(start(null));
        IddkCaptureStatus status = new IddkCaptureStatus();
        // Allows at most three polls to reach status 3, and the assert fails the test if the
        // shadow takes longer.
        for (int i = 0; i < 3 && status.getValue() != 3; i++) ok(api.getCaptureStatus(h, status));
        assertEquals(3, status.getValue());
    }

    private static void ok(IddkResult result) {
        assertEquals(0, result.getValue());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(UTF_8);
    }

    private static IddkDataBuffer buffer(String s) {
        IddkDataBuffer b = new IddkDataBuffer();
        b.setData(bytes(s));
        return b;
    }
}

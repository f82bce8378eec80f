// Stand-in for the iris camera device, used by the tests and the start command: the firmware
// side of the protocol (command blocks in, status blocks and data out), derived only from what
// com.evbefen.firmware.FirmwareProtocol and com.evbefen.iddk.android.Iddk2000Apis send and parse.
package camera;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.evbefen.driver.UsbProductId;
import com.evbefen.firmware.FirmwareData;
import com.evbefen.firmware.FirmwareProtocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One camera's state; IrisCamera feeds it the USB transfers, one at a time. */
final class IrisFirmware {
    /** 0x00030017 makes the SDK ask for the minor version, which is the real one (major 4). */
    static final int VERSION = 0x00030017;
    static final int MINOR_VERSION = 0x00040001;
    static final int PRODUCT_ID = UsbProductId.PRODUCT_ID_MONOCULAR;
    static final byte[] SERIAL = "SI00000001".getBytes(UTF_8);
    static final int WIDTH = 640, HEIGHT = 480, STREAM_WIDTH = 160, STREAM_HEIGHT = 120;
    static final int TEMPLATE_SIZE = 512, CONFIG_SIZE = 46;
    static final float FAR = FirmwareData.MATCHING_MAX_THRESHOLD + 0.5f;
    static final byte[] DEFAULT_CERTIFICATE = "stand-in camera certificate".getBytes(UTF_8);

    /** Result codes the SDK reads itself. */
    static final int STREAM_OFF = 4105;
    /** Result codes of the stand-in's own; the SDK hands them to the caller unread. */
    static final int UNKNOWN_COMMAND = 0x1001, BAD_DATA = 0x1002, NO_RESULT = 0x3002,
            NOT_ENROLLED = 0x4001, ALREADY_ENROLLED = 0x4002;

    private static final byte[] NONE = new byte[0];

    // Transfer state: bytes waiting for bulk IN, and the input data a command still waits for.
    private byte[] out = NONE;
    private int outPos;
    private int inputCommand;
    private byte[] inputPayload;
    private byte[] input;
    private int inputFill;
    private int lastCommand;

    // Device state.
    String eye;
    final Map<String, byte[]> gallery = new LinkedHashMap<>();
    Map<String, byte[]> committed = new LinkedHashMap<>();
    final Set<String> admins = new LinkedHashSet<>();
    final Map<Integer, Integer> faults = new HashMap<>();
    final Map<Integer, Integer> readTimeouts = new HashMap<>();
    byte[] config = defaultConfig();
    byte[] cameraCertificate = DEFAULT_CERTIFICATE;
    byte[] customerCertificate, nonvolatileInfo;
    String loggedIn;
    boolean locked;
    int leds, sleepMode, recoveries;
    boolean started;
    int captureStatus;
    /** Template of the eye the last capture took, or null. */
    byte[] result;

    // ---- USB side ----

    int control(int type, int request, byte[] buffer, int offset, int length) {
        if (type == 0xC1 && (request == 2 || request == 225) && length >= 4) {
            // vendor IN to the interface: firmware version (2) and minor version (225)
            le(4).putInt(request == 2 ? VERSION : MINOR_VERSION).flip().get(buffer, offset, 4);
            return 4;
        }
        if (type == 0x41 && request == 1) { // vendor OUT request 1: recovery
            recoveries++;
            resetTransfer();
            return 0;
        }
        if (type == 0x02 && request == 1) { // CLEAR_FEATURE(ENDPOINT_HALT)
            resetTransfer();
            return 0;
        }
        return -1;
    }

    int write(byte[] buffer, int offset, int length) {
        if (input != null) {
            int n = Math.min(length, input.length - inputFill);
            System.arraycopy(buffer, offset, input, inputFill, n);
            inputFill += n;
            if (inputFill == input.length) {
                byte[] data = input;
                input = null;
                answer(inputCommand, inputPayload, data);
            }
            return length;
        }
        if (length < FirmwareData.COMDBLK.SIZE) return length;
        ByteBuffer b = ByteBuffer.wrap(buffer, offset, FirmwareData.COMDBLK.SIZE).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt() != FirmwareProtocol.SE_COMMAND_SIGNATURE) return length;
        b.getInt();
        int code = b.getShort() & 0xFFFF;
        b.getShort();
        byte[] payload = new byte[FirmwareData.COMMAND_BLK_SIZE];
        b.get(payload);
        resetTransfer();
        lastCommand = code;
        int inputLength = inputLength(code, payload);
        if (inputLength > 0) { // acknowledge, then wait for the data
            status(code, 0, NONE);
            inputCommand = code;
            inputPayload = payload;
            input = new byte[inputLength];
            inputFill = 0;
        } else {
            answer(code, payload, NONE);
        }
        return length;
    }

    int read(byte[] buffer, int offset, int length, int timeout) {
        readTimeouts.put(lastCommand, timeout);
        int n = Math.min(length, out.length - outPos);
        if (n <= 0) return -1; // nothing to send: the read times out
        System.arraycopy(out, outPos, buffer, offset, n);
        outPos += n;
        return n;
    }

    private void resetTransfer() {
        out = NONE;
        outPos = 0;
        input = null;
    }

    /** Length of the input data that follows the command block, as its payload announces it. */
    private static int inputLength(int code, byte[] p) {
        switch (code) {
            case 0x100C: return i32(p, 0) + i32(p, 4);     // camera certificate + key
            case 0x100D: case 0x100E: case 0x10C1:          // customer certificate, nonvolatile, config
            case 0x3006: case 0x3007: case 0x3018:          // encrypted result template, template info, enroll
            case 0x301B: case 0x301D: case 0x301E: case 0x301F:
                return i32(p, 0);
            case 0x200D: return i32(p, 7);                 // after kind, format, option, value
            case 0x2015: return i32(p, 18);                // after revision ... date and time
            default: return 0;
        }
    }

    // ---- commands ----

    private void answer(int code, byte[] p, byte[] in) {
        Integer fault = faults.remove(code);
        if (fault != null) {
            status(code, fault, NONE);
            return;
        }
        if (result == null && Arrays.asList(0x200C, 0x200D, 0x2011, 0x2014, 0x2015, 0x3005, 0x3006,
                0x3017, 0x301A, 0x301B, 0x301F, 0x8007).contains(code)) {
            status(code, NO_RESULT, NONE);
            return;
        }
        byte[] template;
        switch (code) {
            // device
            case 0x1005: output(code, deviceInfo()); break;
            case 0x10C0: output(code, config); break;
            case 0x10C1: config = Arrays.copyOf(in, CONFIG_SIZE); ok(code); break;
            // certificates and nonvolatile info
            case 0x100C: cameraCertificate = Arrays.copyOf(in, i32(p, 0)); ok(code); break;
            case 0x100D: customerCertificate = in; ok(code); break;
            case 0x100E: nonvolatileInfo = in; ok(code); break;
            case 0x100F: output(code, cameraCertificate); break;
            case 0x1010:
                if (p[0] != 0) customerCertificate = null;
                if (p[1] != 0) cameraCertificate = DEFAULT_CERTIFICATE;
                ok(code);
                break;
            // capture
            case 0x2003: status(code, 0, le(8).putInt(WIDTH).putInt(HEIGHT).array()); break;
            case 0x2007: started = false; ok(code); break;
            case 0x2009: started = true; captureStatus = 1; result = null; ok(code); break;
            case 0x200A:
                if (started && captureStatus < 3) captureStatus = 5;
                started = false;
                ok(code);
                break;
            case 0x200B: result = null; captureStatus = 0; ok(code); break;
            case 0x200E: advance(); status(code, 0, new byte[] {(byte) captureStatus}); break;
            case 0x200F:
                if (config[12] == 0) { // stream disabled in the device config
                    status(code, STREAM_OFF, NONE);
                    break;
                }
                advance();
                byte[] frame = le(10).put((byte) captureStatus).put((byte) 2)
                        .putInt(STREAM_WIDTH).putInt(STREAM_HEIGHT).array();
                byte[] data = concat(frame, pixels(eye == null ? null : template(eye), STREAM_WIDTH * STREAM_HEIGHT));
                status(code, 0, le(12).putInt(data.length).array()); // the SDK asks 12 bytes, reads 4
                append(data);
                break;
            case 0x2010: ok(code); break;
            // results
            case 0x200C: output(code, imageRecord(p[0], p[1] & 0xFF)); break;
            case 0x200D: {
                byte[] image = imageRecord(p[0], p[1] & 0xFF);
                output(code, concat(le(4).putInt(image.length).array(), image,
                        le(4).putInt(result.length).array(), result));
                break;
            }
            case 0x2011: status(code, 0, new byte[] {(byte) (60 + (result[16] & 31)), (byte) (60 + (result[17] & 31))}); break;
            case 0x2014: case 0x2015: output(code, isoRecord(p[0], p[2] & 0xFF)); break;
            case 0x3005: case 0x3006: output(code, result); break;
            case 0x3007:
                if (!isTemplate(in)) status(code, BAD_DATA, NONE);
                else status(code, 0, Arrays.copyOfRange(in, 4, 16));
                break;
            // gallery and matching
            case 0x8003:
                gallery.clear();
                gallery.putAll(committed);
                galleryInfo(code, p, gallery.keySet());
                break;
            case 0x8004: galleryInfo(code, p, gallery.keySet()); break;
            case 0x8007: enroll(code, cstr(p, 0), result, 0); break;
            case 0x3018: case 0x301D: enroll(code, cstr(p, 4), in, 4); break;
            case 0x8014: ok(code, gallery.remove(cstr(p, 0)) != null); break;
            case 0x8015: gallery.clear(); ok(code); break;
            case 0x8016: committed = new LinkedHashMap<>(gallery); ok(code); break;
            case 0x3021:
                template = gallery.get(cstr(p, 0));
                if (template == null) status(code, NOT_ENROLLED, NONE);
                else status(code, 0, Arrays.copyOfRange(template, 4, 16));
                break;
            case 0x3019: case 0x301E:
                template = gallery.get(cstr(p, code == 0x3019 ? 0 : 4));
                if (template == null) status(code, NOT_ENROLLED, NONE);
                else output(code, template);
                break;
            case 0x301A:
                template = gallery.get(cstr(p, 0));
                if (template == null) status(code, NOT_ENROLLED, NONE);
                else status(code, 0, le(4).putFloat(distance(result, template)).array());
                break;
            case 0x301B: case 0x301F:
                if (!isTemplate(in)) status(code, BAD_DATA, NONE);
                else status(code, 0, le(4).putFloat(distance(result, in)).array());
                break;
            case 0x3017: compare1N(code, f32(p, 0)); break;
            // admin and security
            case 0x9001: ok(code, isUser(cstr(p, 1))); break;
            case 0x9002: ok(code, gallery.containsKey(cstr(p, 0)) && admins.add(cstr(p, 0))); break;
            case 0x9003: ok(code, admins.remove(cstr(p, 0))); break;
            case 0x9004:
                loggedIn = isUser(cstr(p, 1)) ? cstr(p, 1) : null;
                ok(code, loggedIn != null);
                break;
            case 0x9005: loggedIn = null; ok(code); break;
            case 0x9006: locked = true; ok(code); break;
            case 0x9007: locked = false; ok(code); break;
            case 0x9008: galleryInfo(code, p, admins); break;
            // power
            case 0x4005: sleepMode = p[0]; ok(code); break;
            case 0x5001: case 0x5002:
                leds = p[1] != 0 ? leds | p[0] : leds & ~p[0];
                ok(code);
                break;
            default: status(code, UNKNOWN_COMMAND, NONE);
        }
    }

    /** Each status query moves a started capture on: ready, capturing, and complete once an eye is there. */
    private void advance() {
        if (!started) return;
        if (captureStatus < 2) {
            captureStatus = 2;
        } else if (captureStatus == 2 && eye != null) {
            captureStatus = 3;
            result = template(eye);
        }
    }

    private void enroll(int code, String id, byte[] template, int resultLength) {
        if (!isTemplate(template)) status(code, BAD_DATA, NONE);
        else if (gallery.containsKey(id)) status(code, ALREADY_ENROLLED, NONE);
        else {
            gallery.put(id, template);
            status(code, 0, new byte[resultLength]);
        }
    }

    private boolean isUser(String id) {
        return gallery.containsKey(id) || admins.contains(id);
    }

    /** Counts, then (when asked for in byte 0) the ids, each ended by a 0 byte. */
    private void galleryInfo(int code, byte[] p, Collection<String> ids) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (String id : ids) list.writeBytes((id + "\0").getBytes(UTF_8));
        status(code, 0, le(16).putInt(ids.size()).putInt(ids.size())
                .putInt(FirmwareData.IDDK_GAL_MAX_SIZE).putInt(list.size()).array());
        if (p[0] == 1 && !ids.isEmpty()) append(list.toByteArray());
    }

    /** Enrollees within the threshold, nearest first, each as a 32-byte id and a float distance. */
    private void compare1N(int code, float threshold) {
        List<Map.Entry<String, byte[]>> hits = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : gallery.entrySet())
            if (distance(result, e.getValue()) <= threshold) hits.add(e);
        hits.sort((a, b) -> Float.compare(distance(result, a.getValue()), distance(result, b.getValue())));
        ByteBuffer list = le(hits.size() * FirmwareData.FWMatchingMatrix.SIZE);
        for (Map.Entry<String, byte[]> e : hits)
            list.put(Arrays.copyOf(e.getKey().getBytes(UTF_8), FirmwareData.IRIC_ID_SIZE)).putFloat(distance(result, e.getValue()));
        status(code, 0, le(8).putInt(hits.size()).putInt(list.capacity()).array());
        append(list.array());
    }

    /**
     * Layout Iddk2000Apis.getDeviceInfo walks: a skipped text, the serial number, the device type,
     * two ints, a text, two ints, a text, two ints, then kernel version, revision and features.
     */
    private static byte[] deviceInfo() {
        byte[] text = "stand-in".getBytes(UTF_8);
        return le(3 * (4 + text.length) + 4 + SERIAL.length + 2 + 6 * 4 + 3 * 4)
                .putInt(text.length).put(text).putInt(SERIAL.length).put(SERIAL).putShort((short) PRODUCT_ID)
                .putInt(0).putInt(0).putInt(text.length).put(text).putInt(0).putInt(0)
                .putInt(text.length).put(text).putInt(0).putInt(0)
                .putInt(MINOR_VERSION >> 16).putInt(MINOR_VERSION & 0xFFFF).putInt(0).array();
    }

    /** Config layout of setDeviceConfig/getDeviceConfig; stream on, scale 2, format 2. */
    private static byte[] defaultConfig() {
        return le(CONFIG_SIZE).put((byte) 0).put((byte) 0).putFloat(1.0f).putFloat(1.0f)
                .put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 90)
                .putInt(115200).put((byte) 0).put((byte) 0).putFloat(0.5f).putFloat(0.5f)
                .put((byte) 0).put((byte) 1).putShort((short) 0).array();
    }

    // ---- images and templates ----

    /**
     * Template: "IRTP", template version, creator version, left/right/unknown/total iris counts,
     * then bytes derived from the eye id, so one eye always gives the same template.
     */
    static byte[] template(String eyeId) {
        ByteBuffer b = le(TEMPLATE_SIZE).put("IRTP".getBytes(UTF_8)).putInt(2).putInt(MINOR_VERSION)
                .put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 1);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int i = 0; b.hasRemaining(); i++) {
                byte[] d = sha.digest((eyeId + "#" + i).getBytes(UTF_8));
                b.put(d, 0, Math.min(d.length, b.remaining()));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return b.array();
    }

    private static boolean isTemplate(byte[] t) {
        return t != null && t.length == TEMPLATE_SIZE && new String(t, 0, 4, UTF_8).equals("IRTP");
    }

    private static float distance(byte[] a, byte[] b) {
        return Arrays.equals(a, b) ? 0f : FAR;
    }

    /** Grey pixels drawn from the template, or blank with no eye. */
    private static byte[] pixels(byte[] template, int count) {
        byte[] px = new byte[count];
        if (template != null)
            for (int i = 0; i < count; i++) px[i] = (byte) (template[16 + i % (TEMPLATE_SIZE - 16)] ^ i);
        return px;
    }

    /** Format 2 is raw pixels, 10 a (stand-in) compressed form; 0x80 adds the image header. */
    private byte[] imageData(int kind, int format) {
        boolean raw = (format & 0x7F) == 2;
        byte[] px = pixels(result, WIDTH * HEIGHT);
        byte[] data = raw ? px : Arrays.copyOf(px, px.length / 10);
        if ((format & 0x80) == 0) return data;
        ByteBuffer h = le(1 + 4 + 1 + 2 + 4 + SERIAL.length + 2 + 2 + 8 + 32)
                .put((byte) -1).putInt(2).put((byte) 0).putShort((short) PRODUCT_ID)
                .putInt(SERIAL.length).put(SERIAL).putShort((short) kind).putShort((short) (format & 0x7F));
        if (raw) h.putInt(WIDTH).putInt(HEIGHT);
        else h.putInt(data.length).putInt(0);
        return concat(h.array(), data); // the 32 reserved bytes stay 0
    }

    /** Kind, format, then width and height for raw pixels or the data length, then the data. */
    private byte[] imageRecord(int kind, int format) {
        byte[] data = imageData(kind, format);
        ByteBuffer b = le(10).put((byte) kind).put((byte) format);
        if (format == 2) b.putInt(WIDTH).putInt(HEIGHT);
        else b.putInt(data.length).putInt(0);
        return concat(b.array(), data);
    }

    private byte[] isoRecord(int revision, int format) {
        return concat(("IIR\0" + (revision == 1 ? "010\0" : "020\0")).getBytes(UTF_8), imageData(0, format));
    }

    // ---- bytes ----

    private void ok(int code) {
        status(code, 0, NONE);
    }

    private void ok(int code, boolean known) {
        status(code, known ? 0 : NOT_ENROLLED, NONE);
    }

    private void status(int code, int result, byte[] payload) {
        append(le(FirmwareData.COMDBLK.SIZE).putInt(FirmwareProtocol.SE_STATUS_SIGNATURE).putInt(12 + payload.length)
                .putShort((short) code).putShort((short) result).put(payload).array());
    }

    /** Status whose payload is the length of the data, then the data. */
    private void output(int code, byte[] data) {
        status(code, 0, le(4).putInt(data.length).array());
        append(data);
    }

    private void append(byte[] data) {
        out = concat(Arrays.copyOfRange(out, outPos, out.length), data);
        outPos = 0;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : parts) b.writeBytes(part);
        return b.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int i32(byte[] p, int at) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    private static float f32(byte[] p, int at) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getFloat(at);
    }

    /** The 0-ended text at the offset (the SDK leaves old bytes after the 0). */
    private static String cstr(byte[] p, int at) {
        int end = at;
        while (end < p.length && p[end] != 0) end++;
        return new String(p, at, end - at, UTF_8);
    }
}

/*
 * Stand-in for the NeuroMem NM500 chip on USB, a device that can't be had here. It answers
 * NeuroMemOTGService's 512-byte packets as the chip would, computed from what it was sent: 576
 * neurons of 256 bytes, L1/Lsup distances, RBF learning with shrinking influence fields, KNN mode
 * and save-and-restore mode. plugIn() attaches it to Robolectric's UsbManager; the connection's
 * transfers reach it through ShadowNm500Connection.
 */
package nm500;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Nm500Chip {
    public static final int NEURONS = 576;
    public static final int MEMORY = 256;
    private static final int MINIF_DEFAULT = 2;
    private static final int MAXIF_DEFAULT = 0x4000;
    private static final int NONE = 0xFFFF;

    // registers, by NeuroMemRegister's addresses
    private static final int NCR = 0x0, COMP = 0x1, LCOMP = 0x2, DIST = 0x3, CAT = 0x4, AIF = 0x5,
            MINIF = 0x6, MAXIF = 0x7, TESTCAT = 0x9, NID = 0xA, GCR = 0xB, RESETCHAIN = 0xC,
            NSR = 0xD, NCOUNT = 0xF, FORGET = 0xF;
    private static final int MODULE_NM500 = 1, MODULE_FPGA = 2, FPGA_RESET = 2;
    private static final int NSR_UNCERTAIN = 0x04, NSR_IDENTIFIED = 0x08, NSR_SR_MODE = 0x10, NSR_KNN = 0x20;

    /** The chip that the connection shadow talks to; plugIn() puts a new one here. */
    static Nm500Chip current = new Nm500Chip();

    static class Neuron {
        int ncr;
        byte[] prototype = new byte[MEMORY];
        int aif;
        int minif;
        int maxif;
        int category;
        boolean degenerated;
        int distance;
    }

    private final List<Neuron> committed = new ArrayList<>();
    private int gcr = 1;
    private int minif = MINIF_DEFAULT;
    private int maxif = MAXIF_DEFAULT;
    private int nsr;
    private final byte[] input = new byte[MEMORY];
    private int inputLength;
    private List<Neuron> firing = new ArrayList<>();
    private int firingIndex;
    private Neuron reading;
    private int chain;
    private int chainComponent;
    private Neuron written;
    private int testCategory = -1;
    private int reply;

    /**
     * Attaches a new chip as USB device 0x04B4:0x1003 (interface 0: endpoint 0 out, endpoint 1
     * in), with permission granted.
     */
    public static UsbDevice plugIn(Context context) {
        current = new Nm500Chip();
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "NM500", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "NM500", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        Object builder = ReflectionHelpers.callConstructor(UsbDevice.Builder.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x04B4),
                ClassParameter.from(int.class, 0x1003),
                ClassParameter.from(int.class, 0xFF),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "General Vision"),
                ClassParameter.from(String.class, "NM500"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(String.class, "0001"),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[]{IUsbSerialReader.class},
                (proxy, method, args) -> null);
        UsbDevice device = ReflectionHelpers.callInstanceMethod(builder, "build",
                ClassParameter.from(IUsbSerialReader.class, serialReader));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** One bulk transfer: a packet sent on the out endpoint, or the reply read on the in one. */
    int transfer(boolean toDevice, byte[] buffer, int length) {
        // Every read on the in endpoint gets the last register value in its first two bytes and
        // returns the full length asked for, and every write on the out endpoint also returns its
        // full length. Neither direction ever times out or fails, although a real USB bulk
        // transfer can.
        if (!toDevice) {
            buffer[0] = (byte) (reply >> 8);
            buffer[1] = (byte) reply;
            return length;
        }
        int module = buffer[1] & 0x7F;
        boolean write = (buffer[1] & 0x80) != 0;
        int register = buffer[4] & 0xFF;
        int count = ((buffer[6] & 0xFF) << 8) | (buffer[7] & 0xFF);
        if (!write) {
            reply = module == MODULE_NM500 ? read(register) : 0;
            return length;
        }
        for (int i = 0; i < count; i++) {
            int value = ((buffer[8 + 2 * i] & 0xFF) << 8) | (buffer[9 + 2 * i] & 0xFF);
            if (module == MODULE_NM500) {
                write(register, value);
            } else if (module == MODULE_FPGA && register == FPGA_RESET) {
                reset();
            }
        }
        return length;
    }

    private boolean saveAndRestore() {
        return (nsr & NSR_SR_MODE) != 0;
    }

    /** The neuron at the chain position in save-and-restore mode, or null past the committed. */
    private Neuron chained() {
        return chain < committed.size() ? committed.get(chain) : null;
    }

    private Neuron toWrite() {
        Neuron neuron = chained();
        if (neuron == null) {
            if (written == null) {
                written = new Neuron();
            }
            neuron = written;
        }
        return neuron;
    }

    private void nextInChain() {
        chain++;
        chainComponent = 0;
    }

    private int read(int register) {
        if (saveAndRestore()) {
            Neuron neuron = chained();
            switch (register) {
                case NCR:
                    return neuron == null ? NONE : neuron.ncr;
                case COMP:
                    return neuron == null ? NONE : neuron.prototype[chainComponent++ % MEMORY] & 0xFF;
                case AIF:
                    return neuron == null ? NONE : neuron.aif;
                case MINIF:
                    return neuron == null ? NONE : neuron.minif;
                case MAXIF:
                    return neuron == null ? NONE : neuron.maxif;
                case CAT:
                    int category = neuron != null ? categoryOf(neuron)
                            : (testCategory >= 0 && chain < NEURONS ? testCategory : NONE);
                    if (category != NONE) {
                        nextInChain();
                    }
                    return category;
                default:
                    break;
            }
        }
        switch (register) {
            case DIST:
                reading = firingIndex < firing.size() ? firing.get(firingIndex++) : null;
                return reading == null ? NONE : reading.distance;
            case CAT:
                return reading == null ? NONE : categoryOf(reading);
            case NID:
                return reading == null ? 0 : committed.indexOf(reading) + 1;
            case MINIF:
                return minif;
            case MAXIF:
                return maxif;
            case GCR:
                return gcr;
            case NSR:
                return nsr | status();
            case NCOUNT:
                return committed.size();
            default:
                return 0;
        }
    }

    private void write(int register, int value) {
        if (saveAndRestore()) {
            switch (register) {
                case NCR:
                    toWrite().ncr = value;
                    return;
                case COMP:
                    toWrite().prototype[chainComponent++ % MEMORY] = (byte) value;
                    return;
                case AIF:
                    toWrite().aif = value;
                    return;
                case MINIF:
                    toWrite().minif = value;
                    return;
                case MAXIF:
                    toWrite().maxif = value;
                    return;
                case CAT:
                    Neuron neuron = toWrite();
                    neuron.category = value & 0x7FFF;
                    neuron.degenerated = (value & 0x8000) != 0;
                    if (neuron == written && committed.size() < NEURONS) {
                        committed.add(neuron);
                    }
                    written = null;
                    nextInChain();
                    return;
                case TESTCAT:
                    testCategory = value;
                    return;
                case RESETCHAIN:
                    chain = 0;
                    chainComponent = 0;
                    written = null;
                    return;
                default:
                    break;
            }
        }
        switch (register) {
            case COMP:
                if (inputLength < MEMORY) {
                    input[inputLength++] = (byte) value;
                }
                break;
            case LCOMP:
                if (inputLength < MEMORY) {
                    input[inputLength++] = (byte) value;
                }
                recognize();
                inputLength = 0;
                break;
            case CAT:
                learn(value);
                break;
            case MINIF:
                minif = value;
                break;
            case MAXIF:
                maxif = value;
                break;
            case GCR:
                gcr = value;
                break;
            case NSR:
                nsr = value & (NSR_SR_MODE | NSR_KNN);
                break;
            case RESETCHAIN:
                chain = 0;
                break;
            case FORGET:
                committed.clear();
                firing.clear();
                reading = null;
                testCategory = -1;
                minif = MINIF_DEFAULT;
                maxif = MAXIF_DEFAULT;
                break;
            default:
                // NM_POWERSAVE and the rest are accepted
                break;
        }
    }

    /** The FPGA's reset empties what the chain holds; the neurons keep their memory. */
    private void reset() {
        inputLength = 0;
        firing.clear();
        reading = null;
        chain = 0;
        chainComponent = 0;
        written = null;
    }

    private static int categoryOf(Neuron neuron) {
        return neuron.category | (neuron.degenerated ? 0x8000 : 0);
    }

    private int distance(Neuron neuron) {
        int distance = 0;
        boolean lsup = (neuron.ncr & 0x80) != 0;
        for (int i = 0; i < MEMORY; i++) {
            int d = Math.abs((neuron.prototype[i] & 0xFF) - (input[i] & 0xFF));
            distance = lsup ? Math.max(distance, d) : distance + d;
        }
        return Math.min(distance, NONE - 1);
    }

    /** The input vector ends: the neurons of the current context fire, nearest first. */
    private void recognize() {
        List<Neuron> fired = new ArrayList<>();
        for (Neuron neuron : committed) {
            if ((neuron.ncr & 0x7F) != (gcr & 0x7F)) {
                continue;
            }
            neuron.distance = distance(neuron);
            if ((nsr & NSR_KNN) != 0 || neuron.distance < neuron.aif) {
                fired.add(neuron);
            }
        }
        fired.sort((a, b) -> a.distance != b.distance ? a.distance - b.distance : a.category - b.category);
        firing = fired;
        firingIndex = 0;
        reading = null;
    }

    private int status() {
        if (firing.isEmpty()) {
            return 0;
        }
        for (Neuron neuron : firing) {
            if (neuron.category != firing.get(0).category) {
                return NSR_UNCERTAIN;
            }
        }
        return NSR_IDENTIFIED;
    }

    /** The RBF rule for the last vector and this category. */
    private void learn(int category) {
        if (category == 0) {
            return;
        }
        boolean known = false;
        for (Neuron neuron : firing) {
            if (neuron.category == category) {
                known = true;
            } else {
                neuron.aif = Math.max(neuron.distance, neuron.minif);
                if (neuron.aif == neuron.minif) {
                    neuron.degenerated = true;
                }
            }
        }
        if (known || committed.size() >= NEURONS) {
            return;
        }
        int aif = maxif;
        for (Neuron neuron : committed) {
            if ((neuron.ncr & 0x7F) == (gcr & 0x7F) && neuron.category != category) {
                aif = Math.min(aif, distance(neuron));
            }
        }
        Neuron neuron = new Neuron();
        neuron.ncr = gcr & 0xFF;
        System.arraycopy(input, 0, neuron.prototype, 0, MEMORY);
        neuron.category = category;
        neuron.minif = minif;
        neuron.maxif = maxif;
        neuron.aif = Math.max(aif, minif);
        committed.add(neuron);
    }
}

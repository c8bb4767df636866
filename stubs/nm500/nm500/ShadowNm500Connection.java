/*
 * Stand-in for the USB connection to the NM500 chip: replaces Robolectric's UsbDeviceConnection
 * shadow so that bulk transfers reach the chip stand-in (Nm500Chip) and its replies are read back.
 */
package nm500;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowNm500Connection {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return Nm500Chip.current.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_OUT, buffer, length);
    }
}

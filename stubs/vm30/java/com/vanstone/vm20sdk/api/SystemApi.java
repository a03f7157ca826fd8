// Stand-in for the VM30 card reader SDK (com.vanstone.vm20sdk), not the vendor's code: the reader's
// link and system calls. Whoever runs the program switches the reader on at a Bluetooth address;
// the app connects to it only at that address.
package com.vanstone.vm20sdk.api;

public class SystemApi {

    private static String address;
    private static String connectedAddress;

    /**
     * Called by a run or a test, never by the app: the reader is on and in range at this address.
     * Null switches it off.
     */
    public static synchronized void switchOn(String bluetoothAddress) {
        address = bluetoothAddress;
        connectedAddress = null;
    }

    /**
     * Opens the link to the reader at mac. 0 on success, -1 when no reader answers there.
     */
    public static synchronized int Connect_Api(String mac) {
        if (address == null || mac == null || !address.equalsIgnoreCase(mac)) {
            return -1;
        }
        connectedAddress = address;
        return 0;
    }

    public static synchronized boolean isConnected() {
        return connectedAddress != null && connectedAddress.equals(address);
    }

    public static int Beep_Api(int mode) {
        return 0;
    }

    /**
     * Leaves the reader's current screen for its idle menu: the LEDs go off, the last text stays.
     */
    public static int BackToMainMenu_Api() {
        return LcdApi.LedLightOff_Api(15);
    }
}

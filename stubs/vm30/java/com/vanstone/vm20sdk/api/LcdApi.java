// Stand-in for the VM30 card reader SDK (com.vanstone.vm20sdk), not the vendor's code: the reader's
// screen and LEDs. It keeps what the app shows on the reader so that a run or a test can read it.
package com.vanstone.vm20sdk.api;

public class LcdApi {

    private static final String[] lines = new String[8];
    private static int leds;

    /**
     * led is a mask of the four LEDs (1, 2, 4, 8); 15 is all of them.
     */
    public static synchronized int LedLightOn_Api(int led) {
        leds |= led;
        return 0;
    }

    public static synchronized int LedLightOff_Api(int led) {
        leds &= ~led;
        return 0;
    }

    public static synchronized int ScrCls_Api() {
        java.util.Arrays.fill(lines, null);
        return 0;
    }

    /**
     * Writes text on a line of the reader's screen from column col; mode is the font and is not kept.
     */
    public static synchronized int ScrDisp_Api(int line, int col, String text, int mode) {
        if (line < 0 || line >= lines.length || col < 0) {
            return -1;
        }
        lines[line] = new String(new char[col]).replace('\0', ' ') + text;
        return 0;
    }

    /**
     * What the reader's screen shows now, one line of text per screen line in use.
     */
    public static synchronized String getScreen() {
        StringBuilder screen = new StringBuilder();
        for (String line : lines) {
            if (line != null) {
                screen.append(screen.length() > 0 ? "\n" : "").append(line);
            }
        }
        return screen.toString();
    }

    public static synchronized int getLeds() {
        return leds;
    }
}

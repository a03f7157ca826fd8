/*
 * A lazily created singleton whose print methods only write a line to standard output and never
 * reach a printer. printChargeSlipData, printDetailedReport and printBitmap return -1, and
 * checkPrinterStatus returns false. The other methods, including init, only log or do nothing.
 */
package in.raltevik.payment.sdk;

import android.content.Context;
import android.graphics.Bitmap;

public class PrinterManager {

    public static PrinterManager instance;

    public static void init(Context context) {
        System.out.println("PrinterInitSuccess!");
    }

    public static PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    /**
     * Ignores both arguments and returns -1 whatever the copy count.
     */
    public int printChargeSlipData(ChargeSlipResponse response, int printCopies){
        System.out.println("PRINTER NOT AVAILABLE FOR VM30");
        return -1;
    }

    public int printDetailedReport(ChargeSlipDetailedReport response , String reportTitle){
        System.out.println("PRINTER NOT AVAILABLE FOR VM30");
        return -1;
    }

    public void printDeclinedSlip()  {
        System.out.println("printDeclinedSlip : INIT");
    }

    /**
     * Only logs the URL; printerInterface is never called back.
     */
    public void urlToReceipt(String printerUrl, PrinterInterface printerInterface) {
        System.out.println("urlToReceipt-init : "+printerUrl);
    }

    public int printBitmap(Bitmap bitmap, int width, int height, final PrinterInterface printerInterface){
        System.out.println("printBitmap-init : H="+height+"W=> "+width);
        return -1;
    }

    /**
     * Maps LEFT, CENTER and RIGHT to the codes 0, 1 and 2, held in mAlign.
     */
    public enum Align {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        private int mAlign;

        private Align(int align) {
            mAlign = align;
        }
    }

    public boolean checkPrinterStatus() {
        return false;
    }

    public void printFailedTransaction() {

    }
}

package in.raltevik.payment.sdk.aeps;

/**
 * One bank of the terminal's IIN set, as the AEPS bank list shows it.
 */
public class AepsBankData {
    public String bankName;
    public String bankIIN;
    public String bankLogo;
}

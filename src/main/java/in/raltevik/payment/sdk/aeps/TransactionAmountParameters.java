/*
 * Holds one process-wide set of values for the AEPS transaction being keyed in: the amount, the
 * customer's Aadhaar, ID type, mobile number and name, the chosen bank, and the beneficiary
 * fields. getInstance creates the object on first call, and the constructor runs clearAepsSession
 * so no field starts null. Screens write fields through the setters and read them back through the
 * getters. Values persist from one transaction to the next until clearAepsSession resets them
 * together.
 */
package in.raltevik.payment.sdk.aeps;

/**
 * The values of the AEPS transaction being entered: amount in rupees, bank, Aadhaar and, for a fund
 * transfer, the beneficiary. Strings start as "" and clearAepsSession brings them back to that.
 */
public class TransactionAmountParameters {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TransactionAmountParameters instance;

    /**
     * Rupees as entered, not paise; 0.0 after a reset.
     */
    private double transactionGlobalAmount;
    private String aadhaarIdType;
    private String aadhaarNumber;
    private String bankIIN;
    private String bankLogo;
    private String bankName;
    private String beneficiaryAadhaarIdType;
    private String beneficiaryAadhaarNumber;
    private String beneficiaryBankName;
    private String beneficiaryIIN;
    private String beneficiaryName;
    private String cardHolderName;
    private String mobileNumber;

    private TransactionAmountParameters() {
        // Gives every String field "" and the amount 0.0, so a getter returns no null before any
        // setter runs.
        clearAepsSession();
    }

    /**
     * Synchronized so two threads making the first call at once can't each create an instance. The
     * getters and setters are not synchronized.
     */
    public static synchronized TransactionAmountParameters getInstance() {
        if (instance == null) instance = new TransactionAmountParameters();
        return instance;
    }

    /**
     * Every field is reset here. A field added to the class must be added here too, or its value
     * carries over into the next transaction.
     */
    public void clearAepsSession() {
        transactionGlobalAmount = 0.0;
        aadhaarIdType = "";
        aadhaarNumber = "";
        bankIIN = "";
        bankLogo = "";
        bankName = "";
        beneficiaryAadhaarIdType = "";
        beneficiaryAadhaarNumber = "";
        beneficiaryBankName = "";
        beneficiaryIIN = "";
        beneficiaryName = "";
        cardHolderName = "";
        mobileNumber = "";
    }

    public double getTransactionGlobalAmount() {
        return transactionGlobalAmount;
    }

    public void setTransactionGlobalAmount(double transactionGlobalAmount) {
        this.transactionGlobalAmount = transactionGlobalAmount;
    }

    public String getAadhaarIdType() {
        return aadhaarIdType;
    }

    public void setAadhaarIdType(String aadhaarIdType) {
        this.aadhaarIdType = aadhaarIdType;
    }

    public String getAadhaarNumber() {
        return aadhaarNumber;
    }

    public void setAadhaarNumber(String aadhaarNumber) {
        this.aadhaarNumber = aadhaarNumber;
    }

    public String getBankIIN() {
        return bankIIN;
    }

    public void setBankIIN(String bankIIN) {
        this.bankIIN = bankIIN;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBeneficiaryAadhaarIdType(String beneficiaryAadhaarIdType) {
        this.beneficiaryAadhaarIdType = beneficiaryAadhaarIdType;
    }

    public String getBeneficiaryAadhaarNumber() {
        return beneficiaryAadhaarNumber;
    }

    public void setBeneficiaryAadhaarNumber(String beneficiaryAadhaarNumber) {
        this.beneficiaryAadhaarNumber = beneficiaryAadhaarNumber;
    }

    public String getBeneficiaryBankName() {
        return beneficiaryBankName;
    }

    public void setBeneficiaryBankName(String beneficiaryBankName) {
        this.beneficiaryBankName = beneficiaryBankName;
    }

    public String getBeneficiaryIIN() {
        return beneficiaryIIN;
    }

    public void setBeneficiaryIIN(String beneficiaryIIN) {
        this.beneficiaryIIN = beneficiaryIIN;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}

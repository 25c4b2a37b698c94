package com.fenvevo.merchant.api;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Payment description, created only through Builder. Every getter except getProductAmount may
 * return null when its field was never set.
 */
public final class SumUpPayment {
    public static final String TAG = "SumUpPayment";
    // the app's affiliate key
    private String mAffiliateKey;
    // the foreign transaction id of the payment
    private String mForeignTransactionId;
    // the total amount of the transaction
    private BigDecimal mTotal;
    // the currency of the transaction
    private Currency mCurrency;
    // the title of the product sold
    private String mTitle;
    // the phone number where the buyer would like to receive a receipt
    private String mReceiptPhoneNumber;
    // the email address where the buyer would like to receive a receipt
    private String mReceiptEmailAddress;
    // the additional info needed by each affiliate
    private HashMap<String, String> mAdditionalInfo;
    // whether the success screen should be skipped, see Param.SKIP_SUCCESS_SCREEN
    private Boolean mIsSkipSuccess;

    /**
     * Private constructor.
     *
     * @param builder a reference to the single creator of this class
     */
    private SumUpPayment(Builder builder) {
        this.mAffiliateKey = builder.mAffiliateKey;
        this.mCurrency = builder.mCurrency;
        this.mTotal = builder.mTotal;
        this.mForeignTransactionId = builder.mForeignTransactionId;
        this.mTitle = builder.mTitle;
        this.mReceiptPhoneNumber = builder.mReceiptPhoneNumber;
        this.mReceiptEmailAddress = builder.mReceiptEmailAddress;
        // The additional-info map is the builder's own instance. Calling addAdditionalInfo on the
        // same builder after build() also changes this payment.
        this.mAdditionalInfo = builder.mAdditionalInfo;
        this.mIsSkipSuccess = builder.mSkipSuccessScreen;
    }

    /**
     * Return the instance of the builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initializes the sumup builder with required fields.
     *
     * @param affiliateKey the affiliate application key
     * @param productAmount the total amount of the sale
     * @param currency the currency of the sale
     * @return sumUpPayment builder
     */
    @Deprecated
    public static Builder builder(String affiliateKey, double productAmount, Currency currency) {
        return new Builder(affiliateKey, productAmount, currency);
    }

    /**
     * Initializes the sumup builder with required fields.
     *
     * @param affiliateKey the affiliate application key
     * @param total        the total amount of the sale
     * @param currency     the currency of the sale
     * @return sumUpPayment builder
     */
    public static Builder builder(String affiliateKey, BigDecimal total, Currency currency) {
        return new Builder(affiliateKey, total, currency);
    }

    public String getAffiliateKey() {
        return mAffiliateKey;
    }

    public String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    public Currency getCurrency() {
        return mCurrency;
    }


    @Deprecated
    public Double getProductAmount() {
        // Returns 0 when no total is set, whereas getTotal returns null.
        return mTotal == null ? 0d : mTotal.doubleValue();
    }

    public BigDecimal getTotal() {
        return mTotal;
    }

    @Deprecated
    public String getProductTitle() {
        return mTitle;
    }

    public String getTitle() {
        return mTitle;
    }


    public String getReceiptPhoneNumber() {
        return mReceiptPhoneNumber;
    }

    public String getReceiptEmailAddress() {
        return mReceiptEmailAddress;
    }

    public HashMap<String, String> getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public Boolean isSkipSuccess() {
        return mIsSkipSuccess;
    }

    /**
     * Only these currencies can be sent. Each constant's name equals its ISO code.
     */
    public enum Currency {
        BGN("BGN"),
        BRL("BRL"),
        CHF("CHF"),
        CLP("CLP"),
        CZK("CZK"),
        DKK("DKK"),
        EUR("EUR"),
        GBP("GBP"),
        HUF("HUF"),
        NOK("NOK"),
        PLN("PLN"),
        RON("RON"),
        SEK("SEK"),
        USD("USD");
        private final String isoCode;

        Currency(String isoCode) {
            this.isoCode = isoCode;
        }

        public String getIsoCode() {
            return isoCode;
        }
    }

    public static final class Builder {
        private String mAffiliateKey, mForeignTransactionId, mTitle, mReceiptPhoneNumber, mReceiptEmailAddress;
        private Currency mCurrency;
        private BigDecimal mTotal;
        private HashMap<String, String> mAdditionalInfo;
        private Boolean mSkipSuccessScreen;

        private Builder() {
        }

        /**
         * Goes through total() so this constructor applies the same null check and rounding as the
         * setter.
         */
        private Builder(String affiliateKey, BigDecimal total, Currency fiatCurrency) {
            mAffiliateKey = affiliateKey;
            total(total);
            mCurrency = fiatCurrency;
        }

        @Deprecated
        private Builder(String affiliateKey, double productAmount, Currency fiatCurrency) {
            mAffiliateKey = affiliateKey;
            productAmount(productAmount);
            mCurrency = fiatCurrency;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }

        public Builder affiliateKey(String affiliateKey) {
            this.mAffiliateKey = affiliateKey;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            // A null id throws NullPointerException here. An id over 128 chars is logged and
            // ignored, and any earlier id is kept.
            if (foreignTransactionId.length() > 128) {
                Log.e(TAG, "Foreign transaction id can not exceed 128 chars");
                return this;
            }

            this.mForeignTransactionId = foreignTransactionId;
            return this;
        }

        @Deprecated
        public Builder productTitle(String title) {
            return title(title);
        }

        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @Deprecated
        public Builder productAmount(double productAmount) {
            // String.valueOf gives the double's shortest decimal form, so 10.1 becomes exactly
            // 10.1 and not its binary expansion. total() then rounds it.
            return total(new BigDecimal(String.valueOf(productAmount)));
        }

        public Builder total(BigDecimal total) {
            // A null total is logged and ignored, and any earlier total is kept.
            if (total == null) {
                Log.e(TAG, "total cannot be null");
                return this;
            }
            // Rounds to two decimals, half up: 10.005 becomes 10.01, 10.004 becomes 10.00, and 5
            // becomes 5.00.
            this.mTotal = total.setScale(2, RoundingMode.HALF_UP);
            return this;
        }


        public Builder currency(Currency fiatCurrency) {
            this.mCurrency = fiatCurrency;
            return this;
        }

        public Builder receiptEmail(String receiptEmailAddress) {
            this.mReceiptEmailAddress = receiptEmailAddress;
            return this;
        }

        public Builder receiptSMS(String receiptPhoneNumber) {
            this.mReceiptPhoneNumber = receiptPhoneNumber;
            return this;
        }

        public Builder addAdditionalInfo(String key, String value) {
            // The map is created on first use. A repeated key overwrites the earlier value.
            if(mAdditionalInfo == null) {
                this.mAdditionalInfo = new HashMap<String, String>();
            }
            this.mAdditionalInfo.put(key, value);
            return this;
        }

        public Builder skipSuccessScreen() {
            // Only true can be set here. Without this call the value stays null and no extra is
            // sent.
            this.mSkipSuccessScreen = true;
            return this;
        }
    }
}

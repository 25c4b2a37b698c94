package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Static entry points that turn a SumUpPayment into a payment intent and start it from the caller.
 */
public final class SumUpAPI {

    /**
     * Launch the checkout process with the SumUp app.
     *
     * @param activity any android activity
     * @param payment the payment object (from {@link SumUpPayment#builder()} )
     * @param requestCode the identification number for the checkout process
     */
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        // Unlike openPaymentActivity, this does not check that the payment app is installed. If
        // nothing resolves the intent, the platform throws ActivityNotFoundException.
        Intent intent = prepareIntent(activity, payment);
        activity.startActivityForResult(intent, requestCode);
    }

    @Deprecated
    public static void openPaymentActivity(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = prepareIntent(activity, payment);
        // If the payment app cannot be resolved, this opens the store page instead of the payment,
        // and no result arrives.
        SumUpAPIHelper.startPaymentIntentForResult(activity, intent, requestCode);
    }

    @Deprecated
    public static void openPaymentActivity(Context context, Class callbackActivity, SumUpPayment payment) {
        Intent intent = prepareIntent(context, payment);
        // The callback target is sent as a class name. getCanonicalName returns null for anonymous
        // and local classes, which leaves this extra null.
        intent.putExtra(Param.CALLBACK_ACTIVITY_URI, callbackActivity.getCanonicalName());
        SumUpAPIHelper.startPaymentIntent(context, intent);
    }

    /**
     * Affiliate key, total and currency are always put, even when null. The optional fields are
     * added only when set, so an absent key means "not given".
     */
    private static Intent prepareIntent(Context context, SumUpPayment payment) {
        Intent intent = SumUpAPIHelper.getPaymentIntent(context);
        intent.putExtra(Param.AFFILIATE_KEY, payment.getAffiliateKey());

        // The builder's total has scale 2 and is sent as a Serializable BigDecimal extra, not as a
        // double.
        intent.putExtra(Param.TOTAL, payment.getTotal());
        // A null currency produces a null extra instead of a NullPointerException.
        intent.putExtra(Param.CURRENCY, payment.getCurrency() != null ?  payment.getCurrency().getIsoCode() : null);

        if(payment.getForeignTransactionId() != null){
            intent.putExtra(Param.FOREIGN_TRANSACTION_ID, payment.getForeignTransactionId());
        }
        if (payment.getTitle() != null) {
            intent.putExtra(Param.TITLE, payment.getTitle());
        }
        if (payment.getReceiptPhoneNumber() != null) {
            intent.putExtra(Param.RECEIPT_PHONE, payment.getReceiptPhoneNumber());
        }
        if (payment.getReceiptEmailAddress() != null) {
            intent.putExtra(Param.RECEIPT_EMAIL, payment.getReceiptEmailAddress());
        }
        if (payment.getAdditionalInfo() != null) {
            intent.putExtra(Param.ADDITIONAL_INFO, payment.getAdditionalInfo());
        }
        // Null means "use the default". The builder can only set true, so the extra is either true
        // or absent.
        if (payment.isSkipSuccess() != null) {
            intent.putExtra(Param.SKIP_SUCCESS_SCREEN, payment.isSkipSuccess());
        }
        return intent;
    }

    /**
     * Holds the UI parameters that are passed to the SumUp Payment Activity.
     */
    public static final class Param {
        /**
         * The affiliate key
         */
        public static final String AFFILIATE_KEY = "affiliate-key";
        /**
         * The application ID
         */
        public static final String APP_ID = "app-id";
        /**
         * The total amount of the payment
         */
        public static final String TOTAL = "total";
        /**
         * The currency of the payment
         */
        public static final String CURRENCY = "currency";
        /**
         * The foreign transaction id of the payment
         */
        public static final String FOREIGN_TRANSACTION_ID = "foreign-tx-id";
        /**
         * The title of the payment
         */
        public static final String TITLE = "title";
        /**
         * The phone number to which the receipt will be sent after successful payment
         */
        public static final String RECEIPT_PHONE = "receipt-mobilephone";
        /**
         * The email address to which the receipt will be sent after successful payment
         */
        public static final String RECEIPT_EMAIL = "receipt-email";
        /**
         * Additional information supplied by the affiliate app
         */
        public static final String ADDITIONAL_INFO = "addition-info";
        /**
         * Whether the success screen should be skipped.
         */
        /* package */
        static final String SKIP_SUCCESS_SCREEN = "skip-screen-success";
        /**
         * Callback url to notify affiliate when success or failed transaction has happened
         */
        /* package */
        static final String CALLBACK_URL = "callback";
        /* package */
        static final String CALLBACK_URL_SUCCESS = "callbacksuccess";
        /* package */
        static final String CALLBACK_URL_FAILURE = "callbackfail";
        /**
         * Used for indicating unique id of the application.
         */
        /* package */
        static final String GENERIC_BROWSER_APP_ID = "android-browser";
        /**
         * The parameter holding the result activity to return to
         */
        public static final String CALLBACK_ACTIVITY_URI = "callback-activity";
    }

    /**
     * Keys and values for reading the payment result.
     */
    public static final class Response {
        public static final String TX_CODE = "smp-tx-code";
        public static final String MESSAGE = "smp-message";
        public static final String RECEIPT_SENT = "smp-receipt-sent";
        public static final String RESULT_CODE = "smp-result-code";
        /* package */
        static final String STATUS = "smp-status";

        /* package */
        static final String FAILURE_CAUSE = "smp-failure-cause";

        /**
         * The codes are not contiguous: 5 to 8 are not defined here. Do not treat them as an index
         * range.
         */
        public static final class ResultCode {
            public static final int TRANSACTION_SUCCESSFUL = 1;
            public static final int ERROR_TRANSACTION_FAILED = 2;
            public static final int ERROR_GEOLOCATION_REQUIRED = 3;
            public static final int ERROR_INVALID_PARAM = 4;
            public static final int ERROR_DUPLICATE_FOREIGN_TX_ID = 9;
            public static final int ERROR_INVALID_AFFILIATE_KEY = 10;
        }

        /* package */
        static final class FailureCauseMessage {
            public static final String GEOLOCATION_REQUIRED = "geolocation-required";
            public static final String TRANSACTION_FAILED = "transaction-failed";
            public static final String INVALID_PARAM = "invalid-param";
        }

        /**
         * The failure value is "failed", not "failure". Compare against these constants rather
         * than typed literals.
         */
        public static final class Status {
            public static final String STATUS_SUCCESS = "success";
            public static final String STATUS_FAILURE = "failed";
        }
    }
}

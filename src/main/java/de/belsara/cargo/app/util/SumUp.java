/*
 * Launches a payment request in an external SumUp-style merchant app from a Fragment. checkout
 * builds the Intent through prepareIntent, which starts from getPaymentIntent, then starts it for
 * a result under the caller's request code.
 */
package de.belsara.cargo.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.api.SumUpPayment;

public class SumUp {
    public static final String AFFILIATE_KEY = "YOUR_SUMUP_AFFILIATE_KEY";

    /**
     * The result comes back to the fragment's onActivityResult under requestCode.
     */
    public static void checkout(Fragment fragment, SumUpPayment payment, int requestCode) {
        Intent intent = prepareIntent(fragment.getContext(), payment);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Amount, affiliate key and currency are always put, currency as its ISO code or null; each
     * optional field is added only when non-null, so the receiving app sees absent keys rather
     * than null values.
     */
    private static Intent prepareIntent(Context context, SumUpPayment payment) {
        Intent intent = getPaymentIntent(context);
        intent.putExtra("affiliate-key", payment.getAffiliateKey());
        intent.putExtra("total", payment.getTotal());
        intent.putExtra("currency", payment.getCurrency() != null ? payment.getCurrency().getIsoCode() : null);
        if (payment.getForeignTransactionId() != null) {
            intent.putExtra("foreign-tx-id", payment.getForeignTransactionId());
        }
        if (payment.getTitle() != null) {
            intent.putExtra("title", payment.getTitle());
        }
        if (payment.getReceiptPhoneNumber() != null) {
            intent.putExtra("receipt-mobilephone", payment.getReceiptPhoneNumber());
        }
        if (payment.getReceiptEmailAddress() != null) {
            intent.putExtra("receipt-email", payment.getReceiptEmailAddress());
        }
        if (payment.getAdditionalInfo() != null) {
            intent.putExtra("addition-info", payment.getAdditionalInfo());
        }
        if (payment.isSkipSuccess() != null) {
            intent.putExtra("skip-screen-success", payment.isSkipSuccess());
        }
        return intent;
    }

    private static Intent getPaymentIntent(Context context) {
        // The action string together with this URI selects the payment app; app-id tells it which
        // package sent the request.
        Intent intent = new Intent("com.fenvevo.payment", Uri.parse("sumupmerchant://pay/1.0"));
        intent.putExtra("app-id", context.getPackageName());
        return intent;
    }
}

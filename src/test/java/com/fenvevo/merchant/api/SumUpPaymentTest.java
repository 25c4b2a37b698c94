/*
 * Robolectric tests for turning a SumUpPayment into an intent for the payment app. They cover a
 * direct SumUpAPI.checkout from an activity and SumUp.checkout from a fragment, and
 * assertPaymentIntent checks both intents field by field. A further test checks that the builder
 * rounds totals half up to cents and keeps the earlier value when a later one is null or too long.
 */
package com.fenvevo.merchant.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.belsara.cargo.app.util.SumUp;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SumUpPaymentTest {
    private ActivityController<FragmentActivity> controller;

    @After
    public void endActivity() {
        if (controller != null) controller.close();
    }

    private FragmentActivity activity() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        return controller.get();
    }

    private static SumUpPayment payment() {
        // The total has three decimals on purpose. The intent is expected to carry 12.35, rounded
        // half up to two places.
        return SumUpPayment.builder()
                .affiliateKey("key")
                .total(new BigDecimal("12.345"))
                .currency(SumUpPayment.Currency.EUR)
                .title("Auftrag 4711")
                .build();
    }

    private static void assertPaymentIntent(Intent intent) {
        // The action and the data URI are fixed values the intent must carry.
        assertEquals("com.fenvevo.payment", intent.getAction());
        assertEquals("sumupmerchant://pay/1.0", intent.getDataString());
        assertEquals("key", intent.getStringExtra(SumUpAPI.Param.AFFILIATE_KEY));
        assertEquals(new BigDecimal("12.35"), intent.getSerializableExtra(SumUpAPI.Param.TOTAL));
        assertEquals("EUR", intent.getStringExtra(SumUpAPI.Param.CURRENCY));
        assertEquals("Auftrag 4711", intent.getStringExtra(SumUpAPI.Param.TITLE));
        assertEquals("de.belsara.cargo", intent.getStringExtra(SumUpAPI.Param.APP_ID));
        // Options that payment() never sets must be missing from the intent entirely, not present
        // with empty values.
        for (String unset : new String[]{SumUpAPI.Param.FOREIGN_TRANSACTION_ID, SumUpAPI.Param.RECEIPT_PHONE,
                SumUpAPI.Param.RECEIPT_EMAIL, SumUpAPI.Param.ADDITIONAL_INFO, SumUpAPI.Param.SKIP_SUCCESS_SCREEN}) {
            assertFalse(unset, intent.hasExtra(unset));
        }
    }

    @Test
    public void checkoutStartsThePaymentAppForResult() {
        FragmentActivity activity = activity();
        SumUpAPI.checkout(activity, payment(), 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code given to checkout must reach startActivityForResult unchanged.
        assertEquals(7, started.requestCode);
        assertPaymentIntent(started.intent);
    }

    @Test
    public void dashboardCheckoutGoesThroughItsFragment() {
        FragmentActivity activity = activity();
        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment right away, so it can start activities for result on the
        // very next line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "pay").commitNow();
        SumUp.checkout(fragment, payment(), 334);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertPaymentIntent(started.intent);
        // A result (code 1) is fed back to the activity. The fragment then seeing 334 shows that
        // the result was routed to it with its own request code.
        shadowOf(activity).receiveResult(started.intent, 1, new Intent());
        assertEquals(334, fragment.requestCode);
    }

    public static class ResultFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void builderRoundsHalfUpAndIgnoresInvalidValues() {
        // 129 'x' characters. The assertion below expects this string to be rejected, keeping
        // "tx-1".
        String tooLong = new String(new char[129]).replace('\0', 'x');
        SumUpPayment p = SumUpPayment.builder()
                .total(new BigDecimal("10.005"))
                .total(null)
                .foreignTransactionId("tx-1")
                .foreignTransactionId(tooLong)
                .build();
        // 10.005 rounds half up to 10.01, and the later total(null) leaves it unchanged.
        assertEquals(new BigDecimal("10.01"), p.getTotal());
        assertEquals("tx-1", p.getForeignTransactionId());
        // 10.004 rounds down to 10.00, and a builder given no total yields null.
        assertEquals(new BigDecimal("10.00"), SumUpPayment.builder().total(new BigDecimal("10.004")).build().getTotal());
        assertNull(SumUpPayment.builder().build().getTotal());
    }
}

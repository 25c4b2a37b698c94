/*
 * Builds the payment intent for the external payment app and starts it only when an installed
 * activity can resolve it; otherwise it logs and tries to open the store listing. getPaymentIntent
 * is used both for launching and for the installation check, so the check probes the same action
 * and data URI that is later started.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

final class SumUpAPIHelper {

    static final String SUMUP_MARKET_URI = "market://details?id=com.kaching.merchant";

    static Intent getPaymentIntent(Context context) {
        Intent intent = new Intent("com.fenvevo.payment", Uri.parse("sumupmerchant://pay/1.0"));
        // Every intent built here carries the calling app's package name under Param.APP_ID,
        // including the probe intent in isSumUpAppInstalled.
        intent.putExtra(SumUpAPI.Param.APP_ID, context.getPackageName());

        return intent;
    }

    static void startPaymentIntent(Context context, Intent intent) {
        if (isSumUpAppInstalled(context)) {
            context.startActivity(intent);
        } else {
            redirectToDownload(context);
        }
    }

    static void startPaymentIntentForResult(Activity activity, Intent intent, int requestCode) {
        if(isSumUpAppInstalled(activity) ) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            redirectToDownload(activity);
        }
    }

    public static boolean isSumUpAppInstalled(Context context) {
        Intent paymentIntent = getPaymentIntent(context);

        boolean result = false;
        // resolveActivity returns null when no activity matches the action and data URI; that null
        // is the only signal for "not installed".
        if (context.getPackageManager().resolveActivity(paymentIntent, 0) != null)
            result = true;

        return result;
    }

    private static void redirectToDownload(Context context){
        Log.e("SumUp", "SumUp App not installed our outdated. Please install the SumUp app");
        Intent redirect = new Intent(Intent.ACTION_VIEW , Uri.parse( SUMUP_MARKET_URI ) );

        // The store intent is started only if something can handle it, so without a store app the
        // method just logs instead of throwing ActivityNotFoundException.
        if(context.getPackageManager().resolveActivity(redirect, 0) != null)
            context.startActivity(redirect);
    }
}

/*
 * Static wrappers that hand a purchase's raw data and signature to the PayReporter singleton
 * together with SdkCore's context, so SdkCore must be started first.
 */
package com.norbelor.pay;

import com.norbelor.payment.PayReporter;
import com.zaltavik.analysis.core.SdkCore;

/**
 * Static payment report calls, with the context the SDK was started with.
 */
public class HolaPay {

    /**
     * Returns PayReporter's answer unchanged.
     */
    public static boolean logPayment(String gamePlayerId, String original, String signature) {
        return PayReporter.getInstance().logPayment(SdkCore.getInstance().getContext(), gamePlayerId, original, signature);
    }

    /**
     * Same as logPayment, with the server channel given by the caller.
     */
    public static boolean logPaymentWithServer(String gamePlayerId, String serverChannel, String original, String signature) {
        return PayReporter.getInstance().logPaymentWithServer(SdkCore.getInstance().getContext(), gamePlayerId,
                serverChannel, original, signature);
    }
}

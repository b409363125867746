/*
 * Hands a notification to the first parser that claims it and returns that parser's payload.
 */
package com.raldavel.activation;

import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class PaymentParserRegistry
{
    /**
     * Order matters: the first-listed parser gets the first chance and GenericPaymentParser is the
     * fallback; once one claims, its null result is final and later parsers are not tried.
     */
    private final List<IPaymentNotificationParser> parsers = Arrays.<IPaymentNotificationParser>asList(
            new ArabicCreditNotificationParser(), new GenericPaymentParser());

    JSONObject parse(StatusBarNotification sbn, String appName) throws Exception
    {
        for (IPaymentNotificationParser parser : parsers)
            if (parser.canParse(sbn, appName)) return parser.parse(sbn, appName);
        return null;
    }
}

/*
 * Turns a posted payment notification into a JSON record when its combined text matches the
 * credit-transfer pattern. canParse and parse build the same raw text and hand it to
 * ArabicCreditPattern.parse, so a notification that canParse accepts also yields fields in parse.
 * parse fills the record with the parsed amount, sender and reference, the raw title and text, a
 * hash from GenericPaymentParser.sha256, and confidence and status values.
 */
package com.raldavel.activation;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.Locale;

import org.json.JSONObject;

/** Extracts received credit transfers from Arabic payment notifications. */
final class ArabicCreditNotificationParser implements IPaymentNotificationParser {
    /** {@inheritDoc} */
    @Override
    public boolean canParse(StatusBarNotification notification, String appName) {
        return ArabicCreditPattern.parse(raw(notification)) != null;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject parse(StatusBarNotification notification, String appName) throws Exception {
        ArabicCreditPattern.Fields fields = ArabicCreditPattern.parse(raw(notification));
        // A missing Notification or extras also ends up here, because raw then returns an empty
        // string that cannot match. The lines below can therefore read extras without a null
        // check.
        if (fields == null) return null;
        Notification data = notification.getNotification();
        String rawTitle = value(data.extras.getCharSequence(Notification.EXTRA_TITLE));
        String rawText = value(data.extras.getCharSequence(Notification.EXTRA_TEXT));
        String packageName = notification.getPackageName();
        // Upper-casing uses the root locale so the code does not depend on the device language,
        // and the result is cut to at most 50 characters.
        String walletCode = packageName.toUpperCase(Locale.ROOT);
        if (walletCode.length() > 50) walletCode = walletCode.substring(0, 50);
        JSONObject result = new JSONObject();
        result.put("walletCode", walletCode);
        result.put("walletName", appName);
        result.put("packageName", packageName);
        result.put("amount", fields.amount);
        result.put("currency", "YER");
        result.put("senderName", fields.senderName);
        result.put("senderPhone", "");
        result.put("transactionNumber", fields.reference);
        result.put("transactionDate", "");
        result.put("notificationDate", GenericPaymentParser.timestamp(notification.getPostTime()));
        result.put("rawTitle", rawTitle);
        result.put("rawText", rawText);
        result.put("rawNotification", raw(notification));
        // The hash mixes the package, full raw text, post time, amount and reference, so identical
        // text posted at two different times gives two different hashes.
        result.put("notificationHash", GenericPaymentParser.sha256(packageName + "|" + raw(notification) + "|" + notification.getPostTime() + "|" + fields.amount + "|" + fields.reference));
        // A missing reference lowers confidence from 90 to 70 and sets parseStatus to 1 instead of
        // 0.
        result.put("confidence", fields.reference.length() == 0 ? 70 : 90);
        result.put("parseStatus", fields.reference.length() == 0 ? 1 : 0);
        result.put("paymentSource", 0);
        return result;
    }

    private static String raw(StatusBarNotification notification) {
        Notification data = notification.getNotification();
        if (data == null || data.extras == null) return "";
        // Title, text, big text and sub text are joined with newlines. A missing part becomes an
        // empty string but keeps its separator, so a non-empty result always has four
        // newline-separated parts.
        return value(data.extras.getCharSequence(Notification.EXTRA_TITLE)) + "\n" + value(data.extras.getCharSequence(Notification.EXTRA_TEXT)) + "\n" + value(data.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)) + "\n" + value(data.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private static String value(CharSequence value) {
        return value == null ? "" : value.toString();
    }
}

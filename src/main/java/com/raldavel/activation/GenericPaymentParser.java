/*
 * Turns a posted notification into a payment payload. It scans the joined title, text, big text
 * and sub text for a payment word, then pulls an amount, a transaction reference and a phone
 * number out with regular expressions. Text that also mentions a verification code, PIN or
 * password is refused before any field is read. The amount must parse to a positive BigDecimal and
 * a currency must be recognised, or parse returns null; the JSON carries a SHA-256 hash that the
 * store uses as its de-duplication fingerprint.
 */
package com.raldavel.activation;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class GenericPaymentParser implements IPaymentNotificationParser
{
    /**
     * Captures the first number after an amount or transfer keyword; the character class admits
     * ASCII, Arabic-Indic and Persian digits plus Western and Arabic separators, which parse
     * normalises afterwards.
     */
    private static final Pattern AMOUNT = Pattern.compile("(?:مبلغ|المبلغ|amount|received|استلام|تحويل)\\s*[:\\-]?\\s*([0-9٠-٩۰-۹,٬٫.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRANSACTION = Pattern.compile("(?:رقم العملية|رقم الحوالة|transaction|reference|ref)\\s*[:#\\-]?\\s*([A-Za-z0-9-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONE = Pattern.compile("(?:الرقم|الهاتف|من|from)\\s*[:\\-]?\\s*(7[0-9٠-٩۰-۹]{8,10})", Pattern.CASE_INSENSITIVE);
    private static final Pattern PAYMENT_WORD = Pattern.compile("استلام|تحويل|حوالة|تم الدفع|received|transfer|payment", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECRET_WORD = Pattern.compile("OTP|PIN|رمز التحقق|كلمة المرور|verification code", Pattern.CASE_INSENSITIVE);

    @Override public boolean canParse(StatusBarNotification sbn, String name) { return isPayment(raw(sbn)); }

    @Override public JSONObject parse(StatusBarNotification sbn, String name) throws Exception {
        Notification notification = sbn.getNotification();
        if (notification == null || notification.extras == null) return null;
        String title = value(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = value(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        String raw = raw(sbn);
        // Repeats the canParse test so parse still rejects non-payment or secret-bearing text when
        // called on its own.
        if (!isPayment(raw)) return null;
        String amountText = find(AMOUNT, raw);
        if (amountText.length() == 0) return null;
        // Example: ١٬٢٥٠٫٥٠ becomes 1٬250٫50 after digit mapping, then 1250.50 once the Arabic
        // thousands separator is dropped and the Arabic decimal mark becomes a point.
        String normalized = digits(amountText).replace(",", "").replace("٬", "").replace("٫", ".");
        BigDecimal amount;
        try { amount = new BigDecimal(normalized); }
        catch (NumberFormatException ignored) { return null; }
        if (amount.signum() <= 0) return null;
        String transaction = find(TRANSACTION, raw);
        String phone = digits(find(PHONE, raw));
        // Confidence reflects what was found: 90 with both a reference and a phone, 75 with only a
        // reference, 70 with only a phone, 50 with neither.
        int confidence = transaction.length() > 0 && phone.length() > 0 ? 90 : transaction.length() > 0 ? 75 : phone.length() > 0 ? 70 : 50;
        String code = sbn.getPackageName().toUpperCase(Locale.ROOT);
        if (code.length() > 50) code = code.substring(0, 50);
        // The Saudi phrase is checked first because it also contains the plain riyal word, which
        // on its own maps to YER.
        String currency = raw.contains("ريال سعودي") || raw.contains("SAR") ? "SAR" : (raw.contains("ريال") || raw.contains("YER") ? "YER" : "");
        if (currency.length() == 0) return null;
        JSONObject payload = new JSONObject();
        payload.put("walletCode", code); payload.put("walletName", name); payload.put("packageName", sbn.getPackageName());
        payload.put("amount", amount); payload.put("currency", currency); payload.put("senderName", ""); payload.put("senderPhone", phone);
        payload.put("transactionNumber", transaction); payload.put("transactionDate", ""); payload.put("notificationDate", timestamp(sbn.getPostTime()));
        payload.put("rawTitle", title); payload.put("rawText", text); payload.put("rawNotification", raw);
        // The hash mixes package, full raw text, post time, amount and reference, so a repost with
        // identical content and the same post time gives the same fingerprint and is dropped by
        // the store's insert.
        payload.put("notificationHash", sha256(sbn.getPackageName() + "|" + raw + "|" + sbn.getPostTime() + "|" + amount + "|" + transaction));
        // parseStatus is 1 when no transaction reference was found and 0 otherwise.
        payload.put("confidence", confidence); payload.put("parseStatus", transaction.length() == 0 ? 1 : 0); payload.put("paymentSource", 0);
        return payload;
    }

    static String timestamp(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(time));
    }

    static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        // Masking to 0..255 stops negative bytes from printing sign-extended, so each byte gives
        // exactly two hex digits and the result is 64 characters.
        for (byte item : digest) builder.append(String.format(Locale.US, "%02x", item & 0xff));
        return builder.toString();
    }

    private static boolean isPayment(String value) { return PAYMENT_WORD.matcher(value).find() && !SECRET_WORD.matcher(value).find(); }
    /**
     * A missing notification or missing extras gives an empty string, which matches no payment
     * word, so canParse returns false; each absent field adds an empty line.
     */
    private static String raw(StatusBarNotification sbn) {
        Notification n = sbn.getNotification(); if (n == null || n.extras == null) return "";
        return value(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + "\n" + value(n.extras.getCharSequence(Notification.EXTRA_TEXT)) + "\n" + value(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)) + "\n" + value(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }
    private static String value(CharSequence value) { return value == null ? "" : value.toString(); }
    private static String find(Pattern pattern, String value) { Matcher m = pattern.matcher(value); return m.find() ? m.group(1) : ""; }
    // Converts any Unicode decimal digit (Arabic-Indic, Persian, ...) to its ASCII form.
    private static String digits(String value) { StringBuilder b = new StringBuilder(); for (int i=0;i<value.length();i++){char c=value.charAt(i); int d=Character.digit(c,10); b.append(d>=0 ? (char)('0'+d) : c);} return b.toString(); }
}

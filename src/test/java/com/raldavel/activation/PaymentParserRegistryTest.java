/*
 * Feeds PaymentParserRegistry.parse notifications built by posted and checks the JSON it returns.
 * A recognised Arabic wallet credit gives amount, currency, sender, transaction number, confidence
 * and wallet code. Another payment text gives a lower-confidence generic result, and a
 * verification-code message or ordinary chat text gives null.
 */
package com.raldavel.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentParserRegistryTest {

    /**
     * Every notification comes from com.wallet.app with id 1 and the same post time, so only the
     * title and text vary between the cases.
     */
    private static StatusBarNotification posted(String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification("com.wallet.app", "com.wallet.app", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 1700000000000L);
    }

    @Test
    public void arabicCreditIsParsedWithAmountSenderAndReference() throws Exception {
        JSONObject payload = new PaymentParserRegistry().parse(
                posted("المحفظة", "أضيف ١٬٥٠٠٫٧٥ ر.ي تحويل مشترك رص: 20000 ر.ي من محمد علي - 123456789012"), "Wallet");
        // The text writes the amount with Arabic-Indic digits and Arabic separators, and the
        // payload holds it as 1500.75. The 20000 after the balance mark رص is not taken as the
        // amount.
        assertEquals("1500.75", payload.get("amount").toString());
        assertEquals("YER", payload.getString("currency"));
        assertEquals("محمد علي", payload.getString("senderName"));
        assertEquals("123456789012", payload.getString("transactionNumber"));
        assertEquals(90, payload.getInt("confidence"));
        // walletCode is the notification's package name in upper case, not the app name Wallet
        // that was passed in.
        assertEquals("COM.WALLET.APP", payload.getString("walletCode"));
    }

    @Test
    public void genericPaymentFallsBackAndSecretsOrOtherTextsAreDropped() throws Exception {
        PaymentParserRegistry registry = new PaymentParserRegistry();
        JSONObject payload = registry.parse(posted("Bank", "تم استلام مبلغ 250 ريال سعودي رقم العملية TX-77"), "Bank");
        // The generic path still yields the amount, SAR for the Saudi riyal text and the TX-77
        // reference, but at confidence 75 against 90 for the wallet format above.
        assertEquals("250", payload.get("amount").toString());
        assertEquals("SAR", payload.getString("currency"));
        assertEquals("TX-77", payload.getString("transactionNumber"));
        assertEquals(75, payload.getInt("confidence"));
        // A message that carries a verification code gives null even though it also says transfer,
        // and so does a text with no payment in it.
        assertNull(registry.parse(posted("Bank", "تحويل: رمز التحقق 4321"), "Bank"));
        assertNull(registry.parse(posted("Chat", "See you at 5"), "Chat"));
    }
}

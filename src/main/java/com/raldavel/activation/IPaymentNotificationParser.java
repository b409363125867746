/*
 * Contract for parsers: canParse claims a notification, parse returns its JSON payload or null.
 */
package com.raldavel.activation;

import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

interface IPaymentNotificationParser
{
    boolean canParse(StatusBarNotification sbn, String appName);
    JSONObject parse(StatusBarNotification sbn, String appName) throws Exception;
}

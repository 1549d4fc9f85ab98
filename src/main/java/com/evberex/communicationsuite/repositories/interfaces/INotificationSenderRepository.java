/*
 * Declares three operations that add mail to the email queue; each takes its data as a HashMap of
 * String keys to Object values.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import java.util.HashMap;

public interface INotificationSenderRepository {
    void addNotificationMailToEMailQueue(HashMap<String, Object> item);
    void addKeepAliveMailToEMailQueue(HashMap<String, Object> item);
    void addAlertMailsToEmailQueue(HashMap<String, Object> pair);
}

/*
 * Declares SMTP settings access, either all at once as a HashMap or as one String per setting:
 * port, host, sender, username, password, authorization and SSL use.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import java.util.HashMap;

public interface ISMTPPropertiesRepository {
    HashMap<String, Object> getSmtpSettings();
    
    String getSMTPPort();

    String getSmtpHost();

    String getSmtpFrom();

    String getSmtpUsername();

    String getSmtpPassword();

    String getSmtpAuthorization();

    String getSmtpUseSsl();

}

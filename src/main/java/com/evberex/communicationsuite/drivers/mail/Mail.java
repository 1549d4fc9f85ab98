/*
 * Turns a parameter map into everything needed to send one HTML email over SMTP. That covers
 * JavaMail Properties built from the nested "smtpSettings" map, the credentials, sender,
 * recipients and subject, and a single-part MIME body. All work happens in the constructor, and
 * the getters only expose the result to the code that opens the mail session and transport.
 * useAuth mirrors the mail.smtp.auth setting, so the sender can decide whether to supply the
 * username and password.
 */
package com.evberex.communicationsuite.drivers.mail;

import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class Mail implements LoggerSupport {
    private String mailUserName;
    private String mailPassword;
    private Properties properties;
    private String subject;
    private String from;
    private String to;
    /**
     * cc and bcc start empty so the getters return "" rather than null when no usable address is
     * given.
     */
    private String cc = "";
    private String bcc = "";
    private Multipart mailContent;
    private Boolean useAuth;

    public Mail(HashMap<String, Object> parameters) {
        // Every required key in this map is read with toString, so a missing SmtpHost, SmtpPort,
        // SmtpUseSsl, SmtpUseAuthorization, SmtpUser, SmtpPass or SmtpFrom makes the constructor
        // throw NullPointerException.
        HashMap map = (HashMap) parameters.get("smtpSettings");

        String mailHostList = map.get("SmtpHost").toString();
        String mailPortList = map.get("SmtpPort").toString();
        String mailUseSSL = map.get("SmtpUseSsl").toString();
        String mailAuth = map.get("SmtpUseAuthorization").toString();


        this.mailUserName = map.get("SmtpUser").toString();
        this.mailPassword = map.get("SmtpPass").toString();
        this.from = map.get("SmtpFrom").toString();

        this.properties = new Properties();
        properties.put("mail.smtp.host", String.valueOf(mailHostList));
        // The socket factory port and mail.smtp.port are both set from the same SmtpPort value, so
        // the SSL factory, when one is configured, connects on the configured port.
        properties.put("mail.smtp.socketFactory.port", String.valueOf(mailPortList));

        // Both timeouts are 15000 milliseconds, that is 15 seconds.
        properties.put("mail.smtp.connectiontimeout",  15000);

        properties.put("mail.smtp.writetimeout",  15000);

        // The flag is parsed as an integer, and only 1 switches on STARTTLS, TLSv1.2, the SSL
        // socket factory and server identity checking. Any other number leaves a plain connection,
        // and non-numeric text throws NumberFormatException.
        if(Integer.parseInt(mailUseSSL) == 1){
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "false");
            properties.put("mail.smtp.ssl.protocols", "TLSv1.2");
            properties.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.ssl.checkserveridentity", true);
        }
        // The same integer rule applies here: 1 turns on SMTP authentication, and any other number
        // turns it off.
        if(Integer.parseInt(mailAuth) == 1){
            properties.put("mail.smtp.auth", "true");
          this.  useAuth = true;
        }else{
            properties.put("mail.smtp.auth", "false");
            this.  useAuth = false;
        }
        properties.put("mail.smtp.port", String.valueOf(mailPortList));

        this.subject = parameters.get("header").toString();

        BodyPart messageBodyPart = new MimeBodyPart();
         this.mailContent = new MimeMultipart();

        try {
            messageBodyPart.setText(parameters.get("content").toString());
            // setContent replaces the text stored by setText, so the part is sent as UTF-8 HTML.
            messageBodyPart.setContent(parameters.get("content").toString(), "text/html; charset=utf-8");
            messageBodyPart.addHeader("Content-Type", "text/html; charset=utf-8");
            messageBodyPart.addHeader("Content-Transfer-Encoding", "base64");
            mailContent.addBodyPart(messageBodyPart);
        } catch (MessagingException e) {
            getLogger().error(e.getMessage());
            e.printStackTrace();
        }
        this.to = parameters.get("mail").toString();

        // A value is copied only if it contains "@"; an empty string or a placeholder such as "-"
        // leaves the empty default in place.
        if(parameters.get("mailCC").toString().contains("@")) {
            this.cc = parameters.get("mailCC").toString();
        }
        if(parameters.get("mailBCC").toString().contains("@")) {
            this.bcc = parameters.get("mailBCC").toString();
        }

    }


    public String getMailUserName() {
        return mailUserName;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getSubject() {
        return subject;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public Multipart getMailContent() {
        return mailContent;
    }

    public Boolean getUseAuth() {
        return useAuth;
    }
}

/*
 * Sends one notification, described by a shared parameter map, to each channel named in a list.
 * The public sendNotification walks the list and passes each name to a private switch. Depending
 * on the name, the switch does one of three things: queues a mail through the repository, builds a
 * Mail driver and sends it with a new JavaMailSenderImpl, or builds a JSON body through an HTTP
 * driver and posts it with Apache HttpClient. Every channel gets the same map instance. So the
 * "smtpSettings" entry added by the "mail" case is still in the map for channels handled after it.
 * Most failures are logged or printed and then dropped rather than passed back to the caller.
 */
package com.evberex.communicationsuite.notifications;

import com.evberex.communicationsuite.drivers.googleChat.GoogleChat;
import com.evberex.communicationsuite.drivers.mail.Mail;
import com.evberex.communicationsuite.drivers.slack.Slack;
import com.evberex.communicationsuite.drivers.sms.InfoBib;
import com.evberex.communicationsuite.exceptions.drivers.DriverException;
import com.evberex.communicationsuite.repositories.interfaces.INotificationSenderRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISMTPPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;

@Service
public class NotificationSenderService implements INotification, LoggerSupport {

    /**
     * Supplies the SMTP settings map that the "mail" case adds to the parameters.
     */
    private ISMTPPropertiesRepository propertiesRepository;
    private INotificationSenderRepository notificationSenderRepository;

    public NotificationSenderService(final ISMTPPropertiesRepository propertiesRepository,
                                     final INotificationSenderRepository notificationSenderRepository
    ) {
        this.propertiesRepository = propertiesRepository;
        this.notificationSenderRepository = notificationSenderRepository;
    }

    /**
     * Channel keys must match exactly and are case-sensitive: "GoogleChat" is mixed case, the
     * others are not. An unknown key throws DriverException, which the public method catches
     * before it moves on to the next channel.
     */
    private void sendNotification(String channel,HashMap<String,Object> parameters)throws DriverException {
        switch (channel) {
            case "mail":
                HashMap<String,Object> map = this.propertiesRepository.getSmtpSettings();
                // This writes into the caller's map and replaces any existing "smtpSettings" entry
                // before the Mail driver is built from the map.
                parameters.put("smtpSettings",map);
                this.sendMail(new Mail(parameters));
                break;
            case "keepAlive" :
                this.notificationSenderRepository.addKeepAliveMailToEMailQueue(parameters);
                break;
            case "slack" :
                Slack slackDriver = new Slack(parameters);
                // One Slack driver can produce several bodies. Each is posted separately to the
                // same URI. The empty strings for authorization and host mean those headers are
                // left off.
                for (String body : slackDriver.getBodyList()) {
                    this.httpPostWithJSON(slackDriver.getUri(),body,"","");
                }
                break;
            case "infoBipSMS":
                InfoBib infoBib = new InfoBib(parameters);

                // The driver's API key becomes the Authorization header, and its host value
                // overrides the Host header.
                this.httpPostWithJSON(infoBib.getUri(), infoBib.getBody(), infoBib.getApiKey(), infoBib.getHost());
                break;
            case "emailQueue":
                // Only these three exact header texts go to the alert queue; every other header
                // goes to the notification queue. If "header" is missing, get returns null and
                // equals throws NullPointerException, which the public method catches, so this
                // channel is skipped.
                if (parameters.get("header").equals("Keep Alive Mail Can Not Send") || parameters.get("header").equals("Hunt Member Reactivation Could not Be Achieved") || parameters.get("header").equals("İzin talebi girişinde hata oluştu"))
                    this.notificationSenderRepository.addAlertMailsToEmailQueue(parameters);
                else
                    this.notificationSenderRepository.addNotificationMailToEMailQueue(parameters);
                break;
            case "GoogleChat":
                GoogleChat googleChat = new GoogleChat(parameters);
                this.httpPostWithJSON(googleChat.getUri(), googleChat.getBody(),"","");
                break;
            default:
                throw new DriverException();
        }

    }

    /**
     * Builds a one-off sender from the Mail's credentials and properties, then fills in
     * recipients, subject and content. It checks the connection with testConnection before
     * sending, so a failed connection stops the send. Any exception is logged at trace level and
     * dropped, so the caller never learns whether the mail went out.
     */
    private void sendMail(Mail mail) {
        boolean check = false ;
        try {
            JavaMailSenderImpl javaMailSender = new JavaMailSenderImpl();
            javaMailSender.setUsername(mail.getMailUserName());
            javaMailSender.setPassword(mail.getMailPassword());
            javaMailSender.setJavaMailProperties(mail.getProperties());
           MimeMessage mimeMessage = NotificationSenderService.setMailRecipients(mail, javaMailSender);


            mimeMessage.setSubject(mail.getSubject());
            mimeMessage.setContent(mail.getMailContent());
            javaMailSender.testConnection();
            javaMailSender.send(mimeMessage);
            check =true;
            this.getLogger().trace("Spring boot send a mail to :"+mail.getTo());
        } catch (NullPointerException e) {
            this.getLogger().trace("Spring boot get an exception while sending an email. "+e.getMessage());
            e.printStackTrace();
        }catch (Exception e) {
            this.getLogger().trace("Spring boot get an exception while sending an email. "+e.getMessage());
            e.printStackTrace();
        }
        finally {
            // check becomes true only after send returns, so this extra line is logged on every
            // failure path.
            if (Boolean.FALSE.equals(check)){
                this.getLogger().trace("Spring boot get an exception while sending an email.");
            }
        }
    }


    /**
     * Sets up the message the same way as sendMail, but retries the send. A failure while setting
     * content or testing the connection is only logged, and the retry loop still runs.
     */
    private void sendKeepAlive(Mail mail) {
        JavaMailSenderImpl javaMailSender = new JavaMailSenderImpl();
        javaMailSender.setUsername(mail.getMailUserName());
        javaMailSender.setPassword(mail.getMailPassword());
        javaMailSender.setJavaMailProperties(mail.getProperties());
        MimeMessage mimeMessage = NotificationSenderService.setMailRecipients(mail, javaMailSender);

        try {
            mimeMessage.setSubject(mail.getSubject());
            mimeMessage.setContent(mail.getMailContent());
            javaMailSender.testConnection();
        } catch (Exception messagingException) {
            this.getLogger().trace("Spring boot get an exception while setting the mail content. "+messagingException.getMessage());
            messagingException.printStackTrace();
        }

        // counter grows only on a failed send, and a successful send breaks out, so there are at
        // most 15 attempts with no pause between them. For example, if the third try succeeds,
        // "Counter 1" to "Counter 3" are logged and the loop ends.
        int counter=0;
        while (counter < 15) {
            try {
                this.getLogger().trace("Sending the keep alive mail. Counter "+(counter+1));
                javaMailSender.send(mimeMessage);
                this.getLogger().trace("Spring boot send a mail to :"+mail.getTo());
                break;

            } catch (Exception exception) {
                this.getLogger().trace("Spring boot get an exception while sending an email. "+exception.getMessage());
                exception.printStackTrace();
                counter++;
            }
        }
    }

    /**
     * Each call creates its own default client and closes it in finally. The response is returned,
     * or null when an IOException stops the request. An empty authorization or host string, not
     * null, is what leaves that header off. The callers shown ignore the returned value.
     */
    private CloseableHttpResponse httpPostWithJSON(String uri,String data, String authorization, String host) {
        CloseableHttpClient httpClient = null;
        HttpPost post = new HttpPost(uri);
        CloseableHttpResponse response = null;

        try {
            httpClient = HttpClients.createDefault();
            HttpEntity entity = new StringEntity(data,
                    ContentType.APPLICATION_JSON);
            post.setEntity(entity);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", " application/json;charset=UTF-8");

            if (!authorization.equals("")) {
                post.setHeader("Authorization",authorization);
            }
            if (!host.equals("")) {
                post.setHeader("Host", host);
            }

            response = httpClient.execute(post);

        } catch (UnsupportedEncodingException e) {
            this.getLogger().error("Something went wrong while encoding the json file.");
            e.printStackTrace();
        } catch (IOException e) {
            this.getLogger().error("Something went wrong while sending the post request.");
            e.printStackTrace();
        } finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                this.getLogger().error("Something went wrong while closing the http connection.");
                e.printStackTrace();
            }
        }
        return response;
    }

    private static MimeMessage setMailRecipients(Mail mail, JavaMailSenderImpl mailSender) {
        MimeMessage mimeMessage = mailSender.createMimeMessage();

        try {
            mimeMessage.setFrom(new InternetAddress(mail.getFrom()));
            String[] recipients = mail.getTo().split(",");
            mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients[0].trim()));

            for (int i = 1; i < recipients.length; i++) {
                mimeMessage.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients[i].trim()));
            }
            // CC and BCC are added only when the text contains "@".
            if (mail.getCc().contains("@"))
                mimeMessage.addRecipients(Message.RecipientType.CC, InternetAddress.parse(mail.getCc()));

            if (mail.getBcc().contains("@"))
                mimeMessage.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(mail.getBcc()));
        }catch (MessagingException e) {
            e.printStackTrace();
        }
        return mimeMessage;
    }

    /**
     * Channels are handled in list order, and a duplicate name is sent twice. A DriverException or
     * NullPointerException in one channel is printed, and the loop continues with the next.
     */
    @Override
    public void sendNotification(List<String> channelList, HashMap<String, Object> parameters) {
        for (String channel : channelList) {
            try {
            this.sendNotification(channel,parameters);

            } catch (DriverException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}

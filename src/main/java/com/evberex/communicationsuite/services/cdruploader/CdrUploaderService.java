/*
 * Serves a CDR uploader client its configuration and queues error e-mails for a PBX's admin
 * recipients. getCDRConfig returns only the sections whose change flag is set, and clears each
 * flag once its section is added. A later call therefore returns only what has been marked changed
 * since then. The setters and setAllParamsChangedTrue set those flags again; four of them live in
 * the CDR uploader repository and the SMTP one in a static field of this class. sendErrorMails
 * validates the form, renders one HTML mail per recipient that has a mail address, and inserts
 * each into the e-mail queue.
 */
package com.evberex.communicationsuite.services.cdruploader;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.ErrorMessage;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.cdruploader.ICdrUploaderRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CdrUploaderService implements ICdrUploaderService {

    private MailUtility mailUtility;
    private IPropertiesRepository propertiesRepository;
    private ICdrUploaderRepository cdrUploaderRepository;

    /**
     * Static, so it is shared by every instance of this service. It starts true, so the first
     * getCDRConfig call includes the SMTP properties.
     */
    private static Boolean isSMTPPropChanged = true;

    @Override
    public Map<Object, Object> getCDRConfig(String pbxName) {
        // The result holds only keys whose flag was set; with no flag set it is an empty map. The
        // flag getters take no pbxName, so a flag cleared while serving one PBX also leaves that
        // section out of the next call for any PBX, until it is set again.
        Map<Object,Object> result = new HashMap<>();
        if(cdrUploaderRepository.getIsCdrPatternsChanged()){
            List<Map<String,Object>> patterns = cdrUploaderRepository.getCdrPatterns(pbxName);
            result.put("cdrPatterns",patterns);
            cdrUploaderRepository.setIsCdrPatternsChanged(false);
        }
        if(isSMTPPropChanged){
            ArrayList<String> smtpKeys = new ArrayList<>(Arrays.asList("SmtpFrom", "SmtpPass", "SmtpPort", "SmtpSendInterval", "SmtpUseAuthorization", "SmtpUser", "SmtpUseSsl", "SmtpHost"));
            Map<Object,Object> smtp = new HashMap<>();
            // Keys not found in the store are simply absent from the smtp map; a key returned
            // twice keeps its last value.
            ArrayList<Properties> smtpProps= propertiesRepository.findByKeys(smtpKeys);
            smtpProps.forEach((properties -> smtp.put(properties.getKey(),properties.getValue())));
            result.put("smtpProperties",smtp);
            isSMTPPropChanged = false;
        }

        if(cdrUploaderRepository.getIsRecipientsChanged()){
            List<String> recipients = cdrUploaderRepository.getRecipients(pbxName);
            result.put("recipients", recipients);
            cdrUploaderRepository.setIsRecipientsChanged(false);
        }

        if(cdrUploaderRepository.getIsCdrColumnsChanged()){
            String cdrColumns = cdrUploaderRepository.getCdrColumns(pbxName);
            result.put("cdrColumns", cdrColumns);
            cdrUploaderRepository.setIsCdrColumnsChanged(false);
        }

        if(cdrUploaderRepository.getIsCdrConfigChanged()){
            try {
                // The flag is cleared only after a successful parse. After either exception below
                // it stays set, and the next call tries again.
                result.put("cdrConfig", new ObjectMapper().readValue(cdrUploaderRepository.getCdrConfig(pbxName), HashMap.class));
                cdrUploaderRepository.setIsCdrConfigChanged(false);
            } catch (MismatchedInputException mismatchedInputException) {
                result.put("cdrConfig", new HashMap<>());
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void sendErrorMails(ErrorMessage form, String pbxName) throws BadRequestException {
        // Builds the validation message by appending to a fixed prefix; comparing the text with
        // that prefix shows whether anything was appended. With both fields null the text becomes
        // "Error mails could not send. Subject and error message is missing". With only the error
        // message null it becomes "Error mails could not send. Error message is missing".
        StringBuilder errormessage = new StringBuilder();
        errormessage.append("Error mails could not send. ");

        if(Objects.isNull(form.getSubject())){
            errormessage.append("Subject ");
        }

        if(Objects.isNull(form.getErrormessage())){
            errormessage.append(Objects.equals("Error mails could not send. ",errormessage.toString()) ? "Error message " : "and error message ");
        }

        if(Boolean.FALSE.equals(Objects.equals("Error mails could not send. ", errormessage.toString()))){
            errormessage.append("is missing");
            throw new BadRequestException(errormessage.toString());
        }

        List<User> recipients = cdrUploaderRepository.getDetailedRecipients(pbxName);

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // The queue time is taken once before the loop, so every entry queued by this call shares
        // the same timestamp.
        String queueTime = dtf.format(LocalDateTime.now());

        for(User user : recipients){
            // Recipients with a null or empty mail are skipped without error.
            if(!StringUtils.isEmpty(user.getMail())){
                // The name, error text and PBX name are HTML-escaped before being joined with <br>
                // tags, because the body is built as HTML.
                String error = "Dear ".concat(StringEscapeUtils.escapeHtml4(user.getName())).concat("<br><br>")
                        .concat(StringEscapeUtils.escapeHtml4(form.getErrormessage())).concat("<br><br>")
                        .concat("This error message is sent from CDR Uploader '" + StringEscapeUtils.escapeHtml4(pbxName) + "' to you because you are a member of PBX admin group.");
                String htmlSubject = StringEscapeUtils.escapeHtml4(form.getSubject());
                String content = mailUtility.buildContent(Mail.builder().header(htmlSubject).contentHeader(htmlSubject).contentBody(error).build());

                // The subject is escaped only inside the rendered content; the subject and title
                // fields store it as received. The user id is widened to long for the entity.
                cdrUploaderRepository.insert(EmailQueueEntity.builder().userId(user.getUserId().longValue()).queueTime(queueTime)
                        .subject(form.getSubject()).title(form.getSubject()).params(content).reportType(21).build());
            }
        }
    }

    @Override
    public void setAllParamsChangedTrue() {
        // Sets every flag, so the next getCDRConfig call returns the full configuration.
        isSMTPPropChanged = true;
        cdrUploaderRepository.setIsCdrConfigChanged(true);
        cdrUploaderRepository.setIsCdrPatternsChanged(true);
        cdrUploaderRepository.setIsCdrColumnsChanged(true);
        cdrUploaderRepository.setIsRecipientsChanged(true);
    }

    @Override
    public void setIsSMTPPropChanged(boolean isChanged){
        // Only this setter touches the static SMTP flag; the other setters delegate to the
        // repository.
        isSMTPPropChanged = isChanged;
    }

    @Override
    public void setIsCdrConfigChanged(boolean isChanged){
        cdrUploaderRepository.setIsCdrConfigChanged(isChanged);
    }

    @Override
    public void setIsCdrPatternsChanged(boolean isChanged) {
        cdrUploaderRepository.setIsCdrPatternsChanged(isChanged);
    }

    @Override
    public void setIsCdrColumnsChanged(boolean isChanged) {
        cdrUploaderRepository.setIsCdrColumnsChanged(isChanged);
    }

    @Override
    public void setIsRecipientsChanged(boolean isChanged) {
        cdrUploaderRepository.setIsRecipientsChanged(isChanged);
    }

    public CdrUploaderService(final MailUtility mailUtility,
                              final IPropertiesRepository propertiesRepository,
                              final ICdrUploaderRepository cdrUploaderRepository) {
        this.mailUtility = mailUtility;
        this.propertiesRepository = propertiesRepository;
        this.cdrUploaderRepository = cdrUploaderRepository;
    }
}

package com.evberex.communicationsuite.services.interfaces.cdruploader;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.ErrorMessage;

import java.util.Map;

/**
 * CDR uploader settings and error mail sending.
 */
public interface ICdrUploaderService {

    /*
        Description: This method gets CDR configurations
        Parameter1: configName
        Return: Map<Object, Object>
     */
    Map<Object, Object> getCDRConfig(String configName);

    /*
        Description: This method sets all patch parameters for updating config file
    */
    void setAllParamsChangedTrue();

    /*
        Description: This method sets [CONFIG NAME]==true that means [CONFIG NAME] is changed
        Parameters: boolean(true/false)
    */
    void setIsSMTPPropChanged(boolean var);

    /**
     * Like setIsSMTPPropChanged, each of these flags one part of the config as changed.
     */
    void setIsCdrConfigChanged(boolean var);

    void setIsCdrPatternsChanged(boolean var);

    void setIsCdrColumnsChanged(boolean var);

    void setIsRecipientsChanged(boolean var);

    /**
     * method names the caller, which is reported in the mail.
     */
    void sendErrorMails(ErrorMessage errorMessage, String method) throws BadRequestException;

}

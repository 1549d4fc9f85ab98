/*
 * Declares telephone-number operations, namely adding a number from a TelNumbersRequest and
 * listing the directories a given user is authorised for. Both return String-keyed maps.
 */
package com.evberex.communicationsuite.services.interfaces.telnumbers;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface ITelNumbersService {

    Map<String, Object> addNewTelNumber(TelNumbersRequest telNumbersRequest) throws BadRequestException, DoesContinueImportException;

    /**
     * Paging parameters arrive as a MultiValueMap, so a key may carry several values.
     */
    Map<String, Object> getAuthorisedDirectories(User user, MultiValueMap<String, String> page);


}

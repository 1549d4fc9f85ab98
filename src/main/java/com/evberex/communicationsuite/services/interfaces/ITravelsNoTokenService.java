/*
 * Declares travel submissions that need no login token, plus confirm, which takes a token string.
 * Request failures surface as RequestErrorResponse.
 */
package com.evberex.communicationsuite.services.interfaces;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.CreatedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.services.reports.travels.TravelsNoTokenService;

import java.util.Set;

public interface ITravelsNoTokenService {

    /**
     * The return type is a nested class of the concrete TravelsNoTokenService, so this interface
     * depends on that implementation class.
     */
    TravelsNoTokenService.TravelEmailResult addTravels(TravelsNoTokenEntity travels, String travelImageDirectory,
                                 boolean isUploading, Set<Integer> availableColIds, String userMail, String imagePath, String serverImagePath)
            throws RequestErrorResponse;

    Object addTravels(TravelsNoTokenEntity travels) throws RequestErrorResponse;

    String confirm(String token) throws BadRequestException, CreatedException;

}

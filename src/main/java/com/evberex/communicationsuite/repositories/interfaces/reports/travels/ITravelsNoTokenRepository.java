/*
 * Supports travels recorded without a token. Company ids found by e-mail domain form the list that
 * the GSM check on a user expects, and boolean checks on a TravelsNoTokenEntity sit beside two
 * insert overloads.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.travels;

import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ITravelsNoTokenRepository {
    List<Integer> getCompanyIdsByEmailDomain(String emailDomain);

    AllGsmLines controlGsmOnUser(User user, String gsmNumber, List<Integer> companyIds, TravelsNoTokenEntity noTokenTravel);

    boolean hasNoTravel(TravelsNoTokenEntity noTokenTravel);

    boolean isRepeatedTravelRequest(TravelsNoTokenEntity noTokenTravel);

    /**
     * Returns an entity rather than a boolean, so a caller gets the editable travel itself.
     */
    TravelsNoTokenEntity hasEditableTravel(TravelsNoTokenEntity noTokenTravel);

    boolean hasTravelOnTheStartDate(TravelsNoTokenEntity noTokenTravel);

    void insertTravels(TravelsNoTokenEntity noTokenTravel);

    void insertTravels(TravelsNoTokenEntity noTokenTravel, String isEditable);
}

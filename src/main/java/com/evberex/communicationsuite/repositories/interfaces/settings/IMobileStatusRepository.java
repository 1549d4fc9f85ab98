/*
 * Declares a MobileStatus listing and a Long count, both driven by the same MobileStatusRequest,
 * plus a conversion of an Integer key to text.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.MobileStatus;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IMobileStatusRepository {

    List<MobileStatus> findAll(MobileStatusRequest request);

    Long getRecordCount(MobileStatusRequest request);

    /**
     * The ResourceBundle comes from the caller, so the text produced for a key depends on which
     * bundle the caller passes.
     */
    String convertKeyToValues(Integer key, ResourceBundle messages);

}

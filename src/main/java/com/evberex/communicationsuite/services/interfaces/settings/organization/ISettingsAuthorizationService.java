package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;

import java.util.List;
import java.util.Map;

/**
 * Order changes go through updateOrder with the full entity list. Delete and list report missing
 * or unusable data as UnprocessableEntityException.
 */
public interface ISettingsAuthorizationService {
    /**
     * Get all bulk authorizations that will be run
     *
     * @return map containing the list of bulk authorizations
     */
    Map<String, Object> getBulkAuths() throws UnprocessableEntityException;

    /**
     * Update order of existing bulk
     *
     * @param bulkAuths bulk authorization object containing updated order
     */
    void updateOrder(List<BulkAuthorizationEntity> bulkAuths);

    /**
     * Delete bulk auth
     *
     * @param id id of deleted bulk auth
     * @return deleted id
     */
    String deleteBulkAuth(String id) throws UnprocessableEntityException;

    /**
     * Runs the bulk authorizations listed by getBulkAuths. The outcome is a String-keyed map, and
     * problems surface as BadRequestException.
     */
    Map<String, Object> runBulkAuthorization() throws BadRequestException;
}

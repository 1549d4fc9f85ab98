/*
 * Declares reading, reordering and deleting BulkAuthorizationEntity records: updateOrder receives
 * the whole list at once, while deletion works on a single Long id.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;

import java.util.List;

public interface ISettingsAuthorizationRepository {
    List<BulkAuthorizationEntity> getBulkAuths();

    void updateOrder(List<BulkAuthorizationEntity> bulkAuths);

    void deleteBulkAuths(Long id);
}

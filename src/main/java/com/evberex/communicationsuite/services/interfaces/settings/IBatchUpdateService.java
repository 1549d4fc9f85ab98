/*
 * Declares the service contract for batch update jobs: list all jobs as a keyed map, fetch one job
 * entity by its integer id, and edit a job by id.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;

import java.util.Map;

public interface IBatchUpdateService {

    Map<String,Object> getBatchJobList ();

    BatchUpdatesEntity getBatchById(Integer batchId) throws BadRequestException;

    /**
     * The id is passed apart from the entity, and callers must handle both declared checked
     * exceptions.
     */
    void editBatch (Integer batchId, BatchUpdatesEntity batchUpdatesEntity) throws UnprocessableEntityException, BadRequestException;
}

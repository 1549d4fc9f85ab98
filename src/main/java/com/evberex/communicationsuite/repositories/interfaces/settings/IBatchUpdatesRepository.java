/*
 * Declares reads of BatchUpdatesEntity lists and of one record by Integer id, an edit taking the
 * id and a form entity, a name-existence check scoped by batch id, and a UserEntity list per
 * batch.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;

import java.util.List;

public interface IBatchUpdatesRepository {
    List<BatchUpdatesEntity> getSingleUseJobs();

    List<BatchUpdatesEntity> getPeriodicJobs();

    BatchUpdatesEntity getJobDetail(Integer jobId);

    void editBatch(Integer batchId, BatchUpdatesEntity jobForm);

    boolean doesJobNameExists(Integer batchId, String jobName);

    List<UserEntity> getRecipientList(Integer batchId);
}

/*
 * Declares operations around ScheduledFavouriteReportEntity records: a lookup by Long id, an
 * Integer-list filter, a last-runtime update, an EmailQueueEntity save and a User-list resolution.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.users.User;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public interface IReporterServiceRepository {
    List<ScheduledFavouriteReportEntity> getAllScheduledFavouriteReport(Long id);

    /**
     * Takes both dates as Strings, while updateLastRuntime takes a LocalDateTime, so callers must
     * convert dates to text before this call.
     */
    List<Integer> filterDontSends(Long favouriteReportId, String endDate, String creationDate);

    void updateLastRuntime(ScheduledFavouriteReportEntity scheduledFavouriteReportEntity, LocalDateTime now);

    void saveEmail(EmailQueueEntity emailQueueEntity);

    /**
     * receivers maps each String key to a String array, and frequencyDelayDate is itself a String
     * array; the boolean flag and the report entity are passed alongside.
     */
    List<User> getRecipientUsers(Map<String, String[]> receivers, String[] frequencyDelayDate, boolean filterOldUsers, ScheduledFavouriteReportEntity scheduledFavouriteReportEntity);
}

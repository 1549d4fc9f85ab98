/*
 * Declares operations on notification records. User-scoped methods take an Integer user id,
 * single-record lookup, update and delete take a Long notification id, and the update and delete
 * calls return a Boolean outcome.
 */
package com.evberex.communicationsuite.repositories.interfaces.notifications;

import com.evberex.communicationsuite.models.entities.notifications.NotificationEntity;

import java.util.List;

/****************************************************************************
 * Interface for performing CRUD operations on Notification table
 *****************************************************************************/

public interface INotificationRepository {

    void updateTypeByUserId(Integer userId);

    List<NotificationEntity> index(Integer userId);

    NotificationEntity indexByNotificationId(Long notificationId);

    Boolean update(Long id);

    Boolean delete(Long id);

    /**
     * Takes an Integer, matching the user-scoped methods rather than the Long id used by delete.
     */
    Boolean deleteAll(Integer id);

    Integer getNotificationCount(Integer id);
}

/*
 * Declares notification operations: listing all, reading, updating or deleting one by Long id,
 * deleting all, and counting by notification type id.
 */
package com.evberex.communicationsuite.services.interfaces.notifications;

import com.evberex.communicationsuite.exceptions.BadRequestException;

import java.util.Map;

public interface INotificationService {

    public Map<Object, Object> index();

    /**
     * This overload returns Map<String, Object>, while the no-argument index returns Map<Object,
     * Object>.
     */
    public Map<String, Object> index(Long id) throws BadRequestException;

    public Map<Object, Object> update(Long id) throws BadRequestException;

    public Map<Object, Object> delete(Long id) throws BadRequestException;

    public Map<Object, Object> deleteAll() throws BadRequestException;

    public Integer getNotificationCount(Integer notificationTypeId);

}

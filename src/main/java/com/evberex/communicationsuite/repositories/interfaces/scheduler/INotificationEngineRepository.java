/*
 * Declares a UserEntity-free subscriber listing, a boolean gateway check, a sender taking a user,
 * message text, two flags, an int id and a code, and a checksum writer taking file name, checksum
 * and app; both writers return a long.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.entities.schedulars.NotificationUserEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;

import java.util.List;

public interface INotificationEngineRepository {
    List<NotificationUserEntity> getUserSubscribers();

    boolean checkGateway();

    long notificationSender(UserEntity userEntity, String message, boolean urgent, boolean isFromBatchError, int notificationId, String code);

    long updateW4CBChecksum(String fileName, String checksum, String app);
}

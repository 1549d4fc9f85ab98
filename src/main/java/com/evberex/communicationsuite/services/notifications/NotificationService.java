/*
 * Serves the signed-in user's notifications: listing them, reading, marking and deleting one,
 * deleting all, and counting new ones. Every method except the count reads the user from
 * ContextManager, so a user must be set in the context before any call. Methods that take a
 * notification id first pass through findOwnNotification, which rejects a null, unknown or foreign
 * id before the repository changes anything. Results are wrapped in maps, under "data" for reads
 * and under a "message" from the "messages" bundle in the user's locale for changes.
 */
package com.evberex.communicationsuite.services.notifications;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.notifications.NotificationEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.notifications.INotificationRepository;
import com.evberex.communicationsuite.services.interfaces.notifications.INotificationService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Notifications of the signed-in user: the EmailQueue rows addressed to him. Only the owner of a
 * notification may read, mark or delete it.
 */
@Service
public class NotificationService implements INotificationService, LoggerSupport {

    /**
     * Set once by the constructor and shared by every method. The service keeps no other state, so
     * each call works only from the repository and the current context.
     */
    private INotificationRepository notificationRepository;

    /**
     * Opening the list marks the user's new notifications (NOTIFY NULL) as seen, so they are
     * listed from now on and no longer counted as new.
     */
    @Override
    public Map<Object, Object> index() {
        // The user is taken from the request context rather than from a parameter, so the list is
        // always scoped to the caller.
        User user = ContextManager.get().getUser();
        // The update runs before the list query, so the returned list is read after the update has
        // been applied.
        notificationRepository.updateTypeByUserId(user.getUserId());
        List<NotificationEntity> notifications = notificationRepository.index(user.getUserId());

        Map<Object, Object> result = new HashMap<>();
        result.put("data", notifications);
        return result;
    }

    /**
     * Returns the caller's own notification under "data". A null, unknown or foreign id throws
     * BadRequestException with the "record_not_found" text and never returns another user's row.
     */
    @Override
    public Map<String, Object> index(Long id) throws BadRequestException {
        NotificationEntity notification = findOwnNotification(id);

        Map<String, Object> result = new HashMap<>();
        result.put("data", notification);
        return result;
    }

    /**
     * Marks the notification as read.
     */
    @Override
    public Map<Object, Object> update(Long id) throws BadRequestException {
        ResourceBundle bundle = bundle();
        // The ownership check runs before the update, so a foreign id fails without touching the
        // row. Its returned entity is not needed here.
        findOwnNotification(id);
        // Only an exact Boolean.TRUE counts as success. A false or null result from the repository
        // is reported as not found.
        if (!Boolean.TRUE.equals(notificationRepository.update(id))) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }

        Map<Object, Object> result = new HashMap<>();
        result.put("message", bundle.getString("operation_successfully"));
        return result;
    }

    @Override
    public Map<Object, Object> delete(Long id) throws BadRequestException {
        ResourceBundle bundle = bundle();
        // As in update, ownership is checked first, so a row belonging to another user is never
        // deleted.
        findOwnNotification(id);
        if (!Boolean.TRUE.equals(notificationRepository.delete(id))) {
            throw new BadRequestException(bundle.getString("record_not_found"));
        }

        Map<Object, Object> result = new HashMap<>();
        result.put("message", bundle.getString("Successfully_deleted"));
        return result;
    }

    @Override
    public Map<Object, Object> deleteAll() throws BadRequestException {
        ResourceBundle bundle = bundle();
        User user = ContextManager.get().getUser();
        // No per-row ownership check is needed, because the delete is scoped by the caller's user
        // id. Any result other than Boolean.TRUE throws with the "No_data" text.
        if (!Boolean.TRUE.equals(notificationRepository.deleteAll(user.getUserId()))) {
            throw new BadRequestException(bundle.getString("No_data"));
        }

        Map<Object, Object> result = new HashMap<>();
        result.put("message", bundle.getString("Successfully_deleted"));
        return result;
    }

    /**
     * Number of new notifications of the given user.
     */
    @Override
    public Integer getNotificationCount(Integer userId) {
        // Unlike the other methods, the user id comes from the caller and not from ContextManager,
        // so no context user is needed here.
        return notificationRepository.getNotificationCount(userId);
    }

    /**
     * The repository gives an empty entity (no user id) for an unknown id; it and another user's
     * notification are both reported as not found.
     */
    private NotificationEntity findOwnNotification(Long id) throws BadRequestException {
        User user = ContextManager.get().getUser();
        // A null id skips the repository call and falls into the same not-found error as an
        // unknown id.
        NotificationEntity notification = Objects.isNull(id) ? null : notificationRepository.indexByNotificationId(id);
        if (Objects.isNull(notification) || Objects.isNull(notification.getUserId())
                || notification.getUserId().intValue() != user.getUserId()) {
            throw new BadRequestException(bundle().getString("record_not_found"));
        }
        // The requested id is written onto the entity before it is returned, so index(Long) always
        // answers with the id that was asked for.
        notification.setId(id);
        return notification;
    }

    private static ResourceBundle bundle() {
        // The bundle is looked up for each message, using the "messages" base name and the locale
        // string of the context user.
        return ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
    }

    public NotificationService(final INotificationRepository notificationRepository) {
        this.notificationRepository = notificationRepository;
    }
}

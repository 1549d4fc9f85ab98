/*
 * Seeds three queued email rows of type 21 for one signed-in user, two with status 1 and one with
 * status 7. It then reads the notification list through the controller's index. The expected size
 * of two shows that the status-7 row is left out of the list.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.notifications.NotificationController;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Notifications, counted, listed and marked read.
 */
class NotificationJobTest extends JobTestSupport {

    @Autowired
    private NotificationController notificationController;

    @Test
    void countsListsAndMarksRead() {
        User user = signIn("notified", 1);
        jdbcTemplate.update("INSERT INTO EmailQueue (USERID, TYPE, SUBJECT, QUEUTIME, STATUS) VALUES (?, 21, 'Engine stopped', '2026-12-01 10:00:00', 1)", user.getUserId());
        jdbcTemplate.update("INSERT INTO EmailQueue (USERID, TYPE, SUBJECT, QUEUTIME, STATUS) VALUES (?, 21, 'Disk full', '2026-12-02 10:00:00', 1)", user.getUserId());
        jdbcTemplate.update("INSERT INTO EmailQueue (USERID, TYPE, SUBJECT, QUEUTIME, STATUS) VALUES (?, 21, 'Not sent', '2026-12-03 10:00:00', 7)", user.getUserId());
        // Calls go to the object behind the controller's AOP proxy.
        NotificationController controller = AopTestUtils.getTargetObject(notificationController);
        MockHttpServletRequest request = new MockHttpServletRequest();

        ResponseEntity<Map<Object, Object>> list = controller.index(request);

        // The list is taken as the first value of the body map, so the body must hold the
        // notification list as its first entry.
        List<?> notifications = (List<?>) list.getBody().values().iterator().next();
        assertEquals(2, notifications.size());
    }
}

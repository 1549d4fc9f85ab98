/*
 * Follows mailed job orders by the tracking code stored in their notes. track reports one order's
 * state, and getOrderStatus returns the repository's status code. updateOrder and
 * updateOrderForCromeExtension record delivery and completion. Each method checks its input here,
 * trims the code where it reads it, and leaves the queries to the repository; error texts come
 * from the "messages" bundle in the context user's locale.
 */
package com.evberex.communicationsuite.services.joborders;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.GsmLogs;
import com.evberex.communicationsuite.repositories.joborders.JobOrderTrackingRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Tracking of mailed job orders by the tracking code that the sent update wrote into their notes:
 * reading an order's state, and recording delivery (T1) and completion (T2) reported for it,
 * either by the user or by the browser extension.
 */
@Service
public class JobOrderTrackingService implements LoggerSupport {

    /**
     * Completion values the update accepts: "all" or "partial" stamp T2, "reset" clears it.
     */
    private static final List<String> COMPLETION_VALUES = List.of("all", "partial", "reset");

    /**
     * Status values the browser extension reports.
     */
    private static final List<String> EXTENSION_STATUSES = List.of("delivered", "partial", "completed");

    /**
     * Set once by the constructor.
     */
    private JobOrderTrackingRepository jobOrderTrackingRepository;

    /**
     * The state of an order mailed under the tracking code in the last seven days.
     */
    public Map<String, String> track(String trackingCode) throws BadRequestException {
        ResourceBundle bundle = getBundle();
        if (!StringUtils.hasText(trackingCode)) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        // Throws No_data when nothing matches.
        List<GsmLogs> orders = jobOrderTrackingRepository.trackOrder(trackingCode.trim(), false);
        if (orders.isEmpty()) {
            throw new BadRequestException(bundle.getString("No_data"));
        }
        // Only the first matching order is reported, even when the code covers several orders.
        GsmLogs order = orders.get(0);
        Map<String, String> result = new HashMap<>();
        result.put("gsm", order.getGsm());
        result.put("operation", order.getOperationCode());
        result.put("dateTime", order.getDateTime());
        result.put("processTime", order.getProcessTime());
        result.put("delivered", order.getT1());
        result.put("completed", order.getT2());
        result.put("info", order.getInfo());
        return result;
    }

    /**
     * Records for every order under the tracking code ("data") its delivery ("delivered": true)
     * and/or its completion ("completed": all, partial or reset).
     */
    public String updateOrder(Map<String, Object> body) throws BadRequestException {
        ResourceBundle bundle = getBundle();
        // A missing "data" gives null. "delivered" is true only for the text "true" in any case,
        // so "yes" or a missing value gives false.
        String trackingCode = Objects.toString(body.get("data"), null);
        boolean delivered = Boolean.parseBoolean(Objects.toString(body.get("delivered"), "false"));
        String completed = Objects.toString(body.get("completed"), null);

        // At least one change is needed, and only the known completion values reach the query.
        if (!StringUtils.hasText(trackingCode) || (!delivered && Objects.isNull(completed))
                || (Objects.nonNull(completed) && !COMPLETION_VALUES.contains(completed.toLowerCase(Locale.ROOT)))) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }

        // The update uses the ids of every order under the code, not just the first one.
        List<Integer> ids = jobOrderTrackingRepository.trackOrder(trackingCode.trim(), true).stream()
                .map(GsmLogs::getId)
                .toList();
        if (ids.isEmpty()) {
            throw new BadRequestException(bundle.getString("No_data"));
        }
        Integer updated = jobOrderTrackingRepository.updateOrder(ids, delivered,
                Objects.isNull(completed) ? null : completed.toLowerCase(Locale.ROOT));
        // Logs how many rows the repository reports as updated.
        getLogger().info("{} job orders updated for tracking code {}", updated, trackingCode);
        return bundle.getString("operation_successfully");
    }

    /**
     * Records the status the browser extension reports ("tracking_code", "status": delivered,
     * partial or completed, "date_time") on the orders the current user sent under the code.
     */
    public void updateOrderForCromeExtension(Map<String, Object> body) throws BadRequestException {
        ResourceBundle bundle = getBundle();
        // A missing status becomes an empty text, which fails the list check.
        String status = Objects.toString(body.get("status"), "");
        if (!StringUtils.hasText(Objects.toString(body.get("tracking_code"), null))
                || !EXTENSION_STATUSES.contains(status.toLowerCase(Locale.ROOT))
                || !StringUtils.hasText(Objects.toString(body.get("date_time"), null))) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        jobOrderTrackingRepository.updateOrderForCromeExtension(body);
    }

    /**
     * 0: completed or unknown, 1: not delivered yet, 2: delivered but not completed.
     */
    public String getOrderStatus(String trackingCode) throws BadRequestException {
        // A blank code is rejected; otherwise the trimmed code goes to the repository.
        if (!StringUtils.hasText(trackingCode)) {
            throw new BadRequestException(getBundle().getString("Invalid_Request"));
        }
        return jobOrderTrackingRepository.getOrderStatus(trackingCode.trim());
    }

    private static ResourceBundle getBundle() {
        return ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
    }

    /**
     * Constructor injection; the only place the repository field is set.
     */
    public JobOrderTrackingService(final JobOrderTrackingRepository jobOrderTrackingRepository) {
        this.jobOrderTrackingRepository = jobOrderTrackingRepository;
    }
}

/*
 * Serves three mobile device requests, each checked against the device's own extension. The
 * extension comes from the device's number with +90 removed and must equal the extension in the
 * bearer value. The callback list reads the header from the servlet request, while token saving
 * and keepalive read the token held in ContextManager. Before the callback list is read, a person
 * aggregation may run. It is guarded by a single in-process lock, so concurrent requests on this
 * instance wait for it or answer busy.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.evberex.communicationsuite.models.mobiles.CDR;
import com.evberex.communicationsuite.models.mobiles.MobileCDRSenderResponse;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.models.mobiles.MobileSaveTokenRequest;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRSenderRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileCDRSenderService;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileSecuredService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Mobile endpoints behind MobileSecured: the waiting-for-callback list of the device's number, the
 * device token and the keepalive. The device may only act on its own number: the number it sends
 * must be the extension of its bearer header (both without the +90 country code), otherwise the
 * answer is 403.
 */
@Service
public class MobileCDRSenderService implements IMobileCDRSenderService, LoggerSupport {

    /**
     * BatchRun of the person based waiting-for-callback aggregation (CDR_BAT_W4CB_SP), and the
     * unit type of its control time.
     */
    private static final int PERSON_UNIT_TYPE = 1;

    /**
     * The prefix is removed from numbers to get extensions. getCDR gets it back in front of the
     * extension.
     */
    private static final String COUNTRY_CODE = "+90";

    /**
     * Both collaborators are set only by the constructor.
     */
    private IMobileCDRSenderRepository mobileCDRSenderRepository;
    private IMobileSecuredService mobileSecuredService;

    /**
     * One aggregation at a time; a request that cannot get it within AggregateWaitingTime seconds
     * answers busy.
     */
    private final ReentrantLock aggregationLock = new ReentrantLock();

    /**
     * Returns the calls waiting for a callback from the device's number. Unless the callback
     * engine aggregates for persons, the person aggregation is run first when the last one is
     * older than MinCBERunTimeout seconds.
     */
    @Override
    public MobileCDRSenderResponse getCDRForNumber(HttpServletRequest httpServletRequest, String lang) {
        // The lang argument is treated as the device's number and reduced to its extension.
        String extension = toExtension(lang);
        String authorizedExtension = authorizedExtension(httpServletRequest.getHeader("Authorization"));
        // authorizedExtension returns null for a missing or non-bearer header, and null never
        // equals a non-blank extension, so both cases answer 403.
        if (StringUtils.isBlank(extension) || !extension.equals(authorizedExtension)) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.FORBIDDEN).build();
        }

        // When the repository reports that aggregation works for persons, the short-circuit skips
        // aggregateIfDue entirely. A false result from aggregateIfDue means the lock could not be
        // taken, and the busy answer still carries status 200 with an empty call list.
        if (!mobileCDRSenderRepository.doesAggregateWorksForPerson() && !aggregateIfDue()) {
            return MobileCDRSenderResponse.builder()
                    .result(false)
                    .busy(true)
                    .calls(Collections.emptyList())
                    .status(HttpStatus.OK)
                    .build();
        }

        // getCDR drops the first three characters ("+90") before matching the extension.
        List<CDR> calls = mobileCDRSenderRepository.getCDR(COUNTRY_CODE + extension);
        // This is reached only after the ownership check and, when needed, after the aggregation
        // has run or been found not due.
        return MobileCDRSenderResponse.builder()
                .result(true)
                .busy(false)
                .calls(calls)
                .status(HttpStatus.OK)
                .build();
    }

    /**
     * Stores the device token of the extension. The extension must be known and hold an active
     * MobileToken row; the cached token of the extension is refreshed afterwards.
     */
    @Override
    public MobileCDRSenderResponse saveToken(MobileSaveTokenRequest mobileSaveTokenRequest) {
        // A missing request, token or extension answers 400 before any lookup.
        if (Objects.isNull(mobileSaveTokenRequest) || StringUtils.isBlank(mobileSaveTokenRequest.getToken())
                || StringUtils.isBlank(mobileSaveTokenRequest.getExtension())) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.BAD_REQUEST).build();
        }
        // The extension cannot be null here because a blank one was rejected above.
        String extension = toExtension(mobileSaveTokenRequest.getExtension());
        // The comparison uses the token from the request context, not the header. A context token
        // without the Bearer prefix yields null and answers 403.
        if (!extension.equals(authorizedExtension(ContextManager.get().getToken()))) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.FORBIDDEN).build();
        }
        // An extension without a recorded user answers 404 before anything is written.
        if (!mobileCDRSenderRepository.checkUserExtensionIsRecorded(extension)) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.NOT_FOUND).build();
        }
        // The token is stored trimmed. A false result, where no row was updated, is answered with
        // 404.
        boolean saved = mobileCDRSenderRepository.saveToken(extension, mobileSaveTokenRequest.getToken().trim());
        // The cache entry is evicted even when the save failed, so the next token check reads the
        // database.
        mobileSecuredService.deleteUserTokenCache(extension);
        return MobileCDRSenderResponse.builder()
                .result(saved)
                .status(saved ? HttpStatus.OK : HttpStatus.NOT_FOUND)
                .build();
    }

    /**
     * Records the device state (battery, ring level, version, flags) and the last seen time, and
     * answers with the keepalive period the device should use.
     */
    @Override
    public MobileCDRSenderResponse keepalive(MobileKeepAliveRequest request) {
        // Only the phone number is required. The device state fields are passed to the repository
        // as they come.
        if (Objects.isNull(request) || StringUtils.isBlank(request.getPhoneNumber())) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.BAD_REQUEST).build();
        }
        String extension = toExtension(request.getPhoneNumber());
        if (!extension.equals(authorizedExtension(ContextManager.get().getToken()))) {
            return MobileCDRSenderResponse.builder().result(false).status(HttpStatus.FORBIDDEN).build();
        }
        // The last-seen time is written before the period is read, so a failing period lookup
        // still leaves the visit recorded.
        mobileCDRSenderRepository.updateUserLastSeenTime(extension, request);

        Map<String, String> keepAlive = new HashMap<>();
        // The period is sent under the key keep_alive_period inside a one-element settings list.
        keepAlive.put("keep_alive_period", mobileCDRSenderRepository.getKeepAlivePeriod());
        return MobileCDRSenderResponse.builder()
                .result(true)
                .settings(Collections.singletonList(keepAlive))
                .status(HttpStatus.OK)
                .build();
    }

    /**
     * Runs the person aggregation when it is due. False when another request holds the
     * aggregation longer than AggregateWaitingTime seconds.
     */
    private boolean aggregateIfDue() {
        // The waiting time is read on every call, so a change to it takes effect without a
        // restart. A null value falls back to 5 seconds.
        Integer waitingTime = mobileCDRSenderRepository.getAggregateWaitingTime();
        try {
            // For example, a waiting time of 10 lets this request wait up to ten seconds for a
            // running aggregation before it answers busy.
            if (!aggregationLock.tryLock(Objects.isNull(waitingTime) ? 5 : waitingTime, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the request is treated like one that timed out.
            Thread.currentThread().interrupt();
            return false;
        }
        try {
            // A null result counts as not due. The method then returns true without aggregating.
            if (Boolean.TRUE.equals(mobileCDRSenderRepository.checkPersonalContactReportCallTime())) {
                // The control time is moved first, so requests on other servers do not start the
                // same aggregation.
                mobileCDRSenderRepository.updateLastControlTimes(PERSON_UNIT_TYPE, false);
                mobileCDRSenderRepository.aggregateFunction(PERSON_UNIT_TYPE);
            }
            // True means the callback list may be read, whether or not an aggregation ran.
            return true;
        } finally {
            // The unlock is reached only on paths where tryLock succeeded, so it never releases a
            // lock this thread does not hold.
            aggregationLock.unlock();
        }
    }

    /**
     * The extension in a bearer header, read as MobileSecureAspect reads it.
     */
    private static String authorizedExtension(String authorizationHeader) {
        // The prefix must include the trailing space. A header such as "Bearer" alone or "Basic x"
        // gives null.
        if (StringUtils.isBlank(authorizationHeader) || !authorizationHeader.startsWith("Bearer ")) {
            return null;
        }
        // For example, "Bearer +905321234567" becomes " +905321234567" after the substring, then
        // "5321234567" once +90 is removed and the result is trimmed.
        return authorizationHeader.substring("Bearer".length()).replace(COUNTRY_CODE, "").trim();
    }

    /**
     * "+905321234567" and "5321234567" both give "5321234567".
     */
    private static String toExtension(String number) {
        // Null passes through unchanged. Every occurrence of +90 is removed, not only a leading
        // one.
        return Objects.isNull(number) ? null : number.replace(COUNTRY_CODE, "").trim();
    }

    /**
     * The constructor takes both dependencies so that Spring injects them when it creates the
     * service.
     */
    public MobileCDRSenderService(final IMobileCDRSenderRepository mobileCDRSenderRepository,
                                  final IMobileSecuredService mobileSecuredService) {
        this.mobileCDRSenderRepository = mobileCDRSenderRepository;
        this.mobileSecuredService = mobileSecuredService;
    }
}

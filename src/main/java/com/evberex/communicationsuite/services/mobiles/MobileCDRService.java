/*
 * Prepares an incoming mobile call record through two independent steps. One fills the record's
 * caller and dialed organisation lists by looking up the device's own extension and the dialed
 * number. The other optionally posts the same record to a second service named in a property.
 * Neither step depends on the other's result. A failed forward never stops local processing.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.evberex.communicationsuite.models.mobiles.Call;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileCDRService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Prepares a call record sent by a mobile device (MobileCDRController) before it is processed.
 */
@Service
public class MobileCDRService implements IMobileCDRService, LoggerSupport {

    /**
     * Property holding the address of another service that also receives the mobile call records.
     * Absent or empty: records are not forwarded.
     */
    private static final String FORWARD_URL_KEY = "MobileCDRForwardUrl";

    /**
     * All three collaborators are set only by the constructor.
     */
    private RestTemplate restTemplate;
    private IMobileCDRRepository mobileCDRRepository;
    private IPropertiesRepository propertiesRepository;

    /**
     * The caller organisations belong to the device's own extension (its bearer header, as
     * MobileSecureAspect reads it); the dialed organisations to the dialed number. Each list is
     * empty when the number is no active mobile extension.
     */
    @Override
    public void setOrganizationLists(Call call, HttpServletRequest httpServletRequest) {
        String authorization = httpServletRequest.getHeader("Authorization");
        // A blank header gives no extension. Otherwise the first six characters are dropped, +90
        // is removed and the rest is trimmed, so "Bearer +905321234567" gives "5321234567".
        String extension = StringUtils.isBlank(authorization) ? null
                : authorization.substring("Bearer".length()).replace("+90", "").trim();

        // A blank extension gets an empty list without a repository call.
        call.setCallerOrganisations(StringUtils.isBlank(extension) ? new ArrayList<>()
                : mobileCDRRepository.getMobileCallOrganization(extension));
        // The dialed number is looked up as sent, without removing +90.
        call.setDialedOrganisations(StringUtils.isBlank(call.getDialedNumber()) ? new ArrayList<>()
                : mobileCDRRepository.getMobileCallOrganization(call.getDialedNumber()));
    }

    /**
     * Sends the record unchanged, with the device's Authorization and Token headers, to the
     * address in the MobileCDRForwardUrl property when one is set. A failed forward is logged and
     * does not stop the local processing.
     */
    @Override
    public void forwardCdrIfNeeded(HttpServletRequest request, Call call) {
        // The property is read on every call, so setting or clearing it takes effect at once.
        Properties forwardUrl = propertiesRepository.findByKey(FORWARD_URL_KEY);
        if (Objects.isNull(forwardUrl) || StringUtils.isBlank(forwardUrl.getValue())) {
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The headers are copied only when the device sent them, so the forwarded request carries
        // no empty headers.
        if (Objects.nonNull(request.getHeader("Authorization"))) {
            headers.set("Authorization", request.getHeader("Authorization"));
        }
        if (Objects.nonNull(request.getHeader("Token"))) {
            headers.set("Token", request.getHeader("Token"));
        }
        try {
            // The post is synchronous, so the device's request waits for the other service. The
            // response body is read as a String and discarded.
            restTemplate.postForEntity(forwardUrl.getValue(), new HttpEntity<>(call, headers), String.class);
        } catch (RestClientException e) {
            // Only RestClientException is caught. The warning names the target address, and the
            // call continues normally.
            getLogger().warn("[MobileCDRService] Call record could not be forwarded to " + forwardUrl.getValue(), e);
        }
    }

    /**
     * The constructor takes all dependencies so that Spring injects them when it creates the
     * service.
     */
    public MobileCDRService(final RestTemplate restTemplate,
                            final IMobileCDRRepository mobileCDRRepository,
                            final IPropertiesRepository propertiesRepository) {
        this.restTemplate = restTemplate;
        this.mobileCDRRepository = mobileCDRRepository;
        this.propertiesRepository = propertiesRepository;
    }
}

/*
 * Resolves a hunt group to the PBX line groups that hold its members, then adds or removes member
 * extensions there through AXL SOAP calls. Each public method first checks the connection data.
 * getLineGroupNames then reads the hunt's active pilot extension from the database and follows it
 * through two AXL requests (getHuntPilot, then getHuntList) to the line group names, and the
 * change itself is sent as updateLineGroup. All requests go through post, which uses one pooled
 * HTTP client and wraps status and body in AxlResponse, whose texts helper reads reply elements by
 * local name.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.HuntMember;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PreDestroy;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adds hunt members to and removes them from their hunt group on Cisco Unified Communications
 * Manager through its AXL SOAP API. A hunt group here is a user whose active extension is the
 * hunt pilot; on CUCM the pilot points to a hunt list, whose line groups hold the member
 * directory numbers. The PBX address, AXL user, password and AXL version come from the PBX
 * definition (ConnectionProperties).
 *
 * <p>A call that CUCM refuses (a SOAP fault, any status other than 200) returns false. Missing
 * connection data, an unknown hunt pilot or an unreachable CUCM throw
 * UnprocessableEntityException.</p>
 */
@Component
public class CUCMUtility implements LoggerSupport {

    /**
     * Limit for opening the TCP connection to the PBX.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    /**
     * Longest wait for data while reading a reply; longer than the connect limit because the PBX
     * may take time to answer a database-backed request.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 30_000;

    /**
     * Takes one active row (STATUS = 1) of the hunt's user, the first in EXTENSION order, so a
     * hunt with several active extensions always resolves to the same pilot.
     */
    private static final String PILOT_QUERY =
            "SELECT TOP 1 EXTENSION FROM Userextension WHERE USERID = :huntId AND STATUS = 1 ORDER BY EXTENSION";

    private final NamedParameterJdbcTemplate jdbcTemplateNamed;

    private final XMLBuilder xmlBuilder;

    /**
     * AXL endpoint; "{address}" is replaced with the PBX address of the definition.
     */
    @Value("${cucm.axl.url:https://{address}:8443/axl/}")
    private String axlUrlTemplate;

    /**
     * One client is shared by every request for the bean's lifetime and closed in close().
     * useSystemProperties makes it honour the JVM's proxy and TLS system properties.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .useSystemProperties()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                    .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                    .build())
            .build();

    public CUCMUtility(final NamedParameterJdbcTemplate jdbcTemplateNamed, final XMLBuilder xmlBuilder) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.xmlBuilder = xmlBuilder;
    }

    /**
     * Adds one member, or with asList true all of huntMembers (which must share one hunt id) in
     * one request. Members are appended to the first line group of the hunt list, after its last
     * line selection order.
     */
    public Boolean addToHuntList(final ConnectionProperties connectionProperties, final HuntMember huntMember,
                                 final List<HuntMember> huntMembers, final boolean asList) throws UnprocessableEntityException {
        checkConnectionProperties(connectionProperties);
        // In list mode a null or empty list gives null, and in single mode a null huntMember does;
        // both end in the exception below. In list mode only the first member's hunt id is used to
        // find the line group.
        final HuntMember first = asList ? (Objects.isNull(huntMembers) || huntMembers.isEmpty() ? null : huntMembers.get(0)) : huntMember;
        if (Objects.isNull(first)) {
            throw new UnprocessableEntityException("No hunt member given.");
        }

        final List<String> lineGroups = getLineGroupNames(connectionProperties, first.getHuntId());
        // getLineGroupNames never returns an empty list, so get(0) cannot fail; new members only
        // ever go into the first line group.
        final String lineGroup = lineGroups.get(0);
        // This takes one extra AXL read of the group, done before the update is built so the new
        // members start after the existing order numbers.
        final int selectionOrder = getNextLineSelectionOrder(connectionProperties, lineGroup);

        final String xml = asList
                ? xmlBuilder.getAddToLineGroupXML(huntMembers, connectionProperties.getVersion(), lineGroup, selectionOrder)
                : xmlBuilder.getAddToLineGroupXML(huntMember.getExtension(), connectionProperties.getVersion(), lineGroup, selectionOrder);
        // A refused update comes back as a response with a status other than 200 and makes this
        // method return false. Only an unreachable PBX throws here.
        final AxlResponse response = post(connectionProperties, "updateLineGroup", xml);
        if (!response.isOk()) {
            getLogger().warn("[CUCMUtility] Adding to line group {} failed: {}", lineGroup, response.fault());
        }
        return response.isOk();
    }

    /**
     * Removes the member's extension from the line groups of its hunt list. True when at least
     * one line group accepted the removal.
     */
    public Boolean removeFromHuntList(final ConnectionProperties connectionProperties, final HuntMember huntMember)
            throws UnprocessableEntityException {
        checkConnectionProperties(connectionProperties);
        boolean removed = false;
        // Failing to resolve the line groups throws and does not return false. Every line group is
        // tried, so one refusal does not stop the others.
        for (String lineGroup : getLineGroupNames(connectionProperties, huntMember.getHuntId())) {
            final AxlResponse response = post(connectionProperties, "updateLineGroup",
                    xmlBuilder.getRemoveFromLineGroupXML(huntMember.getExtension(), connectionProperties.getVersion(), lineGroup));
            if (response.isOk()) {
                removed = true;
            } else {
                getLogger().debug("[CUCMUtility] Line group {} did not remove {}: {}", lineGroup, huntMember.getExtension(), response.fault());
            }
        }
        return removed;
    }

    /**
     * Removes many members at once, one request per line group of each hunt. A hunt whose
     * removal fails is logged and the others still run.
     */
    public void removeFromCiscoAsList(final ConnectionProperties connectionProperties, final List<HuntMember> huntMembers)
            throws UnprocessableEntityException {
        checkConnectionProperties(connectionProperties);
        // An empty list returns before any database or AXL call; the connection data is still
        // checked first.
        if (Objects.isNull(huntMembers) || huntMembers.isEmpty()) {
            return;
        }
        final Map<Long, List<HuntMember>> byHunt = new LinkedHashMap<>();
        // Groups members by hunt id, keeping the order in which each hunt first appears, so every
        // hunt's line groups are resolved only once. For example, hunt ids 7, 3, 7 give 7 with two
        // members, then 3 with one.
        huntMembers.forEach(member -> byHunt.computeIfAbsent(member.getHuntId(), id -> new ArrayList<>()).add(member));

        for (Map.Entry<Long, List<HuntMember>> hunt : byHunt.entrySet()) {
            // This catch also covers an unreachable PBX, since post throws the same exception
            // type, so the remaining hunts are still attempted. Other runtime exceptions end the
            // whole loop.
            try {
                for (String lineGroup : getLineGroupNames(connectionProperties, hunt.getKey())) {
                    final AxlResponse response = post(connectionProperties, "updateLineGroup",
                            xmlBuilder.getRemoveFromLineGroupXMLAsList(hunt.getValue(), connectionProperties.getVersion(), lineGroup));
                    if (!response.isOk()) {
                        getLogger().warn("[CUCMUtility] Removing members from line group {} failed: {}", lineGroup, response.fault());
                    }
                }
            } catch (UnprocessableEntityException exception) {
                getLogger().warn("[CUCMUtility] Members of hunt {} could not be removed: {}", hunt.getKey(), exception.getMessage());
            }
        }
    }

    private void checkConnectionProperties(final ConnectionProperties connectionProperties) throws UnprocessableEntityException {
        // isAnyBlank rejects null, empty and whitespace-only values alike.
        if (Objects.isNull(connectionProperties)
                || StringUtils.isAnyBlank(connectionProperties.getAddress(), connectionProperties.getUsername(),
                connectionProperties.getPassword(), connectionProperties.getVersion())) {
            throw new UnprocessableEntityException("PBX address, AXL user, password and version are required.");
        }
    }

    /**
     * Hunt pilot (the hunt's active extension) -> hunt list -> its line groups, in hunt list
     * order. Never empty.
     */
    private List<String> getLineGroupNames(final ConnectionProperties connectionProperties, final Long huntId)
            throws UnprocessableEntityException {
        final MapSqlParameterSource params = new MapSqlParameterSource("huntId", huntId);
        final List<String> pilots = jdbcTemplateNamed.queryForList(PILOT_QUERY, params, String.class);
        // An active row whose extension is blank is treated the same as no row.
        if (pilots.isEmpty() || StringUtils.isBlank(pilots.get(0))) {
            throw new UnprocessableEntityException("Hunt " + huntId + " has no active pilot extension.");
        }
        final String version = connectionProperties.getVersion();

        // The extension is trimmed before it is sent as the pilot pattern.
        final AxlResponse pilot = post(connectionProperties, "getHuntPilot",
                xmlBuilder.getHuntListNameWithHuntPilotPatternXML(pilots.get(0).trim(), version));
        // A refused request is treated as "no hunt list", and its fault text goes into the
        // exception message. Only the first huntListName element of the reply is used.
        final List<String> huntLists = pilot.isOk() ? pilot.texts("huntListName") : List.of();
        if (huntLists.isEmpty() || StringUtils.isBlank(huntLists.get(0))) {
            throw new UnprocessableEntityException("No hunt list found for hunt pilot " + pilots.get(0) + ": " + pilot.fault());
        }

        final AxlResponse huntList = post(connectionProperties, "getHuntList",
                xmlBuilder.getLineGroupNameWithHuntListNameXML(huntLists.get(0), version));
        final List<String> lineGroups = new ArrayList<>();
        if (huntList.isOk()) {
            // Blank names are dropped. Elements are matched by local name anywhere in the reply,
            // in document order, which sets the order of the returned line groups.
            huntList.texts("lineGroupName").stream().filter(StringUtils::isNotBlank).forEach(lineGroups::add);
        }
        if (lineGroups.isEmpty()) {
            throw new UnprocessableEntityException("Hunt list " + huntLists.get(0) + " has no line group: " + huntList.fault());
        }
        return lineGroups;
    }

    /**
     * One past the highest line selection order in the line group, or 1 for an empty group.
     */
    private int getNextLineSelectionOrder(final ConnectionProperties connectionProperties, final String lineGroup)
            throws UnprocessableEntityException {
        final AxlResponse response = post(connectionProperties, "getLineGroup",
                xmlBuilder.getLineGroupMemberListSizeXML(connectionProperties.getVersion(), lineGroup));
        if (!response.isOk()) {
            throw new UnprocessableEntityException("Line group " + lineGroup + " could not be read: " + response.fault());
        }
        // Starting at 0 makes an empty group, or one whose orders are all unreadable, yield 1.
        int max = 0;
        for (String order : response.texts("lineSelectionOrder")) {
            try {
                // For example, orders "1", "2" and " 5 " give a max of 5, and the method returns
                // 6. Values that are not numbers are skipped.
                max = Math.max(max, Integer.parseInt(order.trim()));
            } catch (NumberFormatException ignore) {
                // an empty order element counts as no order
            }
        }
        return max + 1;
    }

    private AxlResponse post(final ConnectionProperties connectionProperties, final String operation, final String xml)
            throws UnprocessableEntityException {
        final String url = axlUrlTemplate.replace("{address}", connectionProperties.getAddress().trim());
        final HttpPost post = new HttpPost(url);
        final String credentials = connectionProperties.getUsername() + ":" + connectionProperties.getPassword();
        // Basic authentication: the UTF-8 bytes of "user:password", Base64 encoded.
        post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // The quoted SOAPAction names the AXL version and operation, for example "CUCM:DB ver=X
        // getLineGroup" for version X.
        post.setHeader("SOAPAction", "\"CUCM:DB ver=" + connectionProperties.getVersion() + " " + operation + "\"");
        post.setEntity(new StringEntity(xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));

        getLogger().debug("[CUCMUtility] AXL {} on {}", operation, url);
        // Try-with-resources closes the response after the body has been read in full, which
        // returns the connection to the client's pool. Replies with any HTTP status are returned;
        // only transport errors become exceptions.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // A reply without an entity gets an empty body, which AxlResponse parses as having no
            // elements.
            final String body = Objects.isNull(response.getEntity()) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new AxlResponse(response.getStatusLine().getStatusCode(), body);
        } catch (IOException | IllegalArgumentException exception) {
            getLogger().error("[CUCMUtility] AXL {} on {} failed.", operation, url, exception);
            // Turning transport failures into UnprocessableEntityException gives callers the
            // single checked exception type the public methods declare.
            throw new UnprocessableEntityException("CUCM could not be reached: " + exception.getMessage());
        }
    }

    /**
     * Spring runs this when the context shuts down; any request made after that fails in post.
     */
    @PreDestroy
    public void close() {
        try {
            httpClient.close();
        } catch (IOException exception) {
            getLogger().warn("Could not close the HTTP client.", exception);
        }
    }

    /**
     * Status and body of one AXL call.
     */
    private static final class AxlResponse {
        /**
         * HTTP status code of the reply; only 200 counts as success.
         */
        private final int status;
        /**
         * Raw reply text. It is parsed again on every texts or fault call, not kept as a document.
         */
        private final String body;

        private AxlResponse(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        private boolean isOk() {
            return status == 200;
        }

        /**
         * Texts of all elements with this local name, in document order. A body that is not XML
         * gives an empty list.
         */
        private List<String> texts(final String localName) {
            final List<String> texts = new ArrayList<>();
            final Document document = parse(body);
            if (Objects.isNull(document)) {
                return texts;
            }
            // The "*" namespace wildcard matches elements whatever prefix the SOAP reply uses.
            // This needs the namespace-aware parser set up in parse.
            final NodeList nodes = document.getElementsByTagNameNS("*", localName);
            for (int i = 0; i < nodes.getLength(); i++) {
                texts.add(nodes.item(i).getTextContent());
            }
            return texts;
        }

        /**
         * The SOAP fault text, or the HTTP status when there is none.
         */
        private String fault() {
            final List<String> faults = texts("faultstring");
            // With no faultstring element, for example an empty 401 reply, the message becomes
            // "HTTP 401".
            return faults.isEmpty() ? "HTTP " + status : faults.get(0);
        }

        private static Document parse(final String xml) {
            // A blank body skips the parser; texts treats the resulting null as a reply with no
            // elements.
            if (StringUtils.isBlank(xml)) {
                return null;
            }
            try {
                // A new factory is built for each parse, so no parser state is shared between
                // calls.
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Any reply that contains a DOCTYPE declaration fails to parse and yields null,
                // like other non-XML bodies.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            } catch (ParserConfigurationException | SAXException | IOException exception) {
                // Parse errors are swallowed, so a malformed reply reads as empty, and fault falls
                // back to the HTTP status.
                return null;
            }
        }
    }
}

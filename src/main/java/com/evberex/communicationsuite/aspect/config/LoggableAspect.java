/*
 * Records one access-log entry for each HTTP request after the request has been handled, reading
 * the cached request and response bodies to do so. The filter runs the rest of the chain first. It
 * then works out the page id, the URL parameters, the caller and that caller's permission. Next it
 * decides from the log level and the request shape whether the request should be logged at all. If
 * so, it builds a ReportLogs row and passes it to the report-logs service. The helper methods
 * resolve callers for travel forms, rename phonebook pages, pick report titles, wrap non-object
 * responses and turn form bodies into JSON for that single request pass.
 */
package com.evberex.communicationsuite.aspect.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.LinkConfirmationEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.JWTUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.encryption.IPDecode;
import com.evberex.communicationsuite.utilities.helpers.FileHelper;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.annotation.Aspect;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Works as a servlet filter through OncePerRequestFilter, so it runs once per request, and Spring
 * registers it as a component.
 */
@Aspect
@Component
public class LoggableAspect extends OncePerRequestFilter implements LoggerSupport {

    /**
     * All collaborators are set once through the constructor and are shared, read-only, by every
     * request the filter handles.
     */
    private MiscService miscService;
    private ObjectMapper objectMapper;
    private IUserService userProfileService;
    private IReportLogsService reportLogsService;
    private IPermissionsService permissionsService;
    private IUsersRepository usersRepository;
    private ILinkConfirmationRepository linkConfirmationRepository;
    private Environment environment;
    private IFavouriteReportService favouriteReportService;

    @Override
    protected void doFilterInternal(HttpServletRequest httpRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws ServletException, IOException {
        // Taken before the chain runs, so the logged duration includes the handler's own time.
        Long start = System.currentTimeMillis();

        // The caching wrappers let the body be read here after the handler has consumed the
        // request stream and written the response.
        ContentCachingRequestWrapper requestWrapper      = new ContentCachingRequestWrapper(httpRequest);
        ContentCachingResponseWrapper responseWrapper    = new ContentCachingResponseWrapper(httpServletResponse);

        // The handler runs first, so the path-variable attribute, the response status and the
        // response body are all available to the logging below.
        filterChain.doFilter(requestWrapper, responseWrapper);
        try {

            String pathParam     = "";
            String ipAddress     = "";
            String queryParam    = "";
            boolean isClient     = false;

            String propertiesFile = "";
            String[] activeProfiles = environment.getActiveProfiles();
            // Only the first active profile is checked; a test profile reads the test properties
            // file, and every other case reads application.properties under the working directory.
            if(activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test")){
                propertiesFile = "/src/test/resources/application-test.properties";
            }else{
                propertiesFile = "/application.properties";
            }

            final Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);
            final ResourceBundle options = FileHelper.getResourceFile(path);

            /*
             * TRACE -> also logs get requests, mobile requests and check_pbx_connection requests
             * */
            final String logLevel = options.getString("log.level");

            // For option request just ignore it.
            if(httpRequest.getMethod().equalsIgnoreCase("OPTIONS")){
                // Returning here still runs the finally block, so the client gets the buffered
                // response body even though nothing is logged.
                return;
            }

            String pageId = miscService.getPageId(httpRequest);

            // Spring MVC stores the matched URI template variables under this attribute; it is
            // null when no template variables matched.
            Map<String, String> pathVariables                  = (Map<String, String>) httpRequest.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

            if (Objects.nonNull(pathVariables) && !pathVariables.isEmpty()) {
                StringBuilder params   = new StringBuilder();
                // For example, {id=5, type=a} builds "id=5&type=a&", and the next line trims the
                // trailing "&" to give "id=5&type=a".
                pathVariables.forEach((k, v) -> params.append(k).append("=").append(v).append("&"));
                params.setLength(params.length() -1);
                pathParam = params.toString();
            }

            queryParam = Objects.nonNull(httpRequest.getQueryString()) ? httpRequest.getQueryString() : "";
            //add query params in get method
            //save job_id, import_type, match_id, type and source_id as query parameters for auto update report logs
            if (httpRequest.getServletPath().substring(1).replace("/", ".").equals("auto-update.import.control")) {
                pathParam = "?job_id=" + httpRequest.getParameter("job_id") +
                        "&import_type=" + httpRequest.getParameter("import_type") +
                        "&match_id=" + httpRequest.getParameter("match_id") +
                        "&type=" + httpRequest.getParameter("type") +
                        "&source_id=" + httpRequest.getParameter("source_id");
            } else {
                // Path variables and the query string are joined with "?", so "id=5" and "x=1"
                // give "id=5?x=1", while an empty query leaves just "id=5".
                pathParam = (!StringUtils.isEmpty(pathParam) ? pathParam : "")
                        .concat(StringUtils.isEmpty(queryParam) ? "" : "?")
                        .concat(queryParam);
            }

            // The client_id header is decoded into the logged IP address; when the header is
            // absent the address is empty.
            if(Objects.nonNull(httpRequest.getHeader("client_id")))
                ipAddress = IPDecode.decode(httpRequest.getHeader("client_id"));
            else
                ipAddress = "";

            HttpStatus responseStatus  = HttpStatus.valueOf(responseWrapper.getStatusCode());
            // The body must be read before copyBodyToResponse, because copying hands the cached
            // content to the real response and clears the wrapper's cache.
            String responseBody        = IOUtils.toString(responseWrapper.getContentInputStream(), StandardCharsets.UTF_8);
            responseWrapper.copyBodyToResponse();

            User user          = new User();
            boolean isApiRequest = false;

            //check if client pbx log request: username or pbx_name header, except for login
            if((Objects.nonNull(httpRequest.getHeader("username")) || Objects.nonNull(httpRequest.getHeader("pbx_name"))) && !pageId.equals("user.login")){
                isClient     = true;
                isApiRequest = true;
            }
            else if(httpRequest.getHeader("Authorization") != null && httpRequest.getHeader("Authorization").contains("<control-center-api-key>") && pageId.contains("leaves")){
                isApiRequest = true;
            }

            if(!isClient){
                //logı atarken reset ve forgot password işlemlerinde user bilgisi null atıyor
                if(pageId.equals("user.forgot-password") || pageId.equals("user.reset-password")){
                    // Forgot-password and reset-password requests have no signed-in user, so a
                    // zeroed user is logged.
                    user.setUserId(0);
                    user.setCompanyId(0);
                    user.setSiteId(0);
                    user.setDepartmentId(0);
                    user.setUserName("");
                }else{

                    String authorizationHeader = httpRequest.getHeader("Authorization");

                    if(StringUtils.startsWith(authorizationHeader, "service_uuid")){

                        // With a service_uuid authorization, the "user" header carries the user id
                        // passed to the lookup.
                        String token = httpRequest.getHeader("user");
                        user = userProfileService.getUserInfoByUserId(token);

                    }   else if(StringUtils.startsWith(authorizationHeader, "Bearer ") && authorizationHeader.length() < 21){

                        String extension = authorizationHeader.substring("Bearer".length()).replace("+90", "").trim();
                        user             = userProfileService.getUserInfoByExtension(extension);

                    } else if (pageId.equals("form.travels")){
                        //update for insert user after travel finished.
                        user = resolveUserForTravels(httpRequest, requestWrapper);
                    } else if (pageId.equals("webhooks.gmail")){
                        //gmail webhook çalıştığında user bilgisi gelmiyor
                        //usera resetliyordu
                        return;
                    }
                    else {

                        String userName;
                        if (pageId.equals("user.login")){
                            // At login there is no token yet, so the username is read from the
                            // JSON request body.
                            userName = new JSONObject(new String(requestWrapper.getContentAsByteArray())).getString("username");

                        } else if (httpRequest.getHeader("Authorization").startsWith("Bearer ")) {
                            userName  = JWTUtil.decodeJW(authorizationHeader).get("username").toString();

                        } else {
                            // Any other Authorization value is treated as a company API key, and
                            // the request is logged as that company's " Admin" user with the API
                            // flag set.
                            String companyName = userProfileService.getCompanyByAPI(httpRequest.getHeader("Authorization"));
                            userName           = companyName.concat(" Admin");
                            isApiRequest       = true;
                        }

                        try {
                            user  = userProfileService.getUserInfoByUsername(userName);

                            // An unknown user is kept as a zero-id placeholder only during login;
                            // otherwise the NullPointerException jumps to the matching catch
                            // below, which ends the method without logging.
                            if(user == null){
                                if(pageId.equals("user.login")){
                                    user = new User();
                                    user.setUserId(0);
                                    user.setCompanyId(0);
                                    user.setSiteId(0);
                                    user.setDepartmentId(0);
                                    user.setUserName(userName);
                                }else{
                                    throw new NullPointerException();
                                }
                            }

                        } catch (EmptyResultDataAccessException emptyResultDataAccessException) {

                            // The plain Exception lands in the general catch, which prints the
                            // trace and logs a failure message; a login instead falls back to the
                            // record looked up by id "0".
                            if(!pageId.equals("user.login")){
                                throw new Exception();
                            }else{
                                user = userProfileService.getUserInfoByUserId("0");
                            }
                        }

                    }
                }
            }

            Map<String, String[]> map    = httpRequest.getParameterMap();
            String json;
            //add timestamp column for report logs
            long timestamp = 0;
            if(map != null && !map.isEmpty()) {
                // Jackson writes the parameter map with arrays as values, so a=1 becomes
                // {"a":["1"]}.
                json = objectMapper.writeValueAsString(map);
                if(map.containsKey("timestamp")){
                    try {
                        // Only the first "timestamp" value is used; a value that does not parse
                        // leaves it at 0, and the log then uses the current time.
                        timestamp = Long.parseLong(map.get("timestamp")[0]);
                    }catch (Exception e){
                        this.getLogger().warn("Invalid timestamp received for {}. Setting default timestamp.", pageId);
                    }
                }
            } else{
                // With no parameters, the raw body is decoded with the request's declared
                // character encoding, then URL-decoded, then converted to JSON.
                String body = new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
                String decodedBody = URLDecoder.decode(body, StandardCharsets.UTF_8);
                json = convertToJSON(decodedBody);
            }

            //küpürlü raporlarda page id olmadığı için sıkıntı oluyordu
            String permissionPageId;
            // Edit-comparison pages and travel forms are checked against a shared report page id
            // rather than their own id.
            if (pageId.contains("edit") && pageId.contains("comparison")){
                permissionPageId = "report.comparison";
            } else if (pageId.equals("form.travels")) {
                permissionPageId = "report.travels.all";
            } else {
                permissionPageId = pageId;
            }

            // check user rights
            Permission p = isClient ? null : permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), permissionPageId);

            // The renamed page id feeds both the log decision and the logged URL, so this must run
            // before shouldLogRequest.
            if( pageId.equalsIgnoreCase("frequent.search.get") || (pageId.equalsIgnoreCase("phonebook") && httpRequest.getMethod().equals("GET"))) {
                // fix for qsearch.phonebook in frequent.search.get request
                // if response array contains type 2 or type 4 it will replace the endpoint with(qsearch.phonebook)
                pageId = phoneBook(pageId, responseBody);
            }

            Long duration = System.currentTimeMillis() - start;

            // Requests skipped here have already had their user and permission looked up; only the
            // insert is avoided.
            if(!shouldLogRequest(httpRequest, pageId, logLevel, json, requestWrapper))
                return;

            // Fetching a single favourite report by id is never logged.
            if ("report.favourite".equals(pageId) && pathVariables.containsKey("id"))
                return;

            ReportLogs reportLogs = new ReportLogs();
            reportLogs.setUserId(isClient ? 0 : Long.parseLong(user.getUserId().toString()));

            String url                 = pageId;
            // The URL gains one suffix, checked in this order: the report title from the response,
            // then id details from the report-logs service, then the favourite report name.
            if (responseBody.contains("report_title")) {
                url += " / " + getReportTitle(responseBody);
            } else if (Objects.nonNull(pathVariables.get("id")) || Objects.nonNull(pathVariables.get("userId")) || Objects.nonNull(pathVariables.get("profileId"))) {
                url += this.reportLogsService.getUrlIdInfo(pathVariables, pageId);
            } else if(httpRequest.getParameter("favouriteReportId") != null){
                String favouriteReportIdStr   = httpRequest.getParameter("favouriteReportId");
                Integer favouriteReportId     = Integer.parseInt(favouriteReportIdStr);

                FavouriteReport favouriteReport = this.favouriteReportService.show(favouriteReportId, false, null);
                if (favouriteReport != null) url +=  " / " + favouriteReport.getName();
                // Only the favourite-report branch can add the "Executive:" prefix, and only when
                // the isExecutive header is exactly "1".
                if (Objects.nonNull(httpRequest.getHeader("isExecutive")) && httpRequest.getHeader("isExecutive").equals("1") ) {
                    url = "Executive:" + url;
                }
            }

            reportLogs.setUrl(url);
            reportLogs.setCompanyId(isClient ? 0 : user.getCompanyId());
            reportLogs.setSiteId(isClient ? 0 : user.getSiteId());
            reportLogs.setDepartmentId(isClient ? 0 : user.getDepartmentId());
            reportLogs.setMethod(httpRequest.getMethod());
            reportLogs.setUserName(isClient ? httpRequest.getHeader("username") : user.getUserName());
            reportLogs.setRights(p == null ? "" : p.getRead() + " / " + p.getWrite());
            reportLogs.setUrlParameters(pathParam);
            if (Objects.nonNull(httpRequest.getContentType()) && !httpRequest.getContentType().contains("x-www-form-urlencoded") ) {
                // For non-form content types the raw body is stored. If that body is empty but
                // JSON was built from the query parameters, as on a GET, the JSON is stored
                // instead.
                byte[] param =  (requestWrapper.getContentAsByteArray().length == 0 && !StringUtils.isEmpty(json)) ? json.getBytes() : requestWrapper.getContentAsByteArray();
                reportLogs.setParameter(param);
            } else {
                reportLogs.setParameter(json.getBytes());
            }
            reportLogs.setDuration(duration);
            reportLogs.setHttpStatus(Integer.toString(responseStatus.value()));
            // Successful excel or export responses are logged as a fixed placeholder text instead
            // of the file data.
            reportLogs.setResponse((pathParam.equals("excel") || pageId.contains("export")) && Integer.toString(responseStatus.value()).equals("200") ? "{response: \"Excel Export Data\"}"  : parsedResponse(pageId, responseBody, reportLogs.getHttpStatus()));
            // The size is the byte length of the same text stored as the response, recomputed
            // here, and 0 when that text is empty.
            reportLogs.setResponseSize(reportLogs.getResponse().isEmpty() ? 0 : (pathParam.equals("excel") || pageId.contains("export")) && Integer.toString(responseStatus.value()).equals("200") ? "{response: \"Excel Export Data\"}".getBytes().length : parsedResponse(pageId, responseBody, reportLogs.getHttpStatus()).getBytes().length);
            reportLogs.setIpAddress(ipAddress);
            reportLogs.setApi(isApiRequest ? (short) 1 : (short) 0);
            // A timestamp of 0 means none was supplied or it could not be parsed, so the insert
            // time is used.
            reportLogs.setTimestamp(timestamp == 0 ? Instant.now().toEpochMilli(): timestamp);
            this.reportLogsService.insertPageLog(reportLogs);

            this.getLogger().info("[Loggable] Created page access log for page: "+ pageId + (pathParam.length() > 0 ? "/" + pathParam : ""));

        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            this.getLogger().info("[Loggable] Exception during inserting page access log");
        } finally {
            // Runs on every path through the try, including the early returns, so the client
            // always receives the buffered body; once the body has been copied, later calls have
            // nothing left to copy.
            responseWrapper.copyBodyToResponse();
        }
    }

    /**
     * Starts from a zeroed user, so a caller that cannot be matched is logged as user 0 with a
     * blank name. With request parameters, the "token" parameter finds a link confirmation whose
     * stored parameters are read as email and GSM. Without parameters, the URL-decoded JSON body
     * supplies them. A matching email replaces the user. If the name is still empty and a GSM
     * number is present, the name becomes the validated GSM, "/", then the company found for that
     * number. A JSON read failure leaves the placeholder unchanged.
     */
    private User resolveUserForTravels(HttpServletRequest httpRequest, ContentCachingRequestWrapper requestWrapper) throws UnsupportedEncodingException {
        User user = new User();
        user.setUserId(0);
        user.setCompanyId(0);
        user.setSiteId(0);
        user.setDepartmentId(0);
        user.setUserName("");
        Map<String, String[]> map    = httpRequest.getParameterMap();

        if(map != null && !map.isEmpty()) {
            if (map.containsKey("token")){
                LinkConfirmationEntity linkEntity = linkConfirmationRepository.fetchByToken(map.get("token")[0]);
                if (Objects.nonNull(linkEntity)){
                    ObjectMapper mapper           = new ObjectMapper();
                    TravelsNoTokenEntity entity;
                    try {
                        entity  = mapper.readValue(linkEntity.getParameters(), new TypeReference<TravelsNoTokenEntity>() {});
                        User userByEmail = usersRepository.getUserByEmailAddress(entity.getEmail());
                        if (Objects.nonNull(userByEmail)) user = userByEmail;

                        if (user.getUserName().isEmpty() && Objects.nonNull(entity.getGsm()) && !entity.getGsm().isEmpty()) {
                            user.setUserName(
                                    ReportHelper.gsmValidator(entity.getGsm())
                                            + "/"
                                            + usersRepository.getCompanyByGsmNo(entity.getGsm())
                            );
                        }
                    } catch (JsonProcessingException e) {}

                }
            }
        }else {
            String body = new String(requestWrapper.getContentAsByteArray(), requestWrapper.getCharacterEncoding());
            String decodedBody = URLDecoder.decode(body, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(decodedBody);

            if (json.has("email")) {
                User userByEmail = usersRepository.getUserByEmailAddress(json.getString("email"));
                if (Objects.nonNull(userByEmail)) user = userByEmail;
            }

            if (user.getUserName().isEmpty() && json.has("gsm") ) {
                user.setUserName(
                        ReportHelper.gsmValidator(json.getString("gsm"))
                                + "/"
                                + usersRepository.getCompanyByGsmNo(json.getString("gsm"))
                );
            }

        }

        return user;
    }

    /**
     * Returns "qsearch.phonebook" once any element has type 2 or 4, because later elements never
     * switch it back; otherwise it returns the page id unchanged. For frequent.search.get the
     * response body is read as a top-level array. For the phonebook page, the array sits under
     * "data", and an empty object leaves the id as it was.
     */
    private static String phoneBook(String PAGE_URL_PBX_PHONE, String responseBody) {
        String PAGE_URL_BOOK;
        PAGE_URL_BOOK = PAGE_URL_PBX_PHONE;
        if(PAGE_URL_PBX_PHONE.equals("frequent.search.get")){
            JSONArray data = new JSONArray(responseBody);
            for (Object o : data) {
                JSONObject entity = (JSONObject) o;
                final int type = entity.getInt("type");
                boolean phonebook = type == 2 || type == 4;
                PAGE_URL_BOOK = phonebook ? "qsearch.phonebook" : PAGE_URL_BOOK;
            }
        }else{
            JSONObject phonebooks = new JSONObject(responseBody);
            if(!phonebooks.isEmpty()){
                JSONArray data = new JSONArray(phonebooks.get("data").toString());

                for (Object o : data) {
                    JSONObject entity = (JSONObject) o;
                    final int type = entity.getInt("type");
                    boolean phonebook = type == 2 || type == 4;
                    PAGE_URL_BOOK = phonebook ? "qsearch.phonebook" : PAGE_URL_BOOK;
                }
            }
        }
        return PAGE_URL_BOOK;
    }

    /**
     * Returns "" when the response is not a JSON object or has no report_title key.
     */
    public String getReportTitle(String response) {
        try {
            JSONObject jResponse = new JSONObject(response);
            return jResponse.get("report_title").toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A response that parses as a JSON object is re-serialized, with "export" removed only for the
     * auto-update control page. A body that does not parse, such as a top-level array, is wrapped
     * under a key for certain successful pages. For example, "[1]" for report.favourite with
     * status 200 becomes {"favouriteReports":[1]}. Every other body is returned as it came.
     */
    public String parsedResponse(String url, String response, String status) {
        try {
            JSONObject obj = new JSONObject(response);
            if (url.equalsIgnoreCase("auto-update.import.control") && obj.has("export")) {
                obj.remove("export");
            }
            return obj.toString();
        } catch (Exception e) {
            if (url.equalsIgnoreCase("report.favourite") && status.equalsIgnoreCase("200")) {
                response = "{\"favouriteReports\":" + response + "}";
                return response;
            }
            if (url.equalsIgnoreCase("report.scheduled") && status.equalsIgnoreCase("200")) {
                response = "{\"scheduledReports\":" + response + "}";
                return response;
            }
            if (url.equalsIgnoreCase("report.comparison") && status.equalsIgnoreCase("200")) {
                response = "{\"comparisonReports\":" + response + "}";
                return response;
            }
            if ((url.equalsIgnoreCase("frequent.search.get") || url.equalsIgnoreCase("qsearch.phonebook")) && status.equalsIgnoreCase("200")) {
                response = "{\"data\":" + response + "}";
                return response;
            }
        }

        return response;
    }
    /**
     * Turns a decoded form body into a JSON object, collecting repeated keys into arrays. For
     * example, "a=1&a=2&b" gives a as ["1","2"] and b as "". Key order follows the HashMap, not
     * the body. Values containing "&" or "=" split wrongly because decoding already happened, and
     * a serialization failure returns "".
     */
    private String convertToJSON(String decodedBody) {

        Map<String, Object> jsonMap = new HashMap<>();

        String[] pairs = decodedBody.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            String key = keyValue[0];
            String value = keyValue.length > 1 ? keyValue[1] : "";

            if (jsonMap.containsKey(key)) {

                Object currentValue = jsonMap.get(key);
                if (currentValue instanceof String) {

                    jsonMap.put(key, new String[]{(String) currentValue, value});
                } else if (currentValue instanceof String[]) {

                    String[] currentArray = (String[]) currentValue;
                    String[] newArray = new String[currentArray.length + 1];
                    System.arraycopy(currentArray, 0, newArray, 0, currentArray.length);
                    newArray[currentArray.length] = value;
                    jsonMap.put(key, newArray);
                }
            } else {

                jsonMap.put(key, value);
            }
        }

        try {
            return objectMapper.writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            return "";
        }
    }
    /**
     * Because && binds before ||, a request is logged when baseCondition holds and either there is
     * no Authorization header, the header lacks the control-center key text, or the page id
     * contains "leaves". baseCondition drops ".get" and mobile pages and check_pbx_connection
     * bodies unless the level is TRACE. For example, "user.get" at level INFO is not logged.
     */
    private boolean shouldLogRequest(HttpServletRequest httpRequest, String pageId, String logLevel, String json, ContentCachingRequestWrapper requestWrapper) {
        String authHeader = httpRequest.getHeader("Authorization");
        boolean isTrace = "TRACE".equalsIgnoreCase(logLevel);
        boolean isMobileOrGet = pageId.contains(".get") || pageId.equals("mobile") || pageId.equals("mobile.");
        boolean containsCheckPbx = json.contains("check_pbx_connection") ||
                new String(requestWrapper.getContentAsByteArray()).contains("check_pbx_connection");

        boolean isAuthorizationMissing = authHeader == null;
        boolean isControlCenterMissingOrLeaves = authHeader != null && !authHeader.contains("<control-center-api-key>") || pageId.contains("leaves");


        boolean baseCondition = (!isMobileOrGet || isTrace) && (!containsCheckPbx || isTrace);
        return (isControlCenterMissingOrLeaves && baseCondition) || (isAuthorizationMissing && baseCondition);
    }

    /**
     * Spring supplies every dependency through this constructor.
     */
    public LoggableAspect(
            final MiscService miscService,
            final ObjectMapper objectMapper,
            final IUserService userProfileService,
            final IReportLogsService reportLogsService,
            final IPermissionsService permissionsService,
            final IUsersRepository usersRepository,
            final ILinkConfirmationRepository linkConfirmationRepository,
            final Environment environment,
            final IFavouriteReportService favouriteReportService
    ) {
        this.miscService = miscService;
        this.objectMapper = objectMapper;
        this.userProfileService = userProfileService;
        this.reportLogsService = reportLogsService;
        this.permissionsService = permissionsService;
        this.usersRepository = usersRepository;
        this.linkConfirmationRepository = linkConfirmationRepository;
        this.environment = environment;
        this.favouriteReportService = favouriteReportService;
    }

}

/*
 * Stores and resolves per-user report table settings: which columns are hidden, their widths,
 * their order, pinned-left columns and the show-graph flag, mostly by delegating to
 * ReportOptionsRepository. processVisibilityWidth loads or creates the user's options row,
 * rebuilds a comma-separated set of columns whose visibility differs from their default, and saves
 * or updates that row depending on its save flag. Visibility lookups combine the user's stored
 * state with the company's visibility from IReportOptionsCompanyService, whose company id comes
 * from IUserRepository. handleHiddenColumns and several Nuxt header helpers read the current user
 * from ContextManager, so they need a request context to be set first.
 */
package com.evberex.communicationsuite.services.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.PageOptions;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.reports.ReportOptionsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsCompanyService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.NuxtDefaultHeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class ReportOptionsService implements IReportOptionsService {

    /**
     * The three collaborators are filled by the Lombok all-args constructor, in declaration order,
     * when Spring builds the service.
     */
    private ReportOptionsRepository reportOptionsRepository;
    private IReportOptionsCompanyService reportOptionsCompanyService;
    private IUserRepository userRepository;

    @Override
    public void processVisibilityWidth(final ReportColumnPropertyEntity entity, final User user) throws JsonProcessingException {
        // A null entity or an empty visibility list leaves the stored options untouched, and no
        // repository write happens.
        if (entity == null || CollectionUtils.isEmpty(entity.getVisibility())) {
            return;
        }

        // A user with no row gets a fresh entity flagged for insert. A fetched row keeps its own
        // save flag, which decides between insert and update at the end.
        ReportOptionEntity reportOptions = getOrCreateReportOptions(user);
        // The set is mutated in place by applyVisibilityRule and written back as the new column
        // list, so it must be parsed before the attributes are mapped.
        Set<String> columnSet = parseColumnList(reportOptions.getColumnList());
        List<Map<String, Object>> columnWidths = new ArrayList<>();

        // Mapping reads columnSet to pick a fallback visible value, so it runs before any rule
        // changes the set.
        List<Attribute> attributes = mapToAttributes(entity.getVisibility(), columnSet);

        // Each attribute first adjusts the set, then contributes a width entry if it has one; the
        // loop order follows the incoming visibility list.
        for (Attribute attr : attributes) {
            applyVisibilityRule(attr, columnSet);
            collectWidth(attr, columnWidths);
        }

        // The set is a HashSet, so the stored column order is not the order of the input. An empty
        // set stores an empty string.
        reportOptions.setColumnList(String.join(",", columnSet));
        // Only attributes with a parsed width appear here, each as {"value":..., "width":...}; if
        // none did, the column width is cleared to null.
        reportOptions.setColumnWidth(columnWidths.isEmpty() ? null : toJson(columnWidths));

        if (reportOptions.isSave()) {
            reportOptionsRepository.saveNewReportOptions(reportOptions);
        } else {
            reportOptionsRepository.updateNewReportOptions(reportOptions);
        }
    }

    /**
     * Each element must be a Map, or the unchecked cast throws ClassCastException. A missing or
     * non-numeric "visible" becomes 0 when the column is already in the set and 1 otherwise. A
     * missing "default" becomes 1, and "width" becomes null when missing, empty or not an integer.
     */
    private List<Attribute> mapToAttributes(final List<?> visibilityList, final Set<String> columnSet) {
        return visibilityList.stream()
            .map((Object v) -> {
                final Map<String, Object> m = (Map<String, Object>) v;
                return Attribute.builder()
                    .value(stringVal(m.get("value")))
                    .visible(intVal(m.get("visible"), columnSet.contains(stringVal(m.get("value"))) ? 0 : 1))
                    .defaultValue(intVal(m.get("default"), 1))
                    .width(intOrNull(m.get("width")))
                    .build();
            })
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Keeps the set equal to the columns whose visible value differs from their default. Example:
     * default 1 and visible 0 adds "amount", so a stored "a" becomes "a,amount". Default 0 with
     * visible 0 removes it. Any non-zero visible counts as shown, and a default other than 0 or 1
     * leaves the set unchanged.
     */
    private void applyVisibilityRule(final Attribute attr, final Set<String> columnSet) {
        final String column = attr.getValue();
        final int visible = attr.getVisible();
        final int defaultVal = attr.getDefaultValue() != null ? attr.getDefaultValue() : 1;

        if (defaultVal == 1) {
            // was visible by default
            if (visible == 0) {
                columnSet.add(column);
            } else {
                columnSet.remove(column);
            }
        } else if (defaultVal == 0) {
            // was not visible by default
            if (visible == 0) {
                columnSet.remove(column);
            } else {
                columnSet.add(column);
            }
        }
    }

    /**
     * Attributes without a width add nothing, so the JSON list may be shorter than the attribute
     * list.
     */
    private void collectWidth(final Attribute attr, final List<Map<String, Object>> widths) {
        if (attr.getWidth() == null) {
            return;
        }
        // LinkedHashMap keeps "value" before "width" in the serialized JSON.
        final Map<String, Object> widthMap = new LinkedHashMap<>();
        widthMap.put("value", attr.getValue());
        widthMap.put("width", attr.getWidth());
        widths.add(widthMap);
    }

    private ReportOptionEntity getOrCreateReportOptions(final User user) {
        ReportOptionEntity options = getByUserIdNewReportOptions(user.getUserId());
        if (options != null) {
            return options;
        }

        // A new row starts with an empty column list, and the save flag routes it to
        // saveNewReportOptions instead of an update.
        ReportOptionEntity newOptions = new ReportOptionEntity();
        newOptions.setUserId(user.getUserId());
        newOptions.setColumnList("");
        newOptions.setSave(true);
        return newOptions;
    }

    /**
     * Blank input yields an empty mutable set. Entries are split on commas only, not trimmed, and
     * empty pieces are dropped, so "a,,b" gives {a, b} and duplicates collapse.
     */
    private Set<String> parseColumnList(final String columnList) {
        if (!StringUtils.hasText(columnList)) {
            return new HashSet<>();
        }
        return Arrays.stream(columnList.split(",")).filter(StringUtils::hasText).collect(Collectors.toSet());
    }

    /**
     * A new ObjectMapper is built per call. An empty list serializes to "[]", which is mapped to
     * null so nothing is stored for it.
     */
    private String toJson(final Object value) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        final String json = objectMapper.writeValueAsString(value);
        return "[]".equals(json) ? null : json;
    }

    private String stringVal(final Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Anything whose string form is not a plain integer, such as "2.5" or "abc", falls back to the
     * given default, as does null.
     */
    private Integer intVal(final Object value, final int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike intVal, failures map to null: null, "" and non-numeric text all give null, so the
     * attribute carries no width.
     */
    private Integer intOrNull(final Object value) {
        if (value == null) {
            return null;
        }
        try {
            final String s = value.toString();
            return s.isEmpty() ? null : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void processFixLeft(final ReportColumnPropertyEntity reportColumnPropertyEntity, final User user) {
        // Nothing is stored without a fixLeft value and a non-empty report id.
        if (Objects.isNull(reportColumnPropertyEntity)
            || Objects.isNull(reportColumnPropertyEntity.getFixLeft())
            || !StringUtils.hasLength(reportColumnPropertyEntity.getReportId())) {
            return;
        }
        PageOptions pageOptions = reportOptionsRepository.getPageOptions(reportColumnPropertyEntity, user);
        // A row is inserted only when none exists and fixLeft is non-zero. Every other case calls
        // updatePageOptions, including no stored row with fixLeft 0.
        if (Objects.isNull(pageOptions) && reportColumnPropertyEntity.getFixLeft() != 0) {
            reportOptionsRepository.savePageOptions(reportColumnPropertyEntity, user);
        } else {
            reportOptionsRepository.updatePageOptions(reportColumnPropertyEntity, user);
        }
    }

    @Override
    public PageOptions getPageOptions(final ReportColumnPropertyEntity option, final User user) {
        return reportOptionsRepository.getPageOptionsOrDefault(option, user);
    }

    @Override
    public boolean save(final ReportOptionEntity option) {
        return reportOptionsRepository.save(option);
    }

    @Override
    public boolean update(final ReportOptionEntity option) {
        return reportOptionsRepository.update(option);
    }

    @Override
    public boolean delete(final ReportOptionEntity option) {
        return reportOptionsRepository.delete(option);
    }

    @Override
    public boolean saveHeaders(final ReportOptionEntity option) {
        return reportOptionsRepository.saveHeaders(option);
    }

    @Override
    public boolean updateHeaders(final ReportOptionEntity option) {
        return reportOptionsRepository.updateHeaders(option);
    }

    @Override
    public ReportOptionEntity getByUserId(final Integer userId, final String reportId) {
        return reportOptionsRepository.getByUserId(userId, reportId);
    }

    @Override
    public ReportOptionEntity getByUserIdNewReportOptions(final Integer userId) {
        return reportOptionsRepository.getByUserIdNewReportOptions(userId);
    }

    @Override
    public ReportOptionEntity getByCompanyIdNewReportOptions(final Integer companyId) {
        return reportOptionsRepository.getByCompanyIdNewReportOptions(companyId);
    }

    @Override
    public ReportOptionEntity getByProfileIdNewReportOptions(final Integer profileId) {
        return reportOptionsRepository.getByProfileIdNewReportOptions(profileId);
    }

    @Override
    public void createIfNotExist(final Integer userId, final String reportId, final int size) {
        reportOptionsRepository.createIfNotExist(userId, reportId, size);
    }

    @Override
    public int getOrderColumn(final User user, final String reportId, final int orderColumn) {
        // With no stored options for this report, the caller's index is returned unchanged.
        final ReportOptionEntity option = getByUserId(user.getUserId(), reportId);
        if (Objects.isNull(option)) {
            return orderColumn;
        }
        try {
            // The stored column order is a JSON array mapping a displayed position to a column
            // index. Example: order [2,0,1] with orderColumn 0 returns 2. An index past the end
            // makes JSONArray.get throw JSONException, which also falls back to orderColumn.
            JSONArray array = new JSONArray(option.getColumnOrder());
            return (Integer) array.get(orderColumn);
        } catch (JSONException e) {
            e.printStackTrace();
            return orderColumn;
        }
    }

    @Override
    public ArrayList<String> getColumnOrderedJSONHeader(final List<String> headerNames, final User user, final String reportId) {
        ReportOptionEntity reportOptionEntity = getByUserId(user.getUserId(), reportId);
        ArrayList<String> ordered = new ArrayList<>();
        JSONObject visible = new JSONObject();
        // With no stored row, a transient entity is built with every header index marked visible.
        // It is never saved, only used to derive an order below.
        if (Objects.isNull(reportOptionEntity)) {
            for (int i = 0; i < headerNames.size(); i++) {
                try {
                    visible.put(String.valueOf(i), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            reportOptionEntity = new ReportOptionEntity();
            reportOptionEntity.setColumnOrderAndVisibility(visible);
            reportOptionEntity.setColumnStatus(visible.toString());
            reportOptionEntity.setUserId(Integer.parseInt(user.getUserId().toString()));
            reportOptionEntity.setReportId(reportId);
        }
        try {
            // Headers are picked by the stored order. Example: headers [A,B,C] with order [2,0,1]
            // gives [C,A,B]. Any JSON failure, such as an order shorter than the header list,
            // discards the partial result and returns a copy of the headers in their original
            // order.
            JSONArray order = new JSONArray(reportOptionEntity.getColumnOrder());
            for (int i = 0; i < headerNames.size(); i++) {
                ordered.add(headerNames.get((Integer) order.get(i)));
            }
            return ordered;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>(headerNames);
        }
    }

    @Override
    public ArrayList<Boolean> getColumnOrderedVisibility(final User userInfo, final String reportId) {
        // Without a stored row, the result is an empty list.
        ReportOptionEntity option = reportOptionsRepository.getByUserId(userInfo.getUserId(), reportId);
        ArrayList<Boolean> visibility = new ArrayList<Boolean>();
        if (option != null) {
            // Both stored strings are cut by hand: the text between the first "[" and "]" for the
            // order, and between "{" and "}" for the status, then split on commas.
            String[] columnOrder = option.getColumnOrder()
                    .substring(option.getColumnOrder().indexOf("[") + 1, option.getColumnOrder().indexOf("]")).split(",");
            String[] columnStatus = option.getColumnStatus()
                    .substring(option.getColumnStatus().indexOf("{") + 1, option.getColumnStatus().indexOf("}")).split(",");
            // Output follows the status entries' order. Each "key":bool pair adds its boolean once
            // for every order entry whose quoted form matches the key. Example: order [0,1] with
            // status {"0":true,"1":false} gives [true,false].
            for (String status : columnStatus) {
                for (String s : columnOrder) {
                    String columnOrderTmp = "\"" + s + "\"";
                    if (status.split(":")[0].matches(columnOrderTmp)) {
                        visibility.add(Boolean.parseBoolean(status.split(":")[1]));
                    }
                }
            }
        }
        return visibility;
    }

    @Override
    public JSONObject getColumnVisibility(final Integer userId, final String reportId) {
        JSONObject result = new JSONObject();
        final Integer companyId = userRepository.getCompanyIdOfGivenUserId(userId);
        final JSONObject companyVisibility = reportOptionsCompanyService.getVisibility(companyId, reportId);
        final JSONObject userVisibility = reportOptionsRepository.getColumnVisibility(userId, reportId);
        // The user's map is returned as is when the company has no visibility or the two maps have
        // different sizes, so company rules apply only when they cover exactly the same number of
        // columns.
        if (companyVisibility == null || companyVisibility.length() <= 0 || companyVisibility.length() != userVisibility.length()) {
            return userVisibility;
        }
        // Both maps use string indexes "0".."n-1", and a column stays visible only if both allow
        // it. Example: company {"0":true,"1":false} with user {"0":true,"1":true} gives
        // {"0":true,"1":false}.
        for (int i = 0; i < companyVisibility.length(); i++) {
            result.put("" + i, companyVisibility.getBoolean("" + i) && userVisibility.getBoolean("" + i));
        }
        return result;
    }

    @Override
    public JSONArray getNuxtColumnVisibility(final Integer userId, final String reportId) {
        return reportOptionsRepository.getNuxtColumnVisibility(userId, reportId);
    }

    @Override
    public List<ReportMetaDataEntity> getColumnAttribute(final Integer userId, final String reportId) {
        // Null entries are removed from the repository's list in place, and a null or empty result
        // becomes a new empty list.
        final List<ReportMetaDataEntity> reportMetaDataEntities = reportOptionsRepository.getColumnAttribute(userId, reportId);
        if (!CollectionUtils.isEmpty(reportMetaDataEntities)) {
            reportMetaDataEntities.removeIf(Objects::isNull);
            return reportMetaDataEntities;
        }
        return new ArrayList<>();
    }

    @Override
    public JSONObject getDefaultVisibility(final int size) {
        // Keys are string indexes, so size 3 gives {"0":true,"1":true,"2":true}; size 0 or less
        // gives an empty object.
        JSONObject visible = new JSONObject();
        for (int i = 0; i < size; i++) {
            visible.put("" + i, true);
        }
        return visible;
    }

    @Override
    public JSONArray getNuxtDefaultVisibility(final String pageId) {
        // Needs a user in the current context, or this line fails before any header is chosen.
        User user = ContextManager.get().getUser();
        ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();
        // Page ids are matched case-insensitively. An id with no branch returns an empty array.
        if (pageId.equalsIgnoreCase("report-bill-list-all")) {
            header = NuxtDefaultHeaderUtility.getBillDetailAllDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-details-company")) {
            header = NuxtDefaultHeaderUtility.getBillDetailCompanyDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-details-site")) {
            header = NuxtDefaultHeaderUtility.getBillDetailSiteDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-details-department")) {
            header = NuxtDefaultHeaderUtility.getBillDetailDepartmentDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-details-person")) {
            header = NuxtDefaultHeaderUtility.getBillDetailPersonDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-list-company")) {
            header = NuxtDefaultHeaderUtility.getBillListCompanyDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-list-site")) {
            header = NuxtDefaultHeaderUtility.getBillListSiteDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-list-department")) {
            header = NuxtDefaultHeaderUtility.getBillListDepartmentDefaultHeader();
        } else if (pageId.equalsIgnoreCase("report-bill-list-person")) {
            header = NuxtDefaultHeaderUtility.getBillListPersonDefaultHeader();
        } else if (pageId.equalsIgnoreCase("settings-pbx-list")) {
            header = NuxtDefaultHeaderUtility.getPBXListDefaultHeader();
        } else if (pageId.equalsIgnoreCase("settings-pbx-summary")) {
            header = NuxtDefaultHeaderUtility.getPBXSummaryDefaultHeader();
        } else if (pageId.equalsIgnoreCase("settings-personnel-details-list")) {
            header = NuxtDefaultHeaderUtility.getSettingsPersonnelDetailsDefaultHeader();
        } else if (pageId.equalsIgnoreCase("settings-personnel-summary-list")) {
            header = NuxtDefaultHeaderUtility.getSettingsPersonnelSummaryDefaultHeader();
        } else if (pageId.equalsIgnoreCase("settings-personnel-users-list")) {
            header = NuxtDefaultHeaderUtility.getSettingsPersonnelUsersDefaultHeader();
        }
        return header;
    }

    @Override
    public JSONObject getVisibilityAsJSONObject(final ArrayList<Boolean> visibilityArray) {
        // List positions become string keys, so [true,false] becomes {"0":true,"1":false}, the
        // same shape getDefaultVisibility produces.
        JSONObject visibilityJson = new JSONObject();
        for (int i = 0; i < visibilityArray.size(); i++) {
            visibilityJson.put("" + i, visibilityArray.get(i));
        }
        return visibilityJson;
    }

    @Override
    public void setTooltipByBundle(final JSONArray columnVisibility, final String pageId) {
        // The chosen list must hold two entries per column, so columnVisibility can only have
        // columns when pageId matches one of the branches below.
        List<String> textAndToolTips = new ArrayList<>();
        if (pageId.equalsIgnoreCase("report-bill-list-all")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillDetailAllBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-details-company")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillDetailCompanyBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-details-site")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillDetailSiteBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-details-department")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillDetailDepartmentBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-details-person")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillDetailPersonBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-list-company")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillListCompanyBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-list-site")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillListSiteBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-list-department")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillListDepartmentBundle();
        } else if (pageId.equalsIgnoreCase("report-bill-list-person")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getBillListPersonBundle();
        } else if (pageId.equalsIgnoreCase("settings-pbx-list")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getPBXListBundle();
        } else if (pageId.equalsIgnoreCase("settings-pbx-summary")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getPBXSummaryBundle();
        } else if (pageId.equalsIgnoreCase("settings-personnel-details-list")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getSettingsPersonnelDetailsBundle();
        } else if (pageId.equalsIgnoreCase("settings-personnel-summary-list")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getSettingsPersonnelSummaryBundle();
        } else if (pageId.equalsIgnoreCase("settings-personnel-users-list")) {
            textAndToolTips = NuxtDefaultHeaderUtility.getSettingsPersonnelUsersBundle();
        }
        // the bundle list holds text and tooltip pairs, one pair per column
        for (int i = 0, j = 0; i < columnVisibility.length(); i++, j++) {
            JSONObject temp = columnVisibility.getJSONObject(i);
            temp.put("text", textAndToolTips.get(j));
            temp.put("tooltip", textAndToolTips.get(++j));
            // The object is changed in place and written back at the same index, so the caller's
            // array receives the labels.
            columnVisibility.put(i, temp);
        }
    }

    @Override
    public Map<String, Integer> updateShowGraph(final User user, final Integer showGraph) throws BadRequestException {
        Map<String, Integer> value = new HashMap<>();
        // A null showGraph only reads the current value, while a non-null one writes it. In both
        // cases a null result from the repository is reported as a missing user.
        Integer updatedValue = Objects.isNull(showGraph) ? reportOptionsRepository.getShowGraph(user.getUserId())
                : reportOptionsRepository.updateShowGraph(user.getUserId(), showGraph);
        if (Objects.isNull(updatedValue)) {
            throw new BadRequestException("User not found.");
        }
        // The result is a single-entry map under the key "showGraph".
        value.put("showGraph", updatedValue);
        return value;
    }

    /**
     * Resolves columns marked visible 3 from the first available source: the user's stored column
     * status for this report, then the user's company, then company id 0, and finally the supplied
     * defaults. Each stored source must contain a "headers" entry, or JSONObject.get throws
     * JSONException.
     */
    @Override
    public void handleHiddenColumns(final List<Attribute> attributes,
                                    final List<Attribute> defaultAttributes, final String reportId) throws JsonProcessingException {
        final User user = ContextManager.get().getUser();
        final ReportOptionEntity option = getByUserId(user.getUserId(), reportId);
        if (Objects.nonNull(option)) {
            // The stored status here is read as a JSON object whose "headers" entry holds the
            // serialized attribute list.
            final JSONObject storedColumnStatus = new JSONObject(option.getColumnStatus());
            updateHiddenColumns(attributes, storedColumnStatus.get("headers").toString());
        } else {
            final JSONObject companyOption = reportOptionsCompanyService.getVisibility(user.getCompanyId(), reportId);
            // An empty company visibility object counts as absent, so the lookup falls through to
            // company id 0.
            if (Objects.nonNull(companyOption) && companyOption.length() > 0) {
                updateHiddenColumns(attributes, companyOption.get("headers").toString());
            } else {
                JSONObject defaultCompanyOption = reportOptionsCompanyService.getVisibility(0, reportId);
                if (Objects.nonNull(defaultCompanyOption) && defaultCompanyOption.length() > 0) {
                    updateHiddenColumns(attributes, defaultCompanyOption.get("headers").toString());
                } else {
                    updateHiddenColumns(attributes, defaultAttributes);
                }
            }
        }
    }

    /**
     * The stored string must deserialize to a list of Attribute. toMap throws
     * IllegalStateException if two stored attributes share a value.
     */
    private void updateHiddenColumns(final List<Attribute> attributes, final String storedAttributeString) throws JsonProcessingException {
        final ObjectMapper mapper = new ObjectMapper();
        List<Attribute> storedAttributes = mapper.readValue(
                storedAttributeString,
                new TypeReference<List<Attribute>>() {
                }
        );
        final Map<String, Attribute> valueToAttributeMap = storedAttributes.stream()
                .collect(Collectors.toMap(Attribute::getValue, attribute -> attribute));
        // Only attributes with visible 3 are overwritten, and only when a stored attribute has the
        // same value. Unmatched ones keep 3, and all others are left untouched.
        attributes.stream()
                .filter(attribute -> attribute.getVisible().equals(3))
                .forEach(attribute -> {
                    final Attribute correspondingAttr = valueToAttributeMap.get(attribute.getValue());
                    if (Objects.nonNull(correspondingAttr)) {
                        attribute.setVisible(correspondingAttr.getVisible());
                    }
                });
    }

    /**
     * Same rule as the string overload, but matched against the supplied default attributes.
     * Duplicate values there also make toMap throw IllegalStateException.
     */
    private void updateHiddenColumns(final List<Attribute> attributes, final List<Attribute> defaultAttributes) {
        final Map<String, Attribute> valueToAttributeMap = defaultAttributes.stream()
                .collect(Collectors.toMap(Attribute::getValue, attribute -> attribute));
        attributes.stream()
                .filter(attribute -> attribute.getVisible().equals(3))
                .forEach(attribute -> {
                    Attribute correspondingAttr = valueToAttributeMap.get(attribute.getValue());
                    if (Objects.nonNull(correspondingAttr)) {
                        attribute.setVisible(correspondingAttr.getVisible());
                    }
                });
    }

}

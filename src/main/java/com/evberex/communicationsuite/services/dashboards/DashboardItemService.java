/*
 * Serves dashboard items to the UI and saves edits to them. Reads go through getItems or getItem,
 * which check the caller's dashboard.items read level. fillItemValues then loads an item's series
 * and x-axis labels, and fillItemSeriesValues attaches stored values, alarm data and a padded data
 * array to each series, or marks the item as loading when a series is overdue. Writes go through
 * itemMapper, which turns the posted JSON form into DashboardItem and DashboardSeries objects
 * before the repository creates or updates them. validateSQLQuery screens series queries with
 * checkForbittenWords and then test-runs them after rewriting. The current user always comes from
 * ContextManager.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.dashboards.DashboardItem;
import com.evberex.communicationsuite.models.dashboards.DashboardItemsResponse;
import com.evberex.communicationsuite.models.dashboards.DashboardSeries;
import com.evberex.communicationsuite.models.dashboards.Values;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardItemRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardItemService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Spring bean whose only state is the two repositories supplied through the constructor at the end
 * of the class, so no per-request data is kept in fields.
 */
@Service
public class DashboardItemService implements IDashboardItemService {

    private IPermissionsRepository permissionsRepository;
    private IDashboardItemRepository dashboardItemRepository;

    @Override
    public DashboardItemsResponse getItems(Integer dateType) {
        User user = ContextManager.get().getUser();
        PermissionEntity permissions = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "dashboard.items");
        // A read level below the ordinal of PermissionTypeEnums.ADMINISTRATOR rejects the call
        // before any item data is loaded.
        if (permissions.getReadF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) throw new AuthorizedException();
        DashboardItemsResponse response = new DashboardItemsResponse();
        // Each item is filled in place with null as startDate, so the list the repository returned
        // is the one sent back, now with categories and series attached.
        List<DashboardItem> itemList = dashboardItemRepository.getItemListArray();

        for (DashboardItem item : itemList) {
            fillItemValues(item, dateType, null);
        }
        response.setItems(itemList);
        response.setEditMode(true);
        // Edit mode stays on only when the read level is exactly 6; any other level that passed
        // the check above gets a read-only response.
        if(permissions.getReadF() != 6) response.setEditMode(false);
        return response;
    }

    @Override
    public DashboardItemsResponse getItem(Integer dateType, Integer itemId, String startDate) {
        User user = ContextManager.get().getUser();
        PermissionEntity permissions = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "dashboard.items");
        if (permissions.getReadF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) throw new AuthorizedException();
        DashboardItemsResponse response = new DashboardItemsResponse();
        // Same permission check and edit-mode rule as getItems, but only one item is loaded by id,
        // and startDate is passed on to the repository queries that build its axis and values.
        DashboardItem item = dashboardItemRepository.getItemByID(itemId);
        fillItemValues(item, dateType, startDate);
        List<DashboardItem> itemList = new ArrayList<>();
        itemList.add(item);
        response.setItems(itemList);
        response.setEditMode(true);
        if(permissions.getReadF() != 6) response.setEditMode(false);
        return response;
    }

    @Override
    public Map<String, Boolean> saveItemList(MultiValueMap<String, String> form) {
        // POST form: items are read from the items[] key, and each item and series gets the
        // current user as creator.
        List<DashboardItem> items = itemMapper(form, "POST");
        // An item without an itemId is new, so the item is inserted and then each of its series.
        // An item with an id goes through createOrUpdateGivenDashboardSeries. The map always holds
        // result=true, and any failure surfaces as an exception instead.
        for (DashboardItem dashboardItem : items) {
            if (dashboardItem.getItemId() == null || dashboardItem.getItemId().toString().equals("")) {
                createNewDashboardItemAndSeries(dashboardItem);
            } else {
                createOrUpdateGivenDashboardSeries(dashboardItem);
            }
        }
        Map<String, Boolean> result = new HashMap<>();
        result.put("result", true);
        return result;
    }

    @Override
    public void validateSQLQuery(MultiValueMap<String, String> form) throws BadRequestException, UnprocessableEntityException, GeneralServiceException {
        // previousOffset threads through the loop. It starts at -1, and each rewrite returns the
        // rewritten query at index 0 and a new offset at index 1, which is handed to the rewrite
        // of the next query. Queries are therefore checked in the order they were submitted.
        Integer previousOffset = -1;
        JSONArray sqlQueries = new JSONArray(form.get("sql_query[]"));
        for (Object sqlObject : sqlQueries) {
            String sqlQuery = sqlObject.toString();
            // Each query is screened for forbidden keywords before anything is sent to the
            // database.
            checkForbittenWords(sqlQuery);
            ArrayList<Object> rewritedSqlStatement = dashboardItemRepository.rewriteSQLQuery(sqlQuery, previousOffset);
            if (rewritedSqlStatement == null) {
                throw new GeneralServiceException("The system encountered a problem about your query's offset values..!");
            }
            previousOffset = (Integer) rewritedSqlStatement.get(1);
            // The placeholders are replaced with runnable values, @period with 1 and @LastRunTime
            // with SYSDATETIME(), so the query can be executed as a test.
            sqlQuery = rewritedSqlStatement.get(0).toString().replace("@period","1");
            sqlQuery = sqlQuery.replace("@LastRunTime","SYSDATETIME()");
            // A non-null return is the error text of a failed run; null means the query ran.
            String exception = dashboardItemRepository.checkIfSQLQWorksProperly(sqlQuery);
            if (exception != null) {
                //            Cut the exception error to show the user in the frontend
                exception = exception.substring(exception.indexOf("SQLServerException:"),exception.indexOf("at org.springframework.")).trim();
                exception = exception.replace("SQLServerException:","");
                throw new UnprocessableEntityException("The SQL query has threw the following exception: " + exception);
            }
        }
    }

    @Override
    public Boolean updateDashboardItem(MultiValueMap<String, String> form,Long id) {
        User user = ContextManager.get().getUser();
        // PUT form: items come from the items key and no creator id is set. Only the first mapped
        // item is used, so an empty array makes get(0) throw. The path id and the current user id
        // go to the repository with it.
        List<DashboardItem> dashboardItem = itemMapper(form, "PUT");
        Integer userId = user.getUserId();
        return dashboardItemRepository.updateDashboardItem(dashboardItem.get(0),id,userId);
    }

    @Override
    public Boolean deleteDashboardItem (Long dashboardId) {
        User user = ContextManager.get().getUser();
        return dashboardItemRepository.deleteDashboardItem(dashboardId,user.getUserId());
    }

    @Override
    public Boolean deleteDashboardItemSeriesData (Long dashboardId) {
        // Unlike deleteDashboardItem, no user id is sent with this call.
        return dashboardItemRepository.deleteDashboardItemSeriesData(dashboardId);
    }


    /************************************* PRIVATE METHODS *******************************************************************************************************************************************************/

    /**
     * This method fills the values of the series from the database
     * @param item The dashboard item
     * @param series The series
     * @return The series with the values
     **/
    private List<DashboardSeries> fillItemSeriesValues(DashboardItem item, List<DashboardSeries> series, Integer dateType, Integer categoriesSize, String startDate) {
        // The series list must not be empty, and fillItemValues calls this only in that case. The
        // first series' lastRunTime, formatted to this pattern, anchors the value query for all
        // the series.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DashboardSeries> response = new ArrayList<>();
        // One repository call fetches the values for all series at once through the
        // comma-separated id list; they are split per series below.
        String seriesIdList = getSeriesIdList(series);
        // Get the series data based on the dateType
        List<Values> values = dashboardItemRepository.getDashboardValues(seriesIdList, dateType, item.getPeriod(), series.get(0).getLastRunTime().format(formatter), startDate);

        // The item's start date is the run time of the first returned value, or null when no
        // values came back.
        item.setStartDate( Boolean.FALSE.equals(values.isEmpty()) ? values.get(0).getRunTime() : null);

        for (int x = 0; x < series.size(); x++) {
            DashboardSeries series1 = series.get(x);
            // Set the values of the series
            setSeriesValues(values, series1);

            // The two stored queries are also exposed as a two-element list, the same shape
            // itemMapper builds from posted sql arrays.
            ArrayList<String> list = new ArrayList<>();
            list.add(series1.getSqlQuery());
            list.add(series1.getSqlQuery2());

            series1.setSqlArray(list);
            //AlarmCount
            Map<String, Object> alert = dashboardItemRepository.getAlarmCount(series1.getSeriesId());
            Map<String, Object> level = dashboardItemRepository.getAlarmLevel(series1.getSeriesId());
            // The alarm count map must hold a COUNT entry, while the alarm level is optional and
            // left unset when ALERTLEVEL is null.
            series1.setAlarmCount(Integer.valueOf(alert.get("COUNT").toString()));
            if(Objects.nonNull(level.get("ALERTLEVEL"))){
                series1.setAlarmLevel(Integer.valueOf(level.get("ALERTLEVEL").toString()));
            }

            // Series are checked for being overdue in order. The first series whose deadline has
            // passed marks the item as loading with that series' last run time and stops the loop.
            // Otherwise the flag is cleared and the series gets its data.
            if (Boolean.TRUE.equals(isPeriodTimePassed(series1.getLastRunTime(), item.getPeriod(), series1.getOffset()))) {
                item.setLoading(true);
                item.setLastRunTime(series1.getLastRunTime().toString());
                break;
            } else {
                item.setLoading(false);
                item.setLastRunTime(null);

            }

                List<Double> data = setSeriesData(series1, categoriesSize, item);
                series1.setData(data);
                response.add(series1);
        }
        // A loading item gets an empty series list even if earlier series were already filled, so
        // no partial set is returned.
        return Boolean.TRUE.equals(item.getLoading()) ? new ArrayList<>() : response;
    }


    /**
     * This method fills the values of the item
     *  @param item The dashboard item
     *  @param dateType The date type
     *
     *  @return The dashboard item with the values
     **/
    private DashboardItem fillItemValues(DashboardItem item, Integer dateType, String startDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<DashboardSeries> series;
        // The item's series are read first. With none, the item gets empty categories and series
        // and is marked as not loading.
        series = dashboardItemRepository.getDashboardSeries(item.getItemId());

        List<String> categories = new ArrayList<>();

        if (Boolean.FALSE.equals(series.isEmpty())) {
            if (Boolean.FALSE.equals(series.isEmpty())) {
                // X-axis labels come from the first series only, using its lastRunTime in the same
                // pattern as the value query.
                categories = dashboardItemRepository.getDashboardXAxis(series.get(0).getSeriesId(), dateType, item.getPeriod(), series.get(0).getLastRunTime().format(formatter), startDate);
                // When the first label is longer than 11 characters, every label is cut to the
                // text from index 11. For a label in the yyyy-MM-dd HH:mm:ss pattern, this drops
                // the date and the space and leaves HH:mm:ss.
                if (Boolean.FALSE.equals(categories.isEmpty()) && categories.get(0).length() > 11) {
                    for (int i = 0; i < categories.size(); i++) {
                        categories.set(i, categories.get(i).substring(11));
                    }
                }
            } else {
                item.setLoading(false);
            }
            item.setCategories(categories);
            // The label count is passed on so that each series' data can be padded to the length
            // of the axis.
            item.setSeries(fillItemSeriesValues(item, series, dateType, categories.size(), startDate));
        } else {
            item.setLoading(false);
            item.setCategories(categories);
            item.setSeries(new ArrayList<>());
        }
        return item;
    }


    /**
     * This method checks if the period time is passed
     * @param lastRunTime The last run time
     * @param period The period
     * @return True if the period time is passed, false otherwise
     **/
    private Boolean isPeriodTimePassed(LocalDateTime lastRunTime, Integer period, Integer offset) {
        // The deadline is lastRunTime plus 2 × period minutes plus offset seconds, and the result
        // is true once now is strictly after it. Example: a last run at 10:00:00 with period 5 and
        // offset 30 gives 10:10:30, so at 10:11 the series is overdue. A null lastRunTime counts
        // from now, so it is never overdue unless the added time is negative.
        LocalDateTime c = LocalDateTime.now();
        LocalDateTime d = lastRunTime == null ? c : lastRunTime;
        d = d.plusMinutes((long) period *2);
        d = d.plusSeconds(offset);
        return c.compareTo(d) > 0;
    }


    /**
     * Maps the item from the frontend to the backend
     * @param requestType The request type (POST or PUT)
     * @return The item
     **/
    private List<DashboardItem> itemMapper(MultiValueMap<String, String> form, String requestType) {
        List<DashboardItem> dashboardItems = new ArrayList<>();
        User user = ContextManager.get().getUser();
        // PUT reads the items key and any other request type reads items[]; each form value is one
        // JSON object describing an item.
        JSONArray itemArray = new JSONArray(requestType.equalsIgnoreCase("PUT") ? form.get("items") : form.get("items[]"));
        try {
            for (Object item : itemArray) {
                JSONObject object = new JSONObject(item.toString());
                Set<String> keyList = object.keySet();
                DashboardItem dashboardItem = new DashboardItem();
                // Every field is copied only when its key is present and its value is neither null
                // nor an empty string, so missing fields keep the model's defaults.
                if (keyList.contains("itemId")) {
                    if (object.get("itemId") != null && !object.get("itemId").toString().equals("")) {
                        dashboardItem.setItemId(Long.parseLong(object.get("itemId").toString()));
                    }
                }
                if (keyList.contains("period")) {
                    if (object.get("period") != null && !object.get("period").toString().equals("")) {
                        dashboardItem.setPeriod(object.getInt("period"));
                    }
                }
                if (keyList.contains("lastRunTime")) {
                    if (object.get("lastRunTime") != null && !object.get("lastRunTime").toString().equals("")) {
                        // The T separator of an ISO date-time is replaced with a space.
                        dashboardItem.setLastRunTime(object.getString("lastRunTime").replace("T"," "));
                    }
                }
                if (keyList.contains("display_unit")) {
                    if (object.get("display_unit") != null && !object.get("display_unit").toString().equals("")) {
                        dashboardItem.setDisplayUnit(object.getString("display_unit"));
                    }
                }
                if (keyList.contains("description")) {
                    // Description additionally skips the literal text null.
                    if (object.get("description") != null && !object.get("description").toString().equals("") && ! object.get("description").toString().equalsIgnoreCase("null")) {
                        dashboardItem.setDescription(object.getString("description"));
                    }
                }
                if (keyList.contains("loading")) {
                    if (object.get("loading") != null && !object.get("loading").toString().equals("")) {
                        dashboardItem.setLoading(object.getBoolean("loading"));
                    }
                }
                if (keyList.contains("title")) {
                    if (object.get("title") != null && !object.get("title").toString().equals("")) {
                        dashboardItem.setTitle(object.getString("title"));
                    }
                }

                if (keyList.contains("value")) {
                    if (object.get("value") != null && !object.get("value").toString().equals("")) {
                        // The value key becomes valueType, which later selects value (1) or ratio
                        // (any other number) in setSeriesData.
                        dashboardItem.setValueType(object.getInt("value"));
                    }
                }
                if (keyList.contains("order")) {
                    if (object.get("order") != null && !object.get("order").toString().equals("")) {
                        dashboardItem.setOrder(object.getInt("order"));
                    }
                }
                // The graphic type is always LINE whatever the client sends. The creator id is set
                // only for requests other than PUT, on the item here and on each series below.
                dashboardItem.setGraphicType("LINE");
                if (!requestType.equals("PUT")) {
                    dashboardItem.setCreateUserId(Long.parseLong(user.getUserId().toString()));
                }
                if (keyList.contains("series")) {
                    if (object.get("series") != null && !object.get("series").toString().equals("")) {
                        JSONArray array = new JSONArray(object.get("series").toString());
                        List<DashboardSeries> dashboardSeries = new ArrayList<>();
                        for (Object seriesArray : array) {
                            DashboardSeries series = new DashboardSeries();
                            JSONObject object1 = new JSONObject(seriesArray.toString());
                            Set<String> keyList1 = object1.keySet();
                            if (keyList1.contains("seriesId")) {
                                if (object1.get("seriesId") != null && !object1.get("seriesId").toString().equals("")) {
                                    series.setSeriesId(Long.parseLong(object1.get("seriesId").toString()));
                                }
                            }
                            if (keyList1.contains("alarmCount")) {
                                if (object1.get("alarmCount") != null && !object1.get("alarmCount").toString().equals("")) {
                                    series.setAlarmCount(object1.getInt("alarmCount"));
                                }
                            }
                            if (keyList1.contains("data")) {
                                if (object1.get("data") != null && !object1.get("data").toString().equals("")) {
                                    for (Object data : object1.getJSONArray("data")) {
                                        // Every data entry is parsed with Double.valueOf, so a
                                        // non-numeric entry aborts the whole mapping.
                                        series.addToDataList(Double.valueOf(data.toString()));
                                    }
                                }
                            }
                            if (keyList1.contains("name")) {
                                if (object1.get("name") != null && !object1.get("name").toString().equals("")) {
                                    series.setName(object1.getString("name"));
                                }
                            }
                            if (keyList1.contains("sql")) {
                                if (object1.get("sql") != null && !object1.get("sql").toString().equals("")) {
                                    // The sql array must have at least two entries: index 0
                                    // becomes sqlQuery and index 1 becomes sqlQuery2. A shorter
                                    // array throws and ends up in the catch below.
                                    JSONArray sqlArray = new JSONArray(object1.get("sql").toString());

                                    series.setSqlQuery(sqlArray.get(0) != null ? sqlArray.get(0).toString() : null);
                                    series.setSqlQuery2(sqlArray.get(1) != null ? sqlArray.get(1).toString() : null);

                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(series.getSqlQuery());
                                    list.add(series.getSqlQuery2());

                                    series.setSqlArray(list);
                                }
                            }

                            if (!requestType.equals("PUT")) {
                                series.setCreateUserId(Long.parseLong(user.getUserId().toString()));
                            }
                            dashboardSeries.add(series);
                        }
                        dashboardItem.setSeries(dashboardSeries);
                    }
                }
                dashboardItems.add(dashboardItem);
            }
        } catch (Exception e) {
            // Any parse or conversion failure inside the loop is rethrown as
            // IllegalArgumentException with the original cause, and no partly mapped list is
            // returned.
            throw new IllegalArgumentException("The dashboard item data could not be read.", e);
        }


        return dashboardItems;
    }


    /**
     * Returns the a String representation of the series ids with seperator ","
     * @param series The series
     * @return The series ids
     **/
    private String getSeriesIdList(List<DashboardSeries> series) {
        // Joins the ids with commas and no trailing separator; for example, ids 3, 7 and 9 give
        // 3,7,9. The list must not be empty, since the last element is read directly. With one
        // series the loop is skipped.
        StringBuilder seriesIdList = new StringBuilder();
        for (int i = 0; i < series.size() - 1; i++) {
            seriesIdList.append(series.get(i).getSeriesId()).append(",");
        }
        seriesIdList.append(series.get(series.size() - 1).getSeriesId());
        return seriesIdList.toString();
    }


    /**
     * Creates a new dashboard item and its series
     * @param dashboardItem The dashboard item
     **/
    private void createNewDashboardItemAndSeries(DashboardItem dashboardItem) {
        // The item is created first, and its id is read only afterwards, when each series is
        // created under it.
        dashboardItemRepository.createDashboardItem(dashboardItem);
        for (DashboardSeries dashboardSeries : dashboardItem.getSeries()) {
            dashboardItemRepository.createDashboardSeries(dashboardSeries, dashboardItem.getItemId());
        }
    }

    /**
     * Creates or updates the series of the given dashboard item, then updates the item
     * @param dashboardItem The dashboard item
     **/
    private void createOrUpdateGivenDashboardSeries(DashboardItem dashboardItem) {
        // Series without an id are inserted under the item and the rest are updated; the item row
        // is updated after all its series.
        for (DashboardSeries dashboardSeries : dashboardItem.getSeries()) {
            if (dashboardSeries.getSeriesId() == null || dashboardSeries.getSeriesId().toString().equals("")) {
                dashboardItemRepository.createDashboardSeries(dashboardSeries, dashboardItem.getItemId());
            } else {
                dashboardItemRepository.updateDashboardSeries(dashboardSeries);
            }
        }
        dashboardItemRepository.updateDashboardItem(dashboardItem);
    }

    /**
     * Checks if the SQL query is safe to execute
     * @param sqlQuery The SQL query
     * @throws BadRequestException If the SQL query is not safe to execute
     **/
    private void checkForbittenWords(String sqlQuery) throws BadRequestException {
        String[] words = sqlQuery.trim().split("(?s)(\\s|/\\*.*?\\*/|--)+");

        // The list holds each keyword bare and with ;, ); or ) directly in front, so it matches
        // tokens glued to a preceding statement end or parenthesis.
        List<String> forbbidenArray = Arrays.asList("drop", "delete", "update", "exec", "alter", "create", "insert", "database",
                ";drop", ";delete", ";update", ";exec", ";alter", ";create", ";insert", ";database",
                ");drop", ");delete", ");update", ");exec", ");alter", ");create", ");insert", ");database",
                ")drop", ")delete", ")update", ")exec", ")alter", ")create", ")insert", ")database");
        ArrayList<String> forbiddenWords = new ArrayList<>(forbbidenArray);

        // The first token must be select or if, compared case-insensitively.
        if (!words[0].equalsIgnoreCase("select") && !words[0].equalsIgnoreCase("if")) {
            throw new BadRequestException("The SQL query must start with a select statement.");
        }

        for (String word : words) {
            for (String forbiddenWord : forbiddenWords) {
                // A token must equal a forbidden entry, ignoring case, and the first match throws
                // with the offending token.
                if (forbiddenWord.equalsIgnoreCase(word)) {
                    throw new BadRequestException("The SQL query contains following forbidden command: " + word);
                }
            }
        }
    }

    /**
     * Sets the values of the series
     * @param values The values
     * @param series The series
     **/
    private void setSeriesValues(List<Values> values, DashboardSeries series) {
        List<Values> valuesList = new ArrayList<>();
        for (int y = 0; y < values.size(); y++) {
            // Keeps only the values whose series id equals this series' id, in repository order.
            if (values.get(y).getSeriesId().equals(series.getSeriesId())) {
                valuesList.add(values.get(y));
            }
        }
        series.setValuesList(valuesList);
    }


    /**
     * Sets the data of the series
     * @param series The series
     * @param categoriesSize The categories size
     * @param item The dashboard item
     * @return The data
     **/
    private List<Double> setSeriesData(DashboardSeries series, Integer categoriesSize, DashboardItem item) {
        int end;
        // Pads the front with nulls so the values line up with the last axis labels. Example: 5
        // labels and 3 values give end 2 and data [null, null, v1, v2, v3]. When there are as many
        // or more values than labels, end is 0 and all values are used.
        end = series.getValuesList().size() < categoriesSize ? (categoriesSize - series.getValuesList().size()) : 0;
        List<Double> data = new ArrayList<>();
        int i = 0;
        int j = 0;
        for (; i < end + series.getValuesList().size(); i++) {
            if (i < end) {
                data.add(null);
                continue;
            }
            // A valueType of 1 takes each entry's value; anything else takes its ratio.
            data.add(item.getValueType() == 1 ? series.getValuesList().get(j).getValue() : series.getValuesList().get(j).getRatio());
            j++;
        }

        return data;
    }

    /**
     * Spring supplies both repositories through this constructor.
     */
    public DashboardItemService(final IPermissionsRepository permissionsRepository, final IDashboardItemRepository dashboardItemRepository) {
        this.permissionsRepository = permissionsRepository;
        this.dashboardItemRepository = dashboardItemRepository;
    }
}

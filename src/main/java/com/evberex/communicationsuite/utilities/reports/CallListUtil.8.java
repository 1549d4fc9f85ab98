package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Helpers that build SQL fragments for call-list reports (group-by clauses,
 * breakdown CASE queries, call direction lookups), together with localized
 * titles and the logic that fills in missing call directions.
 */
@Component
public class CallListUtil implements LoggerSupport {

    /**
     * Returns a SQL expression for the call direction label of one query branch. If no branch
     * matches, it returns an empty string. A null direction throws NullPointerException in the
     * switch. The labels produced here are turned back into titles by getCallDirectionDetailTitle.
     */
    public static String getCallDirectionBreakdown(CallListReportNuxtRequest request, String direction){
        switch (direction){
            case "INCOMING":
                // Produces text such as "3 Incoming": the direction type code, a space, then the
                // bundle key. getCallDirectionDetailTitle splits on that space.
                if("allCallDirections".equals(request.getCallDirectionDetail())) return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming')";
                else if("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) return "'Incoming_external'";
                else if("noDetails".equals(request.getCallDirectionDetail())) return "'Incoming'";
                break;
             case "OUTGOING":
                if("allCallDirections".equals(request.getCallDirectionDetail())) return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing')";
                else if("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls())  return "'Outgoing_external'";
                else if("noDetails".equals(request.getCallDirectionDetail())) return "'Outgoing'";
                break;
            case "ENDINTERNAL":
                if(request.isShowInternalCalls()){
                    // The constants '6' and '7' match the codes that getCallDirectionDetailTitle
                    // maps to the outgoing and incoming internal titles.
                    if("allCallDirections".equals(request.getCallDirectionDetail())) return "'7'";
                    else if("internal".equals(request.getCallDirectionDetail())) return "'Incoming_Internal'";
                    else if("noDetails".equals(request.getCallDirectionDetail())) return "'Outgoing'";
                }
                break;
            case "STARTERINTERNAL":
                if(request.isShowInternalCalls()){
                    if("allCallDirections".equals(request.getCallDirectionDetail())) return "'6'";
                    else if("internal".equals(request.getCallDirectionDetail())) return "'Outgoing_Internal'";
                    else if("noDetails".equals(request.getCallDirectionDetail())) return "'Outgoing'";
                }
                break;
            default: return  "";
        }
        return  "";
    }

    /**
     * Builds a SQL CASE expression that labels each row with the index of the first breakdown
     * range it falls in. The ranges are tested in list order and BETWEEN includes both ends, so
     * when two ranges share a boundary, the earlier one wins.
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList,String detail){
         StringBuilder query = new StringBuilder(" CASE ");
         switch (detail){
            case "duration": {
                breakdownList.forEach(breakdown -> query.append(" WHEN DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            case "ringDuration":{
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            case "totalDuration":{
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            // Each hour range starts where the previous one ended, beginning at midnight. For
            // maxima 8, 18 and 24 this gives 00:00:00–08:00:00, 08:00:00–18:00:00 and
            // 18:00:00–23:59:59. A start of exactly 08:00:00 matches the first range. The maxima
            // must be ascending integer hours.
            case "hours": {
                AtomicInteger previousMax = new AtomicInteger();
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00",previousMax.get());
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    // A TIME value cannot be 24:00:00, so the last hour range is capped at the
                    // last second of the day.
                    if(max.equals("24:00:00") ) max = "23:59:59" ;

                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '").append(min).append("' AND '")
                            .append(max).append("'").append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                query.append(" ELSE 'Other' END ");
                break;
            }
            default: break;
        }
         return query.toString();
    }

    /**
     * Passes the value through BigDecimal, so only numeric text reaches the SQL. Anything else
     * throws NumberFormatException. toPlainString avoids exponent form, so "1E+3" is written as
     * 1000.
     */
    private static String numericLiteral(Object value) {
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal, e.g. O'Neil becomes
     * O''Neil. A null value is written as the text "null".
     */
    private static String stringLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns extra GROUP BY columns beginning with a comma, meant to be appended to an existing
     * list. The aliases ic, oc, ints and inte must exist in the surrounding query. A null
     * rowDetail or an unknown value gives an empty string. A null direction throws
     * NullPointerException.
     */
    public static String getRowDetailGroupByClause(String rowDetail,String direction) {
        if(Objects.isNull(rowDetail))
            return "";
        switch (direction){
            case "INCOMING":
                 switch (rowDetail){
                 case "noteHeader": return ", ic.USERID, nn.NOTEID, HEADER ";
                 case "title":  return ", ic.USERID, TITLE ";
                 case "userType":  return ", ic.USERID, TYPENAME ";
                 case "duration": return ", ic.USERID, DURATION ";
                 case "hours":
                 case "days": return ", ic.USERID,STARTDATETIME ";
                 case "ringDuration":
                 // Ring and total durations are computed from these three columns, so all of them
                 // must be grouped.
                 case "totalDuration": return ", ic.USERID, DURATION, STARTDATETIME, ENDDATETIME ";
                 case "months": return ", ic.USERID,DATEPART(MM, D.[Date]),Year ";
                 case "quarters": return ", ic.USERID,DATEPART(QQ, D.[Date]),Year ";
                 case "callType": return ", ic.CALLTYPE,ic.USERID ";
                 case "callDir": return ", ic.USERID,CALLDIRTYPE ";
                 default: return "";
             }
            case "STARTERINTERNAL":
                switch (rowDetail){
                    case "noteHeader": return ", ints.STARTERUSERID, nn.NOTEID, HEADER ";
                    case "title":  return ", ints.STARTERUSERID, TITLE ";
                    case "userType":  return ", ints.STARTERUSERID, TYPENAME ";
                    case "duration": return ", ints.STARTERUSERID, DURATION ";
                    case "hours":
                    case "days": return ", ints.STARTERUSERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", ints.STARTERUSERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", ints.STARTERUSERID, DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", ints.STARTERUSERID, DATEPART(QQ, D.[Date]),Year ";
                    // Internal calls are grouped by both company ids instead of CALLTYPE.
                    case "callType": return ", STARTERCOMPANYID,ENDCOMPANYID,ints.STARTERUSERID  ";
                    case "callDir": return ", ints.STARTERUSERID,CALLDIRTYPE ";
                    default: return "";
                }
            case "ENDINTERNAL":
                    switch (rowDetail){
                    case "noteHeader": return ", inte.ENDUSERID, nn.NOTEID, HEADER ";
                    case "title":  return ", inte.ENDUSERID, TITLE ";
                    case "userType":  return ", inte.ENDUSERID, TYPENAME ";
                    case "duration": return ", inte.ENDUSERID, DURATION ";
                    case "hours":
                    case "days": return ", inte.ENDUSERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", inte.ENDUSERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", inte.ENDUSERID,DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", inte.ENDUSERID,DATEPART(QQ, D.[Date]),Year ";
                    case "callType": return ", STARTERCOMPANYID,ENDCOMPANYID,inte.ENDUSERID  ";
                    case "callDir": return ",inte.ENDUSERID,CALLDIRTYPE ";
                    default: return "";
                }
            case "OUTGOING":
                switch (rowDetail){
                    case "noteHeader": return ", oc.USERID, nn.NOTEID, HEADER ";
                    case "title":  return ", oc.USERID, TITLE ";
                    case "userType":  return ", oc.USERID, TYPENAME ";
                    case "duration": return ", oc.USERID, DURATION ";
                    case "hours":
                    case "days": return ", oc.USERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", oc.USERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", oc.USERID,DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", oc.USERID,DATEPART(QQ, D.[Date]),Year ";
                    case "callType": return ", oc.CALLTYPE,oc.USERID ";
                    case "callDir": return ", oc.USERID,CALLDIRTYPE ";
                    default: return "";
                }
            default: return "";
        }
    }
    /**
     * Turns a label from getCallDirectionBreakdown into a title in the current user's locale. A
     * context user must be present. Null or blank input gives null. ResourceBundle.getString
     * throws MissingResourceException for an unknown key.
     */
    public static String getCallDirectionDetailTitle(String detail,CallListReportNuxtRequest request){
        User user = ContextManager.get().getUser();
        ResourceBundle BUNDLE = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if(Objects.nonNull(detail) && !detail.isBlank()){
            if("allCallDirections".equals(request.getCallDirectionDetail())){
                String[] callDirection = detail.split(" ");
                String directionCode = callDirection[0].trim();
                String countryOrLabel = callDirection.length > 1 ? callDirection[1] : "";
                 switch (directionCode) {
                   // For codes 0 to 5 the result is bundle(label) + " " + bundle(direction), the
                   // same text getIncomingDirections and getOutgoingDirections build.
                   // fillEmptyCallDirections depends on these strings being equal.
                   case "0": return BUNDLE.getString(countryOrLabel)+" "+BUNDLE.getString(CallDirection.UNKNOWN.getValue());
                   case "1": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.SHORT_DISTANCE.getValue());
                   case "2": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.LONG_DISTANCE.getValue());
                   case "3": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.MOBILE.getValue());
                   case "4": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.INTERNATIONAL.getValue());
                   case "5": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.SERVICE.getValue());
                   case "6": return BUNDLE.getString("Outgoing_Internal");
                   case "7": return BUNDLE.getString("Incoming_Internal");
                   default: return  BUNDLE.getString("Other");
               }
            }
            else return BUNDLE.getString(detail);
        }
        return null;
    }

    /**
     * Maps a call type index to a fixed title. Unknown indexes get the same title as index 0.
     */
    public static String getCallTypeDetailTitle(String index) {
        switch (index){
            case "0": return "Tan\u0131ms\u0131z";
            case "1": return "\u0130\u015f Numaralar\u0131";
            case "2": return "\u015eube";
            case "3": return "Personel";
            case "4": return "Grup \u015eirket";
            case "5": return "Grup Personel";
            case "6": return "\u00d6zel";
            case "7": return "Yasak Numara";
            case "8": return "Bilinmeyen";
            default: return "Tan\u0131ms\u0131z";
        }
    }

    /**
     * Because baseValue is a float, the division is not integer division: 25 of 200 gives 12.5
     * before formatting. A zero base gives 0. The percent sign is appended after Formatter rounds
     * to the given number of digits.
     */
    public static String percentFormat( long value,  float baseValue, int digit) {
        float percentage = 0;
        if (baseValue != 0)
            percentage = (value / baseValue) * 100f;
        String percentString = Formatter.formatFloatingPointPercentage(Float.toString(percentage),digit);
        percentString = percentString.concat("%");
        return percentString;
    }

    /**
     * Turns user wildcards into SQL LIKE wildcards: "ab*c?" becomes "ab%c_". Any % or _ already
     * present passes through unchanged. Null gives an empty string.
     */
    public static String replaceParams(String value) {
        String newValue ="";
        if(Objects.nonNull(value))
            newValue = value.trim().replace("*","%").replace("?","_");
        return newValue;
    }

    /**
     * Appends a row with default values for every expected direction label missing from
     * entityDetail. Rows are matched on their first column, so labels must come from the same
     * bundle as the report rows. New rows go at the end, in expected order. entityDetail must be
     * mutable, and each existing row must have at least one element.
     */
    public void fillEmptyCallDirections(CallListReportNuxtRequest request, ResourceBundle bundle, List<List<String>> entityDetail, boolean isPerson, boolean isDetails) {
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        List<String> expectedDirections = getExpectedDirections(request, bundle);
        // entityDetail listesindeki alanların isimlerini al
        List<String> foundDirections = entityDetail.stream().map(detail -> detail.get(0)).collect(Collectors.toList());
        // Var olmayan alanların isimlerini belirle
        List<String> missingDirections = expectedDirections.stream().filter(dir -> !foundDirections.contains(dir)).collect(Collectors.toList());
        // Var olmayan alanları kontrol et, eğer yok ise 0 ile doldur
        if (!missingDirections.isEmpty()) {
            // The default array must have one fewer entry than the other rows have columns,
            // because the label fills the first column.
            String[] defaultValues = getDefaultValues(isPerson, isDetails);
            missingDirections.forEach(dir -> {
                // Each missing direction gets its own list, so later edits to one row do not
                // affect another.
                List<String> newEntry = new ArrayList<>();
                newEntry.add(dir);
                Collections.addAll(newEntry, defaultValues);
                entityDetail.add(newEntry);
            });
        }
    }
    public void fillEmptyCallDirectionsForDate(CallListReportNuxtRequest request, ResourceBundle bundle, List<List<String>> entityDetail) {
            // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
            List<String> expectedDirections = getExpectedDirections(request, bundle);
            // entityDetail listesindeki alanların isimlerini al
            List<String> foundDirections = entityDetail.stream().map(detail -> detail.get(0)).collect(Collectors.toList());
            // Var olmayan alanların isimlerini belirle
            List<String> missingDirections = expectedDirections.stream().filter(dir -> !foundDirections.contains(dir)).collect(Collectors.toList());
            // Var olmayan alanları kontrol et, eğer yok ise 0 ile doldur
            if (!missingDirections.isEmpty()) {
                // The date layout has seven columns: the label, two blank text columns and four
                // zero counts.
                String[] defaultValues = {"","","0","0","0", "0"};
                missingDirections.forEach(dir -> {
                    List<String> newEntry = new ArrayList<>();
                    newEntry.add(dir);
                    Collections.addAll(newEntry, defaultValues);
                    entityDetail.add(newEntry);
                });
            }
    }
    /**
     * Direction 1 means outgoing only, 2 means incoming only, and any other value means both, with
     * incoming listed first. A null callDirectionDetail or direction throws NullPointerException.
     */
    private List<String> getExpectedDirections(CallListReportNuxtRequest request, ResourceBundle bundle) {
        Integer direction = request.getDirection();
        boolean showInternal = request.isShowInternalCalls();
        String showDetails = request.getCallDirectionDetail();
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        switch (showDetails){
            case "allCallDirections":{
                if(direction == 1){
                    directions.addAll(getOutgoingDirections(bundle,showInternal));
                }
                else if(direction == 2){
                    directions.addAll(getIncomingDirections(bundle,showInternal));
                }
                else {
                    directions.addAll(getIncomingDirections(bundle,showInternal));
                    directions.addAll(getOutgoingDirections(bundle,showInternal));
                }
                break;
            }
            // These keys match the literals that getCallDirectionBreakdown emits in the internal
            // mode, so the translated labels line up with the report rows.
            case "internal" :{
                if(direction == 1 ) {
                    if(showInternal) {
                        directions.add(bundle.getString("Outgoing_external"));
                        directions.add(bundle.getString("Outgoing_Internal"));
                    }else directions.add(bundle.getString("Outgoing"));
                }
                else if(direction == 2 ){
                    if(showInternal){
                        directions.add(bundle.getString("Incoming_external"));
                        directions.add(bundle.getString("Incoming_Internal"));
                    }else directions.add(bundle.getString("Incoming"));
                }
                else {
                    if(showInternal){
                        directions.add(bundle.getString("Incoming_external"));
                        directions.add(bundle.getString("Incoming_Internal"));
                        directions.add(bundle.getString("Outgoing_external"));
                        directions.add(bundle.getString("Outgoing_Internal"));
                    }else {
                        directions.add(bundle.getString("Incoming"));
                        directions.add(bundle.getString("Outgoing"));
                    }
                }
                break;
            }
            default:{
                if(direction == 1 ) {
                    directions.add(bundle.getString("Outgoing"));
                }
                else if(direction == 2 ) {
                    directions.add(bundle.getString("Incoming"));
                }
                else {
                    directions.add(bundle.getString("Incoming"));
                    directions.add(bundle.getString("Outgoing"));
                }
            }
        }
        return directions;
    }

    /**
     * Lists the six external direction titles in code order 0 to 5. The internal title is added
     * only when internal calls are shown.
     */
    private List<String> getIncomingDirections(ResourceBundle bundle,boolean internal) {
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.UNKNOWN.getValue()) );
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.MOBILE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.INTERNATIONAL.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.SERVICE.getValue()));
        if(internal) directions.add(bundle.getString("Incoming_Internal"));
        return directions;
    }

    private List<String> getOutgoingDirections(ResourceBundle bundle,boolean internal) {
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        directions.add(bundle.getString("Outgoing")+" "+bundle.getString(CallDirection.UNKNOWN.getValue()) );
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.MOBILE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.INTERNATIONAL.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+bundle.getString(CallDirection.SERVICE.getValue()));
        if(internal) directions.add(bundle.getString("Outgoing_Internal"));
        return directions;
    }

    /**
     * Array lengths are 5 and 24 for persons and 4 and 23 otherwise. Each must match the column
     * count of its report layout, and the "-" entries must sit in the same positions as the
     * non-numeric columns.
     */
    private String[] getDefaultValues(boolean isPerson, boolean isDetails) {
        // Eksik alanlar için, kişi ve detay durumuna göre doldurulacak varsayılan değerleri belirle
        if(isPerson){
            if(!isDetails) return new String[]{"", "","0", "0", "0"};
            return new String[]{"", "", "","","", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0"};
        }else {
            if(!isDetails) return new String[]{ "0", "0", "0", "0"};
            return new String[]{"","0", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0", "0", "0"};
        }
    }

    /**
     * Returns the localized company-level breakdown title for the requested detail, or an empty
     * string for an unknown detail. A null detail throws NullPointerException in the switch.
     */
    public String getCompanyMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        return switch (request.getDetail()) {
            case "noteHeader" ->  bundle.getString("company_note_header_breakdown");
            case "callType" -> bundle.getString("company_call_type_breakdown");
            case "callDir"-> bundle.getString("company_call_dir_breakdown");
            case "dirLabel" ->bundle.getString("company_dir_label_breakdown");
            case "duration" -> bundle.getString("company_duration_breakdown");
            case "title" ->bundle.getString("company_title_breakdown");
            case "userType" ->bundle.getString("company_user_type_breakdown");
            case "ringDuration" ->bundle.getString("company_ring_duration_breakdown");
            case "totalDuration" ->bundle.getString("company_total_duration_breakdown");
            case "hours" ->bundle.getString("company_hours_breakdown");
            case "days" ->bundle.getString("company_days_breakdown");
            case "months" ->bundle.getString("company_months_breakdown");
            case "quarters" ->bundle.getString("company_quarters_breakdown");
            case "years" ->bundle.getString("company_years_breakdown");
            default ->  "";
        };
    }

    /**
     * Same mapping as getCompanyMetaName, but using the site-level keys.
     */
    public String getSiteMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        return switch (request.getDetail()) {
            case "noteHeader" ->  bundle.getString("site_note_header_breakdown");
            case "callType" -> bundle.getString("site_call_type_breakdown");
            case "callDir"-> bundle.getString("site_call_dir_breakdown");
            case "dirLabel" ->bundle.getString("site_dir_label_breakdown");
            case "duration" -> bundle.getString("site_duration_breakdown");
            case "title" ->bundle.getString("site_title_breakdown");
            case "userType" ->bundle.getString("site_user_type_breakdown");
            case "ringDuration" ->bundle.getString("site_ring_duration_breakdown");
            case "totalDuration" ->bundle.getString("site_total_duration_breakdown");
            case "hours" ->bundle.getString("site_hours_breakdown");
            case "days" ->bundle.getString("site_days_breakdown");
            case "months" ->bundle.getString("site_months_breakdown");
            case "quarters" ->bundle.getString("site_quarters_breakdown");
            case "years" ->bundle.getString("site_years_breakdown");
            default ->  "";
        };
    }

}

/*
 * Holds the column key lists for the report grids and a few lookup tables, grouped in nested
 * holder classes that are never instantiated. Position i of a header list names column i of the
 * rows a report fills, so a column added to or removed from a row needs the matching key at the
 * same index. Each header list is one shared static ArrayList, so a cell written by one caller is
 * what every later reader in the same JVM sees. RELATIVE_DATE_TYPES, Months, Days and
 * DirectionNames are unmodifiable and throw on any write. No logic runs here; all values are built
 * once, when their holder class is initialised.
 */
package com.evberex.communicationsuite.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shared constants of the report services. The lists of Headers hold message keys of the
 * "messages" bundle, one per grid column in the order the services fill their rows;
 * HeaderUtility looks each one up and uses the text itself when the bundle has no such key. An
 * empty name is a column without a title, such as a chart or action icon column.
 *
 * The header lists are mutable on purpose: some services overwrite a cell before the headers
 * are prepared (for example the first column of the time interval reports, or the caller/callee
 * column of the transfer reports), so a list must keep its size and order.
 */
public final class Constants {

    /**
     * The private constructor leaves the static fields of the nested classes as the only way to
     * reach these values; no code path can create a Constants object.
     */
    private Constants() {
    }

    /**
     * Holds one key list per report grid. Every list is a new ArrayList copied from a fixed-size
     * Arrays.asList, so set, add and remove all succeed on it. An add or remove would shift every
     * later column, so only set is in step with the rows the reports build. Lists with identical
     * keys are still distinct instances. Setting cell 0 of CITY_COMPANY_HEADER_NAMES therefore
     * leaves CITY_SITE_HEADER_NAMES unchanged.
     */
    public static final class Headers {

        /**
         * A private constructor keeps Headers a pure holder. All of its lists are built together
         * the first time any Headers field is read.
         */
        private Headers() {
        }

        /**
         * Date type codes whose range is given by its own start and end (custom interval 9, the
         * dashboard's last-x-time-unit 13 and the relative range 15). For these the bar reports
         * choose hour, day, month or year buckets from the span in minutes, as
         * BarChartUtility.prepareLabelList does for the same codes.
         */
        public static final List<Integer> RELATIVE_DATE_TYPES = Collections.unmodifiableList(Arrays.asList(9, 13, 15));

        /* ---------------- call list (summary) ---------------- */

        /** Call list of all calls: direction, note icon, person, date, description, number, type, duration, cost. */
        public static final ArrayList<String> CALL_LIST_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Direction", "Note_h", "Firstname_Lastname", "Call_Date_h", "Description", "Phone_number",
                "Call_type", "Duration", "Cost"));

        /** Company call list: name, call count, leg count, duration, cost, chart link. */
        public static final ArrayList<String> COMPANY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Company", "Call_count_h", "Leg_count_h", "Duration", "Cost", ""));

        /**
         * Six columns with the same keys as COMPANY_HEADER_NAMES except the first. Name is at 0,
         * call and leg counts at 1 and 2, duration at 3 and cost at 4; the empty key at 5 gives
         * the last column no title.
         */
        public static final ArrayList<String> SITE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Site", "Call_count_h", "Leg_count_h", "Duration", "Cost", ""));

        /**
         * Department list in the same six-column layout as the company and site lists, with
         * Duration at 3 and Cost at 4. It is a separate instance, so writes to either twin stay in
         * that list.
         */
        public static final ArrayList<String> DEPARTMENT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Department", "Call_count_h", "Leg_count_h", "Duration", "Cost", ""));

        /** Person call list: name, record number, title, call count, duration, cost, chart link. */
        public static final ArrayList<String> PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Firstname_Lastname", "Employee_record_no", "Title", "Call_count_h", "Duration", "Cost", ""));

        /* ---------------- call list (details) ---------------- */

        /**
         * Detailed list of all calls. The CDR field labels are appended after these by the
         * service; the durations sit at 18 to 20 and the costs at 22 to 24.
         */
        public static final ArrayList<String> CALL_LIST_DETAIL_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Direction", "Call_Note", "Extension", "Firstname_Lastname", "Employee_record_no", "Title",
                "Department", "Site", "Start_date", "Start_time", "End_date", "End_time", "Bill_Date",
                "Description", "Phone_number", "Call_type", "Call_direction_type", "Direction_description",
                "Duration", "Use_Duration", "Ring_Duration", "Tariff", "Cost", "Call_Cost", "Fixed_Cost",
                "Port", "Port_Group", "Port_Company", "Starter_device", "Starter_device_model", "End_device",
                "End_device_model", "Call_id", "Status", "Prefix", "Pbx_call_id", "Pbx_name", "CauseCode",
                "Cause_source", "Video_codec", "Hunt_group"));

        /**
         * 24 columns in which each count is followed by its ratio: answered at 3 and 4, missed at
         * 6 and 7, user unanswered at 8 and 9, short duration at 11 and 12, busy at 13 and 14,
         * fault at 15 and 16. Duration is at 17, Cost at 21 and the untitled column at 23, so a
         * row for this grid needs 24 cells in that order.
         */
        public static final ArrayList<String> DETAILED_COMPANY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Company", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * The same 24 keys in the same positions as DETAILED_COMPANY_HEADER_NAMES, except "Site"
         * at 0. Code that reads cells by index, for example Cost at 21, gets the same column in
         * both grids.
         */
        public static final ArrayList<String> DETAILED_SITE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Site", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * Department twin of the 24-column detailed layout. Duration stays at 17, Cost at 21 and
         * the untitled column at 23.
         */
        public static final ArrayList<String> DETAILED_DEPARTMENT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Department", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * 26 columns. It has no leg count and no unique personnel columns. The person's extension,
         * record number, title, site and department fill indexes 1 to 5, so Call_count_h moves to
         * 6, Duration to 21, Cost to 23 and the untitled column to 25.
         */
        public static final ArrayList<String> DETAILED_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Firstname_Lastname", "Extension", "Employee_record_no", "Title", "Site", "Department",
                "Call_count_h", "Answered_call_count", "Answered_call_ratio", "Avg_response_time",
                "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count", "User_unanswered_call_ratio",
                "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio", "Busy_count", "Busy_ratio",
                "Fault_counts", "Fault_ratio", "Duration", "Avg_duration", "Cost", "Avg_cost", ""));

        /* ---------------- date reports ---------------- */

        public static final ArrayList<String> DATE_REPORT_COMPANY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /** The site date report has no average unanswered time column. */
        public static final ArrayList<String> DATE_REPORT_SITE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Short_duration_count", "Short_duration_ratio", "Busy_count",
                "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration", "Unique_personnel_count",
                "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * The same 24 keys as DATE_REPORT_COMPANY_HEADER_NAMES, keeping Avg_unanswered_time at 10.
         * The site date list drops that key, so it is one column shorter (23) and every key after
         * index 9 there sits one place earlier; for example, Cost is at 20 there and at 21 here.
         */
        public static final ArrayList<String> DATE_REPORT_DEPARTMENT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * 25 columns: DETAILED_PERSON_HEADER_NAMES with "Date" in place of the name and without
         * Extension. Each later key therefore sits one index lower: Call_count_h at 5, Duration at
         * 20, Cost at 22 and the untitled column at 24.
         */
        public static final ArrayList<String> DATE_REPORT_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Employee_record_no", "Title", "Site", "Department", "Call_count_h", "Answered_call_count",
                "Answered_call_ratio", "Avg_response_time", "Missed_call_count", "Missed_call_ratio",
                "User_unanswered_call_count", "User_unanswered_call_ratio", "Avg_unanswered_time",
                "Short_duration_count", "Short_duration_ratio", "Busy_count", "Busy_ratio", "Fault_counts",
                "Fault_ratio", "Duration", "Avg_duration", "Cost", "Avg_cost", ""));

        /**
         * Time interval reports of all, company, site and department. The first cell is replaced
         * by the period label (hour, day, month or year) before the headers are prepared.
         */
        public static final ArrayList<String> GRID_DATE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Missed_call_count", "Missed_call_ratio", "Fault_counts", "Fault_ratio", "Busy_count", "Busy_ratio",
                "Duration", "Cost"));

        /** Time interval report of persons; it has no call count column. */
        public static final ArrayList<String> GRID_DATE_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Date", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Fault_counts", "Fault_ratio", "Busy_count", "Busy_ratio", "Duration", "Cost"));

        /* ---------------- city and country ---------------- */

        public static final ArrayList<String> CITY_ALL_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "City", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /**
         * City report of companies with seven columns. City is at 0, call and leg counts at 1 and
         * 2, missed calls at 3, duration at 4, cost at 5, and an untitled column at 6.
         */
        public static final ArrayList<String> CITY_COMPANY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "City", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /**
         * Identical keys to CITY_COMPANY_HEADER_NAMES, but a separate list, so a cell overwritten
         * in one stays unchanged in the other.
         */
        public static final ArrayList<String> CITY_SITE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "City", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /**
         * Department city list with seven columns like the other organization city lists. It is
         * one longer than the person city list, which lacks Call_count_h and so has Leg_count_h at
         * 1.
         */
        public static final ArrayList<String> CITY_DEPARTMENT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "City", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /** Person city report; it has no call count column. */
        public static final ArrayList<String> CITY_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "City", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /**
         * Seven columns with the same keys as COUNTRY_HEADER_NAMES. Only the person country list
         * drops the call count, which leaves it six columns.
         */
        public static final ArrayList<String> COUNTRY_ALL_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Country", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /** Country report of companies, sites and departments. */
        public static final ArrayList<String> COUNTRY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Country", "Call_count_h", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /**
         * Six columns. With Call_count_h gone, Leg_count_h moves to index 1, Duration to 3, Cost
         * to 4 and the untitled column to 5.
         */
        public static final ArrayList<String> COUNTRY_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Country", "Leg_count_h", "Missed_call_count", "Duration", "Cost", ""));

        /* ---------------- cause codes ---------------- */

        public static final ArrayList<String> CAUSE_CODE_ALL_HEADERS = new ArrayList<>(Arrays.asList(
                "CauseCode", "Incoming_leg_count", "Incoming_leg_ratio", "Outgoing_leg_count", "Outgoing_leg_ratio",
                "Internal_leg_count", "Internal_leg_ratio", "Total_leg_count", "Total_leg_ratio"));

        /**
         * Nine columns. Each leg count at an odd index is followed by its ratio at the next even
         * one: incoming at 1 and 2, outgoing at 3 and 4, internal at 5 and 6, total at 7 and 8.
         */
        public static final ArrayList<String> CAUSE_CODE_COMPANY_HEADERS = new ArrayList<>(Arrays.asList(
                "CauseCode", "Incoming_leg_count", "Incoming_leg_ratio", "Outgoing_leg_count", "Outgoing_leg_ratio",
                "Internal_leg_count", "Internal_leg_ratio", "Total_leg_count", "Total_leg_ratio"));

        /**
         * Site cause code list with the same nine keys and pairing as the company list. A site row
         * needs its counts and ratios at those same indexes.
         */
        public static final ArrayList<String> CAUSE_CODE_SITE_HEADERS = new ArrayList<>(Arrays.asList(
                "CauseCode", "Incoming_leg_count", "Incoming_leg_ratio", "Outgoing_leg_count", "Outgoing_leg_ratio",
                "Internal_leg_count", "Internal_leg_ratio", "Total_leg_count", "Total_leg_ratio"));

        /**
         * Department cause code list with the same nine-column layout. Total_leg_count is at 7 and
         * Total_leg_ratio at 8.
         */
        public static final ArrayList<String> CAUSE_CODE_DEPARTMENT_HEADERS = new ArrayList<>(Arrays.asList(
                "CauseCode", "Incoming_leg_count", "Incoming_leg_ratio", "Outgoing_leg_count", "Outgoing_leg_ratio",
                "Internal_leg_count", "Internal_leg_ratio", "Total_leg_count", "Total_leg_ratio"));

        /**
         * Person cause code list. Unlike most person lists it keeps all nine columns, because the
         * layout has no call count column to drop.
         */
        public static final ArrayList<String> CAUSE_CODE_PERSON_HEADERS = new ArrayList<>(Arrays.asList(
                "CauseCode", "Incoming_leg_count", "Incoming_leg_ratio", "Outgoing_leg_count", "Outgoing_leg_ratio",
                "Internal_leg_count", "Internal_leg_ratio", "Total_leg_count", "Total_leg_ratio"));

        /* ---------------- concurrent usage ---------------- */

        /** Concurrent usage by line count: usage time, carried traffic and its share, traffic and its share. */
        public static final ArrayList<String> CONCURRENCY_LIST_ALL_HEADERS = new ArrayList<>(Arrays.asList(
                "Concurrent_call_count", "Usage_time", "Usage_time_all", "Carried_traffic_ratio", "total_traffic",
                "Traffic_ratio"));

        /**
         * Concurrent usage of companies and sites; the service puts the organization column in
         * front. The fourth label carries a ":percent" placeholder for the requested coverage.
         */
        public static final ArrayList<String> CONCURRENCY_LIST_HEADERS = new ArrayList<>(Arrays.asList(
                "Total_traffic_count", "Max_channel_count", "Usage_time", "Channel_count_for_coverage",
                "Overflow_time", "Overflow_ratio"));

        /** Concurrent usage of hunt groups; the last column is filled for the running periods only. */
        public static final ArrayList<String> CONCURRENCY_HUNT_CALLEE_LIST_HEADERS = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Total_traffic_count", "Max_channel_count", "Usage_time", "Required_channel_count",
                "Overflow_time", "Overflow_ratio", "Hunt_subscribers"));

        /* ---------------- contact reports ---------------- */

        public static final ArrayList<String> COMPANY_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Callback_time", "Callback_person"));

        /**
         * Six columns matching COMPANY_CONTACT_HEADER_NAMES: caller at 0, callee at 1, last call
         * time at 2, status at 3, callback time at 4 and callback person at 5.
         */
        public static final ArrayList<String> SITE_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Callback_time", "Callback_person"));

        /**
         * Department contact list in the same six-column order. Callback_person is at index 5.
         */
        public static final ArrayList<String> DEPARTMENT_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Callback_time", "Callback_person"));

        /**
         * Six columns like the organization contact lists, but index 5 holds an empty key instead
         * of Callback_person, so that column gets no title.
         */
        public static final ArrayList<String> PERSON_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Callback_time", ""));

        /**
         * Nine columns: the summary contact layout with Total_call_count and
         * Unsuccessful_call_count inserted at 4 and 5 and Callback_duration at 7. This pushes
         * Callback_time to 6 and Callback_person to 8.
         */
        public static final ArrayList<String> COMPANY_DETAIL_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Total_call_count", "Unsuccessful_call_count",
                "Callback_time", "Callback_duration", "Callback_person"));

        /**
         * Site detail contact list with the same nine keys as the company one. Callback_duration
         * is at 7.
         */
        public static final ArrayList<String> SITE_DETAIL_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Total_call_count", "Unsuccessful_call_count",
                "Callback_time", "Callback_duration", "Callback_person"));

        /**
         * Department detail contact list with the same nine-column layout. Callback_person is
         * last, at index 8.
         */
        public static final ArrayList<String> DEPARTMENT_DETAIL_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Last_call_time", "Call_status", "Total_call_count", "Unsuccessful_call_count",
                "Callback_time", "Callback_duration", "Callback_person"));

        /**
         * Eleven columns. Extension and Department at 2 and 3 sit between callee and last call
         * time, so every later key is two places after its spot in the organization detail lists;
         * Callback_time, for example, is at 8 instead of 6. Index 10 is untitled where those lists
         * have Callback_person.
         */
        public static final ArrayList<String> PERSON_DETAIL_CONTACT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Caller", "Callee", "Extension", "Department", "Last_call_time", "Call_status", "Total_call_count",
                "Unsuccessful_call_count", "Callback_time", "Callback_duration", ""));

        /* ---------------- call direction distribution ---------------- */

        /** The first cell is replaced by the organization label before the headers are prepared. */
        public static final ArrayList<String> CALL_DIRECTION_DISTRIBUTION_HEADERS = new ArrayList<>(Arrays.asList(
                "Company", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration",
                "Unique_personnel_count", "Avg_duration_personnel", "Cost", "Avg_cost", ""));

        /**
         * 25 columns with the shape of DATE_REPORT_PERSON_HEADER_NAMES, except "Person" at 0 and
         * Leg_count_h at 5 where that list has Call_count_h. Duration is at 20, Cost at 22 and the
         * untitled column at 24.
         */
        public static final ArrayList<String> CALL_DIRECTION_DISTRIBUTION_PERSON_HEADERS = new ArrayList<>(Arrays.asList(
                "Person", "Employee_record_no", "Title", "Site", "Department", "Leg_count_h", "Answered_call_count",
                "Answered_call_ratio", "Avg_response_time", "Missed_call_count", "Missed_call_ratio",
                "User_unanswered_call_count", "User_unanswered_call_ratio", "Avg_unanswered_time",
                "Short_duration_count", "Short_duration_ratio", "Busy_count", "Busy_ratio", "Fault_counts",
                "Fault_ratio", "Duration", "Avg_duration", "Cost", "Avg_cost", ""));

        /* ---------------- hunt groups ---------------- */

        public static final ArrayList<String> HUNT_GROUP_CALLEE_GROUP_ALL = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Short_duration_count", "Short_duration_ratio", "Fault_counts", "Fault_ratio",
                "Duration", "Avg_duration", "Hunt_member_count", "Callee_count", "Personnel"));

        /**
         * 19 columns. The hunt group is at 0, followed by three six-column blocks (call count,
         * answered, short duration, fault, duration, average duration): external at 1 to 6,
         * internal at 7 to 12 and total at 13 to 18. Block k starts at 1 + 6k; for example, the
         * total block starts at 13.
         */
        public static final ArrayList<String> HUNT_GROUP_CALLEE_GROUP_ORG = new ArrayList<>(Arrays.asList(
                "Hunt_group",
                "External_call_count", "External_answered_call_count", "External_short_duration_count",
                "External_fault_counts", "External_call_duration", "External_avg_duration",
                "Internal_call_count", "Internal_answered_call_count", "Internal_short_duration_count",
                "Internal_fault_counts", "Internal_call_duration", "Internal_avg_duration",
                "Total_call_count", "Total_answered_call_count", "Total_short_duration_count",
                "Total_fault_counts", "Total_call_duration", "Total_avg_duration"));

        /**
         * 20 columns. Site_department at 1 shifts the three six-column blocks by one, to 2–7, 8–13
         * and 14–19, so block k starts at 2 + 6k; for example, Total_avg_duration moves from 18 to
         * 19.
         */
        public static final ArrayList<String> HUNT_GROUP_CALLEE_GROUP_PERSON = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Site_department",
                "External_call_count", "External_answered_call_count", "External_short_duration_count",
                "External_fault_counts", "External_call_duration", "External_avg_duration",
                "Internal_call_count", "Internal_answered_call_count", "Internal_short_duration_count",
                "Internal_fault_counts", "Internal_call_duration", "Internal_avg_duration",
                "Total_call_count", "Total_answered_call_count", "Total_short_duration_count",
                "Total_fault_counts", "Total_call_duration", "Total_avg_duration"));

        /**
         * The same 19-column block layout as HUNT_GROUP_CALLEE_GROUP_ORG, with "Personnel" at 0
         * instead of the hunt group, so the block indexes are unchanged.
         */
        public static final ArrayList<String> HUNT_GROUP_CALLEE_LIST_ORG = new ArrayList<>(Arrays.asList(
                "Personnel",
                "External_call_count", "External_answered_call_count", "External_short_duration_count",
                "External_fault_counts", "External_call_duration", "External_avg_duration",
                "Internal_call_count", "Internal_answered_call_count", "Internal_short_duration_count",
                "Internal_fault_counts", "Internal_call_duration", "Internal_avg_duration",
                "Total_call_count", "Total_answered_call_count", "Total_short_duration_count",
                "Total_fault_counts", "Total_call_duration", "Total_avg_duration"));

        /**
         * Person version with Personnel at 0 and Site_department at 1. Its blocks start at 2, 8
         * and 14, as in HUNT_GROUP_CALLEE_GROUP_PERSON.
         */
        public static final ArrayList<String> HUNT_GROUP_CALLEE_LIST_PERSON = new ArrayList<>(Arrays.asList(
                "Personnel", "Site_department",
                "External_call_count", "External_answered_call_count", "External_short_duration_count",
                "External_fault_counts", "External_call_duration", "External_avg_duration",
                "Internal_call_count", "Internal_answered_call_count", "Internal_short_duration_count",
                "Internal_fault_counts", "Internal_call_duration", "Internal_avg_duration",
                "Total_call_count", "Total_answered_call_count", "Total_short_duration_count",
                "Total_fault_counts", "Total_call_duration", "Total_avg_duration"));

        /**
         * Ten columns. Leg, answered and missed counts sit at 1, 2 and 4, with the answered and
         * missed ratios after them at 3 and 5. Duration and its average follow at 6 and 7, then
         * Hunt_member_count at 8 and Personnel at 9.
         */
        public static final ArrayList<String> HUNT_GROUP_EXTERNAL_CALLER_GROUP_ALL = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Duration", "Avg_duration", "Hunt_member_count", "Personnel"));

        /**
         * The first eight keys of HUNT_GROUP_EXTERNAL_CALLER_GROUP_ALL in the same order, without
         * the member count and personnel columns. A row here has eight cells, indexes 0 to 7.
         */
        public static final ArrayList<String> HUNT_GROUP_EXTERNAL_CALLER_GROUP_ORG = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Duration", "Avg_duration"));

        /**
         * The same ten keys as the external ALL list, held as its own instance. Personnel is at 9.
         */
        public static final ArrayList<String> HUNT_GROUP_INTERNAL_CALLER_GROUP_ALL = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Duration", "Avg_duration", "Hunt_member_count", "Personnel"));

        /**
         * The first eight keys of HUNT_GROUP_INTERNAL_CALLER_GROUP_ALL, ending at Avg_duration at
         * index 7.
         */
        public static final ArrayList<String> HUNT_GROUP_INTERNAL_CALLER_GROUP_ORG = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Missed_call_count",
                "Missed_call_ratio", "Duration", "Avg_duration"));

        /** Hunt group definitions: name, description, number, pbx, created at, created by, edit icons. */
        public static final ArrayList<String> HUNT_GROUP_HEADERS = new ArrayList<>(Arrays.asList(
                "Hunt_group", "Description", "Number", "Pbx_name", "Created_Date_Time", "Created_by", ""));

        /** Members of a hunt group, in the order of the member fields the service returns. */
        public static final ArrayList<String> HUNT_MEMBER_LIST_HEADERS = new ArrayList<>(Arrays.asList(
                "Name", "Extension", "Status", "Department", "Site", "Title", "Login_status", "Today",
                "Last_24_hours", "Last_30_days", "Created_Date_Time", "Created_by", "UpdateDate", "Updated_by"));

        /* ---------------- internal calls ---------------- */

        /** The first cell becomes "Caller_callee" when the caller is the main row. */
        public static final ArrayList<String> INTERNAL_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Callee_caller", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Avg_response_time",
                "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count", "User_unanswered_call_ratio",
                "Avg_unanswered_time", "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration",
                "Avg_duration"));

        /* ---------------- meetings ---------------- */

        /** The duration columns get the duration unit appended by the services. */
        public static final ArrayList<String> MEETING_LIST_HEADERS_ALL = new ArrayList<>(Arrays.asList(
                "Organiser", "Start_date_time", "Meeting_duration", "Meeting_type", "Attendee_count", "Attendees"));

        /**
         * The same six keys as MEETING_LIST_HEADERS_ALL, but a separate instance. Rewriting a cell
         * in one, such as Meeting_duration at 2, leaves the other unchanged.
         */
        public static final ArrayList<String> MEETING_LIST_SUMMARY_HEADERS_ALL = new ArrayList<>(Arrays.asList(
                "Organiser", "Start_date_time", "Meeting_duration", "Meeting_type", "Attendee_count", "Attendees"));

        /**
         * Seven columns. The P2p, multi and total meeting counts sit at 1, 3 and 5, each followed
         * by its duration at 2, 4 and 6.
         */
        public static final ArrayList<String> MEETING_LIST_HEADERS_COMPANY = new ArrayList<>(Arrays.asList(
                "Company", "P2p_meeting_count", "P2p_meeting_duration", "Multi_meeting_count",
                "Multi_meeting_duration", "Total_meeting_count", "Total_meeting_duration"));

        /**
         * Site meeting list with the same count and duration pairs at 1 to 6 as the company list.
         */
        public static final ArrayList<String> MEETING_LIST_HEADERS_SITE = new ArrayList<>(Arrays.asList(
                "Site", "P2p_meeting_count", "P2p_meeting_duration", "Multi_meeting_count",
                "Multi_meeting_duration", "Total_meeting_count", "Total_meeting_duration"));

        /**
         * Department meeting list in the same seven-column layout. Total_meeting_duration is at 6.
         */
        public static final ArrayList<String> MEETING_LIST_HEADERS_DEPARTMENT = new ArrayList<>(Arrays.asList(
                "Department", "P2p_meeting_count", "P2p_meeting_duration", "Multi_meeting_count",
                "Multi_meeting_duration", "Total_meeting_count", "Total_meeting_duration"));

        /**
         * Eight columns. The key at 1 shifts the count and duration pairs to 2 and 3, 4 and 5, and
         * 6 and 7.
         */
        public static final ArrayList<String> MEETING_LIST_HEADERS_PERSON = new ArrayList<>(Arrays.asList(
                "Person", "meeting_page_organization", "P2p_meeting_count", "P2p_meeting_duration",
                "Multi_meeting_count", "Multi_meeting_duration", "Total_meeting_count", "Total_meeting_duration"));

        /**
         * Three columns: starter site at 0, end site at 1 and call count at 2.
         */
        public static final ArrayList<String> MEETING_LOCATION_HEADERS_ALL = new ArrayList<>(Arrays.asList(
                "Starter_site", "End_site", "Call_count_h"));

        /* ---------------- number reports ---------------- */

        /** Number reports: number, call count, leg count, duration, cost, chart link, directory link. */
        public static final ArrayList<String> NUMBER_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Phone_number", "Call_count_h", "Leg_count_h", "Duration", "Cost", "", ""));

        /**
         * Seven columns like NUMBER_REPORT_HEADERS, with two untitled columns at 5 and 6 after
         * Cost at 4.
         */
        public static final ArrayList<String> NUMBER_COMPANY_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Phone_number", "Call_count_h", "Leg_count_h", "Duration", "Cost", "", ""));

        /**
         * Site number report in the same seven-column layout, held as a separate list.
         */
        public static final ArrayList<String> NUMBER_SITE_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Phone_number", "Call_count_h", "Leg_count_h", "Duration", "Cost", "", ""));

        /**
         * Department number report in the same layout. Duration is at 3 and the untitled columns
         * are at 5 and 6.
         */
        public static final ArrayList<String> NUMBER_DEPARTMENT_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Phone_number", "Call_count_h", "Leg_count_h", "Duration", "Cost", "", ""));

        /**
         * Six columns. Without Call_count_h, Leg_count_h is at 1, Cost at 3, and the two untitled
         * columns move to 4 and 5.
         */
        public static final ArrayList<String> NUMBER_PERSON_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Phone_number", "Leg_count_h", "Duration", "Cost", "", ""));

        /* ---------------- performance reports ---------------- */

        public static final ArrayList<String> COMPANY_PERFORMANCE_REPORT = new ArrayList<>(Arrays.asList(
                "Company", "Incoming_call_count", "Contact_count", "Answered_call_count", "Answered_call_ratio",
                "Missed_call_count", "Missed_call_ratio", "Callback_count", "Callback_ratio",
                "Unsuccessful_contact_count", "Unsuccessful_contact_ratio", "Successful_contact_count",
                "Earned_contact_count", "Successful_contact_ratio", "General_success_ratio", "Interaction_ratio"));

        /**
         * Sixteen columns, with the same keys as COMPANY_PERFORMANCE_REPORT from index 1 on.
         * Interaction_ratio is last, at 15.
         */
        public static final ArrayList<String> SITE_PERFORMANCE_REPORT = new ArrayList<>(Arrays.asList(
                "Site", "Incoming_call_count", "Contact_count", "Answered_call_count", "Answered_call_ratio",
                "Missed_call_count", "Missed_call_ratio", "Callback_count", "Callback_ratio",
                "Unsuccessful_contact_count", "Unsuccessful_contact_ratio", "Successful_contact_count",
                "Earned_contact_count", "Successful_contact_ratio", "General_success_ratio", "Interaction_ratio"));

        /**
         * 18 columns. Unsuccessful_callback_count and Short_callback_count at 9 and 10 are absent
         * from the company and site lists. They push Unsuccessful_contact_count from 9 to 11 and
         * Interaction_ratio from 15 to 17.
         */
        public static final ArrayList<String> DEPARTMENT_PERFORMANCE_REPORT = new ArrayList<>(Arrays.asList(
                "Department", "Incoming_call_count", "Contact_count", "Answered_call_count", "Answered_call_ratio",
                "Missed_call_count", "Missed_call_ratio", "Callback_count", "Callback_ratio",
                "Unsuccessful_callback_count", "Short_callback_count", "Unsuccessful_contact_count",
                "Unsuccessful_contact_ratio", "Successful_contact_count", "Earned_contact_count",
                "Successful_contact_ratio", "General_success_ratio", "Interaction_ratio"));

        /**
         * 21 columns. Notes, Department and Site at 1 to 3 put the department list's metrics three
         * places later: Incoming_call_count is at 4 and Interaction_ratio at 20.
         */
        public static final ArrayList<String> PERSON_PERFORMANCE_REPORT = new ArrayList<>(Arrays.asList(
                "Personnel", "Notes", "Department", "Site", "Incoming_call_count", "Contact_count",
                "Answered_call_count", "Answered_call_ratio", "Missed_call_count", "Missed_call_ratio",
                "Callback_count", "Callback_ratio", "Unsuccessful_callback_count", "Short_callback_count",
                "Unsuccessful_contact_count", "Unsuccessful_contact_ratio", "Successful_contact_count",
                "Earned_contact_count", "Successful_contact_ratio", "General_success_ratio", "Interaction_ratio"));

        /**
         * Ten columns keyed by phone number. Call and contact counts are at 1 and 2, then the
         * answered, unsuccessful contact and callback counts, each followed by its ratio.
         * Successful_contact_ratio at 9 has no matching count column.
         */
        public static final ArrayList<String> CUSTOMER_BASED_PERFORMANCE_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Phone_number", "Call_count_h", "Contact_count", "Answered_call_count", "Answered_call_ratio",
                "Unsuccessful_contact_count", "Unsuccessful_contact_ratio", "Callback_count", "Callback_ratio",
                "Successful_contact_ratio"));

        /** Calls behind a clicked performance cell; the callback column shows the callback times. */
        public static final ArrayList<String> PERFORMANCE_STATISTICS_WITH_CALLBACK = new ArrayList<>(Arrays.asList(
                "Person", "Last_call_time", "Callback_time", "Callback_duration"));

        /**
         * Three columns. The Callback_time and Callback_duration columns of the other statistics
         * list are replaced here by one Duration column at 2.
         */
        public static final ArrayList<String> PERFORMANCE_STATISTICS_WITHOUT_CALLBACK = new ArrayList<>(Arrays.asList(
                "Person", "Last_call_time", "Duration"));

        /* ---------------- trunk (port) groups ---------------- */

        public static final ArrayList<String> TRUNK_GROUP_ALL_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Port_Group", "Call_count_h", "Leg_count_h", "Duration", "Cost", ""));

        /**
         * Five columns without Call_count_h: leg count at 1, duration at 2, cost at 3 and an
         * untitled column at 4.
         */
        public static final ArrayList<String> TRUNK_GROUP_PERSON_REPORT_HEADER = new ArrayList<>(Arrays.asList(
                "Port_Group", "Leg_count_h", "Duration", "Cost", ""));

        /**
         * 22 columns: the detailed company layout without the two unique personnel columns. Cost
         * therefore sits at 19 rather than 21, Avg_cost at 20 and the untitled column at 21.
         */
        public static final ArrayList<String> TRUNK_GROUP_DETAILS_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Port_Group", "Call_count_h", "Leg_count_h", "Answered_call_count", "Answered_call_ratio",
                "Avg_response_time", "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count",
                "User_unanswered_call_ratio", "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio",
                "Busy_count", "Busy_ratio", "Fault_counts", "Fault_ratio", "Duration", "Avg_duration", "Cost",
                "Avg_cost", ""));

        /**
         * 21 columns: the trunk detail layout without Call_count_h, so every later key moves one
         * place down. Duration is at 16, Cost at 18 and the untitled column at 20.
         */
        public static final ArrayList<String> TRUNK_GROUP_DETAILS_PERSON_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Port_Group", "Leg_count_h", "Answered_call_count", "Answered_call_ratio", "Avg_response_time",
                "Missed_call_count", "Missed_call_ratio", "User_unanswered_call_count", "User_unanswered_call_ratio",
                "Avg_unanswered_time", "Short_duration_count", "Short_duration_ratio", "Busy_count", "Busy_ratio",
                "Fault_counts", "Fault_ratio", "Duration", "Avg_duration", "Cost", "Avg_cost", ""));

        /* ---------------- call transfers ---------------- */

        /** The second cell is set to "Callee" or "Caller" by the direction before use. */
        public static final ArrayList<String> TRANSFER_PERSON_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Direction", "Callee", "Leg_count_h", "Startdatetime", "Enddatetime", "Duration", "Diagram"));

        /**
         * Eleven columns. "Callee" sits at index 1 as in TRANSFER_PERSON_HEADER_NAMES, but this is
         * a separate instance, so a rewrite of that list's cell leaves this one as it is.
         */
        public static final ArrayList<String> TRANSFER_PERSON_DETAILS_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Leg_order", "Callee", "Total_call_duration", "total_leg_duration", "Leg_count_h", "Diagram",
                "Extension", "Site", "Department", "Startdatetime", "Duration"));

        /* ---------------- page access logs ---------------- */

        public static final ArrayList<String> REPORT_LOGS_ALL_HEADERS = new ArrayList<>(Arrays.asList(
                "Name", "Username", "URL", "Type", "Date", "Profile", "Http_status", "Duration", "Response_size",
                "Url_parameters", "IP_address", "Parameters", "Response"));

        /**
         * Eleven columns: company name at 0 and user count at 1, then eight operation counts
         * (login through other) at 2 to 9, and Total_count at 10.
         */
        public static final ArrayList<String> REPORT_LOGS_COMPANY_HEADERS = new ArrayList<>(Arrays.asList(
                "Company", "User_count", "Login_count", "Report_count", "Export_count", "Settings_count",
                "Update_count", "Insert_count", "Delete_count", "Other_count", "Total_count"));

        /**
         * Site log list with the same eleven columns. The operation counts are at 2 to 9.
         */
        public static final ArrayList<String> REPORT_LOGS_SITE_HEADERS = new ArrayList<>(Arrays.asList(
                "Site", "User_count", "Login_count", "Report_count", "Export_count", "Settings_count",
                "Update_count", "Insert_count", "Delete_count", "Other_count", "Total_count"));

        /**
         * Department log list in the same layout, ending with Total_count at 10.
         */
        public static final ArrayList<String> REPORT_LOGS_DEPARTMENT_HEADERS = new ArrayList<>(Arrays.asList(
                "Department", "User_count", "Login_count", "Report_count", "Export_count", "Settings_count",
                "Update_count", "Insert_count", "Delete_count", "Other_count", "Total_count"));

        /**
         * Eleven columns. Name and Username take the places of the organization name and
         * User_count, so Login_count through Total_count keep the indexes 2 to 10 they have in the
         * organization lists.
         */
        public static final ArrayList<String> REPORT_LOGS_PERSON_HEADERS = new ArrayList<>(Arrays.asList(
                "Name", "Username", "Login_count", "Report_count", "Export_count", "Settings_count",
                "Update_count", "Insert_count", "Delete_count", "Other_count", "Total_count"));

        /**
         * Six columns per URL: user and operation counts at 1 and 2, then minimum, maximum and
         * average duration at 3 to 5.
         */
        public static final ArrayList<String> REPORT_LOGS_URL_HEADERS = new ArrayList<>(Arrays.asList(
                "URL", "User_count", "Operation_count", "Min_duration", "Max_duration", "Avg_duration"));

        /* ---------------- sent favourite reports ---------------- */

        /** Subject and server lists: name, queue time, type, sending time, then the status counts. */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_ORGANIZATION = new ArrayList<>(Arrays.asList(
                "Report_name", "Queue_time", "Report_type", "Sent_time_duration", "Pending", "In_progress",
                "Try_again_later", "Successful", "No_data", "File_too_big", "Error"));

        /**
         * Ten columns. Schedule at 1 stands where the organization list has Queue_time, and there
         * is no sending time column. The seven status counts therefore sit at 3 to 9 rather than 4
         * to 10.
         */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_QUEUE_TIME = new ArrayList<>(Arrays.asList(
                "Report_name", "Schedule", "Report_type", "Pending", "In_progress", "Try_again_later", "Successful",
                "No_data", "File_too_big", "Error"));

        /** Status lists of companies, sites, departments and persons. */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_STATUS_PERSON = new ArrayList<>(Arrays.asList(
                "Name", "Pending", "In_progress", "Try_again_later", "Successful", "No_data", "File_too_big", "Error",
                "Total"));

        /** Type lists of companies, sites, departments and persons. */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_TYPE_PERSON = new ArrayList<>(Arrays.asList(
                "Name", "System_alarm", "System_notification", "Missed_call_notification", "Scheduled", "Export",
                "Total"));

        /**
         * Eleven columns of single sent reports: name and type at 0 and 1, queue and sent time at
         * 2 and 3, the user's organization and profile fields at 4 to 7, and email, status and
         * server at 8 to 10.
         */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_ALL = new ArrayList<>(Arrays.asList(
                "Report_name", "Report_type", "Queue_time", "Sent_time", "User", "Site", "Department", "Profile",
                "Email", "Status", "Server"));

        /**
         * Ten columns: SENT_FAVOURITE_REPORT_ALL without Queue_time. Sent_time moves to 2 and
         * Server to 9.
         */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_ORG_EXPORT = new ArrayList<>(Arrays.asList(
                "Report_name", "Report_type", "Sent_time", "User", "Site", "Department", "Profile", "Email", "Status",
                "Server"));

        /**
         * Eleven columns: the organization export list with Company inserted at 4, before Site,
         * which puts Server back at index 10.
         */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_COMPANY_EXPORT = new ArrayList<>(Arrays.asList(
                "Report_name", "Report_type", "Sent_time", "User", "Company", "Site", "Department", "Profile", "Email",
                "Status", "Server"));

        /**
         * The same eleven keys in the same order as SENT_FAVOURITE_REPORT_ALL, held as a separate
         * instance.
         */
        public static final ArrayList<String> SENT_FAVOURITE_REPORT_QUEUE_TIME_EXPORT = new ArrayList<>(Arrays.asList(
                "Report_name", "Report_type", "Queue_time", "Sent_time", "User", "Site", "Department", "Profile",
                "Email", "Status", "Server"));

        /* ---------------- settings ---------------- */

        /** Same columns and keys as NuxtDefaultHeaderUtility.getSettingsPersonnelDetailsBundle. */
        public static final ArrayList<String> SETTINGS_PERSONNEL_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Name", "Employee_Record_Number", "Title", "Email", "Site", "Department", "Profile", "Extension",
                "Hunt_group", "BusinessNumber", "PersonnelNumber", "DirectNumber", "HomeNumber", "OtherNumber",
                "Language", "Created_Date_Time", "UpdateDate", "Login_date", "UpdateType", "Type", "Boss"));

        /** Same columns and keys as NuxtDefaultHeaderUtility.getSettingsPersonnelSummaryBundle. */
        public static final ArrayList<String> SETTINGS_PERSONNEL_SUMMARY_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Name", "Employee_Record_Number", "Title", "Email", "Site", "Department", "Profile", "Extension",
                "UpdateType"));

        /**
         * Three columns: login date at 0, app type at 1 and duration at 2.
         */
        public static final ArrayList<String> LOGIN_HISTORY_HEADERS = new ArrayList<>(Arrays.asList(
                "Login_date", "App_type", "Duration"));

        /**
         * Nine columns. Person data is at 0 to 3, the leave start, end and period at 4 to 6, the
         * type at 7 and the approval at 8.
         */
        public static final ArrayList<String> USER_LEAVES_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Name", "Title", "Site", "Department", "Leave_start", "Leave_end", "Leave_period", "Leave_type",
                "Approval"));

        /** Mobile application status; the screen adds the ping and QR code action columns. */
        public static final ArrayList<String> MOBILE_STATUS_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Mobile_number", "Name", "Site", "Department", "Token_date", "Last_seen", "Battery", "Ring_level",
                "Background_enabled", "Cdr_enabled", "Version", "", ""));

        /**
         * The first eleven keys of MOBILE_STATUS_HEADER_NAMES, without the two untitled columns.
         * Data cells keep the same indexes, 0 to 10, in both lists.
         */
        public static final ArrayList<String> MOBILE_STATUS_EXPORT_HEADER_NAMES = new ArrayList<>(Arrays.asList(
                "Mobile_number", "Name", "Site", "Department", "Token_date", "Last_seen", "Battery", "Ring_level",
                "Background_enabled", "Cdr_enabled", "Version"));

        /**
         * Ten columns. Device_location is at 2, Device_model at 6, the first and last dates at 7
         * and 8, and an untitled column at 9.
         */
        public static final ArrayList<String> DEVICES_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Description", "Organization", "Device_location", "Device_name", "Status", "Extension",
                "Device_model", "First_date", "Last_date", ""));

        /**
         * Nine columns. Without Device_model, First_date and Last_date move to 6 and 7 and the
         * untitled column to 8.
         */
        public static final ArrayList<String> DEVICES_REPORT_BY_MODEL_HEADERS = new ArrayList<>(Arrays.asList(
                "Description", "Organization", "Device_location", "Device_name", "Status", "Extension", "First_date",
                "Last_date", ""));

        /**
         * Nine columns. Without Device_location, Device_name moves to 2 and Device_model to 5; the
         * untitled column is again at 8.
         */
        public static final ArrayList<String> DEVICES_REPORT_BY_LOCATION_HEADERS = new ArrayList<>(Arrays.asList(
                "Description", "Organization", "Device_name", "Status", "Extension", "Device_model", "First_date",
                "Last_date", ""));

        /**
         * Six columns per service: status at 0, service at 1, last and last successful run time at
         * 2 and 3, server at 4 and run interval at 5.
         */
        public static final ArrayList<String> ENGINE_RUNNING_TABLE_NAME = new ArrayList<>(Arrays.asList(
                "Status", "Service", "Last_run_time", "Successful_run_time", "Server", "Run_interval"));

        /**
         * Five columns per engine run: name at 0, detail at 1, last run time at 2, execution
         * duration at 3 and server at 4.
         */
        public static final ArrayList<String> ENGINE_RUN_TIME_TABLE_NAME = new ArrayList<>(Arrays.asList(
                "Engine_name", "Engine_detail", "Last_run_time", "Execution_duration", "Server"));

        /**
         * Eleven columns. Company and default package are at 0 and 1, then duration and cost pairs
         * for package, international, other and total at 2 to 9, and Abysis_cost alone at 10.
         */
        public static final ArrayList<String> GOSB_REPORT_HEADERS = new ArrayList<>(Arrays.asList(
                "Company", "Default_package", "Package_duration", "Package_cost", "International_duration",
                "International_cost", "Other_duration", "Other_cost", "Total_duration", "Total_cost",
                "Abysis_cost"));
    }

    /**
     * Month name keys live in an unmodifiable list, unlike the Headers lists, so set or add throws
     * UnsupportedOperationException. A month number m maps to index m - 1; for example,
     * Month.MARCH.getValue() is 3, so index 2 gives "March", and 13 - 1 = 12 would be out of
     * range.
     */
    public static final class Months {

        /**
         * A private constructor, so Months only holds its static list.
         */
        private Months() {
        }

        /** Message keys of the month names, January at index 0. */
        public static final List<String> MONTHS = Collections.unmodifiableList(Arrays.asList(
                "January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
                "November", "December"));
    }

    /**
     * Day name keys in an unmodifiable list. DayOfWeek.SUNDAY.getValue() is 7, so index 6 gives
     * "Sunday"; using getValue() without the minus one would give index 7 and an
     * IndexOutOfBoundsException.
     */
    public static final class Days {

        /**
         * A private constructor, so Days only holds its static list.
         */
        private Days() {
        }

        /** Message keys of the week days, Monday at index 0 as in DayOfWeek.getValue() - 1. */
        public static final List<String> DAYS = Collections.unmodifiableList(Arrays.asList(
                "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
    }

    /**
     * Map.of builds an immutable map: put throws, and get on a code that is not listed, such as 11
     * or 21, returns null. Its iteration order is unspecified, so output should be ordered by code
     * rather than by walking the map.
     */
    public static final class DirectionNames {

        /**
         * A private constructor, so DirectionNames only holds its static map.
         */
        private DirectionNames() {
        }

        /**
         * Message keys of the direction codes of the call transfer rows: 1 outgoing, 2 incoming,
         * 12 outgoing internal and 22 incoming internal.
         */
        public static final Map<Integer, String> CALLDIRECTION = Map.of(
                1, "Outgoing_Call",
                2, "Incoming_Call",
                12, "Outgoing_Internal_Call",
                22, "Incoming_Internal_Call");
    }
}

/*
 * Builds translated table-header definitions, and matching flat lists of their labels, for the
 * bill, PBX and settings-personnel method groups. Each header method takes the user from
 * ContextManager and loads the "messages" ResourceBundle for that user's locale. It then appends
 * one JSONObject per entry to a JSONArray, in a fixed order, holding translated text and tooltip,
 * an untranslated value, a numeric visible flag, sortable true and, on bill-date entries only, a
 * format key. Each bundle method reads keys of the same kind but returns only the translated
 * strings, as consecutive text/tooltip pairs in a List. No state is kept between calls, and every
 * method needs a user to be present in the current context before it is called.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Every method in the class is static and no fields exist, so the bean Spring creates from this
 * annotation carries no state. Callers can invoke the methods on the class directly, with or
 * without injection. Concurrent calls share nothing except the JDK's internal ResourceBundle
 * cache, and each call builds and returns its own new objects.
 */
@Service
public class NuxtDefaultHeaderUtility {
    /**
     * Returns 14 header entries in a fixed order, running from telephone number to discount ratio,
     * and the array order is the order callers receive. firstName is the only entry given visible
     * 2. The three type entries, discount profile and discount ratio get 0, and the rest get 1.
     * getBillDetailAllBundle reads the same 14 key pairs in this order, so its 28 strings line up
     * with these entries two by two.
     */
    public static JSONArray getBillDetailAllDefaultHeader() {
        // A user must be set in the context before this call: getLocale() is called on the result
        // in the next statement, so a null user ends the call with a NullPointerException before
        // any entry is built.
        User user = ContextManager.get().getUser();

        // new Locale(String) takes the whole string as the language. "en" gives an English locale,
        // while a tag such as "en_US" is taken as a single lowercased language name, not as
        // language plus country. getBundle then searches "messages" for that locale, falls back to
        // the default locale and then to the base bundle, and throws MissingResourceException if
        // no bundle exists at all.
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Entries are appended in the order written below. JSONArray keeps insertion order, so
        // moving a block in this method moves that entry's position in the returned array.
        JSONArray header = new JSONArray();

        // A fresh JSONObject is created for each entry because JSONArray.put stores the object it
        // is given. Reusing one object for every entry would leave all array slots pointing at the
        // same entry, which would hold the last entry's values.
        JSONObject entity = new JSONObject();
        // text and tooltip read the same key, so both hold the same translated string. Each
        // getString throws MissingResourceException for an absent key, so one missing translation
        // aborts the whole header, not just this entry.
        entity.put("text", bundles.getString("bill_detail_all_header_tel_no"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_tel_no"));
        // value is a literal that never passes through the bundle, so it is the same in every
        // locale while text and tooltip change with the user's language.
        entity.put("value", "telNo");
        // This method uses three visible numbers: 0, 1 and 2. They are stored as plain integers
        // and are passed on as they are to whatever reads the array.
        entity.put("visible", 1);
        // Every entry built anywhere in this class sets sortable to true; no method varies it.
        entity.put("sortable", true);
        // put appends at the end, so this first entry becomes index 0 of the result.
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_name"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_name"));
        entity.put("value", "firstName");
        // firstName is the only entry in this header given visible 2, and it sits at index 1, not
        // at the head of the array.
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_title"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_organization"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_organization"));
        entity.put("value", "organization");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        // Only bill-date entries in this class carry a format key, and each uses defaultDate.
        // Other entries omit the key entirely instead of setting an empty value, so code reading
        // format has to cope with its absence.
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_line_type"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_line_type"));
        entity.put("value", "lineType");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_bill_item"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_bill_item"));
        entity.put("value", "billItem");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_type_1"));
        // Unlike the other entries here, the three type entries read a separate key ending in
        // _tooltip, so their hover text can differ from their label. Both keys must exist in the
        // bundle, or getString throws.
        entity.put("tooltip", bundles.getString("bill_detail_all_header_type_1_tooltip"));
        entity.put("value", "type1");
        // The entries set to 0 in this header are type1, type2, type3, discountProfile and
        // discountRatio; every other entry gets 1 except firstName.
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_type_2"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_type_2_tooltip"));
        entity.put("value", "type2");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_type_3"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_type_3_tooltip"));
        entity.put("value", "type3");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_discounted_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_discounted_cost"));
        // The label key and the value are named differently here: the discounted-cost text is
        // attached to the calculatedDiff identifier.
        entity.put("value", "calculatedDiff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_discount_profile"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_discount_profile"));
        entity.put("value", "discountProfile");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_all_header_discount_ratio"));
        entity.put("tooltip", bundles.getString("bill_detail_all_header_discount_ratio"));
        entity.put("value", "discountRatio");
        // discountRatio is the last of the 14 entries and sits at index 13 of the returned array.
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        // A new array is built on every call, so a caller may change the result without affecting
        // later calls or other callers.
        return header;
    }

    /**
     * Returns 15 entries, all with visible 1 except the leading company entry, which gets 2. The
     * order is line count, bill date, cost, calculated cost and calculated diff, then
     * inter-company, then domestic and roaming call, SMS and internet, then abroad call and SMS.
     * Text and tooltip share one bill_detail_company_header_* key per entry. The site and
     * department detail headers keep this order and these values, changing only the key prefix and
     * the first value.
     */
    public static JSONArray getBillDetailCompanyDefaultHeader() {
        // The user requirement is the same as in every method here: a null user fails at
        // getLocale() before the bundle is loaded.
        User user = ContextManager.get().getUser();

        // The bundle is looked up on every call. The JDK caches loaded bundles by name and locale,
        // so repeated calls with the same locale do not reread the properties each time.
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_company"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_company"));
        entity.put("value", "company");
        // company is the only entry in this header with visible 2, and it is the first entry.
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_lineCount"));
        // lineCount appears in the company, site and department headers and in all four list
        // headers, but not in the all-lines or person detail headers.
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        // billDate is the only entry in this header with a format key.
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_calculated_cost"));
        // The run of cost, calculated cost and difference entries appears in this order in every
        // company, site and department header, both detail and list.
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_calculated_diff"));
        // The value here is the snake_case calculated_diff. The company list header reads the same
        // label key but uses calculatedDiff, so the two headers expose different identifiers for
        // this entry.
        entity.put("value", "calculated_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_inter_company"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_inter_company"));
        // The entries from interCompany onward exist only in the detail headers. Each list header
        // ends at its difference entry.
        entity.put("value", "interCompany");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_domestic_call"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_domestic_call"));
        entity.put("value", "domesticCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_domestic_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_domestic_sms"));
        entity.put("value", "domesticSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_domestic_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_domestic_internet"));
        entity.put("value", "domesticInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_roaming_call"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_roaming_call"));
        entity.put("value", "roamingCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_roaming_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_roaming_sms"));
        entity.put("value", "roamingSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_roaming_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_roaming_internet"));
        entity.put("value", "roamingInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_abroad_call"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_abroad_call"));
        // Abroad entries cover call and SMS only. No abroad internet entry exists, which is why
        // this header has 15 entries instead of 16.
        entity.put("value", "abroadCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_abroad_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_abroad_sms"));
        entity.put("value", "abroadSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        // The array is built fresh on each call and nothing is cached here between calls.
        return header;
    }

    /**
     * Builds the same 15-entry sequence as the company detail header, using
     * bill_detail_site_header_* keys, with site as the first value and its only visible 2. Text
     * and tooltip share each key. getBillDetailSiteBundle reads these 15 keys in this order,
     * giving 30 strings that pair up with the entries.
     */
    public static JSONArray getBillDetailSiteDefaultHeader() {
        User user = ContextManager.get().getUser();

        // The locale lookup is repeated here and not shared with other methods. Each header call
        // reloads the bundle reference for whichever user is in context at that moment.
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_site"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_site"));
        entity.put("value", "site");
        // site is the only entry here with visible 2.
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_calculated_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_calculated_diff"));
        // calculated_diff is snake_case here, as in the company and department detail headers.
        // getBillListSiteDefaultHeader uses calculatedDiff under the same label key.
        entity.put("value", "calculated_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_inter_company"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_inter_company"));
        entity.put("value", "interCompany");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_domestic_call"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_domestic_call"));
        entity.put("value", "domesticCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_domestic_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_domestic_sms"));
        entity.put("value", "domesticSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_domestic_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_domestic_internet"));
        entity.put("value", "domesticInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_roaming_call"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_roaming_call"));
        entity.put("value", "roamingCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_roaming_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_roaming_sms"));
        entity.put("value", "roamingSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_roaming_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_roaming_internet"));
        entity.put("value", "roamingInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_abroad_call"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_abroad_call"));
        entity.put("value", "abroadCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_abroad_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_abroad_sms"));
        entity.put("value", "abroadSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    /**
     * Builds the same 15-entry sequence as the company and site detail headers, using
     * bill_detail_department_header_* keys, with department as the first value and the only
     * visible 2. getBillDetailDepartmentBundle reads these keys in the same order, so index 2i and
     * 2i+1 of that list are entry i's text and tooltip.
     */
    public static JSONArray getBillDetailDepartmentDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_department"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_department"));
        entity.put("value", "department");
        // department is the only entry here with visible 2.
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        // As elsewhere in this class, the bill-date entry is the only one in the method that
        // carries format defaultDate.
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_calculated_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_calculated_diff"));
        // The snake_case calculated_diff value here differs from the calculatedDiff used by the
        // department list header for the same label.
        entity.put("value", "calculated_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_inter_company"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_inter_company"));
        entity.put("value", "interCompany");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_domestic_call"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_domestic_call"));
        entity.put("value", "domesticCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_domestic_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_domestic_sms"));
        entity.put("value", "domesticSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_domestic_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_domestic_internet"));
        entity.put("value", "domesticInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_roaming_call"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_roaming_call"));
        entity.put("value", "roamingCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_roaming_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_roaming_sms"));
        entity.put("value", "roamingSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_roaming_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_roaming_internet"));
        entity.put("value", "roamingInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_abroad_call"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_abroad_call"));
        entity.put("value", "abroadCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_abroad_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_abroad_sms"));
        entity.put("value", "abroadSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    /**
     * Returns 18 entries. It starts with GSM number, first name, title, organization and line
     * type, has no line-count entry, and continues with bill date, cost, discounted cost and diff,
     * then the same inter-company, domestic, roaming and abroad entries as the company detail
     * header. firstName alone gets visible 2. cost, calculatedCost and diff get 0, and the rest
     * get 1.
     */
    public static JSONArray getBillDetailPersonDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_gsm_no"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_gsm_no"));
        // gsmNo comes first but gets visible 1. In both person headers the visible 2 entry is the
        // second one, firstName.
        entity.put("value", "gsmNo");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_first_name"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_first_name"));
        entity.put("value", "firstName");
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_title"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_organization"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_organization"));
        entity.put("value", "organization");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_line_type"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_line_type"));
        entity.put("value", "lineType");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_cost"));
        entity.put("value", "cost");
        // cost, calculatedCost and diff are the three entries in this header set to 0.
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_discounted_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_discounted_cost"));
        // Here the discounted-cost label is tied to calculatedCost, whereas the all-lines header
        // ties its discounted-cost label to calculatedDiff.
        entity.put("value", "calculatedCost");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_diff"));
        // The value here is diff. The company, site and department detail headers use
        // calculated_diff, and the person list header uses calculatedDiff for its difference
        // entry.
        entity.put("value", "diff");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_inter_company"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_inter_company"));
        // From interCompany to abroadSms, the values and visible numbers match the company, site
        // and department detail headers exactly; only the key prefix differs.
        entity.put("value", "interCompany");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_domestic_call"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_domestic_call"));
        entity.put("value", "domesticCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_domestic_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_domestic_sms"));
        entity.put("value", "domesticSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_domestic_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_domestic_internet"));
        entity.put("value", "domesticInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_roaming_call"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_roaming_call"));
        entity.put("value", "roamingCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_roaming_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_roaming_sms"));
        entity.put("value", "roamingSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_roaming_internet"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_roaming_internet"));
        entity.put("value", "roamingInternet");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_abroad_call"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_abroad_call"));
        entity.put("value", "abroadCall");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_abroad_sms"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_abroad_sms"));
        entity.put("value", "abroadSms");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    //bill list
    public static JSONArray getBillListCompanyDefaultHeader() {
        // Builds the bill list company header: six entries that reuse the first six
        // bill_detail_company_header_* keys of the company detail header. Two values differ from
        // that header: the first entry's value is organization instead of company, and the
        // difference entry's value is calculatedDiff. The first entry gets visible 2 and the rest
        // get 1. getBillListCompanyBundle reads the same six keys in this order, giving 12
        // strings.
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_company"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_company"));
        // The label comes from the company key, but the value is organization. The site and
        // department list headers also use organization, so the three list headers share this
        // first identifier and differ only in its label.
        entity.put("value", "organization");
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        // bill date keeps the defaultDate format in the list headers as well, so the list headers
        // and detail headers present dates in the same way.
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_calculated_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_company_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_company_header_calculated_diff"));
        // camelCase calculatedDiff here, unlike the calculated_diff value in the company detail
        // header built from the same label key.
        entity.put("value", "calculatedDiff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;

    }

    /**
     * Builds the same six-entry layout as the company list header, using bill_detail_site_header_*
     * keys. organization is the first value, with visible 2, and calculatedDiff is the last value.
     * getBillListSiteBundle returns the matching 12 strings in this order.
     */
    public static JSONArray getBillListSiteDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_site"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_site"));
        // organization again, not site, so a caller reading value cannot tell the site list header
        // from the company or department list header by its first entry.
        entity.put("value", "organization");
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_calculated_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_site_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_site_header_calculated_diff"));
        // calculatedDiff, where the site detail header uses calculated_diff under the same label
        // key.
        entity.put("value", "calculatedDiff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    /**
     * Builds the same six-entry layout as the other list headers, using
     * bill_detail_department_header_* keys. organization is the first value, with visible 2, and
     * calculatedDiff is the last value. getBillListDepartmentBundle reads these six keys in this
     * order.
     */
    public static JSONArray getBillListDepartmentDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_department"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_department"));
        // organization as the first value, as in the company and site list headers.
        entity.put("value", "organization");
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_cost"));
        entity.put("value", "cost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_calculated_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_calculated_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_department_header_calculated_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_calculated_diff"));
        // camelCase calculatedDiff here, as in the other list headers.
        entity.put("value", "calculatedDiff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    /**
     * Returns 10 entries: the first four person detail entries, then a line-count entry, then line
     * type, bill date, cost, discounted cost and diff. firstName alone gets visible 2. cost,
     * calculatedCost and calculatedDiff get 0, and the other six get 1.
     */
    public static JSONArray getBillListPersonDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_gsm_no"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_gsm_no"));
        entity.put("value", "gsmNo");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_first_name"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_first_name"));
        entity.put("value", "firstName");
        // firstName is the visible 2 entry here too, at index 1 after gsmNo.
        entity.put("visible", 2);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_title"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_organization"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_organization"));
        entity.put("value", "organization");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        // The line-count label is read from the department key
        // bill_detail_department_header_lineCount, while every other entry in this method reads a
        // person key. Changing that department translation therefore changes this header too.
        entity.put("text", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("tooltip", bundles.getString("bill_detail_department_header_lineCount"));
        entity.put("value", "lineCount");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_line_type"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_line_type"));
        entity.put("value", "lineType");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_bill_date"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_bill_date"));
        entity.put("value", "billDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        entity.put("format", "defaultDate");
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_cost"));
        entity.put("value", "cost");
        // cost, calculatedCost and calculatedDiff are the entries set to 0 in this header.
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_discounted_cost"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_discounted_cost"));
        entity.put("value", "calculatedCost");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("bill_detail_person_header_diff"));
        entity.put("tooltip", bundles.getString("bill_detail_person_header_diff"));
        // calculatedDiff here, whereas the person detail header uses diff under the same
        // bill_detail_person_header_diff label.
        entity.put("value", "calculatedDiff");
        entity.put("visible", 0);
        entity.put("sortable", true);
        header.put(entity);

        return header;
    }

    /**
     * Returns 10 entries, all with visible 1 and none with a format key. The keys are short,
     * capitalised names such as Status and Pbx_name rather than prefixed ones, and the values are
     * snake_case, such as work_time. Its first four entries are identical to those of
     * getPBXSummaryDefaultHeader. getPBXListBundle reads the same ten keys in this order, giving
     * 20 strings.
     */
    public static JSONArray getPBXListDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        // The Status and Pbx_name keys carry no screen prefix, so this header, the PBX summary
        // header and both PBX bundle methods all read the very same translations.
        entity.put("text", bundles.getString("Status"));
        entity.put("tooltip", bundles.getString("Status"));
        entity.put("value", "status");
        // Every PBX entry, in this header and the summary header, gets visible 1; neither method
        // uses 0 or 2.
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Pbx_name"));
        entity.put("tooltip", bundles.getString("Pbx_name"));
        entity.put("value", "name");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Work_time"));
        entity.put("tooltip", bundles.getString("Work_time"));
        // Values in the PBX headers are snake_case, unlike the camelCase values of the bill and
        // settings headers, so a consumer matching on value must use these exact spellings.
        entity.put("value", "work_time");
        entity.put("visible", 1);
        entity.put("sortable", true);

        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Time_offset"));
        entity.put("tooltip", bundles.getString("Time_offset"));
        entity.put("value", "time_offset");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Control_interval"));
        entity.put("tooltip", bundles.getString("Control_interval"));
        entity.put("value", "control_interval");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Last_cdr_time"));
        entity.put("tooltip", bundles.getString("Last_cdr_time"));
        // last_cdr_time is the sixth entry, at index 5. It is the first entry not shared with the
        // summary header.
        entity.put("value", "last_cdr_time");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Incoming_diff"));
        entity.put("tooltip", bundles.getString("Incoming_diff"));
        entity.put("value", "incoming_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Outgoing_diff"));
        entity.put("tooltip", bundles.getString("Outgoing_diff"));
        entity.put("value", "outgoing_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Internal_diff"));
        entity.put("tooltip", bundles.getString("Internal_diff"));
        entity.put("value", "internal_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Total_diff"));
        entity.put("tooltip", bundles.getString("Total_diff"));
        // total_diff closes the array at index 9, after the incoming, outgoing and internal
        // difference entries.
        entity.put("value", "total_diff");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);
        return header;
    }

    /**
     * Returns four entries, status, name, work time and time offset, identical in keys, values and
     * flags to the first four entries of the PBX list header. A change to one of those blocks has
     * to be repeated in the other method to keep them equal. getPBXSummaryBundle returns the
     * matching 8 strings.
     */
    public static JSONArray getPBXSummaryDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("Status"));
        entity.put("tooltip", bundles.getString("Status"));
        entity.put("value", "status");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Pbx_name"));
        entity.put("tooltip", bundles.getString("Pbx_name"));
        entity.put("value", "name");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Work_time"));
        entity.put("tooltip", bundles.getString("Work_time"));
        entity.put("value", "work_time");
        entity.put("visible", 1);
        entity.put("sortable", true);

        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Time_offset"));
        entity.put("tooltip", bundles.getString("Time_offset"));
        entity.put("value", "time_offset");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);
        return header;
    }

    /**
     * Returns 21 entries, all with visible 1 and sortable true. Each entry uses one capitalised
     * key, such as Name, Email or Boss, for both text and tooltip, and the values are camelCase.
     * getSettingsPersonnelDetailsBundle reads the same 21 keys in this order, giving 42 strings.
     * The summary header reuses this header's first eight entries.
     */
    public static JSONArray getSettingsPersonnelDetailsDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        // The Name label is paired with the value name here and in the summary header, while the
        // users header pairs the same Name key with nameSurname.
        entity.put("text", bundles.getString("Name"));
        entity.put("tooltip", bundles.getString("Name"));
        entity.put("value", "name");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Employee_Record_Number"));
        entity.put("tooltip", bundles.getString("Employee_Record_Number"));
        // recordNumber is also the value of the users header's second entry, which labels it with
        // the Record_no key instead of Employee_Record_Number.
        entity.put("value", "recordNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Title"));
        entity.put("tooltip", bundles.getString("Title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Email"));
        entity.put("tooltip", bundles.getString("Email"));
        entity.put("value", "email");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Site"));
        entity.put("tooltip", bundles.getString("Site"));
        entity.put("value", "site");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Department"));
        entity.put("tooltip", bundles.getString("Department"));
        entity.put("value", "department");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Profile"));
        entity.put("tooltip", bundles.getString("Profile"));
        entity.put("value", "profile");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Extension"));
        entity.put("tooltip", bundles.getString("Extension"));
        entity.put("value", "extension");
        entity.put("visible", 1);
        entity.put("sortable", true);

        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Hunt_group"));
        entity.put("tooltip", bundles.getString("Hunt_group"));
        // huntGroup, the five phone-number entries, language, type and boss appear only in this
        // settings header, not in the summary or users headers.
        entity.put("value", "huntGroup");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("BusinessNumber"));
        entity.put("tooltip", bundles.getString("BusinessNumber"));
        // The five number entries, for business, personnel, direct, home and other numbers, follow
        // one another as indexes 9 to 13.
        entity.put("value", "businessNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("PersonnelNumber"));
        entity.put("tooltip", bundles.getString("PersonnelNumber"));
        entity.put("value", "personnelNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("DirectNumber"));
        entity.put("tooltip", bundles.getString("DirectNumber"));
        entity.put("value", "directNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("HomeNumber"));
        entity.put("tooltip", bundles.getString("HomeNumber"));
        entity.put("value", "homeNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("OtherNumber"));
        entity.put("tooltip", bundles.getString("OtherNumber"));
        entity.put("value", "otherNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Language"));
        entity.put("tooltip", bundles.getString("Language"));
        entity.put("value", "language");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Created_Date_Time"));
        entity.put("tooltip", bundles.getString("Created_Date_Time"));
        // createdDateTime here, while the users header uses createDateTime for the same
        // Created_Date_Time label, so the two headers expose different identifiers.
        entity.put("value", "createdDateTime");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        // The UpdateDate key is read here and in the details bundle method, whereas the users
        // header and its bundle read Update_Date. Both keys must exist in the bundle.
        entity.put("text", bundles.getString("UpdateDate"));
        entity.put("tooltip", bundles.getString("UpdateDate"));
        entity.put("value", "updateDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Login_date"));
        entity.put("tooltip", bundles.getString("Login_date"));
        entity.put("value", "loginDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("UpdateType"));
        entity.put("tooltip", bundles.getString("UpdateType"));
        // The UpdateType label is paired with the dataSource value. The users header gives
        // dataSource a different label, Data_Source.
        entity.put("value", "dataSource");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Type"));
        entity.put("tooltip", bundles.getString("Type"));
        entity.put("value", "type");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Boss"));
        entity.put("tooltip", bundles.getString("Boss"));
        // boss is the last entry, at index 20, so its text and tooltip sit at indexes 40 and 41 of
        // the details bundle list.
        entity.put("value", "boss");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);
        return header;
    }

    /**
     * Returns nine entries: the first eight entries of the details header, from name through
     * extension, followed by the UpdateType/dataSource entry, which sits at index 15 of the
     * details header. All get visible 1. getSettingsPersonnelSummaryBundle returns the matching 18
     * strings in this order.
     */
    public static JSONArray getSettingsPersonnelSummaryDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("Name"));
        entity.put("tooltip", bundles.getString("Name"));
        entity.put("value", "name");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Employee_Record_Number"));
        entity.put("tooltip", bundles.getString("Employee_Record_Number"));
        entity.put("value", "recordNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Title"));
        entity.put("tooltip", bundles.getString("Title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Email"));
        entity.put("tooltip", bundles.getString("Email"));
        entity.put("value", "email");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Site"));
        entity.put("tooltip", bundles.getString("Site"));
        entity.put("value", "site");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Department"));
        entity.put("tooltip", bundles.getString("Department"));
        entity.put("value", "department");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Profile"));
        entity.put("tooltip", bundles.getString("Profile"));
        entity.put("value", "profile");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Extension"));
        entity.put("tooltip", bundles.getString("Extension"));
        entity.put("value", "extension");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);


        entity = new JSONObject();
        // This is the same UpdateType/dataSource entry that the details header builds later in its
        // list; here it directly follows extension.
        entity.put("text", bundles.getString("UpdateType"));
        entity.put("tooltip", bundles.getString("UpdateType"));
        entity.put("value", "dataSource");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);
        return header;
    }

    /**
     * Returns 13 entries, all with visible 1. It reads Record_no, Username, Authentication,
     * Data_Source and Update_Date, which no other settings header uses, and gives its first entry
     * the value nameSurname. getSettingsPersonnelUsersBundle reads the same 13 keys in this order,
     * giving 26 strings.
     */
    public static JSONArray getSettingsPersonnelUsersDefaultHeader() {
        User user = ContextManager.get().getUser();

        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONArray header = new JSONArray();

        JSONObject entity = new JSONObject();
        entity.put("text", bundles.getString("Name"));
        entity.put("tooltip", bundles.getString("Name"));
        // nameSurname is unique to this header; the details and summary headers use name under the
        // same Name label.
        entity.put("value", "nameSurname");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Record_no"));
        entity.put("tooltip", bundles.getString("Record_no"));
        entity.put("value", "recordNumber");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Username"));
        entity.put("tooltip", bundles.getString("Username"));
        // userName and authentication occur only in this header, as entries 2 and 3.
        entity.put("value", "userName");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Authentication"));
        entity.put("tooltip", bundles.getString("Authentication"));
        entity.put("value", "authentication");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Title"));
        entity.put("tooltip", bundles.getString("Title"));
        entity.put("value", "title");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Email"));
        entity.put("tooltip", bundles.getString("Email"));
        entity.put("value", "email");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Site"));
        entity.put("tooltip", bundles.getString("Site"));
        entity.put("value", "site");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Department"));
        entity.put("tooltip", bundles.getString("Department"));
        entity.put("value", "department");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Profile"));
        entity.put("tooltip", bundles.getString("Profile"));
        entity.put("value", "profile");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Data_Source"));
        entity.put("tooltip", bundles.getString("Data_Source"));
        // dataSource again, this time labelled with Data_Source instead of UpdateType.
        entity.put("value", "dataSource");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Created_Date_Time"));
        entity.put("tooltip", bundles.getString("Created_Date_Time"));
        // createDateTime, not the createdDateTime used by the details header.
        entity.put("value", "createDateTime");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        // Update_Date with an underscore, which differs from the UpdateDate key read by the
        // details header.
        entity.put("text", bundles.getString("Update_Date"));
        entity.put("tooltip", bundles.getString("Update_Date"));
        entity.put("value", "updateDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);

        entity = new JSONObject();
        entity.put("text", bundles.getString("Login_date"));
        entity.put("tooltip", bundles.getString("Login_date"));
        entity.put("value", "loginDate");
        entity.put("visible", 1);
        entity.put("sortable", true);
        header.put(entity);
        return header;
    }

    /**
     * Returns the translated text and tooltip for each details header entry as consecutive
     * strings: index 2i is entry i's text and 2i+1 its tooltip. Because both come from the same
     * key, each pair holds identical strings. With 21 keys the list has 42 elements; for example,
     * Email is entry 3, so its strings sit at indexes 6 and 7. The order matches
     * getSettingsPersonnelDetailsDefaultHeader, so a key added there must be added here at the
     * same position to keep the indexes aligned.
     */
    public static List<String> getSettingsPersonnelDetailsBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // ArrayList keeps add order, and that order is what gives each string its index.
        List<String> textAndToolTips = new ArrayList<>();

        // Each key is read twice in a row: the first copy fills the text slot and the second fills
        // the tooltip slot.
        textAndToolTips.add(bundles.getString("Name"));
        textAndToolTips.add(bundles.getString("Name"));

        textAndToolTips.add(bundles.getString("Employee_Record_Number"));
        textAndToolTips.add(bundles.getString("Employee_Record_Number"));

        textAndToolTips.add(bundles.getString("Title"));
        textAndToolTips.add(bundles.getString("Title"));

        textAndToolTips.add(bundles.getString("Email"));
        textAndToolTips.add(bundles.getString("Email"));

        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Department"));
        textAndToolTips.add(bundles.getString("Department"));

        textAndToolTips.add(bundles.getString("Profile"));
        textAndToolTips.add(bundles.getString("Profile"));

        textAndToolTips.add(bundles.getString("Extension"));
        textAndToolTips.add(bundles.getString("Extension"));
        textAndToolTips.add(bundles.getString("Hunt_group"));
        textAndToolTips.add(bundles.getString("Hunt_group"));

        textAndToolTips.add(bundles.getString("BusinessNumber"));
        textAndToolTips.add(bundles.getString("BusinessNumber"));

        textAndToolTips.add(bundles.getString("PersonnelNumber"));
        textAndToolTips.add(bundles.getString("PersonnelNumber"));

        textAndToolTips.add(bundles.getString("DirectNumber"));
        textAndToolTips.add(bundles.getString("DirectNumber"));

        textAndToolTips.add(bundles.getString("HomeNumber"));
        textAndToolTips.add(bundles.getString("HomeNumber"));

        textAndToolTips.add(bundles.getString("OtherNumber"));
        textAndToolTips.add(bundles.getString("OtherNumber"));

        textAndToolTips.add(bundles.getString("Language"));
        textAndToolTips.add(bundles.getString("Language"));

        textAndToolTips.add(bundles.getString("Created_Date_Time"));
        textAndToolTips.add(bundles.getString("Created_Date_Time"));

        textAndToolTips.add(bundles.getString("UpdateDate"));
        textAndToolTips.add(bundles.getString("UpdateDate"));

        textAndToolTips.add(bundles.getString("Login_date"));
        textAndToolTips.add(bundles.getString("Login_date"));

        textAndToolTips.add(bundles.getString("UpdateType"));
        textAndToolTips.add(bundles.getString("UpdateType"));

        textAndToolTips.add(bundles.getString("Type"));
        textAndToolTips.add(bundles.getString("Type"));

        // Boss is entry 20, so its two strings end the list at indexes 40 and 41.
        textAndToolTips.add(bundles.getString("Boss"));
        textAndToolTips.add(bundles.getString("Boss"));
        return textAndToolTips;
    }

    /**
     * Returns 18 strings, text/tooltip pairs for the nine summary header keys in the same order.
     * Each pair repeats one key. The first 16 strings equal the first 16 of the details bundle
     * list, since both start with the same eight keys.
     */
    public static List<String> getSettingsPersonnelSummaryBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("Name"));
        textAndToolTips.add(bundles.getString("Name"));

        textAndToolTips.add(bundles.getString("Employee_Record_Number"));
        textAndToolTips.add(bundles.getString("Employee_Record_Number"));

        textAndToolTips.add(bundles.getString("Title"));
        textAndToolTips.add(bundles.getString("Title"));

        textAndToolTips.add(bundles.getString("Email"));
        textAndToolTips.add(bundles.getString("Email"));

        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Department"));
        textAndToolTips.add(bundles.getString("Department"));

        textAndToolTips.add(bundles.getString("Profile"));
        textAndToolTips.add(bundles.getString("Profile"));

        textAndToolTips.add(bundles.getString("Extension"));
        textAndToolTips.add(bundles.getString("Extension"));

        // UpdateType, the ninth key, fills indexes 16 and 17 here, whereas in the details list it
        // sits at 36 and 37.
        textAndToolTips.add(bundles.getString("UpdateType"));
        textAndToolTips.add(bundles.getString("UpdateType"));

        return textAndToolTips;
    }

    /**
     * Returns 26 strings, text/tooltip pairs for the 13 users header keys in the same order, each
     * pair from one key. For example, Username is entry 2, so its translation is at indexes 4 and
     * 5, and Login_date closes the list at 24 and 25.
     */
    public static List<String> getSettingsPersonnelUsersBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("Name"));
        textAndToolTips.add(bundles.getString("Name"));

        textAndToolTips.add(bundles.getString("Record_no"));
        textAndToolTips.add(bundles.getString("Record_no"));

        textAndToolTips.add(bundles.getString("Username"));
        textAndToolTips.add(bundles.getString("Username"));

        textAndToolTips.add(bundles.getString("Authentication"));
        textAndToolTips.add(bundles.getString("Authentication"));

        textAndToolTips.add(bundles.getString("Title"));
        textAndToolTips.add(bundles.getString("Title"));

        textAndToolTips.add(bundles.getString("Email"));
        textAndToolTips.add(bundles.getString("Email"));

        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Site"));
        textAndToolTips.add(bundles.getString("Department"));
        textAndToolTips.add(bundles.getString("Department"));

        textAndToolTips.add(bundles.getString("Profile"));
        textAndToolTips.add(bundles.getString("Profile"));

        textAndToolTips.add(bundles.getString("Data_Source"));
        textAndToolTips.add(bundles.getString("Data_Source"));
        textAndToolTips.add(bundles.getString("Created_Date_Time"));
        textAndToolTips.add(bundles.getString("Created_Date_Time"));

        textAndToolTips.add(bundles.getString("Update_Date"));
        textAndToolTips.add(bundles.getString("Update_Date"));

        textAndToolTips.add(bundles.getString("Login_date"));
        textAndToolTips.add(bundles.getString("Login_date"));

        return textAndToolTips;
    }

    /**
     * Returns 20 strings, text/tooltip pairs for the ten PBX list keys in header order. For
     * example, Last_cdr_time is entry 5, so it fills indexes 10 and 11, and Total_diff ends the
     * list at 18 and 19. The first eight strings equal the whole result of getPBXSummaryBundle.
     */
    public static List<String> getPBXListBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("Status"));
        textAndToolTips.add(bundles.getString("Status"));

        textAndToolTips.add(bundles.getString("Pbx_name"));
        textAndToolTips.add(bundles.getString("Pbx_name"));

        textAndToolTips.add(bundles.getString("Work_time"));
        textAndToolTips.add(bundles.getString("Work_time"));

        textAndToolTips.add(bundles.getString("Time_offset"));
        textAndToolTips.add(bundles.getString("Time_offset"));

        textAndToolTips.add(bundles.getString("Control_interval"));
        textAndToolTips.add(bundles.getString("Control_interval"));

        textAndToolTips.add(bundles.getString("Last_cdr_time"));
        textAndToolTips.add(bundles.getString("Last_cdr_time"));

        textAndToolTips.add(bundles.getString("Incoming_diff"));
        textAndToolTips.add(bundles.getString("Incoming_diff"));

        textAndToolTips.add(bundles.getString("Outgoing_diff"));
        textAndToolTips.add(bundles.getString("Outgoing_diff"));

        textAndToolTips.add(bundles.getString("Internal_diff"));
        textAndToolTips.add(bundles.getString("Internal_diff"));

        textAndToolTips.add(bundles.getString("Total_diff"));
        textAndToolTips.add(bundles.getString("Total_diff"));

        return textAndToolTips;
    }

    /**
     * Returns 8 strings for the four summary keys Status, Pbx_name, Work_time and Time_offset,
     * each read twice. Time_offset, entry 3, fills indexes 6 and 7.
     */
    public static List<String> getPBXSummaryBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("Status"));
        textAndToolTips.add(bundles.getString("Status"));

        textAndToolTips.add(bundles.getString("Pbx_name"));
        textAndToolTips.add(bundles.getString("Pbx_name"));

        textAndToolTips.add(bundles.getString("Work_time"));
        textAndToolTips.add(bundles.getString("Work_time"));

        textAndToolTips.add(bundles.getString("Time_offset"));
        textAndToolTips.add(bundles.getString("Time_offset"));

        return textAndToolTips;
    }

    /**
     * Returns 28 strings: text/tooltip pairs for the 14 all-lines header entries in the same
     * order. Most pairs repeat one key, but the three type entries pair a label key with its
     * _tooltip key exactly as the header does. For example, type_1 is entry 7, so its label is at
     * index 14 and its tooltip at 15.
     */
    public static List<String> getBillDetailAllBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_all_header_tel_no"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_tel_no"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_name"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_name"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_title"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_title"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_organization"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_organization"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_line_type"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_line_type"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_bill_item"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_bill_item"));

        // In this pair the two strings come from different keys, so they can differ, unlike every
        // other pair in the bundle methods except the type_2 and type_3 pairs that follow.
        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_1"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_1_tooltip"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_2"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_2_tooltip"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_3"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_type_3_tooltip"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_discounted_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_discounted_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_all_header_discount_profile"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_discount_profile"));

        // discount_ratio is entry 13 and fills the last two indexes, 26 and 27.
        textAndToolTips.add(bundles.getString("bill_detail_all_header_discount_ratio"));
        textAndToolTips.add(bundles.getString("bill_detail_all_header_discount_ratio"));

        return textAndToolTips;
    }

    /**
     * Returns 30 strings, one text/tooltip pair per company detail key in header order, each pair
     * repeating its key. For example, roaming_call is entry 10, so it fills indexes 20 and 21. The
     * first 12 strings are the same as the whole result of getBillListCompanyBundle.
     */
    public static List<String> getBillDetailCompanyBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_company_header_company"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_company"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_diff"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_inter_company"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_inter_company"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_call"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_call"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_domestic_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_call"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_call"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_roaming_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_abroad_call"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_abroad_call"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_abroad_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_abroad_sms"));

        return textAndToolTips;
    }

    /**
     * Returns 30 strings, pairs for the 15 site detail keys in header order. abroad_sms, entry 14,
     * ends the list at indexes 28 and 29, and the first 12 strings equal the result of
     * getBillListSiteBundle.
     */
    public static List<String> getBillDetailSiteBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_site_header_site"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_site"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_diff"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_inter_company"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_inter_company"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_call"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_call"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_domestic_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_call"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_call"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_roaming_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_abroad_call"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_abroad_call"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_abroad_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_abroad_sms"));

        return textAndToolTips;
    }

    /**
     * Returns 30 strings, pairs for the 15 department detail keys in header order. For example,
     * inter_company is entry 6, so it fills indexes 12 and 13, and the first 12 strings equal the
     * result of getBillListDepartmentBundle.
     */
    public static List<String> getBillDetailDepartmentBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_department_header_department"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_department"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_diff"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_inter_company"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_inter_company"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_call"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_call"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_domestic_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_call"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_call"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_roaming_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_abroad_call"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_abroad_call"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_abroad_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_abroad_sms"));

        return textAndToolTips;
    }

    /**
     * Returns 34 strings: text/tooltip pairs for the 17 person keys read below, in the order read,
     * each pair repeating one key. For example, cost is the seventh key, so it fills indexes 12
     * and 13, and diff follows at 14 and 15.
     */
    public static List<String> getBillDetailPersonBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_person_header_gsm_no"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_gsm_no"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_first_name"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_first_name"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_title"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_title"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_organization"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_organization"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_line_type"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_line_type"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_diff"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_inter_company"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_inter_company"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_call"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_call"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_domestic_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_call"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_call"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_sms"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_internet"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_roaming_internet"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_abroad_call"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_abroad_call"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_abroad_sms"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_abroad_sms"));

        return textAndToolTips;
    }

    //bill list
    public static List<String> getBillListCompanyBundle() {
        // Returns 12 strings for the six company keys also read by the company list header, in the
        // same order. These are the first six keys of the company detail bundle, so the two lists
        // agree on indexes 0 to 11. calculated_diff, entry 5, fills indexes 10 and 11.
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_company_header_company"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_company"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_company_header_calculated_diff"));

        return textAndToolTips;
    }

    /**
     * Returns 12 strings for the six site list keys, paired and ordered as in
     * getBillListSiteDefaultHeader. For example, bill_date, entry 2, fills indexes 4 and 5.
     */
    public static List<String> getBillListSiteBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_site_header_site"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_site"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_site_header_calculated_diff"));

        return textAndToolTips;
    }

    /**
     * Returns 12 strings for the six department list keys, paired and ordered as in
     * getBillListDepartmentDefaultHeader. For example, cost, entry 3, fills indexes 6 and 7.
     */
    public static List<String> getBillListDepartmentBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_department_header_department"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_department"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_calculated_diff"));

        return textAndToolTips;
    }

    /**
     * Returns 18 strings: text/tooltip pairs for the nine keys read below, in the order read. Each
     * pair repeats one key. Entry 4 reads a department line-count key, so its strings sit at
     * indexes 8 and 9 between organization and line type.
     */
    public static List<String> getBillListPersonBundle() {
        User user = ContextManager.get().getUser();
        ResourceBundle bundles = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> textAndToolTips = new ArrayList<>();

        textAndToolTips.add(bundles.getString("bill_detail_person_header_gsm_no"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_gsm_no"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_first_name"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_first_name"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_title"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_title"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_organization"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_organization"));

        // As in the person list header, the line-count text comes from the department key set, so
        // it changes whenever that department translation changes.
        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));
        textAndToolTips.add(bundles.getString("bill_detail_department_header_lineCount"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_line_type"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_line_type"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_bill_date"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_bill_date"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_cost"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_cost"));

        textAndToolTips.add(bundles.getString("bill_detail_person_header_diff"));
        textAndToolTips.add(bundles.getString("bill_detail_person_header_diff"));

        return textAndToolTips;
    }

}

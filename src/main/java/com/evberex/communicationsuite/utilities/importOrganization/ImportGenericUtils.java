/*
 * Provides static helpers for turning uploaded spreadsheet and CSV rows into organization import
 * data. checkImportHeader picks a per-import header check, which gathers a localized message for
 * each missing column key and throws them all together as a RequestErrorResponse under "message";
 * when nothing is missing it returns true. Column values come from small rule expressions:
 * findColumnValueWithConditionAndRegex and its CSV twin split a rule into condition, THEN and ELSE
 * parts with splitConditions, test the condition, then build text with applyRegexRules, which
 * peels one token at a time through findFirstRuleAndReturnTheRest. Methods that read the
 * "messages" bundle take the locale from the current user in ContextManager, so they need a user
 * in context.
 */
package com.evberex.communicationsuite.utilities.importOrganization;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.settings.organization.imports.PhonebookImportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportDepartmentService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportPersonnelService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportSiteService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportUsageReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.services.settings.organization.imports.SettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no fields; every method is static.
 */
public class ImportGenericUtils {	
	
	/**
	 * Splits on commas and swaps each piece whose trimmed text is 1 to 7 for the localized day
	 * name, with 1 as Monday. Other pieces stay as written, spaces included, so "1, 3,9" gives
	 * "Monday, Wednesday, 9" with English names, and an empty input returns an empty string.
	 */
	public static String convertWorkDaysToHumanReadable(String workDays) {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		String result = "";
		String[] list = workDays.split(",");
		for (int i = 0; i < list.length; i++) {
			if (list[i].trim().equals("1"))
				list[i] = bundle.getString("Monday");
			if (list[i].trim().equals("2"))
				list[i] = bundle.getString("Tuesday");
			if (list[i].trim().equals("3"))
				list[i] = bundle.getString("Wednesday");
			if (list[i].trim().equals("4"))
				list[i] = bundle.getString("Thursday");
			if (list[i].trim().equals("5"))
				list[i] = bundle.getString("Friday");
			if (list[i].trim().equals("6"))
				list[i] = bundle.getString("Saturday");
			if (list[i].trim().equals("7"))
				list[i] = bundle.getString("Sunday");
		}
		// Joining with ", " puts a space after every comma, so "1,2" becomes "Monday, Tuesday".
		result = String.join(", ", list);
		return result;

	}
	
	/**
	 * Returns the value under key from the first array element that has it, or null when none
	 * does. With no ClientInfo the value is returned as stored; otherwise every bracketed part is
	 * removed, so "Total[B2] sum" becomes "Total sum".
	 */
	public static String getRowWithRegex(JSONArray array, String key) {
		for (int i=0 ; i < array.length() ; i ++) {
			// Each element is re-parsed from its JSON text, so every element must be a JSON object
			// or getJSONObject throws.
			JSONObject obj = new JSONObject(array.getJSONObject(i).toString());
			if (obj.has(key)) {
				if (ClientInfo.getClientInfo() == null) {
					return obj.getString(key);
				} else {
					String baseKey = obj.getString(key);
					Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(baseKey);
					// The matcher keeps scanning the original text, so reassigning baseKey below
					// does not shift later matches; each bracketed part is quoted before
					// replaceAll so its brackets and contents match literally.
					while(m.find()) {
						String fileValue = m.group().substring(1,m.group().length()-1);
						try {
							baseKey = baseKey.replaceAll(Pattern.quote("[" + fileValue + "]"), "");
						} catch (Exception e) {
							
						}
					}
					return baseKey;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects each element's string form in order; object elements come out as their JSON text.
	 */
	public static List<String> getTrueHeader(JSONArray array) {
		List<String> rows = new ArrayList<>();
		for (int i=0 ; i < array.length() ; i ++) {
			rows.add(array.get(i).toString());
		}
		return rows;
	}
	
	/**
	 * Replaces each [A1]-style reference with the string value of that cell; CellAddress is
	 * zero-based, so [B2] reads row index 1, column index 1. A reference that cannot be resolved,
	 * such as a bad address, a missing row or cell, or a non-text cell, stays in place because the
	 * exception is swallowed. Example: "Period [B2]" with B2 holding "March" gives "Period March",
	 * which then passes through ReportUtility.escapeSingleQuotes.
	 */
	public static String replaceSelectedCell(String data, Sheet sheet) {
		Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(data);
		while(m.find()) {
			String fileValue = m.group().substring(1,m.group().length()-1);
			try {
				CellAddress address = new CellAddress(fileValue);
				data = data.replaceAll(Pattern.quote("[" + fileValue + "]"), sheet.getRow(address.getRow()).getCell(address.getColumn()).getStringCellValue());
			} catch (Exception e) {
				
			}
		}
		return ReportUtility.escapeSingleQuotes(data);
	}	
	
	/**
	 * Matches clazz against each import service with isAssignableFrom in a fixed order, so the
	 * first service that clazz equals or is a supertype of wins; Object.class, for example, gets
	 * the department check. A class matching none of them gets the package usage check.
	 */
	public static boolean checkImportHeader(Class<?> clazz, JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {		
		if(clazz.isAssignableFrom(SettingsImportDepartmentService.class)) {
			return checkImportHeaderDepartment(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportPersonnelService.class)) {
			return checkImportHeaderPersonnel(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(PhonebookImportService.class)) {
			return checkImportHeaderPhoneBook(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportSiteService.class)) {
			return checkImportHeaderSite(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportUsageReportService.class)) {
			return checkImportHeaderTCellUsageReport(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportVodafoneUsageReportService.class)) {
			return checkImportHeaderVodafoneUsageReport(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportBillReportService.class)) {
			return checkImportHeaderTCellBill(arrayHeader, processType);
		}else if (clazz.isAssignableFrom(SettingsImportVodafoneBillReportService.class)) {
			return checkImportHeaderVodafoneBill(arrayHeader, processType);
		}else {
			return checkImportHeaderTCellPackageUsage(arrayHeader, processType);
		}
	}
	
	/**
	 * Requires GSMNO, PACKAGENAME, LEFTAMOUNT and LEFTPERCENT whatever processType is. Returns
	 * true or throws; it never returns false.
	 */
	public static boolean checkImportHeaderTCellPackageUsage(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		// Each header entry must be a JSON object whose first key is the column name; a non-object
		// entry makes getJSONObject throw and an empty object makes keys().next() throw.
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		
		if (!header.contains("GSMNO")) {
			array.put(bundle.getString("Import_header_tcell_required_gsm"));
		}
		if (!header.contains("PACKAGENAME")) {
			array.put(bundle.getString("Import_header_tcell_required_package_name"));
		}
		if (!header.contains("LEFTAMOUNT")) {
			array.put(bundle.getString("Import_header_tcell_required_left_amount"));
		}
		if (!header.contains("LEFTPERCENT")) {
			array.put(bundle.getString("Import_header_tcell_required_left_percent"));
		}
		
		// Throwing only after every check lets one response list all missing columns, e.g. a
		// header lacking both GSMNO and LEFTPERCENT yields a two-entry message array.
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * Requires GSMNO, LINETYPE, BILLDATE, LEVEL1, LEVEL3 and AMOUNT for any processType, with the
	 * same collect-then-throw flow as the package usage check.
	 */
	public static boolean checkImportHeaderTCellBill(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		
		if (!header.contains("GSMNO")) {
			array.put(bundle.getString("Import_header_tcell_required_gsm"));
		}
		if (!header.contains("LINETYPE")) {
			array.put(bundle.getString("Import_header_tcell_required_line_type"));
		}
		if (!header.contains("BILLDATE")) {
			array.put(bundle.getString("Import_header_tcell_required_bill_date"));
		}
		if (!header.contains("LEVEL1")) {
			array.put(bundle.getString("Import_header_tcell_required_level1"));
		}
		if (!header.contains("LEVEL3")) {
			array.put(bundle.getString("Import_header_tcell_required_level3"));
		}
		if (!header.contains("AMOUNT")) {
			array.put(bundle.getString("Import_header_tcell_required_amount"));
		}
		
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * Requires eight columns for any processType. Missing GSMNO, BILLINGPERIOD and AMOUNT are
	 * reported with the same message keys the other bill check uses for GSMNO, BILLDATE and
	 * AMOUNT.
	 */
	public static boolean checkImportHeaderVodafoneBill(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		
		if (!header.contains("GSMNO")) {
			array.put(bundle.getString("Import_header_tcell_required_gsm"));
		}
		if (!header.contains("TYPE")) {
			array.put(bundle.getString("Import_header_vodafone_required_type"));
		}
		if (!header.contains("BILLINGPERIOD")) {
			array.put(bundle.getString("Import_header_tcell_required_bill_date"));
		}
		if (!header.contains("BILLITEM1")) {
			array.put(bundle.getString("Import_header_vodafone_required_bill_item1"));
		}
		if (!header.contains("BILLITEM2")) {
			array.put(bundle.getString("Import_header_vodafone_required_bill_item2"));
		}
		if (!header.contains("AMOUNT")) {
			array.put(bundle.getString("Import_header_tcell_required_amount"));
		}
		if (!header.contains("DISCOUNT")) {
			array.put(bundle.getString("Import_header_vodafone_required_discount"));
		}
		if (!header.contains("VAT")) {
			array.put(bundle.getString("Import_header_vodafone_required_vat"));
		}
		
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * Requires GSMNO, BILLDATE, USAGETYPE and USAGEAMOUNT for any processType.
	 */
	public static boolean checkImportHeaderTCellUsageReport(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
        
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		
		if (!header.contains("GSMNO")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_gsm"));
		}
		if (!header.contains("BILLDATE")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_bill_date"));
		}
		if (!header.contains("USAGETYPE")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_usage_type"));
		}
		if (!header.contains("USAGEAMOUNT")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_usage_amount"));
		}
		
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * Only GSMNO and BILLINGPERIOD are required, and a missing BILLINGPERIOD is reported with the
	 * bill-date message of the other usage check.
	 */
	public static boolean checkImportHeaderVodafoneUsageReport(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		
		if (!header.contains("GSMNO")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_gsm"));
		}
		if (!header.contains("BILLINGPERIOD")) {
			array.put(bundle.getString("Import_header_tcell_usage_required_bill_date"));
		}
		
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * processType 1 needs DEPARTMENTNAME; any other value needs DEPARTMENTNAME or DEPARTMENTCODE.
	 * processType is unboxed in the comparison, so null throws NullPointerException.
	 */
	public static boolean checkImportHeaderDepartment(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse{
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		if(processType == 1) {
			if (!header.contains("DEPARTMENTNAME")) {
				array.put(bundle.getString("import_header_department_error_message_required_name"));
			}
			// WORKDAYS, WORKHOURS and TIMEOUT must appear all together or not at all: a count of 0
			// or 3 passes, while 1 or 2, e.g. WORKDAYS and WORKHOURS without TIMEOUT, adds the
			// three-field message.
			if(header.contains("WORKDAYS")) emptyWorkTimeCheck++;
			if(header.contains("WORKHOURS")) emptyWorkTimeCheck++;
			if(header.contains("TIMEOUT")) emptyWorkTimeCheck++;
			if(emptyWorkTimeCheck == 1 || emptyWorkTimeCheck == 2) array.put(bundle.getString("import_header_department_error_message_required_3_field"));
		}else {
			if(header.contains("DEPARTMENTNAME")) emptyWorkTimeCheck++;
			if(header.contains("DEPARTMENTCODE")) emptyWorkTimeCheck++;
			if(emptyWorkTimeCheck == 0) array.put(bundle.getString("import_header_department_error_message_at_least_department_name_department_code"));
		}
		if (array.length() > 0 ) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	
	/**
	 * With processType 1, PHONENUMBER plus at least one of NAME or COMPANY is required; otherwise
	 * PHONENUMBER alone is enough.
	 */
	public static boolean checkImportHeaderPhoneBook(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse{
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		if(processType == 1) {
			if (!header.contains("PHONENUMBER")) {
				array.put(bundle.getString("import_header_phone_book_error_message_required_phone_number"));
			}
			if(header.contains("NAME")) emptyWorkTimeCheck++;
			if(header.contains("COMPANY")) emptyWorkTimeCheck++;
			if(emptyWorkTimeCheck == 0) array.put(bundle.getString("import_header_phone_book_error_message_name_or_company"));
		}else {
			if (!header.contains("PHONENUMBER")) {
				array.put(bundle.getString("import_header_phone_book_error_message_required_phone_number"));
			}
		}
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	/**
	 * With processType 1, SITENAME, PBXINUSE, COUNTRYCODE and AREACODE are required and the
	 * work-time trio follows the same all-or-none count as the department check; the last three
	 * messages come from the personnel key set. Otherwise SITENAME or SITECODE is enough.
	 */
	public static boolean checkImportHeaderSite(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse{
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyWorkTimeCheck = 0;
		if(processType == 1) {
			if (!header.contains("SITENAME")) {
				array.put(bundle.getString("import_header_site_error_message_required_name"));
			}
			if(header.contains("WORKDAYS")) emptyWorkTimeCheck++;
			if(header.contains("WORKHOURS")) emptyWorkTimeCheck++;
			if(header.contains("TIMEOUT")) emptyWorkTimeCheck++;
			if(emptyWorkTimeCheck == 1 || emptyWorkTimeCheck == 2) array.put(bundle.getString("import_header_site_error_message_required_3_field"));
			if(!header.contains("PBXINUSE")) array.put(bundle.getString("import_header_personnel_error_message_required_pbx_in_use"));
			if(!header.contains("COUNTRYCODE")) array.put(bundle.getString("import_header_personnel_error_message_required_country_code"));
			if(!header.contains("AREACODE")) array.put(bundle.getString("import_header_personnel_error_message_required_area_code"));
		}else {
			if(header.contains("SITENAME")) emptyWorkTimeCheck++;
			if(header.contains("SITECODE")) emptyWorkTimeCheck++;
			if(emptyWorkTimeCheck == 0) array.put(bundle.getString("import_header_site_error_message_at_least_site_name_site_code"));
		}
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	/**
	 * With processType 1, FIRSTNAME, SITENAME and DEPARTMENTNAME are all required; otherwise one
	 * of FIRSTNAME, EMPLOYEERECORDNUMBER or USERNAME is enough, so a header with only USERNAME
	 * passes.
	 */
	public static boolean checkImportHeaderPersonnel(JSONArray arrayHeader, Integer processType) throws RequestErrorResponse {
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		List<String> header = new ArrayList<>();
		for (int i = 0; i < arrayHeader.length(); i++) {
			JSONObject jsonObj = arrayHeader.getJSONObject(i);
			header.add(jsonObj.keys().next());
		}
		JSONArray array = new JSONArray();
		boolean result = true;
		int emptyUpdateCheck = 0;
		if(processType == 1) {
			if (!header.contains("FIRSTNAME")) {
				array.put(bundle.getString("import_header_personnel_error_message_required_name"));
			}
			if (!header.contains("SITENAME")) {
				array.put(bundle.getString("import_header_personnel_error_message_required_site_name"));
			}
			if (!header.contains("DEPARTMENTNAME")) {
				array.put(bundle.getString("import_header_personnel_error_message_required_department_name"));
			}
		} else {
			if(header.contains("FIRSTNAME")) emptyUpdateCheck++;
			if(header.contains("EMPLOYEERECORDNUMBER")) emptyUpdateCheck++;
			if(header.contains("USERNAME")) emptyUpdateCheck++;
			if(emptyUpdateCheck == 0) array.put(bundle.getString("import_header_personnel_error_message_at_least_user_name_first_name_employee_number"));
		}
			
		if (array.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("message", array);
			throw new RequestErrorResponse(json);
		}
		return result;
	}
	/**
	 * Parses header as a JSON object and returns the first key of each entry in its "db_column"
	 * array, in order; a missing array or a non-object entry makes the JSON library throw.
	 */
	public static List<String> getColumnListFromHeader(String header){
		List<String> headerList = new ArrayList<>();
		JSONArray jsonArray = new JSONObject(header).getJSONArray("db_column");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			headerList.add(jsonObj.keys().next());
		}
		return headerList;
	}
	
	/**
	 * Null or blank text comes back unchanged. One leading comma is dropped and the rest trimmed,
	 * then only the first remaining comma is examined: if a non-space character follows it, ", "
	 * takes its place and every " ," becomes ",". ",North,East" gives "North, East" and "A ,B"
	 * gives "A, B"; text already spaced after that comma, or ending in it, is returned as is.
	 */
	public static String formatSiteAndDepartmentName(String text) {
		if (StringUtils.isBlank(text))
			return text;
		if (text.charAt(0) == ',') {
			text = text.substring(1).trim();
		}
		int commaIndex = text.indexOf(',');	
		if (commaIndex == -1)
			return text;
		if (text.length() > commaIndex + 1 && text.charAt(commaIndex + 1) != ' ') {
			text = text.substring(0, commaIndex) + ", " + text.substring(commaIndex + 1).trim();
			text = text.replaceAll(" ,", ",");
		}
		return text;
	}
	
	/**
	 * Picks the row with the largest getLastCellNum among row indexes 0 to n-1, where n is the
	 * smaller of 10 and getLastRowNum. Null rows are skipped, ties keep the earlier row, and 0 is
	 * returned when nothing qualifies. Example: a title in A1 on row 0 (last cell number 1) and
	 * eight headers on row 2, with data rows below, give index 2.
	 */
	public static int getHeaderIndex(Sheet sheet) {
		int index = 0;
		int maxCount = 0;
		int n = Math.min(10, sheet.getLastRowNum());
		for(int i=0;i<n;i++) {
			if(sheet.getRow(i) != null && sheet.getRow(i).getLastCellNum() > maxCount) {
				maxCount = sheet.getRow(i).getLastCellNum();
				index = i;
			}
		}
		return index;
	}	
	
	/**
	 * Returns null for null or blank text and for text that is blank once spaces and hyphens are
	 * removed, so "- -" gives null; otherwise the original text comes back untouched, e.g. "12-34"
	 * stays "12-34".
	 */
	public static String getNullEmptyElement(String elem) {
		String newElem = elem;
		if (StringUtils.isBlank(elem))
			return null;
		newElem = newElem.replaceAll(" ", "");
		newElem = newElem.replaceAll("-", "");
		if (StringUtils.isBlank(newElem))
			return null;
		return elem;
	}
	
	/**
	 * Splits on the first " THEN " and the first " ELSE ", spaces included; 6 is the length of
	 * each marker. "<A>='x' THEN <B> ELSE 'none'" gives condition "<A>='x'", trueCondition "<B>"
	 * and falseCondition "'none'". Without ELSE, falseCondition is stored as null; without THEN
	 * only "condition" is set, holding the whole text.
	 */
	public static Map<String, String> splitConditions(String headerRegex) {
		Map<String, String> conditions = new HashMap<String, String>();
		if (headerRegex.contains(" THEN ")) {
			conditions.put("condition", headerRegex.substring(0, headerRegex.indexOf(" THEN ")));
			if (headerRegex.contains(" ELSE ")) {
				conditions.put("trueCondition", headerRegex.substring(headerRegex.indexOf(" THEN ") + 6, headerRegex.indexOf(" ELSE ")));
				conditions.put("falseCondition", headerRegex.substring(headerRegex.indexOf(" ELSE ") + 6));
			} else {
				conditions.put("trueCondition", headerRegex.substring(headerRegex.indexOf(" THEN ") + 6));
				conditions.put("falseCondition", null);
			}
		} else {
			conditions.put("condition", headerRegex);
		}
		return conditions;
	}
	
	/**
	 * Chooses the operator in a fixed order, "!=", ">=", "<=", then "=", so "!=" is not taken for
	 * "=". Both sides are built with applyRegexRules and compared as strings, except for ">=" and
	 * "<=", which compare as integers.
	 */
	public static Boolean checkCondition(String condition, List<String> header, Sheet sheet, Row row) throws RequestErrorResponse {
		if (condition.contains("!=")) {
			String[] splitCondition = condition.split("!=");
			return !applyRegexRules(splitCondition[0].trim(), header, sheet, row).equals(applyRegexRules(splitCondition[1].trim(), header, sheet, row));
		} else if (condition.replaceAll("<[^<>]*>", "").contains(">=")) {
			try {
				String[] splitCondition = condition.split(">=");
				// These operands are passed untrimmed, and any exception, whether from a
				// non-integer side or from a parse error caused by a space beside the operator,
				// makes the result false instead of propagating.
				return Integer.parseInt(applyRegexRules(splitCondition[0], header, sheet, row).trim()) >= Integer.parseInt(applyRegexRules(splitCondition[1], header, sheet, row).trim());
			} catch (Exception e) {
				return false;
			}
		} else if (condition.contains("<=")) {
			try {
				String[] splitCondition = condition.split("<=");
				return Integer.parseInt(applyRegexRules(splitCondition[0], header, sheet, row).trim()) <= Integer.parseInt(applyRegexRules(splitCondition[1], header, sheet, row).trim());
			} catch (Exception e) {
				return false;
			}
		} else if (condition.contains("=")) {
			// The "=" and "!=" branches trim their operands.
			String[] splitCondition = condition.split("=");
			// Only the parts before and after the first "=" are compared; with "<TYPE> = 'A'" the
			// result is true when the TYPE cell formats to "A".
			return applyRegexRules(splitCondition[0].trim(), header, sheet, row).equals(applyRegexRules(splitCondition[1].trim(), header, sheet, row));
		} else {
			return false;
		}
	}
	
	
	/**
	 * Builds a value from tokens: <COL> for this row's cell in the column whose header is COL,
	 * 'text' for a literal, and [B3] for a fixed cell with a 1-based row, each optionally prefixed
	 * by & to join it on. A <COL> token may be followed by /!regex!/, and two bare <COL> tokens in
	 * a row are joined with a comma. Any failure becomes a RequestErrorResponse with localized
	 * messages. Example: "<NAME> & ' ' & <SURNAME>" gives the two cells joined by a space.
	 */
	public static String applyRegexRules(String regexRules, List<String> fileHeaderList, Sheet sheet, Row row) throws RequestErrorResponse {
		DataFormatter formatter = new DataFormatter();
		StringBuilder cellInfo = new StringBuilder();
		JSONObject error = new JSONObject();
		User user = ContextManager.get().getUser();
		final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		try {
			String key;
			// Whitespace around every & is removed so the next token starts right at the &; this
			// also applies inside literals, so 'A & B' becomes 'A&B'.
			regexRules = regexRules.replaceAll("\\s*&\\s*", "&");
			while (regexRules.length() > 0) {
				Map<String, String> rule = findFirstRuleAndReturnTheRest(regexRules);
				// An empty map means the remaining text starts with none of <, ', & or [ (a space,
				// for instance, or & followed by something else); the empty key then reaches the
				// final else and raises the parse error that quotes the remaining text.
				if (rule.keySet().iterator().hasNext()) {
					key = rule.keySet().iterator().next();
				} else {
					key = "";
				}
				if (key.startsWith("<")) {
					// formatCellValue renders the cell as the sheet displays it and gives an empty
					// string for a missing cell.
					Cell cell = row.getCell(fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">"))));
					if (rule.get(key).startsWith("/!")) {
						// The "!/" offset is taken from the unstripped rule, which is two
						// characters longer, so the substring keeps the regex plus "!/" and the
						// last replace drops that marker: "/!([0-9]+)-.*!/" yields "([0-9]+)-.*".
						String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
						Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
						Matcher m = p.matcher(formatter.formatCellValue(cell));
						// lookingAt anchors the match at the start of the cell text but not at its
						// end; the last capturing group is appended, or the whole match when there
						// is no group, so "([0-9]+)-.*" on "123-AB" appends "123". A failed match
						// appends nothing.
						if (m.lookingAt()) {
							String newLine = m.group(m.groupCount());
							cellInfo.append(newLine);
						}
						// The regex segment is removed here and the column token at the end of the
						// loop, so both are gone before the next pass.
						regexRules = regexRules.replace("/!" + regex + "!/", "");
					} else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
						cellInfo.append(formatter.formatCellValue(cell));
						cellInfo.append(",");
					} else {
						cellInfo.append(formatter.formatCellValue(cell));
					}
				} else if (key.startsWith("'")) {
					cellInfo.append(key.replaceAll("'", ""));
				} else if (key.startsWith("&")) {
					// After &, only a column token can take a regex, and a column followed by
					// another column gets no separating comma.
					if (key.replace("&", "").startsWith("<")) {
						Cell cell = row.getCell(fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">"))));
						if (rule.get(key).startsWith("/!")) {
							String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
							Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
							Matcher m = p.matcher(formatter.formatCellValue(cell));
							if (m.lookingAt()) {
								String newLine = m.group(m.groupCount());
								cellInfo.append(newLine);
							}
							regexRules = regexRules.replace("/!" + regex + "!/", "");
						} else {
							cellInfo.append(formatter.formatCellValue(cell));
						}
					} else if (key.replace("&", "").startsWith("'")) {
						cellInfo.append(key.replace("&", "").replaceAll("'", ""));
					} else if (key.replace("&", "").startsWith("[")) {
						// get row number and column name
						String rowNumber = key.replace("&", "").replace("[", "").replace("]", "").replaceAll("[a-zA-Z]+", "");
						String columnName = key.replace("&", "").replace("[", "").replace("]", "").replaceAll("[0-9]+","");
						// [B3] gives row number 3 and column B, so sheet row index 2 and column
						// index 1; a missing row throws and ends in the generic parse error.
						Cell fixedCell = sheet.getRow(Integer.parseInt(rowNumber)-1).getCell(CellReference.convertColStringToIndex(columnName));
						cellInfo.append(formatter.formatCellValue(fixedCell));
					}
				} else if (key.startsWith("[")) {
					// get row number and column name
					String rowNumber = key.replace("[", "").replace("]", "").replaceAll("[a-zA-Z]+", "");
					String columnName = key.replace("[", "").replace("]", "").replaceAll("[0-9]+","");
					Cell fixedCell = sheet.getRow(Integer.parseInt(rowNumber)-1).getCell(CellReference.convertColStringToIndex(columnName));
					cellInfo.append(formatter.formatCellValue(fixedCell));
				} else {
					// The message quotes the unparsed rest of the rule, which points to where
					// parsing stopped.
					throw new UnprocessableEntityException(MessageFormat.format(bundle.getString("Parsing_error_near"), regexRules).concat(" " + bundle.getString("Please_control_column_match")));
				}
				// Drops the consumed token so the next pass starts at the following one.
				// Only the first occurrence of that token's text is removed.
				regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
			}
			if (cellInfo.toString().startsWith(",")) {
				cellInfo.deleteCharAt(0);
			}
			if (cellInfo.toString().endsWith(",")) {
				cellInfo.deleteCharAt(cellInfo.length() - 1);
			}
		} catch (Exception e) {
			// Prints the stack trace, then keeps the message of the parse error raised above,
			// recognised by its "Please_control_column_match" text, or else uses the generic parse
			// message; either goes under "message", with the generic text also under "fail".
			e.printStackTrace();
			JSONArray message = new JSONArray();
			if (e.getMessage() != null && e.getMessage().contains(bundle.getString("Please_control_column_match")))
				message.put(e.getMessage());
			else
				message.put(bundle.getString("Parsing_error_occurred") + " " + bundle.getString("Please_control_column_match"));
			error.put("message", message);
			error.put("fail", bundle.getString("Parsing_error_occurred"));
			throw new RequestErrorResponse(error);
		}
		return cellInfo.toString();
	}
	
	// Maps the leading token (<column>, 'literal' or [cell], optionally prefixed by &) to the rule text without that token
	public static Map<String, String> findFirstRuleAndReturnTheRest(String rule) {
		// Returns a map with at most one entry, and an empty one when the text starts with
		// anything else. The rest is built with String.replace, which removes every copy of the
		// token, not only the leading one, so callers use it only to look at what follows. A
		// literal ends at the next quote, so "'a'&<B>" gives key "'a'" and rest "&<B>", and a
		// literal cannot contain a quote.
		Map<String, String> regexMap = new LinkedHashMap<String, String>();
		if (rule.startsWith("<")) {
			regexMap.put(rule.substring(rule.indexOf("<"), rule.indexOf(">") + 1), rule.replace(rule.substring(rule.indexOf("<"), rule.indexOf(">") + 1), ""));
		} else if (rule.startsWith("'")) {
			regexMap.put(rule.substring(rule.indexOf("'"), rule.indexOf("'", rule.indexOf("'") + 1) + 1), rule.replace(rule.substring(rule.indexOf("'"), rule.indexOf("'", rule.indexOf("'") + 1) + 1), ""));
		} else if (rule.startsWith("&")) {
			// Only the first & is stripped for matching and is put back on the key, so the
			// caller's replaceFirst of the key also removes the &.
			rule = rule.replaceFirst("&", "");
			if (rule.startsWith("<")) {
				regexMap.put("&" + rule.substring(rule.indexOf("<"), rule.indexOf(">") + 1), rule.replace(rule.substring(rule.indexOf("<"), rule.indexOf(">") + 1), ""));
			} else if (rule.startsWith("'")) {
				regexMap.put("&" + rule.substring(rule.indexOf("'"), rule.indexOf("'", rule.indexOf("'") + 1) + 1), rule.replace(rule.substring(rule.indexOf("'"), rule.indexOf("'", rule.indexOf("'") + 1) + 1), ""));
			} else if (rule.startsWith("[")) {
				regexMap.put("&" + rule.substring(rule.indexOf("["), rule.indexOf("]") + 1), rule.replace(rule.substring(rule.indexOf("["), rule.indexOf("]") + 1), ""));
			}
		} else if (rule.startsWith("[")) {
			regexMap.put(rule.substring(rule.indexOf("["), rule.indexOf("]") + 1), rule.replace(rule.substring(rule.indexOf("["), rule.indexOf("]") + 1), ""));
		}
		return regexMap;
	}
	
	/**
	 * Evaluates a rule against the row at rowIndex. With THEN, a false condition and no ELSE give
	 * an empty string; without THEN the whole rule is a value expression.
	 */
	public static String findColumnValueWithConditionAndRegex(String columnString, List<String> header, Sheet sheet, Integer rowIndex) throws RequestErrorResponse {
		Map<String, String> conditions = splitConditions(columnString);
		if (columnString.contains(" THEN ")) {
			if (checkCondition(conditions.get("condition"), header, sheet, sheet.getRow(rowIndex))) {
				columnString = applyRegexRules(conditions.get("trueCondition"), header, sheet, sheet.getRow(rowIndex));
			} else if (Objects.nonNull(conditions.get("falseCondition"))){
				columnString = applyRegexRules(conditions.get("falseCondition"), header, sheet, sheet.getRow(rowIndex));
			} else {
				columnString = "";
			}
		} else {
			columnString = applyRegexRules(conditions.get("condition"), header, sheet, sheet.getRow(rowIndex));
		}
		// Trims and collapses every whitespace run, line breaks and tabs included, into one space,
		// so "  A \n B " becomes "A B".
		columnString = columnString.trim().replace("(\\r|\\n|\\t)", "").trim().replaceAll("\\s+", " ");
		return columnString;
	}
	
	/**
	 * Works like the sheet version on one CSV record, where data holds the values in the order of
	 * header; nothing on this path catches exceptions or builds a RequestErrorResponse.
	 */
	public static String findColumnValueWithConditionAndRegexForCSV(String columnString, List<String> header, String [] data) {
		Map<String, String> conditions = splitConditions(columnString);
		if (columnString.contains(" THEN ")) {
			if (checkConditionForCSV(conditions.get("condition"), header, data)) {
				columnString = applyRegexRulesForCSV(conditions.get("trueCondition"), header, data);
			} else if (Objects.nonNull(conditions.get("falseCondition"))){
				columnString = applyRegexRulesForCSV(conditions.get("falseCondition"), header, data);
			} else {
				columnString = "";
			}
		} else {
			columnString = applyRegexRulesForCSV(conditions.get("condition"), header, data);
		}
		columnString = columnString.trim().replace("(\\r|\\n|\\t)", "").trim().replaceAll("\\s+", " ");
		return columnString;
	}
	
	/**
	 * Uses the same operator order and operand trimming as checkCondition; only the ">=" and "<="
	 * branches catch exceptions and return false, while errors in the others propagate.
	 */
	public static Boolean checkConditionForCSV(String condition, List<String> header, String [] data) {
		if (condition.contains("!=")) {
			String[] splitCondition = condition.split("!=");
			return !applyRegexRulesForCSV(splitCondition[0].trim(), header, data).equals(applyRegexRulesForCSV(splitCondition[1].trim(), header, data));
		} else if (condition.replaceAll("<[^<>]*>", "").contains(">=")) {
			try {
				String[] splitCondition = condition.split(">=");
				return Integer.parseInt(applyRegexRulesForCSV(splitCondition[0], header, data).trim()) >= Integer.parseInt(applyRegexRulesForCSV(splitCondition[1], header, data).trim());
			} catch (Exception e) {
				return false;
			}
		} else if (condition.contains("<=")) {
			try {
				String[] splitCondition = condition.split("<=");
				return Integer.parseInt(applyRegexRulesForCSV(splitCondition[0], header, data).trim()) <= Integer.parseInt(applyRegexRulesForCSV(splitCondition[1], header, data).trim());
			} catch (Exception e) {
				return false;
			}
		} else if (condition.contains("=")) {
			String[] splitCondition = condition.split("=");
			return applyRegexRulesForCSV(splitCondition[0].trim(), header, data).equals(applyRegexRulesForCSV(splitCondition[1].trim(), header, data));
		} else {
			return false;
		}
	}
	
	/**
	 * Accepts the same token forms as applyRegexRules except fixed cells: a [B3] or &[B3] token
	 * matches no branch, is removed and adds nothing. Spaces around & are not removed, and a
	 * column missing from the header gives index -1 and an ArrayIndexOutOfBoundsException.
	 */
	public static String applyRegexRulesForCSV(String regexRules, List<String> fileHeaderList, String [] data) {
		StringBuilder cellInfo = new StringBuilder();
		String key;
		while (regexRules.length() > 0) {
			// Tokens are found on trimmed text but removed from the untrimmed rule, so whitespace
			// outside a token is never consumed; once only whitespace is left, the empty map makes
			// next() throw NoSuchElementException.
			Map<String, String> rule = findFirstRuleAndReturnTheRest(regexRules.trim());
			key = rule.keySet().iterator().next();
			if (key.startsWith("<")) {
				String columnValue = data[fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">")))];
				if (rule.get(key).startsWith("/!")) {
					String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
					Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
					Matcher m = p.matcher(columnValue);
					if (m.lookingAt()) {
						String newLine = m.group(m.groupCount());
						cellInfo.append(newLine);
					}
					regexRules = regexRules.replace("/!" + regex + "!/", "");
				} else if (key.startsWith("<") && rule.get(key).startsWith("<")) {
					cellInfo.append(columnValue);
					cellInfo.append(",");
				} else {
					cellInfo.append(columnValue);
				}
			} else if (key.startsWith("'")) {
				cellInfo.append(key.replaceAll("'", ""));
			} else if (key.startsWith("&")) {
				// As in the sheet version, only a column after & can take a regex, and no comma is
				// added between joined values.
				if (key.replace("&", "").startsWith("<")) {
					String columnValue = data[fileHeaderList.indexOf(key.substring(key.indexOf("<") + 1, key.indexOf(">")))];
					if (rule.get(key).startsWith("/!")) {
						String regex = rule.get(key).replace("/!", "").substring(0, rule.get(key).indexOf("!/")).replace("!/", "");
						Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
						Matcher m = p.matcher(columnValue);
						if (m.lookingAt()) {
							String newLine = m.group(m.groupCount());
							cellInfo.append(newLine);
						}
						regexRules = regexRules.replace("/!" + regex + "!/", "");
					} else {
						cellInfo.append(columnValue);
					}
				} else if (key.replace("&", "").startsWith("'")) {
					cellInfo.append(key.replace("&", "").replaceAll("'", ""));
				}
			} 
			// Drops the consumed token so the next pass starts at the following one; only its
			// first occurrence is removed.
			regexRules = regexRules.replaceFirst(Pattern.quote(key), "");
		}
		if (cellInfo.toString().startsWith(",")) {
			cellInfo.deleteCharAt(0);
		}
		if (cellInfo.toString().endsWith(",")) {
			cellInfo.deleteCharAt(cellInfo.length() - 1);
		}
		return cellInfo.toString();
	}
	
}

package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/*
 * Builds SQL condition fragments from a call list report request, appending each fragment
 * to a shared condition builder.
 */
public class FilterSelector extends Formatter implements LoggerSupport  {
	
	protected static boolean clauseDirection(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getDirectories())) {		
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(").append(alias.getValue()).append("CALLTYPE IN (");
			for (int i=0; i<callListFilters.getDirectories().size(); i++) {
				if (i > 0) conditions.append(",");
				conditions.append(callListFilters.getDirectories().get(i));
			}
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;		
	}
	
	protected static boolean clauseDirectionForW4CB(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getDirectories())) {
			// each selected direction maps to a group of call types
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(").append(alias.getValue()).append("CALLTYPE IN (");
			if (callListFilters.getDirectories().contains(0))
				conditions.append("0,8,");
			if (callListFilters.getDirectories().contains(1))
				conditions.append("1,2,4,");
			if (callListFilters.getDirectories().contains(2))
				conditions.append("3,5,");
			conditions.deleteCharAt(conditions.length()-1);
			
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
		
	protected static boolean clauseCallDirection(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getCallDirections())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(").append(alias.getValue()).append("CALLDIRTYPE IN (");
			for (int i=0; i<callListFilters.getCallDirections().size(); i++) {
				if (i > 0) conditions.append(",");
				conditions.append(callListFilters.getCallDirections().get(i));
			}
			conditions.append(")) ");
			addFirstAND = Boolean.TRUE;
		}	
		return addFirstAND;
	}

	private static boolean clauseCountryAndCity(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getCountries())) {
			if (!CollectionUtils.isEmpty(callListFilters.getCities())) {
				conditions.append(addFirstAND ? " AND " : "");
				
				conditions.append("CAST(").append(alias.getValue()).append("COUNTRYCODE AS varchar) + CAST(").append(alias.getValue()).append("AREACODE AS varchar) IN (SELECT COUNTRYCODE + CITYCODE FROM city WHERE CITYCODE IN (");
				for (int i=0; i<callListFilters.getCities().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCities().get(i));
				}
				conditions.append(") AND ").append(alias.getValue()).append("COUNTRYCODE IN (");
				for (int i=0; i<callListFilters.getCountries().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCountries().get(i));
				}
				conditions.append(")) ");
				addFirstAND = Boolean.TRUE;
			} else {
				conditions.append(addFirstAND ? " AND " : "");
				
				conditions.append("(").append(alias.getValue()).append("COUNTRYCODE IN (");
				for (int i=0; i<callListFilters.getCountries().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getCountries().get(i));
				}
				conditions.append(")) ");
				addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND;
	}
	
	private static boolean clauseTransferStatus(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		// CALL TRANSFER FILTER:  0#TRANSFERRED; 1#NOT TRANSFERRED; 2#FIRST LEG; 3#MIDDLE LEG; 4#LAST LEG
		if (!CollectionUtils.isEmpty(callListFilters.getTransferStatus())) {
			conditions.append(addFirstAND ? " AND " : "").append(" ( ");		
				if (callListFilters.getTransferStatus().contains(0)) {
					conditions.append("(").append(alias.getValue()).append("ANSWERCODE in (20,30))");
					if (callListFilters.getTransferStatus().size() > 1) {
						conditions.append(" AND ");
					}					
				}
				if (callListFilters.getTransferStatus().contains(1))
					conditions.append("(").append(alias.getValue()).append("LEGCOUNT=1) OR ");
				if (callListFilters.getTransferStatus().contains(2))
					conditions.append("(").append(alias.getValue()).append("LEGORDER=1 AND LEGCOUNT>1) OR ");
				if (callListFilters.getTransferStatus().contains(3))
					conditions.append("(").append(alias.getValue()).append("LEGORDER>1 AND LEGORDER!=LEGCOUNT) OR ");
				if (callListFilters.getTransferStatus().contains(4))	
					conditions.append("(").append(alias.getValue()).append("LEGORDER>1 AND LEGORDER=LEGCOUNT) OR ");
				if (conditions.toString().endsWith("OR ")) {
					conditions.delete(conditions.length()-3, conditions.length()-1);
				}
				
				if (conditions.toString().endsWith(" AND ")) {
					conditions.delete(conditions.length()-4, conditions.length()-1);
				}
			conditions.append(" )");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
	

	private static boolean clauseCommunicationType(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCommunicationType()) && !callListFilters.getCommunicationType().contains("0")) {
			
			if(callListFilters.getCommunicationType().contains("1")) {
				// IF "AUDIO" WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC is null OR ").append(alias.getValue()).append("VIDEOCODEC='0' OR ").append(alias.getValue()).append("VIDEOCODEC='' ) ");
					return true;

			}else if (callListFilters.getCommunicationType().contains("2")) {
				// IF "VIDEO" WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC != '0' AND ").append(alias.getValue()).append("VIDEOCODEC !='' ) ");
					return true;

			}else {
				// IF MULTIPLE CODEC WAS SELECTED
					conditions.append(addFirstAND ? " AND " : "");
					conditions.append(" ( ").append(alias.getValue()).append("VIDEOCODEC IN (");
					for (int i=0; i<callListFilters.getCommunicationType().size(); i++) {
						conditions.append("'").append(StringUtils.replace(callListFilters.getCommunicationType().get(i), "'", "''")).append("',");
					}
					conditions.deleteCharAt(conditions.length()-1).append("))");
					return true;

			}
			
		}

		return addFirstAND;
	}


	private static boolean clauseCauseCodeSource(CallListReportRequest callListFilters, TableAliasEnums alias,
			StringBuilder conditions, boolean addFirstAND) {
		if(Objects.nonNull(callListFilters.getCauseCodeSource()) && callListFilters.getCauseCodeSource() > -1 ) {
			// source 0 also matches rows without a cause source
			if(callListFilters.getCauseCodeSource() == 0) {
				conditions.append(addFirstAND ? " AND " : "");
				conditions.append("((").append(alias.getValue()).append("CAUSESOURCE = 0 ").append(") or ( ").append(alias.getValue()).append("CAUSESOURCE is null ) )");
				addFirstAND = Boolean.TRUE;
			}else {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(").append(alias.getValue()).append("CAUSESOURCE = ").append(callListFilters.getCauseCodeSource()) .append(") ");	
			addFirstAND = Boolean.TRUE;
			}
		}
		return addFirstAND ;
	}

	private static boolean clauseCityAndSiteFilter(CallListReportRequest callListFilters, TableAliasEnums alias,
			StringBuilder conditions, boolean addFirstAND) {
		if(Objects.nonNull(callListFilters.getCities()) &&  Objects.nonNull(callListFilters.getCountries())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCities(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountries(), ",");	
			conditions.append(alias.getValue()).append("!#SITEID#! in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			conditions.append("))");	
		}			
		return addFirstAND ;
	}

	private static boolean clauseCityAndSiteCallerFilter(CallListReportRequest callListFilters,
			TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCitiesCaller())
				&& Objects.nonNull(callListFilters.getCountriesCaller())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCitiesCaller(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountriesCaller(), ",");
			conditions.append(alias.getValue()).append("STARTERSITEID in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes).append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			conditions.append("))");
		}
		return addFirstAND;
	}
	
	private static boolean clauseCityAndSiteCalleeFilter(CallListReportRequest callListFilters,
			TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (Objects.nonNull(callListFilters.getCitiesCallee())
				&& Objects.nonNull(callListFilters.getCountriesCallee())) {
			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			String siteAreCodes = StringUtils.join(callListFilters.getCitiesCallee(), ",");
			String siteCountryCodes = StringUtils.join(callListFilters.getCountriesCallee(), ",");
			conditions.append(alias.getValue()).append("ENDSITEID in (select SITEID from Sites where SITEAREACODE in (").append(siteAreCodes)
					.append(")").append(" and ").append(" SITECOUNTRYCODE in (").append(siteCountryCodes).append(")");
			conditions.append("))");
		}
		return addFirstAND;
	}
	
	protected static boolean clauseExtension(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("EXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
	
	private static boolean clauseExtensionInternalStarter(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("STARTEREXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
	
	private static boolean clauseExtensionInternalEnd(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensions())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensions().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("ENDEXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensions().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
	
	private static boolean clauseExtensionInternalCaller(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensionsCaller())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensionsCaller().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("STARTEREXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensionsCaller().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}
	
	private static boolean clauseExtensionInternalCallee(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getExtensionsCallee())) {
			conditions.append(addFirstAND ? " AND " : "");
			
			conditions.append("(");
			for (int i=0; i<callListFilters.getExtensionsCallee().size(); i++) {
				if (i > 0) conditions.append(" OR ");
				conditions.append("(").append(alias.getValue()).append("ENDEXT");
				conditions.append(" LIKE '").append(replaceParams(callListFilters.getExtensionsCallee().get(i))).append("')");
			}
			conditions.append(") ");
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	
	public static boolean clauseHunt(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		if (!CollectionUtils.isEmpty(callListFilters.getHunts())) {
			boolean existsExceptHunts = false;

			// -1 selects any hunt group, 0 selects calls without a hunt group
			if(callListFilters.getHunts().contains(-1)) {
				conditions.append(addFirstAND ? " AND " : "");
				conditions.append("  ( HUNTGROUPID > 0 ");
				existsExceptHunts=true;
				addFirstAND = Boolean.TRUE;
			}
			if(callListFilters.getHunts().contains(0)) {
				conditions.append(addFirstAND ? " AND " : "");
				conditions.append("  ( HUNTGROUPID = 0 ");
				existsExceptHunts=true;
				addFirstAND = Boolean.TRUE;
			}
			List<Integer> rawHunts = callListFilters.getHunts().stream().filter(p -> p > 0).toList();
			if(rawHunts.size() > 0) {
				if(existsExceptHunts) {
					conditions.append(" OR ");
				}
				else {
					conditions.append(addFirstAND ? " AND " : "");
				}
				conditions.append(alias.getValue()).append("HUNTGROUPID IN (");
				for (int i=0; i<callListFilters.getHunts().size(); i++) {
					if (i > 0) conditions.append(",");
					conditions.append(callListFilters.getHunts().get(i));
				}
				conditions.append(") ");
			}
			if(existsExceptHunts) { conditions.append(" ) ");}

			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}

	protected static boolean clausePhoneNumber(CallListReportRequest callListFilters, TableAliasEnums alias, StringBuilder conditions, boolean addFirstAND) {
		List<PhoneNumber> phoneNumbers = new ArrayList<>();
		if (!CollectionUtils.isEmpty(callListFilters.getPhoneNumbers())) {
			phoneNumbers = callListFilters.getPhoneNumbers().stream()
					.filter(
							(number) -> number.getTelNo().matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$")
					).collect(Collectors.toList());
		}
		if (!CollectionUtils.isEmpty(phoneNumbers)) {
				

			conditions.append(addFirstAND ? " AND " : "");
			conditions.append("(");
			for (int i=0; i<phoneNumbers.size(); i++) {
				boolean addAnd = false;
				if (i > 0) conditions.append(" OR ");	
						conditions.append("(");

						if(phoneNumbers.get(i).getTelNo() != null && phoneNumbers.get(i).getTelNo().startsWith("0")) {
							conditions.append("(").append(alias.getValue()).append("DIALEDTELNO LIKE '%").append(replaceParams(phoneNumbers.get(i).getTelNo())).append("')");
						}					
						else {					

							if (phoneNumbers.get(i).getCountryCode()!= null && !phoneNumbers.get(i).getCountryCode().equals("*")) {
								if (!phoneNumbers.get(i).getCountryCode().contains("*") && !phoneNumbers.get(i).getCountryCode().contains("?")) {
									conditions.append("(").append(alias.getValue()).append("COUNTRYCODE = '").append(StringUtils.replace(phoneNumbers.get(i).getCountryCode(), "'", "''")).append("')");
								} 
								else {
									conditions.append("(CAST(").append(alias.getValue()).append("COUNTRYCODE AS NVARCHAR) LIKE '").append(replaceParams(phoneNumbers.get(i).getCountryCode())).append("')");
								}
								addAnd = Boolean.TRUE;
							}
							if (phoneNumbers.get(i).getAreaCode()!= null && !phoneNumbers.get(i).getAreaCode().equals("*")) {
								conditions.append(addAnd ? " AND " : "");
								if (!phoneNumbers.get(i).getAreaCode().contains("*") && !phoneNumbers.get(i).getAreaCode().contains("?")) {
									conditions.append("(").append(alias.getValue()).append("AREACODE = '").append(StringUtils.replace(phoneNumbers.get(i).getAreaCode(), "'", "''")).append("')");
								} 
								else {
									conditions.append("(CAST(").append(alias.getValue()).append("AREACODE AS NVARCHAR) LIKE '").append(replaceParams(phoneNumbers.get(i).getAreaCode())).append("')");
								}
								addAnd = Boolean.TRUE;
							}
							if (phoneNumbers.get(i).getTelNo()!= null && !phoneNumbers.get(i).getTelNo().equals("*")) {
								conditions.append(addAnd ? " AND " : "");
								if (!phoneNumbers.get(i).getTelNo().contains("*") && !phoneNumbers.get(i).getTelNo().contains("?")) {
									// a number that cannot be parsed matches an empty TELNO
									try {
										Long telNumber = Long.parseLong(phoneNumbers.get(i).getTelNo());
										conditions.append("(LTRIM(RTRIM(").append(alias.getValue()).append("TELNO)) ").append(" = '").append(telNumber.toString()).append("') ");
									}catch (NumberFormatException e) {
										LoggerSupport.getLogger("FilterSelector").trace(e.getMessage());
										conditions.append("(LTRIM(RTRIM(").append(alias.getValue()).append("TELNO)) ").append(" = '").append("')");
									}
								} 
								else {
									conditions.append("(").append(alias.getValue()).append("TELNO LIKE '").append(replaceParams(phoneNumbers.get(i).getTelNo())).append("')");
								}
							}
						}
						conditions.append(")");	
			}
			conditions.append(")");				
			addFirstAND = Boolean.TRUE;
		}
		return addFirstAND;
	}	

}

package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds ORDER BY clauses and formats cell values for the per-person bill list report. Sorting has
 * two levels: summary rows and detail rows.
 */
@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

	private NamedParameterJdbcTemplate jdbcTemplate;

	/**
	 * Lets a lambda throw SQLException, which the java.util.function interfaces do not allow.
	 */
	@FunctionalInterface
	interface ResultSetProcessor {
		Object process() throws SQLException;
	}

	/**
	 * Appends the ORDER BY for the summary (one row per person) query. The direction comes from a
	 * leading "-" on request.getSort(), which must not be null. Only the main key takes that
	 * direction; GSMNO, ORGANIZATION and BILLDATE tiebreakers stay ascending.
	 */
	private void sortDenseRank(final BillListReportRequest request, StringBuilder result, String tempSort,boolean showDate) {
		// The spaces around DESC/ASC keep it from merging with the neighbouring column names.
		StringBuilder sorting = new StringBuilder(
				request.getSort().startsWith("-") ? " DESC " : " ASC ");

		switch (tempSort) {
		case "gsmNo":
			result.append(" ORDER BY GSMNO ").append(sorting).append(",ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "firstName":
			result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		case "title":
			result.append(" ORDER BY TITLE ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		case "organization":
			result.append(" ORDER BY ORGANIZATION ").append(sorting).append(", GSMNO ").append(showDate?",BILLDATE ":"");
			break;
		case "billDate":
			// Without showDate there is no BILLDATE column to sort by, so ORGANIZATION takes the
			// requested direction instead.
			if(showDate) result.append(" ORDER BY BILLDATE ").append(sorting).append(", GSMNO,ORGANIZATION  ");
			else
				result.append(" ORDER BY ORGANIZATION ").append(sorting).append(", GSMNO ");
			break;
		case "billCount":
			result.append(" ORDER BY TOTALBILLCOUNT ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "cost":
			result.append(" ORDER BY TOTALBILLCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "calculatedCost":
			result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "domesticCostLimit":
			result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "itemCost":
			result.append(" ORDER BY TOTALITEMBILLCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "itemDiscountedCost":
			result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		default:
		
			// A break inside these if branches leaves the whole switch, so each branch appends at
			// most one ORDER BY.
			if (request.isHasCustomColumnDefinitions()) {
				// Each optionalN is used only when the request defines that placeholder. Otherwise
				// it falls through to the alias or default ordering. Only the fixed literal is
				// written into the SQL, never tempSort.
				if (("optional1").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
					result.append(" ORDER BY ").append("optional1").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional2").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
					result.append(" ORDER BY ").append("optional2").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional3").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
					result.append(" ORDER BY ").append("optional3").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional4").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
					result.append(" ORDER BY ").append("optional4").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				}  else if (("optional5").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
					result.append(" ORDER BY ").append("optional5").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (request.getBillItemTypeFilter() != null) {
					final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					// The alias goes into the SQL as "total_" plus the alias, e.g. alias "sms"
					// sorts by total_sms. tempSort is only compared against aliases and never
					// appended.
					for (String alias : billItemTypeFilter.getAliases()) {
							if(alias.equals(tempSort))
							{
								  result.append(" ORDER BY ").append("total_").append(alias).append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
								// This break leaves only the for loop, not the switch. Control
								// always reaches the fallback check below.
								break;
							}
								
					}
					// indexOf scans the whole builder, so the fallback is added only when no alias
					// matched and the text passed in had no "ORDER BY" of its own. Any earlier
					// ORDER BY in the builder suppresses it.
					result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate?",BILLDATE ":"") : "");
					   break;
				} else {
					// An unknown sort key with no alias filter falls back to organization
					// ascending and ignores the "-" prefix.
					result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate?",BILLDATE ":"");
				break;
				}
			} 
			else if (request.getBillItemTypeFilter() != null) {
				final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
				for (String alias : billItemTypeFilter.getAliases()) {
					if(alias.equals(tempSort))
					{
						  result.append(" ORDER BY ").append("total_").append(alias).append(sorting).append(", GSMNO,ORGANIZATION ")
						                .append(showDate?",BILLDATE ":"");
						
						break;
					} 
						
				}
								
				result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate?",BILLDATE ":"") : "");
			}
				else {
					result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate?",BILLDATE ":"");
			}
		} 
	}

	/**
	 * Appends the ORDER BY for the detail query. DENSERANK always comes first, so detail rows stay
	 * grouped in the order of their person's summary rank. The requested direction then applies
	 * within each group.
	 */
	private void sortDetails(final BillListReportRequest request, StringBuilder result, String tempSort,boolean showDate) {
		switch (tempSort) {

		case "gsmNo":
			// Here TYPE and BILLDATE also take the requested direction, unlike the summary
			// ordering.
			result.append(" ORDER BY DENSERANK,GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
		    .append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "firstName":
			result.append(" ORDER BY DENSERANK,FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "title":
			result.append(" ORDER BY DENSERANK,TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "organization":
		// billDate sorts the same as organization at detail level. BILLDATE is added only as a
		// later key when showDate is set.
		case "billDate":
			result.append(" ORDER BY DENSERANK,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "lineType":
			result.append(" ORDER BY DENSERANK,LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			    .append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "billCount":
			// The count and cost cases never add TYPE or BILLDATE, even when showDate is true.
			result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			      .append(", GSMNO,ORGANIZATION ");
			break;
		case "cost":
			// This orders first by the person total, then by the row's own cost within that total.
			result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			      .append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "calculatedCost":
			result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			     .append(", DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "itemCost":
			result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			     .append(", ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "itemDiscountedCost":
			result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			    .append(", ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			  .append(", GSMNO,ORGANIZATION ");
			break;
		case "domesticCostLimit":
			result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			   		.append(", CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		default:
			
			if (request.isHasCustomColumnDefinitions()) {
				
				
				if (("optional1").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
					// The detail column is the placeholder name with "DETAIL" appended, e.g.
					// optional1 then optional1DETAIL.
					result.append(" ORDER BY DENSERANK, ")
					   .append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional1").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					   .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional2").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional2").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional3").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional3").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional4").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional4").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				}  else if (("optional5").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional5").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (request.getBillItemTypeFilter() != null) {
					final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					for (String alias : billItemTypeFilter.getAliases()) {
						if(alias.equals(tempSort))
						{
								// This orders by the person total ("total_" plus alias) and then
								// by the row's own alias column.
								result.append(" ORDER BY DENSERANK, ")
								.append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
								.append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
								.append(", GSMNO,ORGANIZATION ");
							
							break;
						} 
							}
					// This fallback runs only when no alias matched tempSort. With showDate,
					// BILLDATE is added without a direction, so it sorts ascending.
					result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate?",BILLDATE ":"") : "");
				} else {
				// Here BILLDATE is appended without a direction, so it sorts ascending.
				result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
				if(showDate)
					 result.append(", BILLDATE ");
				}
			} 

			else if (request.getBillItemTypeFilter() != null) {
				final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
				for (String alias : billItemTypeFilter.getAliases()) {
					if(alias.equals(tempSort))
					{
							result.append(" ORDER BY DENSERANK, ")
							.append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
							.append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
							.append(", GSMNO,ORGANIZATION ");
						
						break;
					} 
						
				}
				result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate?",BILLDATE ":"") : "");
			}
			else {
			result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
			if(showDate)
				 result.append(", BILLDATE ");
			}
		}
	}

	/**
	 * A null "d" value becomes a formatted zero with decimalPlaces digits. Other null values
	 * become the String "0", or "" for DIGER rows. Non-null values of other types come back as an
	 * Integer, so callers receive mixed types.
	 */
	private Object getFormattedValue(ResultSet rs,String columnName,String columnDataType, int decimalPlaces) throws SQLException {
		Object value = rs.getObject(columnName);
		
		if(value == null) {
			if(columnDataType.equals("d")) {
				return Formatter.formatFloatingPoint("0.0",decimalPlaces);
			}
			// Rows of type DIGER show an empty cell instead of zero; the TYPE column may be absent
			Object type = null;
			try {
				// Any exception from the lookup is swallowed, not only a missing column, and the
				// row is then treated as non-DIGER.
				type = rs.getObject("TYPE");
			}
			catch (Exception ignore) {
			}
			
			return (Objects.nonNull(type) && type.toString().equals("DIGER"))?"":"0";
		}
		
		if(columnDataType.equals("d")) {
			// The double goes through its String form before formatting, e.g. 12.5 becomes "12.5".
			return Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(columnName)),decimalPlaces);
		}
		// Values that are not "d" are read with getInt, so any fractional part is not kept.
		return rs.getInt(columnName);
	}

	/**
	 * This is the only constructor, so Spring injects the template through it.
	 */
	public BillPersonListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}

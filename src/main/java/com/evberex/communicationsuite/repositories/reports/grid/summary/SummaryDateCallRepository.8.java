package com.evberex.communicationsuite.repositories.reports.grid.summary;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.DateCallReportUtility;
import java.util.Objects;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Repository that builds SQL fragments for the date-based summary call report: ORDER BY column
 * lists in four variants and a weekday filter on DH.Date. The fragments have no ORDER BY or WHERE
 * keyword and start with a space, so they can be appended straight into a larger statement.
 */
@Repository
public class SummaryDateCallRepository implements ISummaryDateCallRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private DateReportUtility dateReportUtility;

    private DateTimeUtility dateTimeUtility;

    private IPropertiesRepository propertiesRepository;



    /**
     * Builds the ORDER BY list for the summary grid. sort is the column key matched against fixed
     * names, and request.getSort() supplies only the direction: a leading "-" means DESC, anything
     * else ASC. Only literal column names are appended, never the sort text itself. A null sort
     * throws NullPointerException from the switch, and a null flag or request sort throws on first
     * use.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, String sort , Integer flag) {

        StringBuilder orderKey = new StringBuilder();

        // Fallback ordering when no column applies: flags 1 and 2 order by Date, flag 3 by Year
        // then PERIOD, and any other value by Year alone.
        boolean lesser1Month = flag.equals(1) || flag.equals(2);

        switch (sort) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                // When the detail is in either CallListUtil sub-detail list, PERIOD breaks ties,
                // ascending by default. For example, sort "cost" with request sort "-cost" and
                // such a detail gives " TOTALCOSTS DESC ,PERIOD ". Objects.nonNull keeps a null
                // detail from matching.
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,PERIOD ");
                }
                break;
            }

            default:
                // A custom column is ordered by only when sort names it and a definition carries
                // that exact placeholder name. Otherwise sort is ignored and the date fallback
                // applies, always ascending whatever the requested direction.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,PERIOD ");
                        }
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                            if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> Objects.nonNull(request.getDetail()) && request.getDetail().equals(subDetail))) {
                                orderKey.append(" ,PERIOD ");
                            }
                    } else if (lesser1Month) {
                        orderKey.append(" Date asc");
                    }else {
                        if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                            else
                        orderKey.append(" Year asc");
                    }
                } else if (lesser1Month) {
                    orderKey.append(" Date asc");
                }else {
                    if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                    else
                        orderKey.append(" Year asc");
                }

                break;
        }

        return orderKey;

    }


    /**
     * Same rules as setOrderAndSort, except the tie-breaker is DETAIL instead of PERIOD. The
     * fallback also checks the DateCallReportUtility sub-detail lists before the flag.
     */
    private StringBuilder setOrderAndSortDetail(final CallListReportNuxtRequest request, String sort , Integer flag) {

        StringBuilder orderKey = new StringBuilder();
        boolean lesser1Month = flag.equals(1) || flag.equals(2);

        switch (sort) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                // Unlike setOrderAndSort, detail is not null-checked here. A null detail throws
                // NullPointerException as soon as either list has an element, so the request must
                // carry a detail on every path below.
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" ,DETAIL ");
                }
                break;
            }

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                        if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)) || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                            orderKey.append(" ,DETAIL ");
                        }
                    } else if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        orderKey.append(" YEAR,DETAIL ");
                    } else if (DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        orderKey.append(" DETAIL ");
                    } else if (lesser1Month) {
                        orderKey.append(" Date asc");
                    }else {
                        if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                        else
                            orderKey.append(" Year asc");
                    }
                } else if (DateCallReportUtility.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" YEAR,DETAIL ");
                } else if (DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    orderKey.append(" DETAIL ");
                } else if (lesser1Month) {
                    orderKey.append(" Date asc");
                } else {
                    if (flag.equals(3)) orderKey.append(" Year asc, PERIOD asc");
                    else
                        orderKey.append(" Year asc");
                }

                break;
        }

        return orderKey;

    }



    /**
     * Orders by a single column with no tie-breaker. There is no flag; the fallback depends on
     * request.getDatePeriod instead.
     */
    private StringBuilder setOrderAndSortDatePeriod(final CallListReportNuxtRequest request, String sort) {

        StringBuilder orderKey = new StringBuilder();

        switch (sort) {

            case "callCount": {

                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");

                break;
            }

            case "legCount": {
                orderKey.append(" TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            case "cost": {
                orderKey.append(" TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            case "duration": {
                orderKey.append(" TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            }

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals( "optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC": "ASC");

                    }else if ("optional2".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional3".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional4".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC": "ASC");
                    }else if ("optional5".equals(sort) &&request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition :: getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else
                    {
                        // getDatePeriod must be non-null here. Only the exact, case-sensitive
                        // "years" puts YEAR ahead of DATEPERIOD; any other value orders by
                        // DATEPERIOD alone.
                        if (request.getDatePeriod().equals("years"))
                            {orderKey.append("  YEAR,DATEPERIOD ");}

                        else
                        orderKey.append(" DATEPERIOD ASC ");
                    }

                } else {
                    if (request.getDatePeriod().equals("years"))
                    {orderKey.append("  YEAR,DATEPERIOD ");}

                    else
                    orderKey.append(" DATEPERIOD ASC ");
                }

                break;
        }

        return orderKey;

    }





    /**
     * Builds the ORDER BY list for the date-period detail view. It ignores the requested sort and
     * direction and always orders ascending by DATEPERIOD first.
     */
    private StringBuilder setOrderAndSortDatePeriodDetail(final CallListReportNuxtRequest request,boolean  IsDenseRank) {

        StringBuilder orderKey = new StringBuilder();

       // With IsDenseRank set, DETAIL is never part of the key. Leaving out ASC for "years" gives
       // the same order, since ascending is the SQL default.
       if (IsDenseRank )
       {
           if (request.getDatePeriod().equals("years"))
           {orderKey.append("  DATEPERIOD ");}

           else
           orderKey.append(" DATEPERIOD ASC ");
       }
       else {
           // Detail is null-checked before the list match, so a request without a detail falls
           // through to plain DATEPERIOD ASC.
           if (Objects.nonNull(request.getDetail()) && DateCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
               orderKey.append(" DATEPERIOD, DETAIL ");
           } else {
               orderKey.append(" DATEPERIOD ASC ");
           }
       }
        return orderKey;

    }


    /**
     * Builds the weekday filter. It returns a single space when days is null or empty, since
     * CollectionUtils.isEmpty covers both, so the result can be appended without a check. For
     * example, days [1, 7] gives " AND ((((DATEPART(WEEKDAY, DH.Date) + 6 - 1 ) % 7) + 1) IN (
     * 1,7)) ".
     */
    private StringBuilder clauseDays(CallListReportNuxtRequest request) {

        StringBuilder condition = new StringBuilder(" ");

        if (!CollectionUtils.isEmpty(request.getDays())) {

            // The leading AND means this fragment must follow an existing WHERE condition. Worked
            // shift: DATEPART 1 (Sunday) gives ((1 + 5) % 7) + 1 = 7, and 2 (Monday) gives (7 % 7)
            // + 1 = 1.
            condition.append(" AND ");

            // Shifts DATEPART(WEEKDAY) so that Monday is 1 and Sunday is 7 under the default DATEFIRST
            condition.append(" ((((DATEPART(WEEKDAY, DH.Date) + 6 - 1 ) % 7) + 1) IN ( ");

            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) {
                    condition.append(",");
                }

                // Each element is written as its text, unquoted, into the SQL. Only values 1 to 7
                // can match the shifted weekday.
                condition.append(request.getDays().get(i));
            }

            condition.append(")) ");
        }

        return condition;

    }



    public SummaryDateCallRepository(final JdbcTemplate jdbcTemplate,
                                     final DateReportUtility dateReportUtility,
                                     final DateTimeUtility dateTimeUtility,
                                     final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateReportUtility = dateReportUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
    }

}

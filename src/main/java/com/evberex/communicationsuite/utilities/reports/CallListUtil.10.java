package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
public class CallListUtil implements LoggerSupport {

    /**
     * The static methods take the request as a parameter and never read the request or caller
     * fields.
     */
    @Service
    public static class CustomColumnBuilder{

        private CallListReportNuxtRequest request;

        private Class<?> caller;

        // Reads up to five custom columns: the plain column, its "GRANDTOTAL"-prefixed total and its "DETAIL"-suffixed value.
        public static void resolveOptionalColumnValues(CallListReportNuxtRequest request, ReportModel report, ResultSet resultSet, boolean isAllTogether, boolean isCount) throws SQLException {
            if (!request.isHasCustomColumnDefinitions()) {
                return;
            }
            // A null digit count falls back to 0 here. This value feeds the percentage and
            // duration formatting.
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
            // At most five definitions are read because ReportModel has only optional slots 1 to
            // 5. Any definitions after the fifth are ignored.
            int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
            boolean hasDetail = Objects.nonNull(request.getDetail());

            Object[] optionalValues = new Object[numOptionalColumns];
            Object[] optionalDetailValues = new Object[numOptionalColumns];
            Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

            for (int j = 0; j < numOptionalColumns; j++) {
                String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                // A column counts as a rate when its name contains "%". Its values are then
                // multiplied by 100 and shown with a "%" suffix.
                boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                // Only a custom total type of 0 hides grand totals. Then a null or zero grand
                // total stays null rather than becoming zero. A null total type keeps the zero.
                boolean isHideGrandTotals = Objects.nonNull(request.getCustomColumnDefinitions().get(j).getCustomTotalType())
                        && request.getCustomColumnDefinitions().get(j).getCustomTotalType().equals(0);

                // A null base type is replaced with an empty string so the switch below falls to
                // the default branch instead of throwing NullPointerException. This writes back
                // into the request's definition, so later calls see the empty string.
                if(Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())){
                    request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
                }

                switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                    case "double":
                        // With isAllTogether false, plain values are read only for non-count rows
                        // and grand totals only for count rows. The other array keeps null at this
                        // index.
                        if (isAllTogether || !isCount) {
                            // getObject is checked first because getDouble returns 0 for SQL NULL.
                            // Null and zero both yield the Double 0.0, while any other value
                            // yields formatted text, so the array mixes types.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                    request.getDigitsAfterFloatPoint());
                            if (optionalValues[j] != null && isRate) {
                                // The rate is scaled from the already formatted text, so any
                                // rounding by formatFloatingPoint happens before the
                                // multiplication by 100. For example, 0.125 becomes 12.5 before
                                // the percentage formatting and the "%" suffix.
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                            ? isHideGrandTotals ? null : 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                    request.getDigitsAfterFloatPoint());
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(grandTotalOptionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                    request.getDigitsAfterFloatPoint());
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalDetailValues[j].toString()) * 100), digit) + "%";
                            }
                        }
                        break;

                    case "duration":
                        if (isAllTogether || !isCount) {
                            // A null or zero duration still goes through setDurationOfReports, so
                            // it is shown in the requested duration format rather than as a bare
                            // number.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)),
                                    request.getDurationType(),
                                    digit);
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                                    ? isHideGrandTotals ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)),
                                    request.getDurationType(),
                                    digit);
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)),
                                    request.getDurationType(),
                                    digit);
                        }
                        break;

                    case "byte":
                        if (isAllTogether || !isCount) {
                            // Byte sizes map null or zero to null in all three arrays, whatever
                            // the custom total type is.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }
                        break;

                    default:
                        if (isAllTogether || !isCount) {
                            // The default type reads with getInt. Zero or null becomes the Integer
                            // 0, and any other value becomes its decimal string.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getInt(columnPlaceholderName) == 0)
                                    ? 0
                                    : String.valueOf(resultSet.getInt(columnPlaceholderName));
                            if (optionalValues[j] != null && isRate) {
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) == 0)
                            ? isHideGrandTotals ? null : 0
                                    : String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName));
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(grandTotalOptionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getInt(columnPlaceholderName + "DETAIL") == 0)
                                    ? 0
                                    : String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"));
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalDetailValues[j].toString()) * 100), digit) + "%";
                            }
                        }
                        break;
                }
            }

            // All three arrays are stored even when a section was skipped. Unread indexes stay
            // null. When the request has no custom column definitions, the report is left
            // untouched.
            report.setOptionalValueCollector(optionalValues);
            report.setOptionalDetailValueCollector(optionalDetailValues);
            report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
        }

        /**
         * columnNumber is 1-based, from 1 to 5. Any other number, or a null total, returns an
         * empty string.
         */
        public static String getOptionalGrandTotal(ReportModel report, int columnNumber) {
            Object grandTotal = null;

            switch (columnNumber) {
                case 1:
                    grandTotal = report.getGrandTotalOptional1();
                    break;
                case 2:
                    grandTotal = report.getGrandTotalOptional2();
                    break;
                case 3:
                    grandTotal = report.getGrandTotalOptional3();
                    break;
                case 4:
                    grandTotal = report.getGrandTotalOptional4();
                    break;
                case 5:
                    grandTotal = report.getGrandTotalOptional5();
                    break;
                default:
                    break;
            }

            return grandTotal == null ? "" : grandTotal.toString();
        }

        /**
         * columnNumber is 1-based, from 1 to 5. Any other number, or a null detail, returns an
         * empty string.
         */
        public static String getOptionalDetail(ReportModel reportModel, int columnNumber) {
            Object detail = null;

            switch (columnNumber) {
                case 1:
                    detail = reportModel.getOptional1Detail();
                    break;
                case 2:
                    detail = reportModel.getOptional2Detail();
                    break;
                case 3:
                    detail = reportModel.getOptional3Detail();
                    break;
                case 4:
                    detail = reportModel.getOptional4Detail();
                    break;
                case 5:
                    detail = reportModel.getOptional5Detail();
                    break;
                default:
                    break;
            }

            return detail == null ? "" : detail.toString();
        }

        /**
         * Fills one detail slot with the zero value for its base type. columnNumber is 1-based and
         * also indexes the definitions list, so it must not exceed the number of definitions.
         */
        public static void setEmptyOptionalDetail(CallListReportNuxtRequest request, ReportModel reportModel, int columnNumber) {
            int digit = Optional.ofNullable(request.getDigitsAfterFloatPoint()).orElse(0);
            String baseType = request.getCustomColumnDefinitions().get(columnNumber - 1).getBaseColumnDataType();

            Supplier<Object> durationSupplier = () -> DateTimeUtility.setDurationOfReports(
                    Double.valueOf(Formatter.formatFloatingPoint("0", digit)),
                    request.getDurationType(),
                    digit
            );

            Object value;
            // This relies on the base type already being non-null, as resolveOptionalColumnValues
            // makes it. A null type reaching this switch throws NullPointerException.
            switch (baseType) {
                case "double":
                    value = 0.0;
                    break;
                case "duration":
                    value = durationSupplier.get();
                    break;
                // The byte type also lands here and gets 0, whereas resolveOptionalColumnValues
                // gives a zero byte detail as null.
                default:
                    value = 0;
                    break;
            }

            BiConsumer<ReportModel, Object> setter = getOptionalSetter(columnNumber);
            // Column numbers outside 1 to 5 have no setter, so the model is left unchanged.
            if (setter != null) {
                setter.accept(reportModel, value);
            }
        }

        /**
         * Returns the detail setter for a 1-based column from 1 to 5, or null for any other
         * number.
         */
        private static BiConsumer<ReportModel, Object> getOptionalSetter(int columnNumber) {
            switch (columnNumber) {
                case 1: return ReportModel::setOptional1Detail;
                case 2: return ReportModel::setOptional2Detail;
                case 3: return ReportModel::setOptional3Detail;
                case 4: return ReportModel::setOptional4Detail;
                case 5: return ReportModel::setOptional5Detail;
                default: return null;
            }
        }

        /**
         * Leaves request and caller null.
         */
        public CustomColumnBuilder() {}

        public CustomColumnBuilder(final CallListReportNuxtRequest request, final Class<?> caller) {
            this.request = request;
            this.caller = caller;
        }
    }
}

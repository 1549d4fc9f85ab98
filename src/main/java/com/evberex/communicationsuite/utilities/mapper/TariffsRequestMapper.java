/*
 * Builds a Tariffs request from a loosely typed form map. Each present key is copied onto its
 * setter, and numeric fields are converted with Integer.parseInt. A message bundle is chosen
 * first, from the current context user's locale or else English, because the two validation
 * failures it raises carry localized text. Those failures are a fee range with fewer than two
 * parts and an added fee that is not a plain decimal. Keys that are absent or mapped to null leave
 * their field unset, and nested lists become AddedTariffFee and TariffDetails objects.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.AddedTariffFee;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TariffsRequestMapper implements Mapper<Tariffs, Map<String, Object>>, LoggerSupport {
    @Override
    public Tariffs map(Map<String, Object> mapForm) throws BadRequestException, RequestErrorResponse {
        ResourceBundle bundle;
        // The bundle must be resolved before any parsing, because both thrown exceptions read
        // their messages from it; with no context, English messages are used.
        if(ContextManager.get()!=null){
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        }else{
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        Tariffs request = new Tariffs();
        // Absent or null keys are skipped. A present value that is not an integer makes
        // Integer.parseInt throw NumberFormatException, which is not caught here and leaves the
        // method.
        if(Objects.nonNull(mapForm.get("last")))
            request.setLast(Integer.parseInt(mapForm.get("last").toString()));
        if(Objects.nonNull(mapForm.get("companyId")))
            request.setCompanyId(Integer.parseInt(mapForm.get("companyId").toString()));
        if(Objects.nonNull(mapForm.get("name")))
            request.setName(mapForm.get("name").toString());
        if(Objects.nonNull(mapForm.get("content")))
            request.setContent(mapForm.get("content").toString());
        if(Objects.nonNull(mapForm.get("current")))
            request.setCurrent(mapForm.get("current").toString());
        if(Objects.nonNull(mapForm.get("status")))
            request.setStatus(Integer.parseInt(mapForm.get("status").toString()));
        if(Objects.nonNull(mapForm.get("lineType")))
            request.setLineType(Integer.parseInt(mapForm.get("lineType").toString()));
        if(Objects.nonNull(mapForm.get("packageType")))
            request.setPackageType(Integer.parseInt(mapForm.get("packageType").toString()));
        if(Objects.nonNull(mapForm.get("type")))
            request.setType(Integer.parseInt(mapForm.get("type").toString()));
        if(Objects.nonNull(mapForm.get("validPeriod")))
            request.setValidPeriod(Integer.parseInt(mapForm.get("validPeriod").toString()));
        if(Objects.nonNull(mapForm.get("recurring")))
            request.setRecurring(Integer.parseInt(mapForm.get("recurring").toString()));
        if(Objects.nonNull(mapForm.get("contractDuration")))
            request.setContractDuration(Integer.parseInt(mapForm.get("contractDuration").toString()));
        if(Objects.nonNull(mapForm.get("daysAbroad")))
            request.setDaysAbroad(Integer.parseInt(mapForm.get("daysAbroad").toString()));
        if(Objects.nonNull(mapForm.get("validFor")))
            request.setValidFor(Integer.parseInt(mapForm.get("validFor").toString()));
        if(Objects.nonNull(mapForm.get("fee"))) {
            request.setFee(mapForm.get("fee").toString());
            // The raw fee string is kept, and the parsed range supplies its bounds: the first
            // element becomes the minimum and the second the maximum. Any elements after those two
            // are ignored.
            List<String> data = ReportHelper.rangeParser(ReportUtility.escapeString(request.getFee()));
            // A result with zero or one element, for example when only one value is parsed out of
            // the fee, is rejected as an invalid parameter set.
            if (data.size() > 1) {
                request.setFeeMin(data.get(0));
                request.setFeeMax(data.get(1));
            } else {
                throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
            }
        }

        if(Objects.nonNull(mapForm.get("addedTariffFee"))){
            List<Map<String, String>> dataList = (List<Map<String, String>>) mapForm.get("addedTariffFee");
            // The flag is an AtomicBoolean because the lambda cannot reassign a local variable.
            // Every entry is still mapped, and the check runs only after the whole list is
            // collected.
            AtomicBoolean invalidFormat = new AtomicBoolean(false);
            List<AddedTariffFee> addedTariffFeeList = dataList.stream().map(data -> {
                String feeValue = data.get("fee");
                // Fees must be unsigned digits with an optional fractional part: "12" and "12.50"
                // pass, while "12.", ".5", "-3" and a missing fee set the flag.
                if(feeValue == null || !feeValue.matches("^\\d+(\\.\\d+)?$")){
                    invalidFormat.set(true);
                }
                AddedTariffFee fee = new AddedTariffFee();
                fee.setFee(feeValue);
                fee.setStartDate(data.get("startDate"));
                return fee;
            }).collect(Collectors.toList());

            // One bad entry rejects the whole list, and the error is reported under the
            // addedTariffFee key so the caller can attach it to that field.
            if(invalidFormat.get()){
                Map<String, String> errors = new HashMap<>();
                errors.put("addedTariffFee", bundle.getString("invalid_fee_format"));
                throw new RequestErrorResponse(errors, bundle.getString("Invalid_parameter_set"));
            }
            request.setAddedTariffFee(addedTariffFeeList);
        }

        if(Objects.nonNull(mapForm.get("addedTariffDetails"))){
            List<Map<String, String>> dataList = (List<Map<String, String>>) mapForm.get("addedTariffDetails");
            // Each detail map is converted on its own, and missing keys leave the matching
            // TariffDetails field unset. Numeric keys are parsed without a format check, so a
            // non-numeric id, volume or scope throws out of the stream.
            List<TariffDetails> detailList = dataList.stream().map(data -> {
                TariffDetails details = new TariffDetails();
                if(Objects.nonNull(data.get("detailId"))){
                    details.setId(Integer.valueOf(data.get("detailId")));
                }
                if(Objects.nonNull(data.get("tariffId"))){
                    details.setTariffId(Integer.valueOf(data.get("tariffId")));
                }
                // The entry's packageType key fills the detail's type field, and visibleName below
                // fills its display name.
                if(Objects.nonNull(data.get("packageType"))){
                    Object packageTypeObj = data.get("packageType");
                    if (packageTypeObj != null) {
                        details.setType(Integer.parseInt(packageTypeObj.toString()));
                    }
                }
                if(Objects.nonNull(data.get("volume"))){
                    Object volumeObj = data.get("volume");
                    if (volumeObj != null) {
                        details.setVolume(Integer.parseInt(volumeObj.toString()));
                    }
                }
                if(Objects.nonNull(data.get("billItem"))){
                    details.setBillItem(data.get("billItem"));
                }
                if(Objects.nonNull(data.get("dailyUsageItem"))){
                    details.setDailyUsageItem(data.get("dailyUsageItem"));
                }
                if(Objects.nonNull(data.get("visibleName"))){
                    details.setDisplayName(data.get("visibleName"));
                }
                if(Objects.nonNull(data.get("packageName"))){
                    details.setPackageName(data.get("packageName"));
                }
                if(Objects.nonNull(data.get("scope"))){
                    Object scopeObj = data.get("scope");
                    if (scopeObj != null) {
                        details.setScope(Integer.parseInt(scopeObj.toString()));
                    }
                }

                return details;
            }).toList();
            request.setAddedTariffDetails(detailList);
        }
        if(Objects.nonNull(mapForm.get("deletedTariffDetails"))){
            Object deletedListObj = mapForm.get("deletedTariffDetails");
            // Only a List is used, and any other non-null value is ignored. Elements go through
            // toString before Integer.valueOf, so the list ["3", 4] maps to [3, 4].
            if (deletedListObj instanceof List) {
                request.setDeletedTariffDetails(((List<Object>) deletedListObj)
                                .stream()
                                .map(Object::toString)
                                .map(Integer::valueOf)
                                .collect(Collectors.toList()));
        }}
        if(Objects.nonNull(mapForm.get("gsmNo"))) {
            request.setGsmNo(mapForm.get("gsmNo").toString());
        }
        if(Objects.nonNull(mapForm.get("filter"))){
            String filter = mapForm.get("filter").toString();
            // Splitting "a,b" gives [a, b]. Spaces are not trimmed, trailing empty parts are
            // dropped by String.split, and Arrays.asList yields a fixed-size list that cannot be
            // added to.
            List<String> filterValues = Arrays.asList(filter.split(","));
            request.setFilters(filterValues);
        }
        if(Objects.nonNull(mapForm.get("operator")))
            request.setOperator(mapForm.get("operator").toString());
        return request;
    }
}

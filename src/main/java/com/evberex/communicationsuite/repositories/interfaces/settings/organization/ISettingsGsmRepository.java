/*
 * Declares GSM line reads and writes keyed by the gsmNo string: status, notes, tariff, line-type
 * and company lookups, validation of tariff id lists, full-field updates and a per-column log.
 * Line status is an Integer in updateGSMStatus and getLineStatus but a primitive int in
 * updateLineStatus.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.settings.Tariffs;

import java.util.List;
import java.util.ResourceBundle;

public interface ISettingsGsmRepository {
    AllGsmLines getGsmLinesByGsm(ResourceBundle language, String gsmNo);

    void updateGSMStatus(String gsmNo, Integer status);

    /**
     * listAllGsmLinesShowHistory takes the same parameters as this method plus a trailing
     * showHistory boolean.
     */
    List<AllGsmLines> listAllGsmLines(AllGsmLinesRequest allGsmLinesRequest, ResourceBundle sr, boolean csv);

    List<AllGsmLines> listAllGsmLinesShowHistory(AllGsmLinesRequest allGsmLinesRequest, ResourceBundle sr, boolean csv, boolean showHistory);

    Integer getCompanyIdByGsmNo(String gsmNo);

    Integer getLineStatus(String gsmNo);

    boolean existsByGsmNo(String gsmNo);

    List<Integer> findInvalidTariffIdsByLineType(List<Integer> tariffs, String lineType);

    void updateAllGSMLinesFieldsByGsmNumber(String gsmNo, AllGsmLinesRequest allGsmLinesRequest);

    void updateLineStatus(String gsmNo, int status);

    /**
     * The value parameter is typed as Object, so the compiler does not tie its type to the named
     * column.
     */
    void insertGsmLog(String gsmNo, String columnName, Object value);

    Tariffs getTariffById(Integer tariffId);

    boolean isActivateTariffInLastTariffs(String gsmNo, Integer tariffId);

    List<Integer> findInvalidTariffIds(List<Integer> tariffs);

    void updatePermanentTariffs(String gsmNo, List<Integer> tariffs);

    void updateAllGSMLinesNotes(String gsmNo, String notes);

    Integer getLineTypeByGsmNo(String gsmNo);

    void clearPermanentTariffs(String gsmNo);

    void runTariffNamesUpdate(String lang);

    void updateLimitPolicies(AllGsmLinesRequest request,List<String> companies);
}

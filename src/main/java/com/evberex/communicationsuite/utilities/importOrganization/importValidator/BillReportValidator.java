/*
 * Checks bill-report rows read from a spreadsheet: each failing row is moved out of the shared
 * list into the error list for that check, and rows that pass get their parsed cost, VAT and bill
 * date filled in. runValidate hands the same LinkedList to each check in turn: GSM number, line
 * type, bill date, cost, then VAT. Each check therefore sees only the rows the earlier checks
 * kept, and a row lands in at most one error list. The date check reads the current user from
 * ContextManager, so a user must be present in that context while validating.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IBillReportValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds no per-import state; every call works only on the list it is given and the error lists it
 * creates.
 */
@Service
public class BillReportValidator implements IBillReportValidator {

    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsRepository permissionsRepository;

    /**
     * runValidate controls Excel rows and returns list of correct rows and incorrect rows for Bill Report Entity
     */
    @Override
    public ImportBillReportValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {
        // The argument must be a LinkedList or this cast throws ClassCastException; the element
        // type is not checked here.
        LinkedList<TemporaryControlBillReportEntity> billReportEntityList = (LinkedList<TemporaryControlBillReportEntity>) entityList;

        /**
         * Validation Entity holds incorrect and ambiguous entities.
         */
        ImportBillReportValidatorEntity entity = new ImportBillReportValidatorEntity();
        // The list is handed over before the checks run, and the checks then shrink this same list
        // object.
        entity.setBillReportEntityList(billReportEntityList);

        // _________________________________________________START CONTROLS_____________________
        // _______________ Incorrect Gsm No //
        List<TemporaryControlBillReportEntity> incorrectGsmNo = new ArrayList<>();
        // Runs first, so later checks never see a row already rejected for its GSM number.
        incorrectGsmNoValidator(billReportEntityList, incorrectGsmNo);
        entity.setIncorrectGsmNoList(incorrectGsmNo);

        // _________________ incorrrect line type //
        List<TemporaryControlBillReportEntity> incorrectLineTypeList = new ArrayList<>();
        incorrectLineType(billReportEntityList, incorrectLineTypeList);
        entity.setIncorrectLineTypeList(incorrectLineTypeList);

        // update Date //
        List<TemporaryControlBillReportEntity> incorrectUpdateDateList = new ArrayList<>();
        updateDateValidator(billReportEntityList, incorrectUpdateDateList);
        entity.setIncorrectUpdateDateList(incorrectUpdateDateList);

        // ______________Cost Control //
        List<TemporaryControlBillReportEntity> incorrectCostList = new ArrayList<>();
        incorrectCost(billReportEntityList, incorrectCostList);
        entity.setIncorrectCostList(incorrectCostList);

        // ____________Vat Control //
        List<TemporaryControlBillReportEntity> incorrectVATList = new ArrayList<>();
        incorrectVAT(billReportEntityList, incorrectVATList);
        entity.setIncorrectVATList(incorrectVATList);

        return entity;
    }

    // Controlls
    public void incorrectGsmNoValidator(LinkedList<TemporaryControlBillReportEntity> entityList, List<TemporaryControlBillReportEntity> incorrectDataList) {
        int i = 0;
        // The index moves on only when a row stays; after a removal the next row shifts into
        // position i, so it is still examined.
        while (i < entityList.size()) {
            String telNumber = entityList.get(i).getGsmNo();

            if (!StringUtils.isBlank(telNumber) && telNumber.length() != 10) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else if (!StringUtils.isBlank(telNumber)) {
                try {
                    Long.parseLong(telNumber);
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Line type is required and must equal one of the three fixed labels, ignoring case; blank
     * text or any other value rejects the row.
     */
    public void incorrectLineType(LinkedList<TemporaryControlBillReportEntity> entityList, List<TemporaryControlBillReportEntity> incorrectDataList) {
        int i = 0;
        while (i < entityList.size()) {
            String lineType = entityList.get(i).getLineType();
            if (StringUtils.isBlank(lineType) ||
                    !(lineType.equalsIgnoreCase("Ses Hattı") || lineType.equalsIgnoreCase("Data Hattı") || lineType.equalsIgnoreCase("Pos Hattı"))) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                i++;
            }
        }
    }

    /**
     * Cost is required. The value is trimmed, line breaks and tabs become spaces, and commas
     * become dots before parsing, so "12,50" is stored as 12.5. "1.234,56" becomes "1.234.56",
     * which fails to parse and rejects the row.
     */
    public void incorrectCost(LinkedList<TemporaryControlBillReportEntity> entityList, List<TemporaryControlBillReportEntity> incorrectDataList) {
        int i = 0;
        while (i < entityList.size()) {
            String cost = entityList.get(i).getCost();
            if (StringUtils.isBlank(cost)) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    // Runs after trim, so only inner tabs or line breaks survive as spaces, and
                    // parseDouble then rejects the value.
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setCostAsFormat(Double.parseDouble(costAsFormat));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            }
        }
    }

    public void incorrectVAT(LinkedList<TemporaryControlBillReportEntity> entityList, List<TemporaryControlBillReportEntity> incorrectDataList) {
        // If every row has a null or "" VAT, the column counts as absent and nothing is rejected.
        // Whitespace is not empty for isEmpty, so a column holding only spaces still enters the
        // loop, and each such row is rejected as blank.
        boolean allEmpty = entityList.stream().allMatch(entity -> StringUtils.isEmpty(entity.getVat()));
        if (allEmpty) return;
        int i = 0;

        while (i < entityList.size()) {
            String vat = entityList.get(i).getVat();
            if (StringUtils.isBlank(vat)) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                try {
                    // Uses the same normalisation as cost after strip(), so "18,0" is stored as
                    // 18.0.
                    String vatAsFormat = vat.strip().replaceAll("(\\r|\\n|\\t)", " ").replaceAll(",", ".");
                    entityList.get(i).setVatAsFormat(Double.parseDouble(vatAsFormat));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            }
        }
    }

    /**
     * A blank bill date defaults to the current time. Any other value must be accepted by
     * parseDate, or the row is rejected.
     */
    public void updateDateValidator(LinkedList<TemporaryControlBillReportEntity> entityList, List<TemporaryControlBillReportEntity> incorrectDataList) {
        int i = 0;
        while (i < entityList.size()) {
            String updateDateAsString = entityList.get(i).getBillDate();
            if (StringUtils.isBlank(updateDateAsString)) {
                entityList.get(i).setBillDateAsFormat(new Date());
                i++;
            } else {
                try {
                    Date updateDate = parseDate(updateDateAsString);
                    entityList.get(i).setBillDateAsFormat(updateDate);
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            }
        }
    }

    /**
     * Tries yyyy-MM-dd, then dd.MM.yyyy, and returns the first result that parses and falls inside
     * the accepted range. A dotted day-month-year text fails the first pattern and is read by the
     * second. Throws when no pattern qualifies.
     */
    public Date parseDate(String strDate)  throws Exception {

        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        List<String> formatList = new ArrayList<>();
        List<SimpleDateFormat> formats = new ArrayList<>();

        if (isClient) {
            formatList.add("yyyy-MM-dd");
            formatList.add("dd.MM.yyyy");
        } else {
            formatList.add("yyyy-MM-dd");
            formatList.add("dd.MM.yyyy");
        }

        for (String formatElem : formatList ) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatElem);
            // With lenient parsing off, out-of-range fields such as month 13 or a 30th of February
            // fail instead of rolling over into the next month.
            dateFormat.setLenient(false);
            formats.add(dateFormat);
        }

        Date parsedDate = null;
        // A date-only value parses to midnight, so today's date is below this bound and accepted,
        // while tomorrow's is rejected.
        long today = new Date().getTime();

        for (SimpleDateFormat format: formats) {
            try {
                // A ParseException, or a parsed date outside the range, falls through to the next
                // pattern.
                parsedDate = format.parse(strDate);

                // Only dates after early 1900 and before now are accepted
                if (parsedDate.getTime() > -2203725416000L && parsedDate.getTime() < today) {
                    return parsedDate;
                }
            } catch (ParseException e) {
            }
        }

        // updateDateValidator catches this and moves the row to the incorrect bill-date list.
        throw new Exception("Unknown date format: '" + strDate + "'");
    }

    /**
     * Spring supplies both repositories through this constructor.
     */
    public BillReportValidator(final ISettingsCompanyRepository settingsCompanyRepository,
                               final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
    }
}

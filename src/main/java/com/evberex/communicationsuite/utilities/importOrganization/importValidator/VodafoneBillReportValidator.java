/*
 * Checks imported bill-report rows and separates out the bad ones. runValidate casts the input to
 * a LinkedList and runs four checks on it in turn: GSM number, cost, discount, then VAT. Each
 * check walks the same list and moves every failing row into its own error list. It stores the
 * parsed number on each row it keeps, so a row is reported only under the first check it fails.
 * The result entity carries the row list and the four error lists.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IVodafoneBillReportValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class VodafoneBillReportValidator implements IVodafoneBillReportValidator {
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsRepository permissionsRepository;

    @Override
    public ImportVodafoneBillReportValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {

        LinkedList<TemporaryControlVodafoneBillReportEntity> billReportEntityList = (LinkedList<TemporaryControlVodafoneBillReportEntity>) entityList;

        ImportVodafoneBillReportValidatorEntity entity = new ImportVodafoneBillReportValidatorEntity();
        entity.setBillReportEntityList(billReportEntityList);

        // Yanlış formatta olan gsm nolar
        List<TemporaryControlVodafoneBillReportEntity> incorrectGsmNo = new ArrayList<>();
        // Order matters: each check removes its failures from billReportEntityList, so later
        // checks only see rows that passed the earlier ones.
        incorrectGsmNoValidator(billReportEntityList, incorrectGsmNo);
        entity.setIncorrectGsmNoList(incorrectGsmNo);

        // Yanlış Maliyet Değerlerine Sahip Satırlar.
        List<TemporaryControlVodafoneBillReportEntity> incorrectCostList = new ArrayList<>();
        incorrectCost(billReportEntityList, incorrectCostList);
        entity.setIncorrectCostList(incorrectCostList);

        // Yanlış İndirim Değerlerine Sahip Satırlar.
        List<TemporaryControlVodafoneBillReportEntity> incorrectDiscountList = new ArrayList<>();
        incorrectDiscount(billReportEntityList, incorrectDiscountList);
        entity.setIncorrectDiscountList(incorrectDiscountList);

        // Yanlış KDV Değerlerine Sahip Satırlar.
        List<TemporaryControlVodafoneBillReportEntity> incorrectVATList = new ArrayList<>();
        incorrectVAT(billReportEntityList, incorrectVATList);
        entity.setIncorrectVATList(incorrectVATList);

        return entity;
    }

    /**
     * A blank number is kept. A non-blank one must be exactly 10 characters long and parse as a
     * long. For example "5321234567" stays, while a 9-character number or one containing a letter
     * moves to incorrectDataList.
     */
    public void incorrectGsmNoValidator(LinkedList<TemporaryControlVodafoneBillReportEntity> entityList, List<TemporaryControlVodafoneBillReportEntity> incorrectDataList) {
        int i = 0;
        // i advances only for kept rows; a removal shifts the next row into position i.
        while (i < entityList.size()) {
            String telNumber = entityList.get(i).getGsmNo();
            if (!StringUtils.isBlank(telNumber) && telNumber.length() != 10) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                if (!StringUtils.isBlank(telNumber)) {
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
    }

    /**
     * Trims the cost, turns CR, LF and tab into spaces and commas into dots, then parses it:
     * "7,25" becomes 7.25. Blank or unparseable costs move the row to incorrectDataList. Negative
     * values parse and are kept.
     */
    public void incorrectCost(LinkedList<TemporaryControlVodafoneBillReportEntity> entityList, List<TemporaryControlVodafoneBillReportEntity> incorrectDataList) {
        int i = 0;

        while (i < entityList.size()) {
            String cost = entityList.get(i).getCost();

            if (!StringUtils.isBlank(cost)) {
                // Maliyet verisi alınır ve format'lanır.

                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();

                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");

                    entityList.get(i).setCostAsFormat(Double.parseDouble(costAsFormat));
                    // Incremented only after a successful parse; on failure the catch removes the
                    // row and the same index then points at the next one.
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            }
        }
    }

    /**
     * Same normalisation as the cost check, applied to getDiscount: "3,5" becomes 3.5. A blank
     * discount is an error, so every surviving row carries a parsed discount.
     */
    public void incorrectDiscount(LinkedList<TemporaryControlVodafoneBillReportEntity> entityList, List<TemporaryControlVodafoneBillReportEntity> incorrectDataList) {
        int i = 0;

        while (i < entityList.size()) {
            String discount = entityList.get(i).getDiscount();

            if (!StringUtils.isBlank(discount)) {
                // İndirim verisi alınır ve format'lanır.

                try {
                    String discountAsFormat = discount;
                    discountAsFormat = discountAsFormat.trim();

                    discountAsFormat = discountAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    discountAsFormat = discountAsFormat.replaceAll(",", ".");

                    entityList.get(i).setDiscountAsFormat(Double.parseDouble(discountAsFormat));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            }
        }
    }

    /**
     * VAT is optional for a whole file but not per row. If every row has null or empty VAT, the
     * check returns early and sets no formatted value. Once any row has VAT, blank VAT on another
     * row makes that row incorrect.
     */
    public void incorrectVAT(LinkedList<TemporaryControlVodafoneBillReportEntity> entityList, List<TemporaryControlVodafoneBillReportEntity> incorrectDataList) {

        // isEmpty, not isBlank: a row holding only spaces makes this false, and the loop then
        // rejects that row as blank. An empty list also gives true and returns.
        boolean isAllVatEmpty = entityList.stream().allMatch(entity -> StringUtils.isEmpty(entity.getVat()));

        if (isAllVatEmpty) return;

        int i = 0;

        while (i < entityList.size()) {
            String vat = entityList.get(i).getVat();

            if (!StringUtils.isBlank(vat)) {
                // KDV verisi alınır ve format'lanır.

                try {
                    // strip removes Unicode whitespace at both ends; then commas become dots, so
                    // "18,0" parses as 18.0.
                    String vatAsFormat = vat.strip()
                            .replaceAll("(\\r|\\n|\\t)", " ").replaceAll(",", ".");

                    entityList.get(i).setVatAsFormat(Double.parseDouble(vatAsFormat));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            }
        }
    }

    /**
     * A blank bill date is kept and stamped with the current time. A non-blank one goes through
     * parseDate, and any exception it throws moves the row to incorrectDataList.
     */
    public void updateDateValidator(LinkedList<TemporaryControlVodafoneBillReportEntity> entityList, List<TemporaryControlVodafoneBillReportEntity> incorrectDataList) {
        int i = 0;

        while (i < entityList.size()) {
            String updateDateAsString = entityList.get(i).getBillDate();
            if (!StringUtils.isBlank(updateDateAsString)) {
                // Tarih verisi alınır ve format'lanır.

                try {
                    entityList.get(i).setBillDateAsFormat(parseDate(updateDateAsString));
                    i++;
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                entityList.get(i).setBillDateAsFormat(new Date());
                i++;
            }
        }
    }

    /**
     * Tries yyyy-MM-dd, then dd.MM.yyyy, both strict. Returns the first result after the fixed
     * lower bound and before now. "15.01.2023" fails the first pattern and parses with the second.
     * A date outside the range falls through to the next pattern and then to the exception.
     */
    public Date parseDate(String strDate) throws Exception {
        // If the context has no user, the dereference below throws, and updateDateValidator's
        // catch rejects the row.
        User user = ContextManager.get().getUser();
        user.getUserName().contains("(Organization Updater)");

        List<String> formatList = new ArrayList<>();
        List<SimpleDateFormat> formats = new ArrayList<>();

        formatList.add("yyyy-MM-dd");
        formatList.add("dd.MM.yyyy");

        for (String formatElem : formatList) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatElem);
            // Non-lenient parsing rejects out-of-range fields such as day 30 in February instead
            // of rolling them over.
            dateFormat.setLenient(false);
            formats.add(dateFormat);
        }

        Date parsedDate = null;
        // Captured once; every accepted date must lie strictly before this instant.
        long today = new Date().getTime();

        for (SimpleDateFormat format : formats) {
            try {
                parsedDate = format.parse(strDate);
                // Çok eski tarihler ve bugün ile sonrası kabul edilmez.

                if (parsedDate.getTime() > -2203725416000L
                        && (parsedDate.getTime() < today)
                ) {
                    return parsedDate;
                }
            } catch (ParseException ignored) {
            }
        }

        // Reached when neither pattern gives an in-range date; the message quotes the raw input.
        throw new Exception("Unknown date format: '" + strDate + "'");
    }


    /**
     * Spring injects both repositories through this constructor.
     */
    public VodafoneBillReportValidator(final ISettingsCompanyRepository settingsCompanyRepository, final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
    }

}

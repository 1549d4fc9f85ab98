/*
 * Checks imported usage-report rows and separates out the bad ones. runValidate casts the input to
 * a LinkedList and runs four checks on it in turn: GSM number, usage type, bill date, then cost.
 * Each check walks the same list and moves every failing row into its own error list. It also
 * stores a parsed or derived value on each row it keeps, so a row is reported only under the first
 * check it fails. The result entity carries the row list and the four error lists.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IUsageReportValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UsageReportValidator implements IUsageReportValidator {
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsRepository permissionsRepository;

    @Override
    public ImportUsageReportValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {

        LinkedList<TemporaryControlUsageReportEntity> billReportEntityList = (LinkedList<TemporaryControlUsageReportEntity>) entityList;

        ImportUsageReportValidatorEntity entity = new ImportUsageReportValidatorEntity();
        entity.setUsageReportEntityList(billReportEntityList);

        // Yanlış formatta olan gsm nolar
        List<TemporaryControlUsageReportEntity> incorrectGsmNo = new ArrayList<>();
        // Order matters: each check removes its failures from billReportEntityList before the next
        // one runs, so later checks only see rows that passed earlier ones.
        incorrectGsmNoValidator(billReportEntityList, incorrectGsmNo);
        entity.setIncorrectGsmNoList(incorrectGsmNo);

        // Yanlış Kullanım Tipine Sahip Satırlar.
        List<TemporaryControlUsageReportEntity> incorrectLineTypeList = new ArrayList<>();
        incorrectUsageType(billReportEntityList, incorrectLineTypeList);
        entity.setIncorrectUsageTypeList(incorrectLineTypeList);

        // Fatura tarihi yanlış olan satırlar.
        List<TemporaryControlUsageReportEntity> incorrectUpdateDateList = new ArrayList<>();
        updateDateValidator(billReportEntityList, incorrectUpdateDateList);
        entity.setIncorrectUpdateDateList(incorrectUpdateDateList);

        // Maliyeti yanlış olan satırlar.
        List<TemporaryControlUsageReportEntity> incorrectCostList = new ArrayList<>();
        incorrectCost(billReportEntityList, incorrectCostList);
        entity.setIncorrectCostList(incorrectCostList);

        return entity;
    }

    /**
     * A blank number is allowed and kept. A non-blank one must be exactly 10 characters long and
     * parse as a long. For example "5321234567" stays, while "532123456" (9 characters) and
     * "53212x4567" move to incorrectDataList.
     */
    public void incorrectGsmNoValidator(LinkedList<TemporaryControlUsageReportEntity> entityList, List<TemporaryControlUsageReportEntity> incorrectDataList) {
        int i = 0;
        // i advances only when the row is kept; after a removal the next row shifts into position
        // i, so incrementing there would skip it.
        while (i < entityList.size()) {
            String telNumber = entityList.get(i).getGsmNo();
            if (!StringUtils.isBlank(telNumber) && telNumber.length() != 10) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            } else {
                if (!StringUtils.isBlank(telNumber)) {
                    try {
                        // Only success or failure of the parse matters; Long.parseLong also
                        // accepts a leading sign, so "+532123456" passes.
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
     * Rejects rows whose usage type is blank or not one of the fifteen names below. Each accepted
     * row is tagged with the code at the same position in usageTypeIndexList.
     */
    public void incorrectUsageType(LinkedList<TemporaryControlUsageReportEntity> entityList, List<TemporaryControlUsageReportEntity> incorrectDataList) {

        List<String> usageTypeList = new ArrayList<>();
        usageTypeList.add("Diğer Operatör");
        usageTypeList.add("Diğer Operatöre Atılan Kısa Mesaj");
        usageTypeList.add("Özel Hizmet Numaraları");
        usageTypeList.add("Sabit Hatlar");
        usageTypeList.add("Sabit Hatta Atılan Kısa Mesaj");
        usageTypeList.add("Turkcell içi");
        usageTypeList.add("Turkcell Şirketiçi");
        usageTypeList.add("Turkcelliçi Kısa Mesaj");
        usageTypeList.add("Yurtdışı Data Kullanımı");
        usageTypeList.add("Yurtdışına Atılan Kısa Mesaj");
        usageTypeList.add("Yurtdışında Atılan Kısa Mesaj");
        usageTypeList.add("Yurtdışında Gelen Arama");
        usageTypeList.add("Yurtdışında Yapılan Arama");
        usageTypeList.add("Yurtdışını Arama");
        usageTypeList.add("Yurtiçi Data Kullanımı");

        // Parallel to usageTypeList: the code at position n belongs to the name at position n, so
        // both lists must keep the same length and order.
        List<Integer> usageTypeIndexList = new ArrayList<>();
        usageTypeIndexList.add(12);
        usageTypeIndexList.add(22);
        usageTypeIndexList.add(2);
        usageTypeIndexList.add(13);
        usageTypeIndexList.add(23);
        usageTypeIndexList.add(11);
        usageTypeIndexList.add(1);
        usageTypeIndexList.add(21);
        usageTypeIndexList.add(54);
        usageTypeIndexList.add(42);
        usageTypeIndexList.add(53);
        usageTypeIndexList.add(52);
        usageTypeIndexList.add(51);
        usageTypeIndexList.add(41);
        usageTypeIndexList.add(31);

        int i = 0;
        while (i < entityList.size()) {
            String lineType = entityList.get(i).getUsageType();

            if (!StringUtils.isBlank(lineType)) {
                // Matching ignores case but not surrounding spaces: "sabit hatlar" matches the
                // fourth name and gets code 13, while " Sabit Hatlar" is rejected.
                List<String> resultList = usageTypeList.stream().filter(o -> o.equalsIgnoreCase(lineType)).toList();
                if (resultList.size() > 0) {
                    int index = usageTypeList.indexOf(resultList.get(0));
                    entityList.get(i).setUsageTypeIndex(usageTypeIndexList.get(index));
                    i++;
                } else {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                }
            } else {
                // Unlike the GSM check, a missing usage type counts as an error.
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
            }

        }
    }

    /**
     * Parses getUsageAmount into a double after trimming it, turning CR, LF and tab into spaces
     * and commas into dots, so "12,50" becomes 12.5. Blank, unparseable or negative amounts move
     * the row to incorrectDataList. A thousands separator fails: "1.234,56" becomes "1.234.56".
     */
    public void incorrectCost(LinkedList<TemporaryControlUsageReportEntity> entityList, List<TemporaryControlUsageReportEntity> incorrectDataList) {
        int i = 0;

        while (i < entityList.size()) {
            String cost = entityList.get(i).getUsageAmount();

            if (!StringUtils.isBlank(cost)) {
                // Maliyet verisi alınır ve format'lanır.

                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();

                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");

                    // The value is stored before the sign check, so a rejected negative row still
                    // carries its formatted amount.
                    entityList.get(i).setUsageAmountAsFormat(Double.parseDouble(costAsFormat));

                    // Negatif maliyet değerleri hatalı sayılır.
                    if (Double.parseDouble(costAsFormat) < 0)
                        throw new Exception();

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
     * A blank bill date is not an error: the row is kept and stamped with the current time. A
     * non-blank date goes through parseDate, and any exception it throws moves the row to
     * incorrectDataList.
     */
    public void updateDateValidator(LinkedList<TemporaryControlUsageReportEntity> entityList, List<TemporaryControlUsageReportEntity> incorrectDataList) {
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
     * Tries yyyy-MM-dd, then dd.MM.yyyy, both strict. Returns the first result that is after the
     * fixed lower bound and before the current moment. "15.01.2023" fails the first pattern and
     * parses with the second. "2023-02-30" fails both. A date that parses but is out of range
     * falls through to the next pattern and finally to the exception.
     */
    public Date parseDate(String strDate) throws Exception {
        // If the context has no user, the dereference below throws, and updateDateValidator's
        // catch then rejects the row.
        User user = ContextManager.get().getUser();
        user.getUserName().contains("(Organization Updater)");

        List<String> formatList = new ArrayList<>();
        List<SimpleDateFormat> formats = new ArrayList<>();

        formatList.add("yyyy-MM-dd");
        formatList.add("dd.MM.yyyy");

        for (String formatElem : formatList) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatElem);
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over into
            // the next month or year.
            dateFormat.setLenient(false);
            formats.add(dateFormat);
        }

        Date parsedDate = null;
        // Captured once before the loop; every accepted date must be earlier than this instant.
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
    public UsageReportValidator(final ISettingsCompanyRepository settingsCompanyRepository, final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
    }

}

/*
 * Validates imported package-usage rows by moving bad rows out of the input list and into separate
 * error lists. runValidate runs the GSM number check first and the activation-date check second,
 * so the date check only sees rows that passed the number check. Both checks change the input
 * LinkedList in place. The returned entity holds that same list, so afterwards it contains only
 * the rows that passed both checks, and the passing rows also carry a parsed activation date.
 */
package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportPackageUsageValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IPackageUsageValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PackageUsageValidator implements IPackageUsageValidator {

    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsRepository permissionsRepository;

    @Override
    public ImportPackageUsageValidatorEntity runValidate(Object entityList, Integer indexColumn, Integer progressType) {
        // The cast is unchecked, so entityList must be a LinkedList of
        // TemporaryControlPackageUsageEntity at runtime.
        LinkedList<TemporaryControlPackageUsageEntity> packageUsageEntityList = (LinkedList<TemporaryControlPackageUsageEntity>) entityList;
        ImportPackageUsageValidatorEntity entity = new ImportPackageUsageValidatorEntity();
        entity.setPackageUsageEntityList(packageUsageEntityList);

        List<TemporaryControlPackageUsageEntity> incorrectGsmNo = new ArrayList<>();
        incorrectGsmNoValidator(packageUsageEntityList,incorrectGsmNo);
        entity.setIncorrectGsmNoList(incorrectGsmNo);

        List<TemporaryControlPackageUsageEntity> incorrectUpdateDateList = new ArrayList<>();
        updateDateValidator(packageUsageEntityList,incorrectUpdateDateList);
        entity.setIncorrectUpdateDateList(incorrectUpdateDateList);

        return entity;
    }

    //  Number Validator
    public void incorrectGsmNoValidator(LinkedList<TemporaryControlPackageUsageEntity> entityList, List<TemporaryControlPackageUsageEntity> incorrectDataList) {
        // i only advances when a row is kept, because removing the row at i shifts the next row
        // into that index.
        int i = 0;
        while (i < entityList.size()) {
            String telNumber = entityList.get(i).getGsmNo();
            // A blank number is accepted, and any other number must be exactly 10 characters, so
            // "5321234567" passes and "+905321234567" is moved to the error list.
            if (!StringUtils.isBlank(telNumber) && telNumber.length() != 10) {
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else if(!StringUtils.isBlank(telNumber)){
                try {
                    // The value is parsed only to test it; any parse failure moves the row to the
                    // error list.
                    Long.parseLong(telNumber);
                } catch (Exception e) {
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    //Date Validator
    public void updateDateValidator(LinkedList<TemporaryControlPackageUsageEntity> entityList, List<TemporaryControlPackageUsageEntity> incorrectDataList){
        int i = 0;
        while (i < entityList.size()){
            // The field read is the activation date, even though the local variable and the error
            // list are named after an update date.
            String updateDateAsString = entityList.get(i).getActivationDate();
            if(!StringUtils.isBlank(updateDateAsString)) {
                try {
                    // Any exception from parseDate, whether the format is unknown or the date is
                    // out of range, moves the row to the error list.
                    entityList.get(i).setActivationDateAsFormat(parseDate(updateDateAsString));
                }catch (Exception e){
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            } else {
                // A blank activation date falls back to the current moment.
                entityList.get(i).setActivationDateAsFormat(new Date());
            }

            i++;
        }
    }
    /**
     * Tries "yyyy-MM-dd" first and then "dd.MM.yyyy", and returns the first parse that falls
     * within range. For example, "05.01.2020" fails the first pattern and matches the second.
     */
    public Date parseDate(String strDate) throws Exception {
        // The user is read from ContextManager, so a context must be set for the calling thread.
        User user = ContextManager.get().getUser();
        user.getUserName().contains("(Organization Updater)");
        List<String> formatList = new ArrayList<>();
        List<SimpleDateFormat> formats = new ArrayList<>();
        formatList.add("yyyy-MM-dd");
        formatList.add("dd.MM.yyyy");
        for (String formatElem : formatList) {
            // New instances per call avoid sharing SimpleDateFormat, which is not thread-safe.
            // Leniency is turned off, so "2020-13-01" fails instead of rolling into the next
            // year.
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatElem);
            dateFormat.setLenient(false);
            formats.add(dateFormat);
        }
        Date parsedDate = null;
        // The current time is read once, so every format is checked against the same upper bound.
        long today = new Date().getTime();
        for (SimpleDateFormat format : formats) {
            try {
                parsedDate = format.parse(strDate);
                // A date that parses must lie after a fixed epoch-millisecond bound and strictly
                // before now; otherwise the loop moves on to the next format.
                if (parsedDate.getTime() > -2203725416000L && parsedDate.getTime() < today) {
                    return parsedDate;
                }
            } catch (ParseException ignored) {
            }

        }
        // Reached when no format gives an in-range date; the message includes the raw input.
        throw new Exception("Unknown date format: '" + strDate + "'");
    }


    /**
     * Spring injects both repositories through this constructor.
     */
    public PackageUsageValidator(final ISettingsCompanyRepository settingsCompanyRepository, final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
    }
}

/*
 * Builds the call-list statistic response for one group. It loads the rows from the repository and
 * replaces each row's direction with its text from the user's locale bundle. Phone numbers that
 * reduce to a numeric value are masked according to two read permissions. The group id then
 * decides whether the number column is shown. The method keeps no state of its own; it reads only
 * its injected collaborators.
 */
package com.evberex.communicationsuite.services.reports.grid.contact;

import com.evberex.communicationsuite.models.entities.reports.ContactReportStatisticResponse;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportStatisticEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.IContactReportStatisticReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.IContactReportStatisticReportService;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ContactReportStatisticReportService implements IContactReportStatisticReportService {

    private PhoneNumberFormat phoneNumberFormat;
    private IPermissionsRepository permissionsRepository;
    private IContactReportStatisticReportRepository contactReportStatisticReportRepository;

    @Override
    public ContactReportStatisticResponse getCallList(CallListReportRequest request, User user, String groupId) {
        ContactReportStatisticResponse response = new ContactReportStatisticResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permission values are fetched once per request, not per row, and the same pair is
        // handed to maskNumber for every call in the list.
        Integer readPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.grid.number.site");
        Integer phoneBookPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        List<ContactReportStatisticEntity> callList = this.contactReportStatisticReportRepository.getCallList(request, groupId);
        for (ContactReportStatisticEntity call : callList) {
            // The stored direction is used as a key into the "messages" bundle; getString throws
            // MissingResourceException when the key is absent.
            call.setDirection(bundle.getString(call.getDirection()));
            // Every character other than letters, digits and underscore is stripped before the
            // check, so "+49 (30) 1234" becomes "49301234", is parsable and gets masked, while a
            // value like "Anonymous" is left as it is; a null phone number throws here.
            if (NumberUtils.isParsable(call.getPhoneNumber().replaceAll("[^a-zA-Z0-9_]", ""))) {
                call.setPhoneNumber(this.phoneNumberFormat.maskNumber(call.getPhoneNumber(), readPermission, phoneBookPermission));
            }
        }
        // A group id starting with "-" hides the number column and returns the group id itself,
        // formatted as a phone number, as the user definition; any other id shows the column and
        // leaves the definition unset.
        if (groupId.startsWith("-")) {
            response.setShowNumberColumn(false);
            response.setUserDefinition(this.phoneNumberFormat.formatPhoneNumber(groupId));
        } else {
            response.setShowNumberColumn(true);
        }
        response.setData(callList);
        return response;
    }

}

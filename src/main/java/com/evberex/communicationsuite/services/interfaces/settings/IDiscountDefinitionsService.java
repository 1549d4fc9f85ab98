/*
 * Declares discount definition operations: listing, info, add and edit, each with the acting User,
 * plus recalculation and a recalculation status query.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDiscountDefinitionsService {
    Map<String, Object> getDiscounts(Discounts discounts, User user, String language) throws BadRequestException;
    Map<String, Object> getDiscountInfo(Discounts discounts, User user);
    void addDiscounts(Discounts discounts, User user, String language) throws BadRequestException;
    void editDiscounts(Discounts discounts, User user, String language, Integer discountId) throws BadRequestException;
    /**
     * Recalculation declares DoesContinueImportException, a checked exception that callers must
     * handle.
     */
    void recalculateDiscount( User user) throws DoesContinueImportException;
    /**
     * Reports recalculation state as a keyed map for the same User argument that
     * recalculateDiscount takes.
     */
    Map<String , Object> recalculateDiscountStatus( User user);

}

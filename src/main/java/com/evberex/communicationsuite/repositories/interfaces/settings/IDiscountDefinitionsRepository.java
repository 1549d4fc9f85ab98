/*
 * Declares Discounts operations: listings and info lookups driven by a Discounts filter, a maximum
 * order value, adds and edits, end-date and bill-item updates, cost updates, a recalculation, an
 * ongoing-process check, and company and tariff validations.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.Discounts;

import java.util.List;

public interface IDiscountDefinitionsRepository {
    List<Discounts> getDiscounts(Discounts discounts);

    List<Discounts> getDiscountInfo(Discounts discounts);

    Integer maxOrder();

    /**
     * Returns one boolean for the whole Integer list, not a result per element.
     */
    boolean areAllCompaniesValid(List<Integer> discounts);

    void addDiscounts(Discounts discount);

    String controlValidThrough(Discounts discounts);

    void updateEndDate(Discounts discount);

    void updateBillItems(Discounts discount);

    void editDiscounts(Integer discountId, Discounts discount);

    /**
     * OldCost is a boxed Double and isPercentage a primitive flag; unboxing a null OldCost in an
     * implementation would throw a NullPointerException.
     */
    void updateDiscountCost(Integer discountId, Double OldCost, boolean isPercentage);

    Integer getDiscountTypeById(Integer discountId);

    void updateBillItemsEditDiscount(Integer discountId);

    void recalculateDiscounts();

    boolean processOngoing();

    String getCompaniesByDiscountId(Integer discountId);

    void updateBillItemsEditCompany(Integer calculatedMonth, Integer discountId);

    boolean controlTariffIdIsValid(Integer i);
}

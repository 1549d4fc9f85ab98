/*
 * Validates and stores discount definitions, and answers requests for the discount list, a single
 * discount's details and recalculation status, handing all storage to
 * IDiscountDefinitionsRepository. Each entry point that changes data first loads the caller's
 * PermissionEntity for a page id through IPermissionsRepository and requires the write flag to
 * reach the PermissionTypeEnums.ADMINISTRATOR value. It then checks the Discounts fields against
 * discountType, which must be 1 or 2, before any repository write. Adding inserts the row and then
 * refreshes bill items, while editing applies cost, company and field changes, each followed by
 * the matching bill-item refresh. Error texts come from the 'messages' bundle in the user's
 * locale.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IDiscountDefinitionsRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IDiscountDefinitionsService;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service whose two repositories are passed in through the constructor; it keeps no other
 * state, so calls share only what the repositories store.
 */
@Service
public class DiscontDefinitionsService implements IDiscountDefinitionsService {

    private IPermissionsRepository permissionsRepository;
    private IDiscountDefinitionsRepository discountDefinitionsRepository;

    /**
     * Returns the repository's discount list under the key 'discounts', headed by a fixed
     * placeholder entry; the discounts argument is handed to the repository as the query.
     */
    @Override
    public Map<String, Object> getDiscounts(Discounts discounts, User user, String pageId) throws BadRequestException {

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity pe = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Reading needs the read flag, not the write flag, to be at least the ADMINISTRATOR value;
        // a missing permission row and a null flag are both rejected the same way.
        if (Objects.isNull(pe) || Objects.isNull(pe.getReadF()) || pe.getReadF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(messages.getString("Unauthorized"));
        
        Map<String, Object> response = new HashMap<>();
        List<Discounts> discountsList = discountDefinitionsRepository.getDiscounts(discounts);

        
        // The placeholder has id 0, a single company whose value is 0, discountType 1 and
        // discountValue 0.00, so it carries no discount amount; its text fields are fixed
        // literals, not bundle messages.
        Discounts additionalDiscount = new Discounts();
       List<Map<String, Object>> companies = new ArrayList<>();
       Map<String, Object> company = new HashMap<>();
       company.put("text", "Tüm Şirketler");
       company.put("value", 0);
       companies.add(company);
       additionalDiscount.setCompanies(companies);
       additionalDiscount.setDescription("İndirim Hesaplaması Yapılmıyor");
       additionalDiscount.setLevel1("%");
       additionalDiscount.setLevel3("%");
       additionalDiscount.setType1(0);
       additionalDiscount.setType2(0);
       additionalDiscount.setType3(0);
       additionalDiscount.setDiscountType(1); 
       additionalDiscount.setDiscountValue(0.00); 
       additionalDiscount.setId(0);
       additionalDiscount.setStartDate("2000-01-01");
       

       // Inserted at index 0 so the placeholder always comes first; this changes the list the
       // repository returned, so that list must support add or an UnsupportedOperationException is
       // thrown.
       discountsList.add(0, additionalDiscount);

        response.put("discounts", discountsList);
        return response;
    }


    /**
     * Wraps whatever the repository returns for the given discount under the key 'data'; the user
     * argument is not used.
     */
    @Override
    public Map<String, Object> getDiscountInfo(Discounts discounts, User user) {
        Map<String, Object> response = new HashMap<>();
        response.put("data", discountDefinitionsRepository.getDiscountInfo(discounts));
        return response;
    }

    /**
     * Checks run in a fixed order and each throws before any write: permission, company ids,
     * discountType, type fields and levels for type 1, tariff presence for type 2, tariff check,
     * value range, then order and dates. Only after these pass come the writes: updateEndDate when
     * a start date is found, then the insert and updateBillItems.
     */
    @Override
    public void addDiscounts(Discounts discounts, User user, String pageId) throws BadRequestException {
  
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity pe = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        // Adding checks the write flag instead of the read flag, against the same threshold.
        if (Objects.isNull(pe) || Objects.isNull(pe.getWriteF()) || pe.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(messages.getString("Unauthorized"));


        // The repository must accept every company id in the request before anything else about
        // the discount is examined.
        if (!discountDefinitionsRepository.areAllCompaniesValid(discounts.getCompanyIds())) {
            throw new BadRequestException(messages.getString("Error_Invalid_Company_Id"));
        }

        // discountType must be present and equal to 1 or 2; every later branch assumes one of
        // these two values.
        if (Objects.isNull(discounts.getDiscountType()) ||
                discounts.getDiscountType() != 1 && discounts.getDiscountType() != 2)
            throw new BadRequestException(messages.getString("Invalid_parameter_set"));


        int type = discounts.getDiscountType();
        double discountValue = discounts.getDiscountValue();



        // For type 1, the three type fields and both the level1 and level3 strings must be given;
        // type 2 skips both checks and instead needs a tariff id.
        if (type != 2) {
            if (Objects.isNull(discounts.getType1()) || Objects.isNull(discounts.getType2()) ||
                    Objects.isNull(discounts.getType3())) {
                throw new BadRequestException(messages.getString("type_must_by_provided"));
            }
        }

        if (type != 2){

            if (!StringUtils.hasLength(discounts.getLevel1()) || !StringUtils.hasLength(discounts.getLevel3()))
                throw new BadRequestException(messages.getString("level_must_be_provided"));
            
        }

        if (type == 2 ){
            if (Objects.isNull(discounts.getTariffId())){
                throw new BadRequestException(messages.getString("Invalid_parameter_set"));
            }
        }
   

       // This check runs whenever a tariff id is present, including for type 1, and throws when
       // the repository call returns true.
       if (Objects.nonNull(discounts.getTariffId())){
        if (discountDefinitionsRepository.controlTariffIdIsValid(discounts.getTariffId())){
            throw new BadRequestException(messages.getString("tariff_id_is_not_valid"));
        }
       }

       


       // Type 1 treats the value as a ratio in the closed range 0 to 1 and stores it with
       // setDiscountRatio, so 0.15 is kept and 1.5 rejected; type 2 treats it as an amount that
       // must be strictly positive and stores it with setDiscountValueDb, so 0 is rejected.
       if (type == 1) {
           if (!(discountValue >= 0.0 && discountValue <= 1.0)) {
               throw new BadRequestException(messages.getString("Invalid_parameter_set"));
           }
           discounts.setDiscountRatio(discountValue);
       } else if (type == 2) {
           if (!(discountValue > 0.0)) {
               throw new BadRequestException(messages.getString("Invalid_parameter_set"));
           }
           discounts.setDiscountValueDb(discountValue);
       }

        // An order is required; without one the method ends at the final else with 'Order is not
        // set.', after all earlier checks have passed.
        if (Objects.nonNull(discounts.getOrder())) {
            Integer maxOrder = discountDefinitionsRepository.maxOrder();

            if (maxOrder != null){
                // The allowed maximum is one above the highest stored order, so a stored maximum
                // of 5 allows orders up to 6 and rejects 7; when the repository returns null there
                // is no upper bound.
                maxOrder++;
            }
    
            if (maxOrder != null && discounts.getOrder() > maxOrder) {
                throw new BadRequestException(String.format("The maximum possible order value is %s", maxOrder));
            }
            

            // controlValidThrough returns a yyyy-MM-dd start date string, or null, in which case
            // no date comparison and no end-date update take place.
            String recordStartDate = discountDefinitionsRepository.controlValidThrough(discounts);
            String validThrough = discounts.getValidThrough();
            Date date1, date2;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                if(recordStartDate != null) {

               
                    date1 = sdf.parse(recordStartDate);
                    date2 = sdf.parse(validThrough);
                    
                    // If that start date is after the request's validThrough, the request is
                    // rejected with the start date put into the message; equal dates pass because
                    // after is strict, and only then is updateEndDate called.
                    if (date1.after(date2)) {
                        throw new BadRequestException(MessageFormat.format(messages.getString("valid_through_date"), recordStartDate));
                    } else {

                        discountDefinitionsRepository.updateEndDate(discounts);

                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                throw new BadRequestException(messages.getString("invalid_date"));
            }

            discountDefinitionsRepository.addDiscounts(discounts);
            discountDefinitionsRepository.updateBillItems(discounts);
        } else {
            throw new BadRequestException("Order is not set.");
        }
    }


    /**
     * A partial update: each group of fields is checked and applied only when it is present in the
     * request, and id names the stored discount.
     */
    @Override
    public void editDiscounts(Discounts discounts, User user, String pageId, Integer id) throws BadRequestException {

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity pe = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        if (Objects.isNull(pe) || Objects.isNull(pe.getWriteF()) || pe.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(messages.getString("Unauthorized"));

        // When a type other than 2 is sent, all three type fields must come with it; a sent type 2
        // instead needs a tariff id.
        if (Objects.nonNull(discounts.getDiscountType()) &&
                discounts.getDiscountType() != 2 && (Objects.isNull(discounts.getType1())
                || Objects.isNull(discounts.getType2()) || Objects.isNull(discounts.getType3())))
            throw new BadRequestException(messages.getString("Invalid_parameter_set"));

        if (Objects.nonNull(discounts.getDiscountType())){
            if ((Objects.nonNull(discounts.getDiscountType()) && discounts.getDiscountType() == 2) && (Objects.isNull(discounts.getTariffId()))){
                throw new BadRequestException(messages.getString("Invalid_parameter_set"));
            }
        }

        if (Objects.nonNull(discounts.getTariffId())){
            if (discountDefinitionsRepository.controlTariffIdIsValid(discounts.getTariffId())){
                throw new BadRequestException(messages.getString("tariff_id_is_not_valid"));
            }
        }

        // A new value is checked against the sent type, or against the stored type if none is
        // sent: type 1 takes values above 0 up to 1, type 2 any positive value, and
        // updateDiscountCost gets true for a ratio and false for an amount. Any other type leaves
        // the value unchecked and the cost unchanged.
        if (Objects.nonNull(discounts.getDiscountValue())) {
            Integer type = discounts.getDiscountType();
            Double discountValue = discounts.getDiscountValue(); 
    
            if (Objects.isNull(type)) {
                type = discountDefinitionsRepository.getDiscountTypeById(id);
            }
    
            if (Objects.nonNull(type)) {
                if (type.equals(1)) { 
                    if (!(discountValue > 0 && discountValue <= 1)) { 
                        throw new BadRequestException(messages.getString("Invalid_parameter_set"));
                    }
                    
                    discounts.setDiscountRatio(discountValue);
                    discountDefinitionsRepository.updateDiscountCost(id, discounts.getDiscountValue(), true);
                } else if (type.equals(2)) { 
                    if (!(discountValue > 0)) { 
                        throw new BadRequestException(messages.getString("Invalid_parameter_set"));
                    }
                    
                    discounts.setDiscountValueDb(discountValue);
                    discountDefinitionsRepository.updateDiscountCost(id, discounts.getDiscountValue(), false);
                }
            }
        }
        
        // Sending a type without a value is rejected.
        if (Objects.nonNull(discounts.getDiscountType()) && (Objects.isNull(discounts.getDiscountValue()))){
            throw new BadRequestException(messages.getString("missing_discount_value"));
        }
        
        // For a changed company list, such as requested [1,2,3] against stored ',2,3,4,', the ids
        // 1 and 4 each trigger updateBillItemsEditCompany.
        if (Objects.nonNull(discounts.getCompanyIds())){
            List<Integer> requestedCompanyIds = discounts.getCompanyIds();
            List<Integer> databaseCompanyIdsList = getDatabaseCompanyIds(id);

            List<Integer> differentCompanyIds = findDifferentCompanyIds(requestedCompanyIds, databaseCompanyIdsList);

            for (Integer companyId : differentCompanyIds) {
                discountDefinitionsRepository.updateBillItemsEditCompany(id, companyId);
        }
            }
            // editDiscounts runs on every call that passes the checks, even when no field is
            // present.
            discountDefinitionsRepository.editDiscounts(id, discounts);

        // Bill items are recomputed once more after the save when any type or level field was
        // sent.
        if (Objects.nonNull(discounts.getType1()) ||         
            Objects.nonNull(discounts.getType2()) ||
            Objects.nonNull(discounts.getType3()) ||
            Objects.nonNull(discounts.getLevel1()) ||
            Objects.nonNull(discounts.getLevel3())) {

                discountDefinitionsRepository.updateBillItemsEditDiscount(id);
            }
    }

    /**
     * Turns the comma-separated string from the repository into integers: one leading and one
     * trailing comma are removed and blank pieces skipped, so ',5,,7,' becomes [5, 7].
     */
    private List<Integer> getDatabaseCompanyIds(int discountId) {
        String databaseCompanyIds = discountDefinitionsRepository.getCompaniesByDiscountId(discountId);

        databaseCompanyIds = databaseCompanyIds.replaceAll("^,|,$", "");
        String[] companiesArray = databaseCompanyIds.split(",");


        List<Integer> databaseCompanyIdsList = new ArrayList<>();
        for (String companyId : companiesArray) {
            if (!companyId.trim().isEmpty()){
            databaseCompanyIdsList.add(Integer.parseInt(companyId.trim()));
            }
        }

        return databaseCompanyIdsList;
    }

    /**
     * Returns the symmetric difference, with requested-only ids first and stored-only ids after;
     * duplicates in either list repeat in the result, and each contains call scans the whole other
     * list.
     */
    private List<Integer> findDifferentCompanyIds(List<Integer> requestedCompanyIds, List<Integer> databaseCompanyIdsList) {
        List<Integer> differentCompanyIds = new ArrayList<>();


        for (Integer requestedCompanyId : requestedCompanyIds) {
            if (!databaseCompanyIdsList.contains(requestedCompanyId)) {
                differentCompanyIds.add(requestedCompanyId);
            }
        }



        for (Integer companyId : databaseCompanyIdsList) {
            if (!requestedCompanyIds.contains(companyId)) {
                differentCompanyIds.add(companyId);
            }
        }

        return differentCompanyIds;
    }


    /**
     * Write permission is checked against the fixed page id 'settings.discounts', not one passed
     * in by the caller; the result of processOngoing decides whether DoesContinueImportException
     * is thrown before recalculateDiscounts starts.
     */
    @Override
    public void recalculateDiscount(User user) throws DoesContinueImportException {
                
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity pe = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.discounts");
        if (Objects.isNull(pe) || Objects.isNull(pe.getWriteF()) || pe.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(messages.getString("Unauthorized"));

        if(!discountDefinitionsRepository.processOngoing())
            throw new DoesContinueImportException();

        discountDefinitionsRepository.recalculateDiscounts();

    }


    /**
     * continueRecalculate is the negation of processOngoing().
     */
    @Override
    public Map<String, Object> recalculateDiscountStatus(User user) {
        Map<String, Object> response = new HashMap<>();
        if(!discountDefinitionsRepository.processOngoing())
            response.put("continueRecalculate", true);
        else
            response.put("continueRecalculate", false);

        return response;
    }


	/**
	 * The constructor is the only place the repositories are set.
	 */
	public DiscontDefinitionsService(final IPermissionsRepository permissionsRepository,
    final IDiscountDefinitionsRepository discountDefinitionsRepository
			){

    this.permissionsRepository = permissionsRepository;        
    this.discountDefinitionsRepository = discountDefinitionsRepository;
    
    
	}

    
    
}

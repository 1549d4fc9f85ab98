/*
 * Guards the bill item type settings operations (listing, creating, editing and previewing item
 * types) and passes them on to IBillItemTypesRepository. Each method loads the user's permission
 * row for the given page id and a bundle for the passed-in user's locale, throws
 * AuthorizedException when the level is too low, then validates fields before calling the
 * repository. Listing accepts a read level of ADMINISTRATOR or above, or COMPANY limited to the
 * user's authorized companies. The write operations need a write level of ADMINISTRATOR or above.
 * Company listings return company-specific and general items side by side, and the general ones
 * are fetched with company id 0.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IBillItemTypesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IBillItemTypesService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class BillItemTypesService implements IBillItemTypesService {

    private IPermissionsRepository permissionsRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;
    private IBillItemTypesRepository billItemTypesRepository;

    @Override
    public Map<String, Object> getBillItemTypes(BillItemTypes billItemTypes, User user, String pageId) throws BadRequestException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // Read access must be ADMINISTRATOR or above, or COMPANY. A missing permission row or a null read
        // level is also rejected.
        if (Objects.isNull(permissionEntity) || Objects.isNull(permissionEntity.getReadF())
                || (permissionEntity.getReadF() < PermissionTypeEnums.ADMINISTRATOR.getValue() && permissionEntity.getReadF() != PermissionTypeEnums.COMPANY.getValue()) )
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // A company id that is given must exist. A COMPANY-level reader must also name one of
        // their authorized companies, so such a reader passing no company id depends on whether
        // that list contains null.
        if ( (Objects.nonNull(billItemTypes.getCompanyId()) && !settingsCompanyRepository.idExist(billItemTypes.getCompanyId()))
                || ( permissionEntity.getReadF() == PermissionTypeEnums.COMPANY.getValue() && !settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()).contains(billItemTypes.getCompanyId())) )
            throw new BadRequestException(bundle.getString("Error_Invalid_Company_Id"));

        Map<String, Object> response = new HashMap<>();

        // The presence of newItem selects the WithNewItems queries and adds a "total" key; without
        // it the response has no total.
        Integer newItem = billItemTypes.getNewItem();

        if ( Objects.nonNull(newItem) ) {
            if ( Objects.nonNull(billItemTypes.getCompanyId()) ) {
                List<BillItemTypes> billItemTypesList = billItemTypesRepository.getBillItemTypesWithNewItems(billItemTypes);
                response.put("company", billItemTypesList);

                // This changes the caller's object, which holds company id 0 after the call
                // returns.
                billItemTypes.setCompanyId(0);
                List<BillItemTypes> inCommonBillItemTypes = billItemTypesRepository.getBillItemTypesWithNewItems(billItemTypes);
                response.put("general", inCommonBillItemTypes);

                // The total comes from the RCount of the first general row, not from the company
                // list, and is 0 when the general list is empty.
                response.put("total", CollectionUtils.isEmpty(inCommonBillItemTypes) ? 0 : inCommonBillItemTypes.get(0).getRCount().intValue());
            }  else {
                List<BillItemTypes> billItemTypesList = billItemTypesRepository.getBillItemTypesWithNewItems(billItemTypes);
                response.put("general", billItemTypesList);
                response.put("total", CollectionUtils.isEmpty(billItemTypesList) ? 0 : billItemTypesList.get(0).getRCount().intValue());
            }
        } else {
            // With a company id, the response holds both "company" and "general" lists; without
            // one, it holds "general" only.
            if ( Objects.nonNull(billItemTypes.getCompanyId()) ) {
                List<BillItemTypes> billItemTypesList = billItemTypesRepository.getBillItemTypes(billItemTypes);
                response.put("company", billItemTypesList);

                //set <0> to get general items
                billItemTypes.setCompanyId(0);

                List<BillItemTypes> inCommonBillItemTypes = billItemTypesRepository.getBillItemTypes(billItemTypes);
                response.put("general", inCommonBillItemTypes);

            } else {
                List<BillItemTypes> billItemTypesList = billItemTypesRepository.getBillItemTypes(billItemTypes);
                response.put("general", billItemTypesList);

            }
        }

        return response;
    }

    @Override
    public void storeBillItemTypes(BillItemTypes billItemTypes, User user, String pageId) throws BadRequestException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        // For writing, the COMPANY level is not accepted, unlike for reading; only ADMINISTRATOR
        // or above passes.
        if (Objects.isNull(permissionEntity) || Objects.isNull(permissionEntity.getWriteF()) || permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException( bundle.getString("Unauthorized") );

        // All three types are required. type1 must be 1–4, 11 or 12; type2 must be 0–6 but not 5;
        // type3 must be 0–8 but not 5. For example, type2 5 is rejected while type2 6 passes.
        if ( (Objects.isNull(billItemTypes.getType1()) || Objects.isNull(billItemTypes.getType2()) || Objects.isNull(billItemTypes.getType3() ) ) ||
                // type1 1,2,3,4, 11 veya 12
                (Objects.nonNull(billItemTypes.getType1()) && (billItemTypes.getType1() < 1 || (billItemTypes.getType1() > 4 && billItemTypes.getType1() != 11 && billItemTypes.getType1() != 12)))
           ||   (Objects.nonNull(billItemTypes.getType2()) && (billItemTypes.getType2() < 0 || billItemTypes.getType2() > 6 || billItemTypes.getType2() == 5))
                || (Objects.nonNull(billItemTypes.getType3()) && (billItemTypes.getType3() < 0 || billItemTypes.getType3() > 8  || billItemTypes.getType3() == 5 ) ) )
            throw new BadRequestException( bundle.getString("invalid_request_all_type_provided") );

        if (Objects.nonNull(billItemTypes.getOrder())) {
            // An order may be at most one past the current maximum. For example, with a maximum of
            // 7, order 8 is accepted and 9 is rejected; a null maxOrder result would fail on
            // unboxing here.
            Integer maxOrder = billItemTypesRepository.maxOrder() + 1;
            if (billItemTypes.getOrder() > maxOrder) {
                throw new BadRequestException(String.format("The maximum possible order value is %s", maxOrder));
            }

            // hasLength is false for null and for "", so both level fields need at least one
            // character. The order check runs first, so an order error is reported before a level
            // error.
            if (StringUtils.hasLength(billItemTypes.getLevel1()) && StringUtils.hasLength(billItemTypes.getLevel3())) {
                billItemTypesRepository.storeBillItemTypes(billItemTypes);
            } else {
                throw new BadRequestException("Invalid Request, both bill item fields level 1 and level 3 must be specified.");
            }
        } else {
            // A missing order is rejected with a fixed English message instead of a bundle text.
            throw new BadRequestException("Order is not set.");
        }
    }

    @Override
    public void editBillItemTypes(BillItemTypes billItemTypes, User user, String pageId, Integer id) throws BadRequestException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(permissionEntity) || Objects.isNull(permissionEntity.getWriteF()) || permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException( bundle.getString("Unauthorized") );

        // On edit the types are optional, but any type that is given must fall in the same ranges
        // as on create. No order, level or existence check is made here.
        if ( (Objects.nonNull(billItemTypes.getType1()) && (billItemTypes.getType1() < 1 || ( billItemTypes.getType1() > 4 && billItemTypes.getType1() != 11 && billItemTypes.getType1() != 12 ) ))
             || ( Objects.nonNull(billItemTypes.getType2()) && (billItemTypes.getType2() < 0 || billItemTypes.getType2() > 6 || billItemTypes.getType2() == 5) )
                || (Objects.nonNull(billItemTypes.getType3()) && (billItemTypes.getType3() < 0 || billItemTypes.getType3() > 8 || billItemTypes.getType3() == 5 ) ) )
            throw new BadRequestException( bundle.getString("Invalid_parameter_set") );

        // The target comes from the separate id argument, not from the id inside billItemTypes.
        billItemTypesRepository.editBillItemTypes(id, billItemTypes);
    }

    @Override
    public Map<String, Object> previewBillItemTypes(BillItemTypes billItemTypes, User user, String pageId) throws UnprocessableEntityException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (Objects.isNull(permissionEntity) || Objects.isNull(permissionEntity.getWriteF()) || permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.getValue())
            throw new AuthorizedException(bundle.getString("Unauthorized"));

        // The id is optional for a preview, but if it is given it must match an existing item
        // type.
        if(Objects.nonNull(billItemTypes.getId()) && Objects.isNull(billItemTypesRepository.findById(billItemTypes.getId())))
            throw new UnprocessableEntityException("No such bill item type found.");

        // The order is optional here, but when present it has the same one-past-maximum cap as on
        // create; failures raise UnprocessableEntityException rather than BadRequestException.
        if(Objects.nonNull(billItemTypes.getOrder())) {
            Integer maxOrder = billItemTypesRepository.maxOrder() + 1;
            if (billItemTypes.getOrder() > maxOrder) {
                throw new UnprocessableEntityException(String.format("The maximum possible order value is %s", maxOrder));
            }
        }

        // Both level fields are required; the repository's preview result is returned under the
        // single key "data".
        if (StringUtils.hasLength(billItemTypes.getLevel1()) && StringUtils.hasLength(billItemTypes.getLevel3())) {
            Map<String, Object> response = new HashMap<>();

            response.put("data", billItemTypesRepository.previewBillItems(billItemTypes));
            return response;
        } else {
            throw new UnprocessableEntityException("Invalid Request, both bill item fields level 1 and level 3 must be specified.");
        }
    }
}

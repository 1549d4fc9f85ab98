/*
 * Wraps the repository's bill item type lookup in a single-entry map under the key "data", so
 * callers get the query result as a response body. The repository comes in through the constructor
 * and is the only state the service holds.
 */
package com.evberex.communicationsuite.services.options.bill;

import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.bill.IBillItemTypeInfoRepository;
import com.evberex.communicationsuite.services.interfaces.options.bill.IBillItemTypeInfoService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BillItemTypeInfoService implements IBillItemTypeInfoService {
    private IBillItemTypeInfoRepository billItemTypeInfoRepository;

    @Override
    public Map<String, Object> getBillItemTypeInfo(BillItemTypes billItemTypes, User user) {
        Map<String, Object> response = new HashMap<>();
        // Whatever the repository returns is stored unchanged under "data"; only billItemTypes is
        // passed on to it.
        response.put("data", billItemTypeInfoRepository.getBillItemTypeInfo(billItemTypes));
        return response;
    }

    public BillItemTypeInfoService(final IBillItemTypeInfoRepository billItemTypeInfoRepository) {
        this.billItemTypeInfoRepository = billItemTypeInfoRepository;
    }
}

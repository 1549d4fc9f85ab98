/*
 * Builds a BillItemTypes query or edit object from a single-valued string map, copying each known
 * key when it is present. Numeric keys go through Integer.parseInt, and any malformed value
 * escapes as NumberFormatException; a negative order is rejected the same way. Page, page size and
 * operator are set on every successful call because they fall back to defaults, while the other
 * fields stay unset when missing. Free-text keys are copied whenever they are non-null, so an
 * empty string is stored as given.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class BillItemTypesRequestMapper implements Mapper<BillItemTypes, Map<String, String>>, LoggerSupport {

    @Override
    public BillItemTypes map(Map<String, String> mapForm) {

        BillItemTypes request = new BillItemTypes();

        // Spring's hasLength and Commons Lang's isEmpty give the same answer here: an empty string
        // counts as absent. Whitespace such as " " passes the check and then fails parseInt.
        if (Objects.nonNull(mapForm.get("top")) && StringUtils.hasLength(mapForm.get("top"))) {
            request.setTop(Integer.parseInt(mapForm.get("top")));
        }
        if (Objects.nonNull(mapForm.get("last")) && StringUtils.hasLength(mapForm.get("last"))) {
            request.setLast(Integer.parseInt(mapForm.get("last")));
        }
        if (Objects.nonNull(mapForm.get("companyId")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("companyId"))) {
            request.setCompanyId(Integer.parseInt(mapForm.get("companyId")));
        }
        if (Objects.nonNull(mapForm.get("description"))) {
            request.setDescription(mapForm.get("description"));
        }
        if (Objects.nonNull(mapForm.get("level1")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("level1"))) {
            // strip removes leading and trailing Unicode whitespace, so "  A1 " is stored as "A1",
            // and a value of only spaces becomes an empty string.
            request.setLevel1(mapForm.get("level1").strip());
        }
        if (Objects.nonNull(mapForm.get("level3")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("level3"))) {
            request.setLevel3(mapForm.get("level3").strip());
        }
        if (Objects.nonNull(mapForm.get("type1")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("type1"))) {
            request.setType1(Integer.parseInt(mapForm.get("type1")));
        }
        if (Objects.nonNull(mapForm.get("type2")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("type2"))) {
            request.setType2(Integer.parseInt(mapForm.get("type2")));
        }
        if (Objects.nonNull(mapForm.get("type3")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("type3"))) {
            request.setType3(Integer.parseInt(mapForm.get("type3")));
        }
        if (Objects.nonNull(mapForm.get("itemCount")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("itemCount"))) {
            request.setItemCount(Integer.parseInt(mapForm.get("itemCount")));
        }
        if (Objects.nonNull(mapForm.get("id")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("id"))) {
            request.setId(Integer.parseInt(mapForm.get("id")));
        }
        if (Objects.nonNull(mapForm.get("order")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("order"))) {
            request.setOrder(Integer.parseInt(mapForm.get("order")));
            // The value is stored before the sign check, so "-3" leaves order at -3 on the object
            // but still throws. Callers therefore get the same exception for a negative order as
            // for text like "abc".
            if (request.getOrder() < 0) {
                throw new NumberFormatException();
            }
        }
        if (Objects.nonNull(mapForm.get("newItem")) && !org.apache.commons.lang3.StringUtils.isEmpty(mapForm.get("newItem"))) {
            request.setNewItem(Integer.parseInt(mapForm.get("newItem")));
        }
        // An absent or empty page defaults to 1. Zero and negative pages pass through unchecked.
        if (Objects.nonNull(mapForm.get("page")) && StringUtils.hasLength(mapForm.get("page"))) {
            request.setPage(Integer.parseInt(mapForm.get("page")));
        } else {
            request.setPage(1);
        }
        if (Objects.nonNull(mapForm.get("per_page")) && StringUtils.hasLength(mapForm.get("per_page"))) {
            int perPage = Integer.parseInt(mapForm.get("per_page"));
            // Zero is treated like a missing per_page, so "0" and an absent key both give 100,
            // while "25" gives 25. Negative values are kept as given.
            if (perPage != 0) {
                request.setPerPage(perPage);
            } else {
                request.setPerPage(100);
            }
        } else {
            request.setPerPage(100);
        }
        if (Objects.nonNull(mapForm.get("billItem"))) {
            request.setBillItem(mapForm.get("billItem"));
        }
        if (Objects.nonNull(mapForm.get("matchedItemType"))) {
            request.setMatchedItemType(mapForm.get("matchedItemType"));
        }
        // The operator default applies only when the key is absent. An empty string is kept as the
        // operator.
        if (Objects.nonNull(mapForm.get("operator"))) {
            request.setOperator(mapForm.get("operator"));
        } else {
            request.setOperator("turkcell");
        }

        return request;
    }
}

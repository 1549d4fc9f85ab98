/*
 * Converts query parameters held in a multi-value map into an OrganizationFilterRequest. For most
 * keys only the first value is read, trimmed and, where numeric, parsed; keys ending in [] and the
 * user key take every value as a list. A key is applied only when it is present with a non-empty
 * first value. There is no exception handling, so a non-numeric value surfaces as a
 * NumberFormatException from map. Some keys write the same field, and the block that runs later
 * wins.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class OrganizationFilterMapper implements Mapper<OrganizationFilterRequest, MultiValueMap<String, String>>, LoggerSupport {
  @Override
  public OrganizationFilterRequest map(MultiValueMap<String, String> mapForm) {
    OrganizationFilterRequest request = new OrganizationFilterRequest();
    // Each guard reads get(0), so a key present with an empty value list would throw
    // IndexOutOfBoundsException rather than being skipped.
    if (Objects.nonNull(mapForm.get("page_id")) && !StringUtils.isEmpty(mapForm.get("page_id").get(0))) {
      request.setPageId(mapForm.get("page_id").get(0).trim());
    }

    // An absent or empty hide_deleted defaults to true; any text other than "true"
    // (case-insensitive) gives false, for example "yes" or "1".
    if (Objects.nonNull(mapForm.get("hide_deleted")) && !StringUtils.isEmpty(mapForm.get("hide_deleted").get(0))) {
      request.setHideSelected(Boolean.parseBoolean(mapForm.get("hide_deleted").get(0)));
    } else {
      request.setHideSelected(true);
    }

    // Text shorter than three characters after trimming is ignored, for example "ab" leaves
    // searchText unset while "abc" sets it.
    if (Objects.nonNull(mapForm.get("search_text")) && !StringUtils.isEmpty(mapForm.get("search_text").get(0)) &&
        mapForm.get("search_text").get(0).trim().length() > 2) {
      request.setSearchText(mapForm.get("search_text").get(0).trim());
    }

    // user_filter writes the same searchText field and runs after search_text, so when both
    // qualify the user_filter value is kept.
    if (Objects.nonNull(mapForm.get("user_filter")) && !StringUtils.isEmpty(mapForm.get("user_filter").get(0)) &&
        mapForm.get("user_filter").get(0).trim().length() > 2) {
      request.setSearchText(mapForm.get("user_filter").get(0).trim());
    }

    if (Objects.nonNull(mapForm.get("row_count")) && !StringUtils.isEmpty(mapForm.get("row_count").get(0))) {
      request.setRowCount(Integer.parseInt(mapForm.get("row_count").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("gsm")) && !StringUtils.isEmpty(mapForm.get("gsm").get(0))) {
      request.setGsm(mapForm.get("gsm").get(0).trim());
    }

    if (Objects.nonNull(mapForm.get("list_manager")) && !StringUtils.isEmpty(mapForm.get("list_manager").get(0))) {
      // site sets a single integer, while site[] below fills siteIds; the two keys go to different
      // fields.
      request.setListManager(Integer.parseInt(mapForm.get("list_manager").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("site")) && !StringUtils.isEmpty(mapForm.get("site").get(0))) {
      request.setSite(Integer.parseInt(mapForm.get("site").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("company_id")) && !StringUtils.isEmpty(mapForm.get("company_id").get(0))) {
      request.setCompanyId(Integer.parseInt(mapForm.get("company_id").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("site_id")) && !StringUtils.isEmpty(mapForm.get("site_id").get(0))) {
      request.setSiteId(Integer.parseInt(mapForm.get("site_id").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("department")) && !StringUtils.isEmpty(mapForm.get("department").get(0))) {
      request.setDepartment(Integer.parseInt(mapForm.get("department").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("department_id")) && !StringUtils.isEmpty(mapForm.get("department_id").get(0))) {
      request.setDepartmentId(Integer.parseInt(mapForm.get("department_id").get(0).trim()));
    }

    // Only the first value is checked for emptiness; later values are parsed without trimming, so
    // ["4", " 5"] throws NumberFormatException.
    if (Objects.nonNull(mapForm.get("company[]")) && !StringUtils.isEmpty(mapForm.get("company[]").get(0))) {
      List<Integer> companyIdList = new ArrayList<>();
      for (int i = 0; i < mapForm.get("company[]").size(); i++) {
        companyIdList.add(Integer.parseInt(mapForm.get("company[]").get(i)));
      }
      request.setCompanyIds(companyIdList);
    }

    // Runs after the company[] block, so a single company value replaces the companyIds list built
    // from company[].
    if (Objects.nonNull(mapForm.get("company")) && !StringUtils.isEmpty(mapForm.get("company").get(0))) {
      List<Integer> companyIdList = new ArrayList<>();
      companyIdList.add(Integer.parseInt(mapForm.get("company").get(0)));
      request.setCompanyIds(companyIdList);
    }

    if (Objects.nonNull(mapForm.get("site[]")) && !StringUtils.isEmpty(mapForm.get("site[]").get(0))) {
      List<Integer> siteIdList = new ArrayList<>();
      for (int i = 0; i < mapForm.get("site[]").size(); i++) {
        siteIdList.add(Integer.parseInt(mapForm.get("site[]").get(i)));
      }
      request.setSiteIds(siteIdList);
    }

    if (Objects.nonNull(mapForm.get("department[]")) && !StringUtils.isEmpty(mapForm.get("department[]").get(0))) {
      List<Integer> departmentIdList = new ArrayList<>();
      for (int i = 0; i < mapForm.get("department[]").size(); i++) {
        departmentIdList.add(Integer.parseInt(mapForm.get("department[]").get(i)));
      }
      request.setDepartmentIds(departmentIdList);
    }

    if (Objects.nonNull(mapForm.get("user")) && !StringUtils.isEmpty(mapForm.get("user").get(0))) {
      List<Integer> userIdList = new ArrayList<>();
      for (int i = 0; i < mapForm.get("user").size(); i++) {
        userIdList.add(Integer.parseInt(mapForm.get("user").get(i)));
      }
      request.setUserIds(userIdList);
    }

    // Fills the same list as the user block above; when both keys are sent, user[] replaces it.
    if (Objects.nonNull(mapForm.get("user[]")) && !StringUtils.isEmpty(mapForm.get("user[]").get(0))) {
      List<Integer> userIdList = new ArrayList<>();
      for (int i = 0; i < mapForm.get("user[]").size(); i++) {
        userIdList.add(Integer.parseInt(mapForm.get("user[]").get(i)));
      }
      request.setUserIds(userIdList);
    }

    // Search patterns: "*" wildcards become SQL "%" wildcards
    if (Objects.nonNull(mapForm.get("company_src[]")) && !StringUtils.isEmpty(mapForm.get("company_src[]").get(0))) {
      List<String> companySrc = new ArrayList<>();
      for (int i = 0; i < mapForm.get("company_src[]").size(); i++) {
        companySrc.add(mapForm.get("company_src[]").get(i).replace("*", "%"));
      }
      request.setCompanySrc(companySrc);
    }

    // As with company_src[], each "*" becomes "%", so "north*" becomes "north%"; all other
    // characters pass through unchanged.
    if (Objects.nonNull(mapForm.get("site_src[]")) && !StringUtils.isEmpty(mapForm.get("site_src[]").get(0))) {
      List<String> siteSrc = new ArrayList<>();
      for (int i = 0; i < mapForm.get("site_src[]").size(); i++) {
        siteSrc.add(mapForm.get("site_src[]").get(i).replace("*", "%"));
      }
      request.setSiteSrc(siteSrc);
    }

    if (Objects.nonNull(mapForm.get("department_src[]")) && !StringUtils.isEmpty(mapForm.get("department_src[]").get(0))) {
      List<String> departmentSrc = new ArrayList<>();
      for (int i = 0; i < mapForm.get("department_src[]").size(); i++) {
        departmentSrc.add(mapForm.get("department_src[]").get(i).replace("*", "%"));
      }
      request.setDepartmentSrc(departmentSrc);
    }

    if (Objects.nonNull(mapForm.get("user_src[]")) && !StringUtils.isEmpty(mapForm.get("user_src[]").get(0))) {
      List<String> userSrc = new ArrayList<>();
      for (int i = 0; i < mapForm.get("user_src[]").size(); i++) {
        userSrc.add(mapForm.get("user_src[]").get(i).replace("*", "%"));
      }
      request.setUserSrc(userSrc);
    }

    if (Objects.nonNull(mapForm.get("only_user")) && !StringUtils.isEmpty(mapForm.get("only_user").get(0))) {
      request.setOnlyUser(Boolean.parseBoolean(mapForm.get("only_user").get(0)));
    }

    if (Objects.nonNull(mapForm.get("only_unauthorized")) && !StringUtils.isEmpty(mapForm.get("only_unauthorized").get(0))) {
      // Only the exact string "1" sets true; "true", " 1" or "0" give false.
      request.setOnlyUnauthorized(mapForm.get("only_unauthorized").get(0).equals("1"));
    }

    if (Objects.nonNull(mapForm.get("pbx_id")) && !StringUtils.isEmpty(mapForm.get("pbx_id").get(0))) {
      request.setPbxId(Integer.parseInt(mapForm.get("pbx_id").get(0).trim()));
    }

    // The literal text "null" is skipped here instead of reaching Integer.parseInt, which would
    // throw on it.
    if (Objects.nonNull(mapForm.get("exclude_pbx_id")) && !StringUtils.isEmpty(mapForm.get("exclude_pbx_id").get(0))
        && !Objects.equals(mapForm.get("exclude_pbx_id").get(0), "null")) {
      request.setExcludedPbxId(Integer.parseInt(mapForm.get("exclude_pbx_id").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("real_users")) && !StringUtils.isEmpty(mapForm.get("real_users").get(0))) {
      request.setRealUsers(Integer.parseInt(mapForm.get("real_users").get(0).trim()));
    }

    if (Objects.nonNull(mapForm.get("subscribers")) && !StringUtils.isEmpty(mapForm.get("subscribers").get(0))) {
      // strip() removes Unicode whitespace, while the other numeric fields use trim(), which
      // removes only characters up to U+0020.
      request.setSubscribers(Integer.parseInt(mapForm.get("subscribers").get(0).strip()));
    }

    // Fields whose keys were absent keep the defaults of OrganizationFilterRequest, except
    // hideSelected, which is always set.
    return request;
  }
}

/*
 * Converts a flat string map of request parameters into an OrganizationExtensionRequest, copying
 * only keys whose value is present and non-empty and leaving the other fields at their defaults.
 * Numeric keys are parsed, and siteId and companyId are comma-separated lists of integers. Any
 * exception inside the parsing block becomes a BadRequestException whose message comes from the
 * messages bundle, in the current user's locale or in English when no context is set.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class OrganizationExtensionRequestMapper implements Mapper<OrganizationExtensionRequest, Map<String, String>>, LoggerSupport {
  @Override
  public OrganizationExtensionRequest map(Map<String, String> mapForm) throws BadRequestException {

    ResourceBundle bundle;

    // The bundle is resolved before parsing and outside the try, so it is ready for the error
    // message; a failure here is not turned into a BadRequestException.
    if (ContextManager.get() != null) {
      User user = ContextManager.get().getUser();
      bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    } else {
      bundle = ResourceBundle.getBundle("messages", new Locale("en"));
    }

    OrganizationExtensionRequest request = new OrganizationExtensionRequest();
    try {
      if (Objects.nonNull(mapForm.get("huntId")) && StringUtils.hasLength(mapForm.get("huntId"))) {
        request.setHuntId(Long.parseLong(mapForm.get("huntId")));
      }
      if (Objects.nonNull(mapForm.get("type")) && StringUtils.hasLength(mapForm.get("type"))) {
        request.setType(Integer.parseInt(mapForm.get("type")));
      }
      if (Objects.nonNull(mapForm.get("pbxId")) && StringUtils.hasLength(mapForm.get("pbxId"))) {
        request.setPbxId(Integer.parseInt(mapForm.get("pbxId")));
      }
      if (Objects.nonNull(mapForm.get("siteId")) && StringUtils.hasLength(mapForm.get("siteId"))) {
        // Parts are not trimmed before Integer.parseInt, so "3,7" gives [3, 7] while "3, 7" fails
        // on " 7" and ends as a BadRequestException.
        String[] siteIdList = mapForm.get("siteId").split(",");

        // toList() yields an unmodifiable list; copying it into an ArrayList gives the request a
        // mutable one.
        request.setSiteId(new ArrayList<>(Arrays.stream(siteIdList).map(Integer::parseInt).toList()));
      }
      if (Objects.nonNull(mapForm.get("companyId")) && StringUtils.hasLength(mapForm.get("companyId"))) {
        String[] companyIdList = mapForm.get("companyId").split(",");

        request.setCompanyId(new ArrayList<>(Arrays.stream(companyIdList).map(Integer::parseInt).toList()));
      }
      if (Objects.nonNull(mapForm.get("search")) && StringUtils.hasLength(mapForm.get("search"))) {
        request.setSearch(mapForm.get("search"));
      }
      if (Objects.nonNull(mapForm.get("top")) && StringUtils.hasLength(mapForm.get("top"))) {
        request.setTop(Integer.parseInt(mapForm.get("top")));
      }
      if (Objects.nonNull(mapForm.get("pageId")) && StringUtils.hasLength(mapForm.get("pageId"))) {
        request.setPageId(mapForm.get("pageId"));
      }
      if (Objects.nonNull(mapForm.get("pwrite")) && StringUtils.hasLength(mapForm.get("pwrite"))) {
        request.setPwrite(Integer.parseInt(mapForm.get("pwrite")));
      }

    } catch (Exception e) {
      // Catches number-format errors from any field, and a NullPointerException if mapForm itself
      // is null, so one malformed value rejects the whole request rather than skipping that field.
      throw new BadRequestException(bundle.getString("Invalid_Request"));
    }
    return request;
  }
}

/*
 * Reads report column metadata for a page and converts a JSON column-status array into a metadata
 * entity. It also builds an ordered map of a page's value-filter columns to their localized names.
 * getDefaultValueFilterColumns takes the user from ContextManager, so it needs a current context.
 * It uses only the first metadata entry that getReportDefaultMetaData returns.
 */
package com.evberex.communicationsuite.services.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportMetaDataRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONArray;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor
public class ReportMetaDataService implements IReportMetaDataService, LoggerSupport {
  private IReportMetaDataRepository reportMetaDataRepository;

  @Override
  public List<ReportMetaDataEntity> getReportDefaultMetaData(String pageId) {
    List<ReportMetaDataEntity> reportMetaDataEntities = reportMetaDataRepository.getReportMeta(pageId);
    // Null entries are removed in place from the repository's list. A null or empty result gives a
    // new empty list instead.
    if (!CollectionUtils.isEmpty(reportMetaDataEntities)) {
      reportMetaDataEntities.removeIf(Objects::isNull);
      return reportMetaDataEntities;
    }
    return new ArrayList<>();
  }

  @Override
  public List<ReportMetaDataEntity> reportOptionMetaDataConverter(JSONArray columnStatus) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      // The entity keeps both the raw JSON text and the parsed attribute list, wrapped in a
      // mutable ArrayList. A parse failure returns an immutable empty list instead.
      return new ArrayList<>(List.of(ReportMetaDataEntity.builder().attributesAsStr(columnStatus.toString())
              .attributes(mapper.readerForListOf(Attribute.class).readValue(columnStatus.toString())).build()));
    } catch (JsonProcessingException e) {
      return Collections.emptyList();
    }
  }

  @Override
  public Map<String, String> getDefaultValueFilterColumns(String pageId) {
    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    // When the page has no metadata, a new empty entity stands in.
    ReportMetaDataEntity reportMetadata = getReportDefaultMetaData(pageId).stream().findFirst().orElseGet(ReportMetaDataEntity::new);
    Map<String, String> entity = new LinkedHashMap<>();
    // The LinkedHashMap keeps "rowCount" first, followed by the filter columns in attribute order.
    entity.put("rowCount", bundle.getString("row_count"));
    // Only attributes with valueFilter 1 are mapped, from value to display text. When two
    // attributes share a value, the first is kept.
    Map<String, String> valueNameMap = Objects.nonNull(reportMetadata.getAttributes()) ? reportMetadata.getAttributes().stream()
            .filter(attribute -> Objects.equals(attribute.getValueFilter(), 1))
            .collect(Collectors.toMap(Attribute::getValue, attribute -> {
              try {
                // The translation overwrites the attribute's own text, so the cached entity is
                // changed too. A missing key is logged and the raw text is used.
                attribute.setText(bundle.getString(attribute.getText()));
                return attribute.getText();
              } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                return attribute.getText();
              }
            }, (key1, key2) -> key1, LinkedHashMap::new)) : new HashMap<>();
    entity.putAll(valueNameMap);

    return entity;
  }
}

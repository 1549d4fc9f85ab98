/*
 * Provides two shared helpers for internal call reports, and both change what they are given.
 * visited records each value it sees in a list the caller owns, so repeated calls with the same
 * list pick out first occurrences. rearrangeName builds a display label for either the starter or
 * the end party of a call, using the name plus an optional employee record number and title
 * depending on two request flags. It also writes a "-" placeholder back into the entity when the
 * name is blank.
 */
package com.evberex.communicationsuite.services.reports.grid.internal;

import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.services.interfaces.reports.grid.internal.IInternalCallReportService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/***
 *  Name:		InternalCallReportService
 *  Description:	Abstract class which provides common methods
 *
 */

public abstract class InternalCallReportService implements IInternalCallReportService {

  /***
   * This method check whether the input data has visited before or not
   * @param entity value to check, empty values are treated as "?"
   * @param entityList List of already visited values
   * @return true if it has visited previously, otherwise false.
   */
  public Boolean visited(String entity, List<String> entityList) {
    // StringUtils.isEmpty is true for both null and "", so every blank value shares the single "?"
    // slot: a first null returns false and stores "?", and a later "" then returns true.
    if (StringUtils.isEmpty(entity))
      entity = "?";
    // The check uses equals and scans the list, so each call costs time linear in the number of
    // values already seen.
    boolean contains = entityList.contains(entity);
    // A value is added only when absent, so the list never holds duplicates; the caller must pass
    // a mutable list, because the list is the only state kept between calls.
    if (!contains)
      entityList.add(entity);
    return contains;
  }

  /**
   * This method re-arrange the name based on incoming parameters
   * @param request request object
   * @param entity entity object
   * @param isStarter true to format the starter party, false to format the end party
   * @return formatted name
   */
  public String rearrangeName(CallListReportRequest request, InternalCallReportEntity entity, boolean isStarter) {
    // The starter and end branches are the same logic on different getters, so a change to one
    // must be mirrored in the other.
    if (isStarter) {
      // The "-" placeholder is stored on the entity, not just returned, so later reads of the
      // starter name see "-" instead of blank.
      entity.setStarterName(StringUtils.isEmpty(entity.getStarterName()) ? "-" : entity.getStarterName());
      // A null flag counts as false. With both flags on, the record number comes before the title,
      // e.g. name "Ann", record "42", title "Eng" gives "Ann (42 - Eng)", and an empty part is
      // left out with its separator. With one flag on, only that value is shown, and only when it
      // is non-empty; otherwise the bare name is returned.
      if ((Objects.nonNull(request.getShowTitle()) && request.getShowTitle())
              && (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())) {
        if ((!StringUtils.isEmpty(entity.getStarterTitle()) && !StringUtils.isEmpty(entity.getStarterEmployeeRecordNo())))
          return entity.getStarterName()
                  .concat(" (")
                  .concat(entity.getStarterEmployeeRecordNo())
                  .concat(" - ")
                  .concat(entity.getStarterTitle())
                  .concat(")");
        else if (!StringUtils.isEmpty(entity.getStarterTitle()) && StringUtils.isEmpty(entity.getStarterEmployeeRecordNo()))
          return entity.getStarterName()
                  .concat(" (")
                  .concat(entity.getStarterTitle())
                  .concat(")");
        else if (StringUtils.isEmpty(entity.getStarterTitle()) && !StringUtils.isEmpty(entity.getStarterEmployeeRecordNo()))
          return entity.getStarterName()
                  .concat(" (")
                  .concat(entity.getStarterEmployeeRecordNo())
                  .concat(")");
        else return entity.getStarterName();
      } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) && !StringUtils.isEmpty(entity.getStarterEmployeeRecordNo()))
        return entity.getStarterName()
                .concat(" (")
                .concat(entity.getStarterEmployeeRecordNo())
                .concat(")");
      else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && !StringUtils.isEmpty(entity.getStarterTitle()))
        return entity.getStarterName()
                .concat(" (")
                .concat(entity.getStarterTitle())
                .concat(")");
      else return entity.getStarterName();
    } else {
      // Same as the starter branch: a blank end name is written back as "-" and then decorated by
      // the same rules.
      entity.setEndName(StringUtils.isEmpty(entity.getEndName()) ? "-" : entity.getEndName());
      if ((Objects.nonNull(request.getShowTitle()) && request.getShowTitle())
              && (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo())) {
        if ((!StringUtils.isEmpty(entity.getEndTitle()) && !StringUtils.isEmpty(entity.getEndEmployeeRecordNo())))
          return entity.getEndName()
                  .concat(" (")
                  .concat(entity.getEndEmployeeRecordNo())
                  .concat(" - ")
                  .concat(entity.getEndTitle())
                  .concat(")");
        else if (!StringUtils.isEmpty(entity.getEndTitle()) && StringUtils.isEmpty(entity.getEndEmployeeRecordNo()))
          return entity.getEndName()
                  .concat(" (")
                  .concat(entity.getEndTitle())
                  .concat(")");
        else if (StringUtils.isEmpty(entity.getEndTitle()) && !StringUtils.isEmpty(entity.getEndEmployeeRecordNo()))
          return entity.getEndName()
                  .concat(" (")
                  .concat(entity.getEndEmployeeRecordNo())
                  .concat(")");
        else return entity.getEndName();
      } else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) && !StringUtils.isEmpty(entity.getEndEmployeeRecordNo()))
        return entity.getEndName()
                .concat(" (")
                .concat(entity.getEndEmployeeRecordNo())
                .concat(")");
      else if (Boolean.TRUE.equals(Objects.nonNull(request.getShowTitle()) && request.getShowTitle()) && !StringUtils.isEmpty(entity.getEndTitle()))
        return entity.getEndName()
                .concat(" (")
                .concat(entity.getEndTitle())
                .concat(")");
      else return entity.getEndName();
    }
  }
}

package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {
  
  /*
   * Maps a requested sort key to an SQL ORDER BY fragment; a leading "-" in the
   * request's sort selects DESC. Unknown keys fall back to "firstname asc".
   */
  private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
    // Only the literals below are appended, never tempSort itself, so the fragment is always a
    // column name from this method followed by ASC or DESC.
    StringBuilder orderKey = new StringBuilder();
    // The direction is read from request.getSort(), not from tempSort, so tempSort is expected
    // without its "-" prefix. A key that still carries the "-" matches no case and falls to the
    // default. For example, sort "-legCount" with tempSort "legCount" yields "LEGCOUNT DESC". A
    // null tempSort throws NullPointerException at the switch, and a null sort throws it once a
    // named case is reached.
    switch (tempSort) {
      case "nameSurname": {
        orderKey.append("firstname ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "extension": {
        orderKey.append("ext ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "employeeRecordNo": {
        orderKey.append("employeerecordnumber ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "title": {
        orderKey.append("usertitle ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "site": {
        orderKey.append("site ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "department": {
        orderKey.append("department ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "legCount": {
        orderKey.append("LEGCOUNT ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "answeredCallCount": {
        orderKey.append("answeredcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "answeredCallRatioStr": {
        orderKey.append("answeredcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "avgResponseTime": {
        orderKey.append("ANSWER10CALLSUM ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "missedCallCount": {
        orderKey.append("missedcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "missedCallRatioStr": {
        orderKey.append("missedcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "unansweredCallCount": {
        orderKey.append("usermissedcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "unansweredCallRatioStr": {
        orderKey.append("usermissedcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "avgUnansweredTime": {
        orderKey.append("NOTANSWER10CALLSUM ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "shortDurationCallCount": {
        orderKey.append("shortAnsweredCount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "shortDurationCallRatioStr": {
        orderKey.append("shortdurationratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "busyCount": {
        orderKey.append("busycount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "busyRatioStr": {
        orderKey.append("busyratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "faultCount": {
        orderKey.append("faultcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "faultRatioStr": {
        orderKey.append("faultratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "duration": {
        orderKey.append("duration ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "avgDuration": {
        orderKey.append("avgduration ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "cost": {
        orderKey.append("cost ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "avgCost": {
        orderKey.append("avgcost ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      default: {
        // The optional1 to optional5 keys are honoured only when the request has custom column
        // definitions. Otherwise they get the same fallback as any unknown key.
        if (request.isHasCustomColumnDefinitions()) {
          if ("optional1".equals(tempSort)) {
            // The space is placed before the direction here instead of after the column name,
            // which gives the same text, such as "optional3 ASC".
            orderKey.append("optional1")
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
          } else if ("optional2".equals(tempSort)) {
            orderKey.append("optional2")
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
          } else if ("optional3".equals(tempSort)) {
            orderKey.append("optional3")
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
          } else if ("optional4".equals(tempSort)) {
            orderKey.append("optional4")
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
          } else if ("optional5".equals(tempSort)) {
            orderKey.append("optional5")
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
          }
          // Reached when custom columns exist but the key is none of the five optional names.
          if (orderKey.isEmpty()) {
            orderKey.append("firstname ")
                    .append("asc");
          }
        } else {
          // The fallback always sorts ascending, even when the requested sort starts with "-".
          orderKey.append("firstname ")
                  .append("asc");
        }
        break;
      }
    }
    // The result is never empty, because every path appends exactly one column and one direction.
    return orderKey;
  }
}

/*
 * Builds the grid of individual sent favourite report deliveries for one user, with labels in the
 * user's locale. The request is adjusted first and then drives both the count query and the row
 * query. The column metadata is fetched and adjusted in place: filters, widths, formats and
 * alignment are set, then header texts are translated. Each repository row is copied into a
 * display row with a localized type and status, and "-" replaces a missing name or sent time. The
 * rows, headers and meta go back together in one GridResponse.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Spring service that gets its collaborators through the constructor; all per-request state lives
 * in local variables, so calls share nothing besides these fields.
 */
@Service
public class SentFavouriteReportAllNuxtService implements ISentFavouriteReportAllNuxtService, LoggerSupport {

    private ISentFavouriteReportAllNuxtRepository sentFavouriteReportAllNuxtRepository;
    private SentReportsUtil sentReportsUtil;
    private ReportUtility reportUtility;

    @Override
    public GridResponse getAllList(SentFavouriteReportRequest request,
                                   User user,
                                   String pageId) throws UnprocessableEntityException {

        List<SentFavouriteReport> data = new ArrayList<>();

        // Every label below is looked up in this "messages" bundle; a missing key throws
        // MissingResourceException, which is only caught in the header translation loop.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before getTotal and getAllReport, so both repository calls see the request as this
        // helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);

        CountsOfSentFavouriteReport total = sentFavouriteReportAllNuxtRepository.getTotal(request);
        // The paging total comes from the raw row count together with the request's top value, not
        // from the size of the fetched list.
        Long totalCount = ReportHelper.delegateSizeOfReports(total.getRCount(), request.getTop());
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Changes the metadata's attributes in place; the same list is returned below as headers
        // and inside meta.
        setAppLevelAdjustments(bundle, reportMetaDataEntity);

        List<SentFavouriteReport> sentFavouriteReportList = sentFavouriteReportAllNuxtRepository.getAllReport(request);

        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            String reportType;
            // A schedule type above zero gives "<schedule label>, <export label>": for example,
            // schedule type 1 with a null report type gives "<localized schedule label>, e-mail".
            // A null or non-positive schedule type gives only the export label, or "e-mail".
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && sentFavouriteReport.getScheduleType() > 0) {
                reportType = bundle.getString(ReportHelper.scheduleType(sentFavouriteReport.getScheduleType())).concat(", ")
                        .concat(Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail");
            } else {
                reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            }
            // The raw status value is turned into a localized name by the shared utility, using
            // the same bundle.
            String statusName = this.sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle);
            // A fresh row is built so that only the shown fields reach the grid; a null report
            // name or sent time becomes "-", and a server name of exactly " ()" also becomes "-".
            SentFavouriteReport sent = SentFavouriteReport.builder()
                    .reportName(Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-")
                    .reportType(reportType)
                    .queueTime(sentFavouriteReport.getQueueTime())
                    .sentTime(Objects.nonNull(sentFavouriteReport.getSentTime()) ? sentFavouriteReport.getSentTime() : "-")
                    .userName(sentFavouriteReport.getUserName())
                    .siteName(sentFavouriteReport.getSiteName())
                    .departmentName(sentFavouriteReport.getDepartmentName())
                    .profileName(sentFavouriteReport.getProfileName())
                    .email(sentFavouriteReport.getEmail())
                    .statusName(statusName)
                    .emailQueueId(sentFavouriteReport.getEmailQueueId())
                    .serverName(sentFavouriteReport.getServerName().equals(" ()") ? "-" : sentFavouriteReport.getServerName())
                    .build();

            data.add(sent);
        }

        // The data is copied into a new list. fixLeft is passed only when it is set and smaller
        // than the column count: 3 with 8 columns stays 3, while 8 with 8 columns becomes null.
        // Missing digitsAfterFloatPoint defaults to 0.
        return GridResponse.builder()
                .data(new ArrayList<>(data))
                .meta(Meta.builder()
                        .type(SentFavouriteReport.class)
                        .name(bundle.getString("Sent_report_all"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(SentReportsUtil.SENT_FAV_REPORT_ALL_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().value("rowDetail").build())
                        .total(totalCount)
                        .build())
                .warnings(null)
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Every column lookup here matches untranslated keys, either attribute values or the
     * "Queue_time" text, so all of them must run before the translation loop at the end, which
     * replaces the texts.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {

        this.sentReportsUtil.setReportColumnWidth(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_ALL_COLUMN_WIDTHS);

        // When no column has this trimmed value, the filter is set on a new Attribute outside the
        // list, so a missing column is skipped without error.
        Attribute subjectAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportName")).findAny().orElse(new Attribute());
        subjectAttr.setFilter("sent");

        Attribute reportTypeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("reportType")).findAny().orElse(new Attribute());
        reportTypeAttr.setFilter("sent");

        Attribute queueTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("queueTime")).findAny().orElse(new Attribute());
        // Queue time uses the date-time filter, while user, site and department use the
        // organization filter.
        queueTimeAttr.setFilter("date-time");

        Attribute userAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("userName")).findAny().orElse(new Attribute());
        userAttr.setFilter("organization");

        Attribute siteAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("siteName")).findAny().orElse(new Attribute());
        siteAttr.setFilter("organization");

        Attribute departmentAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("departmentName")).findAny().orElse(new Attribute());
        departmentAttr.setFilter("organization");

        Attribute statusAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().trim().equals("statusName")).findAny().orElse(new Attribute());
        statusAttr.setFilter("sent");

        // The "daily" format set below comes after this call, so it is the last format given to
        // the Queue_time column here.
        this.sentReportsUtil.setReportColumnFormat(reportMetaDataEntity);
        this.sentReportsUtil.setReportColumnAlign(reportMetaDataEntity, SentReportsUtil.SENT_REPORT_COLUMN_ALIGN);

        // indexOf(null) returns -1 when no header has the text key "Queue_time", which the index
        // check then skips.
        int idx = reportMetaDataEntity.getAttributes().indexOf(reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getText().equals("Queue_time")).findFirst().orElse(null));
        if (idx >= 0) {
            reportMetaDataEntity.getAttributes().get(idx).setFormat("daily");
        }

        // Translate header texts and tooltips using the user's locale
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // The tooltip is translated before the text. A missing tooltip key leaves both
            // untouched; a missing text key leaves only the tooltip translated. Either way the
            // warning is logged.
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                this.getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
    }

    /**
     * Constructor injection; the three fields are not reassigned anywhere else in this class.
     */
    public SentFavouriteReportAllNuxtService(final ISentFavouriteReportAllNuxtRepository sentFavouriteReportAllNuxtRepository,
                                             final SentReportsUtil sentReportsUtil,
                                             final ReportUtility reportUtility) {
        this.sentFavouriteReportAllNuxtRepository = sentFavouriteReportAllNuxtRepository;
        this.sentReportsUtil = sentReportsUtil;
        this.reportUtility = reportUtility;
    }
}

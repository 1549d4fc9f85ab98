/*
 * Spring service that stores, edits, deletes and lists saved comparison reports and builds their
 * grid output. Reads pass straight to the comparison report repository. Grid generation picks a
 * generator by the report's stored URL and falls back to an empty grid. Create and update both run
 * validateRequest. Update and delete first look up the report's creator and allow the current user
 * from ContextManager only if they are that creator or hold a permission level above USER over
 * them. Error texts come from the "messages" bundle in the user's locale.
 */
package com.evberex.communicationsuite.services.reports.comparison;

import com.evberex.communicationsuite.enums.ComparisonReportCombinationMethod;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.comparison.ComparisonReport;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportContentRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.comparison.IComparisonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.reports.comparison.IComparisonReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.reports.comparison.grid.bill.list.BillPersonListComparisonReportGenerator;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class ComparisonReportService implements IComparisonReportService {
    /**
     * Used only for the permission lookup that update and delete share.
     */
    private final IUserRepository                             userRepository;
    private final IFavouriteReportService                     favouriteReportService;
    private final IComparisonReportRepository                 comparisonReportRepository;
    /**
     * Handles the one report URL that generateComparisonReport can turn into real grid data.
     */
    private final BillPersonListComparisonReportGenerator     billPersonListComparisonReportGenerator;

    @Override
    public List<ComparisonReport> getReports(final PersonnelListReportRequest request, final String reportName, final String createdBy, final String comparisonPage) {
        // Filter arguments go to the repository unchanged, so this service adds no filtering or
        // access rules to listings.
        return comparisonReportRepository.getComparisonReportList(request, reportName, createdBy, comparisonPage);
    }

    @Override
    public GridResponse<ReportModel> generateComparisonReport(final PersonnelListReportRequest request, final Integer id) {
        final var comparisonReport = comparisonReportRepository.getReportById(request, id);
        // Only an exact match on "report/bill/list/person" produces data. The null check keeps a
        // report without a URL from throwing and sends it to the empty fallback.
        if (!Objects.isNull(comparisonReport.getReportUrl()) && (comparisonReport.getReportUrl().equals("report/bill/list/person"))) {
            return billPersonListComparisonReportGenerator.generateComparisonReport(comparisonReport);
        }
        // Any other URL gets a well-formed grid with empty headers and rows and a default meta, so
        // callers never receive null.
        return GridResponse
                .builder()
                .headers(new ArrayList<>())
                .data(new ArrayList<>())
                .meta(Meta.builder().build())
                .build();
    }

    @Override
    public ComparisonReport getReportById(final PersonnelListReportRequest request, final Integer id) {
        return comparisonReportRepository.getReportById(request, id);
    }

    @Override
    public void addNewReport(final ComparisonReportRequest request) throws BadRequestException {
        validateRequest(request);
        comparisonReportRepository.addNewReport(request);
    }

    @Override
    public void update(final ComparisonReportRequest request) throws BadRequestException {
        final var user = ContextManager.get().getUser();
        // Every check below needs a user in the current context, because that user's locale
        // selects the message bundle.
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The id is required before any lookup, because the creator lookup below is keyed on it.
        if (Objects.isNull(request.getReportId())) {
            throw new BadRequestException(bundle.getString("Missing_parameter"));
        }

        final var creatorUserId = comparisonReportRepository.getCreatorUserIdByReportId(request.getReportId());
        // A null creator means the id matched no report, so this is a bad request rather than an
        // authorization failure.
        if (Objects.isNull(creatorUserId)) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }

        // Fetches the caller's permission level on "report.comparison" over the report's creator,
        // not over the report itself.
        final var writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.comparison",
                                                                                       user.getUserId(),
                                                                                       creatorUserId,
                                                                                       true);
        // The caller passes as the creator or with a level strictly above USER. For example,
        // caller 7 editing creator 7's report passes whatever the level; caller 9 at exactly the
        // USER value is refused.
        final var doesUserHaveRightToUpdate = user.getUserId().equals(creatorUserId) || (writePermission > PermissionTypeEnums.USER.getValue());
        if (Boolean.FALSE.equals(doesUserHaveRightToUpdate)) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        // Validation comes after the ownership check, so an unauthorized caller gets Unauthorized
        // even when the payload is also invalid.
        validateRequest(request);
        comparisonReportRepository.update(request);
    }

    @Override
    public void delete(final Integer reportId) throws BadRequestException {
        final var user = ContextManager.get().getUser();
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Uses the same creator lookup and permission rule as update, but delete needs no payload,
        // so nothing is validated.
        final var creatorUserId = comparisonReportRepository.getCreatorUserIdByReportId(reportId);
        if (Objects.isNull(creatorUserId)) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }

        final var writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.comparison",
                                                                                       user.getUserId(),
                                                                                       creatorUserId,
                                                                                       true);
        final var doesUserHaveRightToUpdate = user.getUserId().equals(creatorUserId) || (writePermission > PermissionTypeEnums.USER.getValue());
        if (Boolean.FALSE.equals(doesUserHaveRightToUpdate)) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
        comparisonReportRepository.delete(reportId);
    }

    /**
     * Each check throws on its first failure, so only one message is reported per request.
     */
    private void validateRequest(final ComparisonReportRequest request) throws BadRequestException {
        final var user = ContextManager.get().getUser();
        final var selectedReports = request.getSelectedReports();
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Check combination method
        final var isCombinationMethodValid = Arrays.stream(ComparisonReportCombinationMethod.values())
                .noneMatch(comparisonReportCombinationMethod -> request.getCombinationMethod().equals(comparisonReportCombinationMethod.getValue()));
        // True when the requested combination method matches none of the enum values, so a true
        // result rejects the request.
        if (isCombinationMethodValid) {
            throw new BadRequestException(bundle.getString("Invalid_combination_method"));
        }

        if (Objects.isNull(selectedReports)) {
            throw new BadRequestException(bundle.getString("Value_cannot_be_empty"));
        }

        // Passes only when all selected reports share one favourite URL and that URL equals the
        // request URL. With URLs A and A and a request URL of A it passes; A and B give a distinct
        // count of 2 and fail. An empty list counts 0 and fails before get(0) is reached.
        final var doUrlsMatch = (selectedReports.stream().map(ComparisonReportContentRequest::getFavouriteReportUrl).distinct().count() == 1) &&
                Objects.equals(request.getReportUrl(), selectedReports.get(0).getFavouriteReportUrl());
        if (Boolean.FALSE.equals(doUrlsMatch)) {
            throw new BadRequestException(bundle.getString("Mismatched_urls"));
        }

        // A name made only of whitespace counts as empty.
        if (Objects.isNull(request.getReportName()) || request.getReportName().trim().isEmpty()) {
            throw new BadRequestException(bundle.getString("Value_cannot_be_empty"));
        }

        // Still needed after the URL match: Objects.equals treats two nulls as equal, so a null
        // request URL with null favourite URLs gets past the match check and is caught here.
        if (Objects.isNull(request.getReportUrl()) || request.getReportUrl().trim().isEmpty()) {
            throw new BadRequestException(bundle.getString("Value_cannot_be_empty"));
        }
    }

    /**
     * Creates a new comparison report service.
     */
    public ComparisonReportService(final IUserRepository userRepository,
                                   final IFavouriteReportService favouriteReportService,
                                   final IComparisonReportRepository comparisonReportRepository,
                                   final BillPersonListComparisonReportGenerator billPersonListComparisonReportGenerator) {
        // All four collaborators arrive through this constructor and are never reassigned, so the
        // service holds no request state between calls.
        super();
        this.userRepository = userRepository;
        this.favouriteReportService = favouriteReportService;
        this.comparisonReportRepository = comparisonReportRepository;
        this.billPersonListComparisonReportGenerator = billPersonListComparisonReportGenerator;
    }
}

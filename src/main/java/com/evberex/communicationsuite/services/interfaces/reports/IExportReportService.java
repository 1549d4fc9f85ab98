/*
 * Declares the contract for turning report data into downloadable exports and for filling report
 * requests from query parameters. Two isExportable overloads, one per request type, take the
 * export type, the raw query parameters, the report response and a queue table name. Three export
 * methods each return the produced content in a ByteArrayOutputStream, with a ResourceBundle for
 * localized text and a Class<?> for the row type. Six defineFavouriteReportParameters overloads
 * each pair a request type with its own mapper and return that same request type.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ExportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.CallTransferMapper;
import com.evberex.communicationsuite.utilities.mapper.DeviceListRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PbxReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.ResourceBundle;

import org.springframework.util.MultiValueMap;

public interface IExportReportService {

    /**
     * Overloaded by request type; both overloads receive queueTableName, the same argument that
     * getQueueableExportResponse takes, and both declare BadRequestException for the caller to
     * handle.
     */
    boolean isExportable(String exportType, MultiValueMap<String, String> reqParams,
                         ReportResponse response, CallListReportRequest request, String queueTableName)
            throws BadRequestException;

    boolean isExportable(String exportType, MultiValueMap<String, String> reqParams,
                         ReportResponse response, PersonnelListReportRequest request, String queueTableName)
            throws BadRequestException;

    /**
     * Unlike the queueable and limited variants, this one takes no queue table name and declares
     * no checked exception; it is the only export method that takes both a ReportResponse and the
     * query parameters.
     */
    ByteArrayOutputStream getExportResponse(String exportType, ReportResponse response, ResourceBundle bundle,
                                            MultiValueMap<String, String> reqParams, Class<?> classType);

    /**
     * Takes an ExportResponse rather than a ReportResponse, plus the queue table name that the
     * isExportable overloads also receive, and declares BadRequestException.
     */
    ByteArrayOutputStream getQueueableExportResponse(String exportType, ExportResponse response, ResourceBundle bundle,
                                                     MultiValueMap<String, String> reqParams, String queueTableName, Class<?> classType)
            throws BadRequestException;

    /**
     * Has no query-parameter argument, so its output can depend only on the response, the bundle
     * and the row class.
     */
    ByteArrayOutputStream getLimitedExportResponse(String exportType, ReportResponse response, ResourceBundle bundle,
                                                   Class<?> classType)
            throws BadRequestException;

    /**
     * Decides from the query parameters alone; no response or request object is passed in.
     */
    boolean isFromUI(MultiValueMap<String, String> reqParams);

    /**
     * Returns nothing, so any effect lands on the passed response object or on the
     * implementation's own state.
     */
    void removePieChartForData(ReportResponse response);

    String getExcelContentType();

    /**
     * Judged from the response alone, with no query parameters or request passed in.
     */
    boolean isRowDetail(ReportResponse response);

    /**
     * One overload per request type, each taking that type's own mapper along with the query
     * parameters and bundle, returning the same request type it receives, and declaring
     * BadRequestException.
     */
    CallListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                          CallListReportRequest request, CallListReportRequestMapper callListReportRequestMapper,
                                                          ResourceBundle bundle) throws BadRequestException;

    CallTransferReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                              CallTransferReportRequest request, CallTransferMapper callListReportRequestMapper,
                                                              ResourceBundle bundle) throws BadRequestException;

    PersonnelListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                               PersonnelListReportRequest request, PersonnelListRequestMapper personnelListRequestMapper,
                                                               ResourceBundle bundle) throws BadRequestException;

    ReportLogsReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                            ReportLogsReportRequest request, ReportLogsRequestMapper reportLogsRequestMapper,
                                                            ResourceBundle bundle) throws BadRequestException;

    PbxReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                     PbxReportRequest request, PbxReportRequestMapper pbxReportRequestMapper,
                                                     ResourceBundle bundle) throws BadRequestException;

    DeviceListReportRequest defineFavouriteReportParameters(MultiValueMap<String, String> reqParams,
                                                            DeviceListReportRequest request, DeviceListRequestMapper deviceListRequestMapper,
                                                            ResourceBundle bundle) throws BadRequestException;

    /**
     * Takes the content type and export format as plain strings and returns the
     * Content-Disposition header value as a string.
     */
    String getContentDisposition(String contentType, String exportFormat);
}

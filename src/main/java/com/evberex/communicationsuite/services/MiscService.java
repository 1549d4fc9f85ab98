/*
 * Derives a dotted page id from the request's servlet path, dropping a trailing path-variable
 * value and a leading "n." segment. getPageId handles requests with or without template variables
 * and keeps the full path for edit URLs. getPageIdForExports does the same without the edit case,
 * then folds the id through mapToExportPermittedPages into a shared export id.
 */
package com.evberex.communicationsuite.services;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.HandlerMapping;

@Service
public class MiscService {
    public String getPageId(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // Spring's handler mapping stores the matched URI template variables under this attribute.
        // The attribute may be absent, and CollectionUtils.isEmpty below treats that as having no
        // variables.
        Map<String, String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        String pathParam = "";

        // The stripped URI is read only by the /edit check. Every branch below rebuilds the id
        // from the servlet path instead.
        if (requestURI.startsWith("/api/")) {
            requestURI = requestURI.substring(5);
        }

        if(requestURI.startsWith("/")){
            requestURI = requestURI.substring(1);
        }
        if(!CollectionUtils.isEmpty(pathVariables)){
            if(requestURI.contains("/edit")){
                // Edit URLs keep the variable value, so "/n/contact/edit/7" becomes
                // "contact.edit.7" once the n. prefix is removed.
                requestURI = request.getServletPath().substring(1).replace("/", ".");
            }
            else{
                // Takes the first variable's value and cuts it, plus its leading slash, from the
                // end of the servlet path, so the value must be the last segment. Example:
                // "/n/call/list/number/123" with value "123" keeps indices 1 to 18,
                // "n/call/list/number", giving "call.list.number".
                pathParam = pathVariables.entrySet().iterator().next().getValue();
                requestURI = request.getServletPath().substring(1, request.getServletPath().length() - pathParam.length() - 1).replace("/", ".");
            }

        } else{
            requestURI = request.getServletPath().substring(1).replace("/", ".");
        }

        // Removes the "n." left behind when the servlet path starts with "/n/".
        if (requestURI.startsWith("n.")) {
            requestURI = requestURI.substring(2);
        }
        return requestURI.replaceAll("/", ".");
    }

    /**
     * Calls isEmpty directly on the attribute, so requests reaching this method must carry the URI
     * template variables map. Unlike getPageId, it has no edit case.
     */
    public String getPageIdForExports(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        Map<String, String> pathVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        String pathParam = "";

        if (requestURI.startsWith("/api/")) {
            requestURI = requestURI.substring(5);
        }

        if(!pathVariables.isEmpty()){
            pathParam = pathVariables.entrySet().iterator().next().getValue();
            requestURI = request.getServletPath().substring(1, request.getServletPath().length() - pathParam.length() - 1).replace("/", ".");
        } else {
            requestURI = request.getServletPath().substring(1).replace("/", ".");
        }

        if (requestURI.startsWith("n.")) {
            requestURI = requestURI.substring(2);
        }
        return mapToExportPermittedPages(requestURI);
    }

    /**
     * Applies the rewrites in order, each one seeing the result of the one before. Plain replace
     * matches literal text, while the three replaceAll calls use regexes anchored to the whole id.
     */
    public String mapToExportPermittedPages(String pageId) {
        // Examples: "dashboard.calls" becomes "report.chart.export", "sms.sent.list" becomes
        // "sms.sent.export", and "x.pbx.summary" becomes "x.pbx". In the dashboard pattern the
        // unescaped dot matches any character, and "dashboard" alone is left unchanged because at
        // least two more characters are needed.
        return pageId
                .replace("/", ".")
                .replace(".all.", ".")
                .replace(".company.", ".")
                .replace(".site.", ".")
                .replace(".department.", ".")
                .replace(".person.", ".")
                .replace(".notes.", ".")
                .replace("call.list.number.", "call.list.")
                .replace("call.list.country.", "call.list.")
                .replace("call.list.city.", "call.list.")
                .replace("call.list.date.", "call.list.")
                .replace("logs.list.url", "logs.list")
                .replace(".contact.summary.", ".contact.")
                .replace(".contact.details.", ".contact.")
                .replace(".meetings.location.", ".meetings.list.")
                .replace(".personnel.details.list.", ".organisation.")
                .replace(".personnel.summary.list.", ".organisation.")
                .replace(".personnel.users.list.", ".organisation.")
                .replace(".personnel.user-logins.list.", ".organisation.")
                .replace(".personnel.gsm-no.list.", ".organisation.")
                .replaceAll("^(dashboard).(.+?)$", "report.chart.export")
                .replaceAll("^(.+?\\.sent).(.+?)$", "$1.export")
                .replaceAll("^(.+?\\.transfer).(.+?)$", "$1.export")
                .replace("external-caller.group.contact.", "external-caller.group.")
                .replace(".calltype.", ".")
                .replace(".pbx.summary", ".pbx")
                .replace(".pbx.list", ".pbx")
                .replace(".trunk-group.list.direction", ".trunk-group.list")
                .replace(".trunk-group.list.trunk", ".trunk-group.list")
                .replace(".trunk-group.details.direction", ".trunk-group.details")
                .replace(".trunk-group.details.trunk", ".trunk-group.details");
    }
}

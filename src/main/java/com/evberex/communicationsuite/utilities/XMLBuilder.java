/*
 * Builds SOAP request bodies as strings for an administrative XML API covering hunt pilots, hunt
 * lists and line groups. Each method fills a fixed envelope template, puts the API version into
 * the namespace URI and passes each inserted text value through escapeXml. The methods only build
 * text and send nothing. The read requests ask for just the tags needed to go from a hunt pilot
 * pattern to its hunt list name, from a hunt list to its line group names, and from a line group
 * to its members' selection orders. The add and remove requests change line group membership.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.settings.HuntMember;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class XMLBuilder {

    /**
     * Removes one member, identified only by its directory number pattern, from the named line
     * group.
     */
    public String getRemoveFromLineGroupXML(String extension, String version, String lineGroupName){

        // The version lands inside a quoted attribute value, so it is escaped like the other
        // values. An unescaped quote in it would end the attribute early.
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:updateLineGroup sequence=\"1\">\n" +
                "         <name>" + escapeXml(lineGroupName) + "</name>\n" +
                "         <removeMembers>\n" +
                "            <member>\n" +
                "               <directoryNumber>\n" +
                "                  <pattern>" + escapeXml(extension) + "</pattern>\n" +
                "               </directoryNumber>\n" +
                "            </member>\n" +
                "         </removeMembers>\n" +
                "      </ns:updateLineGroup>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        return xml;
    }

    /**
     * Removes several members in one update, with one member element per hunt member in list
     * order, all under a single removeMembers element. An empty list yields an empty removeMembers
     * element.
     */
    public String getRemoveFromLineGroupXMLAsList(List<HuntMember> huntMembers, String version, String lineGroupName){
        StringBuilder xml = new StringBuilder("");
        StringBuilder paramXml = new StringBuilder("");
        for (int i = 0; i < huntMembers.size(); i++)
        {
            // Each extension is escaped separately. A null extension is written as the text "null"
            // by escapeXml.
            paramXml.append("<member>\n" +
                    "               <directoryNumber>\n" +
                    "                  <pattern>" + escapeXml(huntMembers.get(i).getExtension()) + "</pattern>\n" +
                    "               </directoryNumber>\n" +
                    "     </member>\n");
        }
        xml.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:updateLineGroup sequence=\"1\">\n" +
                "         <name>" + escapeXml(lineGroupName) + "</name>\n" +
                "         <removeMembers>\n"
        ).append(paramXml)
                .append(
                        "         </removeMembers>\n" +
                                "      </ns:updateLineGroup>\n" +
                                "   </soapenv:Body>\n" +
                                "</soapenv:Envelope>");

        return xml.toString();
    }

    /**
     * Adds one member at the given selection order. The order is concatenated without escaping, so
     * a null order appears as the text "null".
     */
    public String getAddToLineGroupXML(String extension, String version, String lineGroupName, Integer selectionOrder){

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:updateLineGroup sequence=\"1\">\n" +
                "         <name>" + escapeXml(lineGroupName) + "</name>\n" +
                "         <addMembers>\n" +
                "            <member>\n" +
                "               <lineSelectionOrder>" + selectionOrder + "</lineSelectionOrder>\n" +
                "               <directoryNumber>\n" +
                "                  <pattern>" + escapeXml(extension) + "</pattern>\n" +
                "               </directoryNumber>\n" +
                "            </member>\n" +
                "         </addMembers>\n" +
                "      </ns:updateLineGroup>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";


        return xml;
    }

    /**
     * Adds all members in one update and numbers them consecutively from selectionOrder in list
     * order. For example, selectionOrder 3 with three members gives 3, 4 and 5. An empty list
     * yields an empty addMembers element.
     */
    public String getAddToLineGroupXML(List<HuntMember> huntMemberList, String version, String lineGroupName, Integer selectionOrder){
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:updateLineGroup sequence=\"1\">\n" +
                "         <name>" + escapeXml(lineGroupName) + "</name>\n" +
                "         <addMembers>\n");

        // The counter is held in an AtomicInteger because the lambda can capture only effectively
        // final locals. getAndIncrement writes the current value and then moves to the next. A
        // null selectionOrder throws here while unboxing.
        AtomicInteger selectionOrderAtomic = new AtomicInteger(selectionOrder);
        huntMemberList.stream().forEach(member ->
                requestBody.append("            <member>\n" +
                        "               <lineSelectionOrder>" + selectionOrderAtomic.getAndIncrement() + "</lineSelectionOrder>\n" +
                        "               <directoryNumber>\n" +
                        "                  <pattern>" + escapeXml(member.getExtension()) + "</pattern>\n" +
                        "               </directoryNumber>\n" +
                        "            </member>\n")
        );
        requestBody.append("         </addMembers>\n" +
                "      </ns:updateLineGroup>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>");

        return requestBody.toString();
    }

    /**
     * The returnedTags element limits the reply to the hunt list name of the hunt pilot with this
     * pattern.
     */
    public String getHuntListNameWithHuntPilotPatternXML(String pattern, String version){
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:getHuntPilot sequence=\"1\">\n" +
                "         <pattern>" + escapeXml(pattern) + "</pattern>\n" +
                "         <returnedTags uuid=\"%\">\n" +
                "            <huntListName/>\n" +
                "         </returnedTags>\n" +
                "      </ns:getHuntPilot>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        return  xml;
    }

    /**
     * Asks only for the line group name of each member of the named hunt list.
     */
    public String getLineGroupNameWithHuntListNameXML(String huntListName, String version){
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:getHuntList sequence=\"1\">\n" +
                "         <name>" + escapeXml(huntListName) + "</name>\n" +
                "         <!--Optional:-->\n" +
                "         <returnedTags>\n" +
                "            <members>\n" +
                "               <member>\n" +
                "                  <lineGroupName/>\n" +
                "               </member>\n" +
                "            </members>\n" +
                "         </returnedTags>\n" +
                "      </ns:getHuntList>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        return xml;
    }

    /**
     * Asks only for each member's lineSelectionOrder, so a caller can count the members or find
     * the highest order from the reply.
     */
    public String getLineGroupMemberListSizeXML(String version, String lineGroupName){
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.cisco.com/AXL/API/" + escapeXml(version) + "\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <ns:getLineGroup sequence=\"1\">\n" +
                "         <name>" + escapeXml(lineGroupName) + "</name>\n" +
                "         <returnedTags>\n" +
                "            <members>\n" +
                "               <member>\n" +
                "                  <lineSelectionOrder/>\n" +
                "               </member>\n" +
                "            </members>\n" +
                "         </returnedTags>\n" +
                "      </ns:getLineGroup>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";
        return xml;
    }

    /**
     * '&' is replaced first so that the entities added by later replacements are not escaped
     * again. Example: "a<b&c" gives "a&lt;b&amp;c". Null input becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeXml(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}

/*
 * Declares the data access used by a CDR uploader: recipient lists, CDR patterns, configuration
 * and column settings, and inserting queued email entries. Four data groups each have a paired get
 * and set for a changed flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.cdruploader;

import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

public interface ICdrUploaderRepository {

    List<String> getRecipients(String type);
    List<Map<String, Object>> getCdrPatterns(String table);
    List<User> getDetailedRecipients(String pbxName);
    String getCdrConfig(String type);
    String getCdrColumns(String setting);

    /**
     * The getter returns a boxed Boolean while the matching setter takes a primitive boolean, so
     * reads can yield null but writes cannot pass it.
     */
    Boolean getIsRecipientsChanged();
    void setIsRecipientsChanged(boolean val);
    Boolean getIsCdrPatternsChanged();
    void setIsCdrPatternsChanged(boolean val);
    Boolean getIsCdrConfigChanged();
    void setIsCdrConfigChanged(boolean val);
    Boolean getIsCdrColumnsChanged();
    void setIsCdrColumnsChanged(boolean val);
    void insert(EmailQueueEntity emailQueueEntity);
}

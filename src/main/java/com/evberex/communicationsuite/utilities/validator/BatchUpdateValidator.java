/*
 * Validates a batch update request field by field, checking only the fields that are non-null, and
 * returns a map from a response field name to a one-element list of localized messages; an empty
 * map means no error was found. Messages come from the "messages" bundle in the locale of the user
 * held by ContextManager, so that user must be set before the call.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IBatchUpdatesRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/**
 * @implNote This class is used to validate the Batch Update request.
 */
@Component
public class BatchUpdateValidator {

    /**
     * Used only for the job name lookup and set once by the constructor.
     */
    private IBatchUpdatesRepository batchUpdatesRepository;

    public Map<Object, Object> validateRequest (BatchUpdatesEntity batch) {
        Map<Object, Object> result = new HashMap<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        if (Objects.nonNull(batch.getJobName())) {
            // Passes the batch id along with the name to the repository, and a match is reported
            // under the key "name".
            if(batchUpdatesRepository.doesJobNameExists(batch.getId(), batch.getJobName())) {
                ArrayList<String> jobName = new ArrayList<String>();
                jobName.add(bundle.getString("job_name_unique_error"));
                result.put("name",jobName);
            }
        }
        if (Objects.nonNull(batch.getFrequency())) {
            // Zero is accepted; only a negative value such as -1 is reported.
            if(!(batch.getFrequency() instanceof Integer) || (batch.getFrequency() < 0)) {
                ArrayList<String> frequency = new ArrayList<String>();
                frequency.add(bundle.getString("frequency_not_valid"));
                result.put("frequency",frequency);
            }
        }
        if (Objects.nonNull(batch.getRunType())) {
            // Accepts only 0, 1 or 2, so a value such as 3 or -1 is reported under "run_type".
            if((batch.getRunType() < 0) || (batch.getRunType() > 2)) {
                ArrayList<String> runType = new ArrayList<String>();
                runType.add(bundle.getString("runType_not_valid"));
                result.put("run_type",runType);
            }
        }
        if (Objects.nonNull(batch.getT1())) {
            // The pattern needs two digits, a colon and two digits, with 00 to 23 before the colon
            // and 00 to 59 after it: "09:30" passes, while "9:30" and "24:00" fail.
            if(!batch.getT1().matches("^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$")) {
                ArrayList<String> t1 = new ArrayList<String>();
                t1.add(bundle.getString("Invalid_time_format"));
                result.put("t1",t1);
            }
        }
        if (Objects.nonNull(batch.getT2())) {
            // Same pattern and message key as the check above, reported under "t2".
            if(!batch.getT2().matches("^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$")) {
                ArrayList<String> t2 = new ArrayList<String>();
                t2.add(bundle.getString("Invalid_time_format"));
                result.put("t2",t2);
            }
        }
        return result;
    }

    public BatchUpdateValidator(final IBatchUpdatesRepository batchUpdatesRepository) {
        this.batchUpdatesRepository = batchUpdatesRepository;
    }

}

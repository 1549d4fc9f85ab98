package com.evberex.communicationsuite.utilities;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PropertyUtil {

    @Value("${server.name}")
    private String serverName;

    public PropertyUtil(final String serverName) {
        this.serverName = serverName;
    }

    public PropertyUtil() {
    }

    public String getServerName() {
        return this.serverName;
    }

    /**
     * Values longer than length are cut to their first length characters. Shorter ones are
     * right-padded with spaces to length. Null input returns five spaces.
     */
    public String getSelectedLengthChar(String value, int length) {
        try {
            if(value.length() > length) {
                return value.substring(0, length);
            }
            return StringUtils.rightPad(value, length, " ");
        } catch (Exception e){
            e.printStackTrace();
            return "     ";
        }

    }
}

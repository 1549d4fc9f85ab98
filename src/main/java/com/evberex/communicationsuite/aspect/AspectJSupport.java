/*
 * Turns on AspectJ-style auto-proxying so that @Aspect beans, such as the client security aspect,
 * are woven around matching beans, and logs once this configuration bean is ready.
 */
package com.evberex.communicationsuite.aspect;

import com.evberex.communicationsuite.utilities.LoggerSupport;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAspectJAutoProxy
public class AspectJSupport implements LoggerSupport {

    @PostConstruct
    public void postConstruct() {
        getLogger().info("[Logger-Support] AspectJSupport initialize successfully.");
    }
}

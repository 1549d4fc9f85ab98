package com.evberex.communicationsuite;

import com.evberex.communicationsuite.aspect.config.ContextFilterConfig;
import com.evberex.communicationsuite.aspect.config.SecureAspect;
import com.evberex.communicationsuite.config.CacheConfig;
import com.evberex.communicationsuite.config.WebSecurityConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.ActiveProfiles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Job 1: the service starts on the SQL Server stand-in with its configurations, aspects and
 * schedulers registered.
 */
@SpringBootTest
@ActiveProfiles("standin")
class CommunicationSuiteApplicationTests {

    @Autowired
    private ApplicationContext context;

    @Test
    void startsWithConfigurationsAspectsAndSchedulers() {
        assertNotNull(context.getBean(ContextFilterConfig.class));
        assertNotNull(context.getBean(WebSecurityConfig.class));
        assertNotNull(context.getBean(CacheConfig.class));
        assertNotNull(context.getBean(SecureAspect.class));
        assertNotNull(context.getBean("Guava5MinCacheManager", CacheManager.class).getCache("reports"));
        assertFalse(context.getBeansOfType(ScheduledTaskHolder.class).values().stream()
                .allMatch(holder -> holder.getScheduledTasks().isEmpty()));
    }
}

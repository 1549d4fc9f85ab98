package com.evberex.communicationsuite;

import com.evberex.communicationsuite.aspect.config.ContextFilterConfig;
import com.evberex.communicationsuite.aspect.config.SecureAspect;
import com.evberex.communicationsuite.config.CacheConfig;
import com.evberex.communicationsuite.config.WebSecurityConfig;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The service starts on the SQL Server stand-in with its configurations, aspects and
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

    @Test
    void mapsAControllerOfEveryControllerPackage() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(RestController.class));
        Set<String> controllerPackages = scanner.findCandidateComponents("com.evberex.communicationsuite.controllers").stream()
                .map(bean -> bean.getBeanClassName().substring(0, bean.getBeanClassName().lastIndexOf('.')))
                .collect(Collectors.toCollection(TreeSet::new));
        Set<String> mappedPackages = context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class)
                .getHandlerMethods().values().stream()
                .map(handler -> handler.getBeanType().getPackageName())
                .collect(Collectors.toCollection(TreeSet::new));

        assertFalse(controllerPackages.isEmpty());
        assertEquals(controllerPackages, mappedPackages.stream().filter(controllerPackages::contains)
                .collect(Collectors.toCollection(TreeSet::new)));
    }
}

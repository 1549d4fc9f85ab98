/*
 * Lets code that Spring does not create reach beans through a static holder. Spring injects the
 * running context when it builds this component, and getBean then looks up beans in it, so getBean
 * fails until that injection has happened.
 */
package com.evberex.communicationsuite.utilities;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that is not managed by Spring, such as the static export factories, access to the
 * beans of the running application context.
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    /**
     * Volatile, so a context stored by the thread that starts Spring is visible to other threads
     * calling getBean.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this once per context that creates the bean; a later context replaces the
        // earlier one.
        context = applicationContext;
    }

    /**
     * The bean of the given type.
     *
     * @throws IllegalStateException when the application context has not been started yet
     * @throws BeansException        when there is no single bean of that type
     */
    public static <T> T getBean(Class<T> type) {
        // Reached from plain unit tests or from code running before Spring has created this
        // component.
        if (context == null) {
            throw new IllegalStateException("The application context is not started yet");
        }
        return context.getBean(type);
    }
}

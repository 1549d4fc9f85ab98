/*
 * Abstract base that lets subclasses look up Spring beans by type through the injected application
 * context.
 */
package com.evberex.communicationsuite.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public abstract class BaseService {
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Delegates to ApplicationContext.getBean, which throws when no bean, or more than one bean,
     * of that type exists.
     */
    public <T> T getBean(Class<T> beanType) {
        return applicationContext.getBean(beanType);
    }
}

/*
 * Gives each intercepted call a fresh map bound to the current thread under SENDER_CACHE_KEY and
 * removes it when the call ends.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.util.HashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.ThreadLocalManager;

public class SMSSenderCacheInterceptor implements MethodInterceptor {

    public static final String SENDER_CACHE_KEY = "org.evdevia.fancymail.server::SMSSenderCache";

    public Object invoke(MethodInvocation invocation) throws Throwable {
        ThreadLocalManager.bindResource(SENDER_CACHE_KEY, new HashMap<>());
        try {
            return invocation.proceed();
        } finally {
            // Unbinding in finally drops the map even when the call throws, so cached entries
            // never carry over to later work on the same thread.
            ThreadLocalManager.unbindResource(SENDER_CACHE_KEY);
        }
    }
}

/*
 * Wraps an intercepted method call so that the current thread has two fresh maps, bound under the
 * sender and e-mail cache keys, for the length of that call. JdbcEMailDAO reads and fills the
 * e-mail map during the call. Both maps are unbound in the finally block, so they are released
 * even when the call throws.
 */
package org.evdevia.fancymail.server.dao.jdbc;

import java.util.HashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.util.aop.ThreadLocalManager;

public class EMailSenderCacheInterceptor implements MethodInterceptor {

	public static final String SENDER_CACHE_KEY = "org.evdevia.fancymail.server::EMailSenderCache";
	public static final String EMAIL_CACHE_KEY = "org.evdevia.fancymail.server::EMailCache";
	
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        ThreadLocalManager.bindResource(SENDER_CACHE_KEY, new HashMap<>());
        ThreadLocalManager.bindResource(EMAIL_CACHE_KEY, new HashMap<>());
        try {
            return invocation.proceed();
        } finally {
            ThreadLocalManager.unbindResource(EMAIL_CACHE_KEY);
            ThreadLocalManager.unbindResource(SENDER_CACHE_KEY);
        }
    }
}

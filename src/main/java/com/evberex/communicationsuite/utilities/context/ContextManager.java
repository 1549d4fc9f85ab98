package com.evberex.communicationsuite.utilities.context;

/**
 * Holds the request context of the current thread: ContextFilterConfig sets it before a request
 * is handled and clears it afterwards.
 */
public final class ContextManager {

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private ContextManager() {
    }

    public static Context get() {
        return CONTEXT.get();
    }

    public static void set(Context context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        CONTEXT.remove();
    }
}

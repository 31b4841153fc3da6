/*
 * Runs a subclass's run() and turns any failure into a recorded error plus a fallback return
 * value, so callers get a value instead of an exception. The plain execute() catches everything,
 * stores a matching SKSJException through SKSJError.set, and returns the default value. The other
 * execute overloads wrap that call in "-> operation" and "<- operation" info log lines, adding
 * parameters and the result when asked.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sks.security.OperationCanceledException;

abstract class Executor<T> {
    protected static SKSJLogger logger = new SKSJLogger(Executor.class);
    private static final String PRE_OPERATION = "-> ";
    private static final String AFTER_OPERATION = "<- ";
    private T defValue;

    public Executor() {
        defValue = null;
    }

    public Executor(T defValue) {
        this.defValue = defValue;
    }

    public abstract T run() throws Throwable;

    /**
     * A successful run returns its value and leaves SKSJError untouched, so an error recorded
     * earlier stays readable until reset. Any failure returns defValue instead, which is null when
     * the no-argument constructor was used.
     */
    public final T execute() {
        try {
            return run();
        } catch (java.lang.UnsatisfiedLinkError ex) {
            SKSJError.set(new SKSJException.IncorrectSetupException(ex));
        } catch (OperationCanceledException ex) {
            SKSJError.set(new SKSJException.OperationCancelledException());
        } catch (SKSJException ex) {
            SKSJError.set(ex);
        } catch (Throwable ex) {
            if (ex.getCause() instanceof SKSJException)
                SKSJError.set((SKSJException) ex.getCause());
            else
                SKSJError.set(new SKSJException.UnexpectedErrorException(ex));
        }
        return defValue;
    }

    public final T execute(String operation, String params, boolean printResult) {
        return execute(PRE_OPERATION + operation, AFTER_OPERATION + operation, new Option(params), printResult);
    }

    public final T execute(String operation, String params) {
        return execute(PRE_OPERATION + operation, AFTER_OPERATION + operation, new Option(params), false);
    }

    public final T execute(String operation, boolean printResult) {
        return execute(PRE_OPERATION + operation, AFTER_OPERATION + operation, null, printResult);
    }

    public final T execute(String operation) {
        return execute(PRE_OPERATION + operation, AFTER_OPERATION + operation, null, false);
    }

    /**
     * For example, execute("sign", "id=5", true) logs "-> sign (id=5)" and then "<- sign = "
     * followed by the result.
     */
    public final T execute(String pre, String after, Option paramsOption, boolean printResult) {
        logInfoMessage(pre + (paramsOption == null ? "" : " (" + paramsOption.value + ")"));
        T result = execute();
        logInfoMessage(after + (printResult ? " = " + result : ""));
        return result;
    }

    /**
     * A null Option means there are no parameters, so no parentheses are logged. An Option holding
     * a null string still logs " (null)".
     */
    private static class Option {
        public String value;

        public Option(String value) {
            this.value = value;
        }
    }

    @SuppressWarnings({"CatchMayIgnoreException"})
    private void logInfoMessage(String msg) {
        // Any failure inside logging is swallowed, so it can neither replace the result nor stop
        // the call in between.
        try {
            if (msg != null && msg.length() > 0 && logger.isInfoEnabled()) logger.info(msg);
        } catch (Throwable e) {
            // logging failures must not affect the call
        }
    }
}

package com.brivolor.performance;

/**
 * Measures elapsed time in milliseconds. startTimer and stopTimer time one span per thread.
 */
public class TimerUtility
{
    private static final ThreadLocal<Long> start = new ThreadLocal<Long>();

    /**
     * @return the current time in milliseconds
     */
    public static long getTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Starts timing a span on this thread.
     */
    public static void startTimer()
    {
        start.set(Long.valueOf(getTime()));
    }

    /**
     * Ends the span started on this thread.
     *
     * @return the milliseconds since startTimer, or 0 if it was not called
     */
    public static long stopTimer()
    {
        Long began = start.get();
        start.remove();
        return began == null ? 0 : getTime() - began.longValue();
    }
}

/*
 * Creates threads whose names share a prefix and end in a counter, all with the same daemon
 * setting.
 */
package macromedia.sqlserverutil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2", ..., daemon threads or not.
 */
public class NamedThreadFactory implements ThreadFactory
{
    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, boolean daemon)
    {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable task)
    {
        // incrementAndGet keeps the numbers unique across concurrent callers, starting at 1.
        Thread t = new Thread(task, name + "-" + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}

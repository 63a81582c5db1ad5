package app.util3;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool for work that must stay off the main thread (network posts, file work, token
 * refresh). Tasks run in parallel on a few daemon threads.
 */
public final class BackgroundExecutor implements Executor {
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "background-executor");
        t.setDaemon(true);
        return t;
    });

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getExecutor() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}

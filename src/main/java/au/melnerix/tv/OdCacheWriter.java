package au.melnerix.tv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

/**
 * Runs writes one at a time on a single background thread, in submission order.
 */
public abstract class OdCacheWriter {
    public static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, as the app's other pools make (Weather's nf-air, RainRadar's nf-radar).
        Thread thread = new Thread(r, "nf-od-cache");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns at once; the function runs later on the worker.
     */
    public static void write(final Function0 function) {
        worker.execute(new Runnable() {
            @Override
            public final void run() {
                // Failures are captured and dropped so the writer thread keeps going.
                try {
                    function.invoke();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
            }
        });
    }
}

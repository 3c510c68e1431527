/*
 * Provides uiExecutor, an Executor that posts each Runnable to a Handler on the main Looper.
 * Commands therefore run later on the main thread, in the order they were posted, not inside
 * execute.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class UiExecutor {

    public static final Executor uiExecutor = new UiExecutor.HandlerExecutor();

    static {
        new DirectExecutor();
    }


    private static final class HandlerExecutor implements Executor
    {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public HandlerExecutor() {
        }

        public final void execute(Runnable command) {
            this.handler.post(command);
        }
    }
}

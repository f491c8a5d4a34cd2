/*
 * Supplies a lazily created single-thread executor, so tasks passed to getExecutor() run one at a
 * time in the order submitted.
 */
package uk.co.dalnotra.reader.mobapi;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {

    @SuppressWarnings("CanBeFinal")
    public static Executor executor;

    private static Executor singleExecutor;

    public static Executor getExecutor() {
        if (singleExecutor == null) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }

        return singleExecutor;
    }
}

/*
 * Creates each thread the executor asks for, named wb-video-compress-worker and given the priority
 * fixed at construction.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

/** Makes the compress worker thread, at the given priority. */
public final class WorkerThreadFactory implements ThreadFactory {

    private final int priority;

    public WorkerThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, "wb-video-compress-worker");
        thread.setPriority(priority);
        return thread;
    }
}

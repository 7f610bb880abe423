/*
 * Lets a thread wait for a task. The single-count latch is released by the first onSuccess or
 * onFailure, and await blocks until then. The outcome is not stored here, so callers read it from
 * the task.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

final class BlockingCallback implements TaskCallback {
    private final CountDownLatch latch = new CountDownLatch(1);

    BlockingCallback(ConstructorToken constructorToken) {
    }

    @Override
    public final void onSuccess(Object object) {
        this.latch.countDown();
    }

    @Override
    public final void onFailure(Exception exception) {
        this.latch.countDown();
    }

    public final void await() throws InterruptedException {
        this.latch.await();
    }
}

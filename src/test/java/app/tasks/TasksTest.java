/*
 * Tests TaskImpl and Tasks: listeners added before and after completion all receive the outcome.
 * Success and failure listeners run through AWAIT on the completing thread, complete listeners run
 * only once the main Looper is idled, and await either returns the result or wraps the exception.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import com.google.android.gms.tasks.RuntimeExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private static void listen(Task<String> task, List<String> seen, String tag) {
        task.addOnSuccessListener(TaskExecutors.AWAIT, r -> seen.add(tag + " ok " + r));
        task.addOnFailureListener(TaskExecutors.AWAIT, e -> seen.add(tag + " failed " + e.getMessage()));
        task.addOnCompleteListener(t -> seen.add(tag + " complete " + t.isSuccessful()));
    }

    @Test
    public void resultReachesListenersAddedBeforeAndAfterCompletion() {
        TaskImpl<String> task = new TaskImpl<>();
        List<String> seen = new ArrayList<>();
        listen(task, seen, "before");
        assertTrue(seen.isEmpty());
        task.setResult("R");
        listen(task, seen, "after");
        shadowOf(Looper.getMainLooper()).idle();
        // Both ok lines are added synchronously through AWAIT, one during setResult and one at
        // registration. The complete lines appear only after idle, in registration order.
        assertEquals(List.of("before ok R", "after ok R", "before complete true", "after complete true"), seen);
        // trySetResult returns false once the task is already complete.
        assertTrue(!task.trySetResult("again"));
    }

    @Test
    public void exceptionReachesListenersAddedBeforeAndAfterCompletion() {
        TaskImpl<String> task = new TaskImpl<>();
        List<String> seen = new ArrayList<>();
        listen(task, seen, "before");
        task.setException(new IllegalStateException("E"));
        listen(task, seen, "after");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("before failed E", "after failed E", "before complete false", "after complete false"), seen);
        try {
            task.getResult();
            fail();
        } catch (RuntimeExecutionException e) {
            // On a failed task, getResult throws a RuntimeExecutionException whose cause is the
            // same exception that getException returns.
            assertSame(task.getException(), e.getCause());
        }
    }

    @Test
    public void awaitReturnsTheResultOrThrows() throws Exception {
        TaskImpl<String> task = new TaskImpl<>();
        new Thread(() -> {
            try {
                // The delay makes await block until the other thread sets the result.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            task.setResult("late");
        }).start();
        assertEquals("late", Tasks.await(task));
        Exception cause = new Exception("no");
        try {
            Tasks.await(Tasks.forException(cause));
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
    }
}

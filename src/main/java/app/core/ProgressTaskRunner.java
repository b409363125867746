/*
 * Advances StartupActivity's timeStart counter. With a non-zero delay it takes one step per tick,
 * and indexTime schedules the next tick. With zero it keeps stepping until timeStart reaches 100
 * or indexTime returns false.
 */
package app.core;

public final class ProgressTaskRunner implements Runnable {
    public final ProgressTask task;

    public ProgressTaskRunner(ProgressTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // A zero delay advances the startup steps without waiting for the timer
        if (task.delay == 0) {
            while (true) {
                if (task.activity.timeStart >= 100)
                    break;
                task.activity.timeStart++;
                if (!task.activity.indexTime(task.delay))
                    break;
            }
        } else {
            task.activity.timeStart++;
            task.activity.indexTime(task.delay);
        }
    }
}

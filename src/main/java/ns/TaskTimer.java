package ns;

/**
 * Times a task: timing starts when the timer is made.
 */
public class TaskTimer {
    private final long start = System.nanoTime();

    /** @return the time elapsed since the timer was made, e.g. "12 ms" */
    public String stopString() {
        return (System.nanoTime() - start) / 1000000 + " ms";
    }
}

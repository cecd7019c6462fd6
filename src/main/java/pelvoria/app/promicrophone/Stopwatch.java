/*
 * Measures time since reset minus the time spent between resume and pause; every method is
 * synchronized on the instance.
 */
package pelvoria.app.promicrophone;

public class Stopwatch {
    private long startTime;
    private long accumulatedTime;
    private long resumedAt;

    public synchronized long getElapsedSeconds() {
        // A non-zero resumedAt marks an open interval, which is folded in and restarted so that
        // repeated calls count it only once. For example, reset at 0, resume at 2000, pause at
        // 5000 and a query at 10000 give (10000 - 3000) / 1000 = 7.
        if (resumedAt != 0L) {
            long now = System.currentTimeMillis();
            accumulatedTime += now - resumedAt;
            resumedAt = now;
        }
        return (System.currentTimeMillis() - startTime - accumulatedTime) / 1000;
    }

    public synchronized void resume() {
        resumedAt = System.currentTimeMillis();
    }

    public synchronized void pause() {
        accumulatedTime += System.currentTimeMillis() - resumedAt;
        resumedAt = 0L;
    }

    public synchronized void reset() {
        startTime = System.currentTimeMillis();
        accumulatedTime = 0L;
        resumedAt = 0L;
    }
}

// Stand-in for the Paper server: the tick scheduler, on the server's one thread.
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private long tick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = tick + Math.max(1, delay);
            queue.add(this);
        }

        @Override public int getTaskId() { return id; }

        @Override
        public void cancel() {
            cancelled = true;
            queue.remove(this);
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return new Task(task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return new Task(task, delay, 0); }
    /**
     * A negative period repeats every tick here, whereas a real server turns only 0 into 1 and
     * runs a task with a negative period once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return new Task(task, delay, Math.max(1, period)); }

    /** One tick: runs, in order, the tasks due by now. */
    void tick() {
        tick++;
        while (!queue.isEmpty() && queue.peek().due <= tick) {
            Task t = queue.poll();
            try {
                t.body.run();
            } catch (Throwable e) {
                server.print("[server] error in task " + t.id + ": " + StandInServer.describe(e));
            }
            if (t.period > 0 && !t.cancelled) {
                t.due = tick + t.period;
                queue.add(t);
            }
        }
    }
}

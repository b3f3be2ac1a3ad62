/*
 * Timer task that calls updateStats on its MIDlet at each scheduled run.
 */
import java.util.TimerTask;

    final class StatsTask extends TimerTask {

    private final MM owner;

    StatsTask(MM owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.updateStats();
    }

}

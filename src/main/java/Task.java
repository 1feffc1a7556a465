/** Base of the jobs that run in a thread of their own. */
public class Task {

    protected SwingWorker worker;
    /**
     * Both start false; this class only reports them.
     */
    protected boolean done, canceled;

    public boolean isDone() {
	return done;
    }

    public boolean isCanceled() {
	return canceled;
    }
}

/** Runs construct() in a new thread; get() waits for it and returns its value. */
public abstract class SwingWorker {

    private Thread thread;
    /**
     * Written by the worker thread; the read in get comes after join, which makes the write
     * visible.
     */
    private Object value;

    public abstract Object construct();

    public void start() {
	thread = new Thread() {
		public void run() {
		    value = construct();
		}
	    };
	thread.start();
    }

    public Object get() {
	try {
	    // Waits for construct to finish. If interrupted, the flag is restored and the value may
	    // still be null.
	    thread.join();
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
	return value;
    }
}

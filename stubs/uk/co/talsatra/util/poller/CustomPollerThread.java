/*
 * Stand-in for the maker's CustomPollerThread, which no registry serves: a named thread that calls
 * poll() every interval until shutdown().
 */
package uk.co.talsatra.util.poller;

public abstract class CustomPollerThread extends Thread {

	private final long intervalInMillis;
	private volatile boolean running = true;

	/**
	 * Creates the poller thread; start() begins the polling.
	 * 
	 * @param name
	 *            {@link String}
	 * @param intervalInMillis
	 *            time between two polls
	 */
	public CustomPollerThread(String name, long intervalInMillis) {
		super(name);
		this.intervalInMillis = intervalInMillis;
	}

	/**
	 * Does the work of one poll.
	 */
	public abstract void poll();

	/**
	 * Called once by shutdown(), after the loop has been told to end.
	 */
	protected abstract void shutdownCustom();

	/**
	 * Waits one interval, then polls, until shutdown().
	 */
	@Override
	public void run() {
		try {
			while (running) {
				Thread.sleep(intervalInMillis);
				poll();
			}
		} catch (InterruptedException e) {
			// shutdown() interrupts the wait
		}
	}

	/**
	 * Ends the polling loop and calls shutdownCustom().
	 */
	public void shutdown() {
		running = false;
		interrupt();
		shutdownCustom();
	}
}

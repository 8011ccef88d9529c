package bralazo.agent.logging_tf;

/**
 * Base of the output streams: the log folder, the time stamp shared by every thread, and the
 * record sink that DamidaLog hands its records to.
 */
public abstract class DamidaOutputStream<T> {
	// Without a folder in the agent argument, logs go to the working directory.
	protected String logDir = ".";
	protected long timeStamp;

	public void setLogDir(String log_dir) {
		logDir = (log_dir == null) ? "." : log_dir;
	}

	public String getLogDir() {
		return logDir;
	}

	/**
	 * One counter for all threads: 0, 1, 2, ... one value a call.
	 */
	public synchronized long getTimeStamp() {
		return timeStamp++;
	}

	public abstract void addLg(T log);

	public abstract void flushAll();

	public abstract void closeAll();
}

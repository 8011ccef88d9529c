/*
 * Second thread's task: calls work and then add on the shared Main.
 */
package traced;

public class Worker implements Runnable {
	private final Main main;

	public Worker(Main main) {
		this.main = main;
	}

	public void run() {
		main.work("worker");
		main.add(1);
	}
}

package bralazo.agent.flexible_log;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the records of one thread. The output stream clones its template printer in each thread
 * that logs, so a printer belongs to the thread that made it.
 */
public abstract class DamidaFlexiblePrinter<T> implements DamidaXMLParser
{
	protected boolean gzip;
	protected Thread logThread;

	public DamidaFlexiblePrinter(boolean gzip)
	{
		this.gzip=gzip;
		logThread=Thread.currentThread();
	}

	public Thread getLogThread()
	{
		return logThread;
	}

	public abstract DamidaFlexiblePrinter<T> clone();

	// File name extension
	public abstract String getExp();

	public abstract boolean isOpenOutputStream();

	public abstract void copyOutputStream(DamidaFlexiblePrinter<T> from);

	// A null log_name names the file after the printer's thread.
	public abstract void openOutputStream(String log_dir,String log_name)
		throws javassist.NotFoundException,IOException;

	public abstract void flushOutputStream() throws IOException;

	public abstract void closeOutputStream() throws IOException;

	public abstract void writeOutputStream(T log) throws IOException;

	// Run once when the printer is made, and before the streams are closed
	public void doFirst() {}

	public void doFinal() {}

	@Override
	public void parse(Node n)
	{
		gzip=((Element)n).getAttribute("type").equals("zip");
	}

	@Override
	public Node create(Document doc)
	{
		return doc.createElement(DamidaXMLContext.OUT_NAMES[1]);
	}
}

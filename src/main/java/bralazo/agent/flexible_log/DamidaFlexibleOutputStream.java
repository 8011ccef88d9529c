/*
 * Sends each log entry to a printer owned by the calling thread. The printer is created on first
 * use by cloning a template printer and is kept for the life of the JVM in a map keyed by thread
 * id; key 0 holds the meta printer. With serialize on, thread printers share the template's single
 * trace stream instead of opening their own files. A shutdown hook registered in the constructor
 * closes every printer at exit, and flushAll serves triggers.
 */
package bralazo.agent.flexible_log;

import bralazo.agent.logging_tf.DamidaOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DamidaFlexibleOutputStream<T>
	extends DamidaOutputStream<T> implements Runnable, DamidaXMLParser
{
	/**
	 * Binary printers copy gzip when cloned, so parse has to set it before the first printer is
	 * created.
	 */
	protected DamidaFlexiblePrinter<T> templatePrinter;
	protected Thread exit;
	protected boolean serialize;
	protected TreeMap<Long,DamidaFlexiblePrinter<T>> map;

	public void setSerialize(boolean serialize)
	{
		this.serialize=serialize;
	}

	public DamidaFlexibleOutputStream(DamidaFlexiblePrinter<T> templatePrinter)
	{
		this.templatePrinter=templatePrinter;
		map=new TreeMap<Long,DamidaFlexiblePrinter<T>>();
		timeStamp=0;
		exit=new Thread(this);
		exit.setName(getClass().getName());
		Runtime.getRuntime().addShutdownHook(exit);
		setSerialize(false);
	}

	protected DamidaFlexiblePrinter<T> getPrinter(long id,String name)
	{		
		DamidaFlexiblePrinter<T> printer=null;

		// Lookup and creation share one lock, so two first calls for one key, such as the meta
		// printer from different threads, create only one printer and file.
		synchronized(map)
		{
			printer=map.get(id);
			if(printer==null)
			{		
				printer=templatePrinter.clone();
				// In serialize mode all thread printers share one "trace" stream
				if(id!=0&&serialize){
					if(!templatePrinter.isOpenOutputStream()){
						try{
							templatePrinter.openOutputStream(getLogDir(),"trace");
						}
						catch(javassist.NotFoundException e2){
							System.err.println("! : Serialize Log file can't be created.");
						}
						catch(java.io.IOException e3){
							System.err.println("! : Serialize Log file can't be created.");
						}
					}
					printer.copyOutputStream(templatePrinter);
				}
				else{
					try{
						printer.openOutputStream(getLogDir(),name);
					}
					catch(javassist.NotFoundException e2){
						System.err.println("! : Log file can't be created.");
					}
					catch(java.io.IOException e3){
						System.err.println("! : Log file can't be created.");
					}
				}
				printer.doFirst();
				map.put(id,printer);
			}
		}
		return printer;
	}

	public DamidaFlexiblePrinter<T> getPrinter()
	{
		return getPrinter(Thread.currentThread().getId(),null);
	}

	public DamidaFlexiblePrinter<T> getMetaPrinter()
	{
		return getPrinter(0,"meta");
	}

	@Override
	public void addLg( T log){
		try{
			getPrinter().writeOutputStream(log);
		}
		catch(IOException e){
			System.err.println("! : Log file can't be writed.");
		}
	}

	public void flushAll(){
		// A trigger flushes while other threads may add their printers, so the map is held.
		synchronized(map)
		{
			Iterator<DamidaFlexiblePrinter<T>> it=map.values().iterator();
			try{
				while(it.hasNext())
				{
					it.next().flushOutputStream();
				}
			}
			catch(IOException e){
				System.err.println("! : Log file can't be flushed.");
			}
		}
	}

	public void closeAll()
	{
		// Threads still running at exit may add their printers, so the map is held, as in flushAll.
		synchronized(map)
		{
			Iterator<DamidaFlexiblePrinter<T>> it=map.values().iterator();

			// Every doFinal runs before any stream closes, so in serialize mode, where printers
			// share one stream, no doFinal finds it already closed.
			while(it.hasNext()){
				it.next().doFinal();
			}

			it=map.values().iterator();
			try{
				while(it.hasNext())
				{
					// The template's trace stream is not in the map; it is closed through the
					// copies that share it.
					it.next().closeOutputStream();
				}
			}
			catch(IOException e){
				System.err.println("! : Log file can't be closed.");
			}
		}
	}

	public void run()
	{
		closeAll();
		System.out.println("* : Logging complete!!");
	}

	@Override
	public void parse(Node n)
	{		
		NodeList list=n.getChildNodes();
		for(int i=0;i<list.getLength();i++)
		{
			Node o=list.item(i);
			String tag=o.getNodeName();
			if(tag.equals(DamidaXMLContext.OUT_NAMES[1])){
				// A missing attribute reads as an empty string, so gzip is on only for type="zip"
				// and serialize only for serialize="on".
				templatePrinter.gzip=((Element)o).getAttribute("type").equals("zip");
				setSerialize(((Element)o).getAttribute("serialize").equals("on"));
			}
		}
	}

	@Override
	public Node create(Document doc)
	{
		Node n=doc.createElement(DamidaXMLContext.OUT_NAMES[0]);
		((Element)n.appendChild(templatePrinter.create(doc))).setAttribute("serialize",serialize?"on":"off");
		return n;
	}
}

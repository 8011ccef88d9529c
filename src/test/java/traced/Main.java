package traced;

import bralazo.agent.feature.Feature;
import bralazo.agent.xml_log.DamidaXMLLog;
import bralazo.agent.xml_log.DamidaXMLFormat;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The program the tests trace: two classes, two threads. Its arguments ask for the extra steps
 * some tests need: "annotate", "save FILE", "peek LOGFILE", "load DIR".
 */
@Feature({"traced"})
public class Main {
	static List<String> names = new ArrayList<String>();
	private int count;

	@Feature({"a", "b"})
	public int add(int n) {
		count += n;
		return count;
	}

	public void work(String name) {
		names.add(name);
		List<String> copy = new ArrayList<String>(names);
		Object o = name;
		try {
			count = ((Integer) o).intValue();
		} catch (ClassCastException e) {
			count = -1;
		}
		int[] a = new int[copy.size()];
		count += a.length;
	}

	static BigDecimal big(BigInteger b) {
		return null;
	}

	public static void main(String[] args) throws Exception {
		Main m = new Main();
		m.add(2);
		// A static method reads an instance field; both calls return null
		big(BigInteger.valueOf(m.count));
		new HashMap<String, Main>().get("none");
		Thread t = new Thread(new Worker(m), "worker");
		t.start();
		t.join();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("annotate")) DamidaXMLFormat.annotation("note", "here");
			if (args[i].equals("save")) DamidaXMLLog.LOG.save(args[++i]);
			// Reads the log while the program still runs, to see what is on disk before exit
			if (args[i].equals("peek")) {
				File f = new File(args[++i]);
				System.out.println("peek: " + (f.exists() ? new String(Files.readAllBytes(f.toPath())).contains("add") : false));
			}
			// Runs plugin.A from DIR through a loader of its own, and loads traced.Worker a second time
			if (args[i].equals("load")) {
				URL[] dir = {new File(args[++i]).toURI().toURL()};
				((Runnable) new URLClassLoader(dir).loadClass("plugin.A").newInstance()).run();
				URL[] classes = {Main.class.getProtectionDomain().getCodeSource().getLocation()};
				new URLClassLoader(classes, null).loadClass("traced.Worker");
			}
		}
	}
}

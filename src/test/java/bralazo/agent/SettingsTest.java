/*
 * Runs the traced program under the agent with different output, trigger and permission settings,
 * then checks its exit code, printed output and log files. The tests check four things: the zip
 * printer's file names, that serialize mode gives one trace file with one shared stamp counter,
 * that flush points put main's log on disk while the program still runs, and that settings saved
 * during a run read back to the same trace.
 */
package bralazo.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The output and trigger sections, and saving the settings in force.
 */
public class SettingsTest {
	/**
	 * Plain text printer with serialize off, so each thread gets its own log, such as 1_main.log,
	 * which the flush tests peek at.
	 */
	static final String TXT = "<Printer type=\"txt\" serialize=\"off\"/>";

	@Test
	public void zipWritesGzipFiles() throws Exception {
		AgentRun r = new AgentRun().run("bralazo_log",
				AgentRun.settings("<Printer type=\"zip\" serialize=\"off\"/>", "", AgentRun.TRACED));
		assertEquals(r.output, 0, r.exit);
		// The main thread's log name carries its thread number 1 and the zip suffix.
		assertTrue(Arrays.asList(r.logNames()).contains("1_main.log.zip"));
		assertTrue(r.log("1_main.log.zip").startsWith("@thread 1 = \"main\"\n"));
		assertNotNull(r.log("_worker.log.zip"));
	}

	@Test
	public void serializeWritesEveryThreadIntoOneTraceFile() throws Exception {
		AgentRun r = new AgentRun().run("bralazo_log",
				AgentRun.settings("<Printer type=\"txt\" serialize=\"on\"/>", "", AgentRun.TRACED));
		assertEquals(r.output, 0, r.exit);
		assertArrayEquals(new String[] {"trace.log"}, r.logNames());
		String trace = r.log("trace.log");
		// The worker's thread number varies, so a regex matches any digits for it.
		assertTrue(trace, trace.contains("@thread 1 = \"main\"") && trace.matches("(?s).*@thread \\d+ = \"worker\".*"));
		// One stamp counter for both threads: 0, 1, 2, ... each once
		Matcher m = Pattern.compile("(?m)^@\\d+ (\\d+) ").matcher(trace);
		List<Long> stamps = new ArrayList<Long>();
		while (m.find()) stamps.add(Long.parseLong(m.group(1)));
		// The two threads' lines may interleave out of stamp order, so the stamps are sorted
		// before the check.
		Collections.sort(stamps);
		assertTrue(stamps.size() > 5);
		// After sorting, the stamps must be exactly 0, 1, 2 and so on, so a gap or a repeated
		// stamp fails here.
		for (int i = 0; i < stamps.size(); i++) assertEquals(i, stamps.get(i).longValue());
	}

	@Test
	public void flushPointPutsTheLogOnDiskBeforeExit() throws Exception {
		// Main reads this file before it exits and prints "peek: true" only if it exists and
		// already contains "add".
		String peek = "logs" + File.separator + "1_main.log";
		AgentRun r = new AgentRun().run("xml_log",
				AgentRun.settings(TXT, "<Flush name=\"traced.Main.add\"/>", AgentRun.TRACED), "peek", peek);
		assertTrue(r.output, r.output.contains("peek: true"));
		// A call point: the worker's call into java.util flushes main's log too
		r = new AgentRun().run("xml_log",
				AgentRun.settings(TXT, "<Flush name=\"java.util.List.add\"/>", AgentRun.TRACED), "peek", peek);
		assertTrue(r.output, r.output.contains("peek: true"));
		// A handler point: the worker catches a ClassCastException
		r = new AgentRun().run("xml_log", AgentRun.settings(TXT, "<Flush name=\"java.lang.ClassCastException\"/>",
				AgentRun.TRACED + "<Permit log=\"callee\"><InClass name=\"java.lang.ClassCastException\"/></Permit>"), "peek", peek);
		assertTrue(r.output, r.output.contains("peek: true"));
		r = new AgentRun().run("xml_log",
				AgentRun.settings(TXT, "<Flush name=\"traced.Main.other\"/>", AgentRun.TRACED), "peek", peek);
		// traced.Main has no method named other, so no flush fires and main's log has no "add" on
		// disk yet.
		assertTrue(r.output, r.output.contains("peek: false"));
	}

	@Test
	public void savedSettingsReadBackToTheSameTrace() throws Exception {
		String settings = AgentRun.settings("<Printer type=\"zip\" serialize=\"on\"/>",
				"<Flush name=\"traced.Main.add\"/>", AgentRun.TRACED
						+ "<Permit log=\"caller\"><InClass name=\"other.*\"/><InMethod name=\"x\" log=\"cancel\"/></Permit>");
		AgentRun first = new AgentRun().run("xml_log", settings, "save", "saved.xml");
		assertEquals(first.output, 0, first.exit);
		String saved = new String(Files.readAllBytes(new File(first.dir, "saved.xml").toPath()), "UTF-8");
		// The saved form writes attributes in alphabetical order, serialize before type and log
		// before name, whatever order the input used.
		assertTrue(saved, saved.contains("<Output><Printer serialize=\"on\" type=\"zip\"/></Output>"));
		assertTrue(saved, saved.contains("<Trigger><Flush name=\"traced.Main.add\"/></Trigger>"));
		// AgentRun.TRACED appears here as the traced.* and java.util.* permits, followed by the
		// extra caller permit.
		assertTrue(saved, saved.contains("<Permission><Permit log=\"all\"><InClass name=\"traced.*\"/></Permit>"
				+ "<Permit log=\"callee\"><InClass name=\"java.util.*\"/></Permit><Permit log=\"caller\"><InClass name=\"other.*\"/>"
				+ "<InMethod log=\"cancel\" name=\"x\"/></Permit></Permission>"));
		// The saved file is used as the settings for a second run, without the save argument.
		AgentRun again = new AgentRun().run("xml_log", saved);
		assertEquals(again.output, 0, again.exit);
		// Object ids and thread ids differ between runs; the rest is the same
		assertEquals(first.log("trace.log.zip").replaceAll("\\d+", "#"), again.log("trace.log.zip").replaceAll("\\d+", "#"));
	}
}

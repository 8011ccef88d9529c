package bralazo.agent;

import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_ACS_READER;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_ACS_WRITER;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_DEF_CLASS;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_DEF_ID;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_END;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_PRM_CLASS;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_PRM_VAL;
import static bralazo.agent.binary_log.DamidaBinaryFormat.ATT_STAMP;
import static bralazo.agent.binary_log.DamidaBinaryFormat.TAG_FIELD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Each agent traces traced.Main (two classes, two threads) through its built jar.
 */
public class AgentJobsTest {
	static final String SETTINGS = AgentRun.settings("<Printer type=\"txt\" serialize=\"off\"/>", "", AgentRun.TRACED);

	@Test
	public void binaryAgentWritesThreadFilesAndMeta() throws Exception {
		AgentRun r = new AgentRun().run("binary_log", SETTINGS);
		assertEquals(r.output, 0, r.exit);
		String meta = new String(r.bytes("meta.dat"), StandardCharsets.ISO_8859_1);
		// Methods are defined by their long names, so overloads stay apart
		assertTrue(meta, meta.contains("traced.Main.work(java.lang.String)") && meta.contains("traced.Main.big(java.math.BigInteger)"));
		assertNotNull(r.bytes("_worker.dat"));
		byte[] b = r.bytes("1_main.dat");
		// A field record: tag, id, stamp, access, define class, then the define-id attribute
		int fields = 0;
		for (int i = 0; i + 39 < b.length; i++) {
			if (b[i] == TAG_FIELD && b[i + 9] == ATT_STAMP && b[i + 18] == ATT_END && (b[i + 19] == ATT_ACS_READER || b[i + 19] == ATT_ACS_WRITER)
					&& b[i + 20] == ATT_END && b[i + 21] == ATT_DEF_CLASS && b[i + 30] == ATT_END) {
				assertEquals(ATT_DEF_ID, b[i + 31]);
				// The owner of an instance field is named, also where static main reads m.count
				long owner = 0;
				for (int k = 32; k < 40; k++) owner = owner << 8 | (b[i + k] & 0xFF);
				assertNotEquals(0, owner);
				fields++;
			}
			// One parameter type with no value: big(BigInteger) wrote nothing for its argument
			assertFalse(i + 11 < b.length && b[i] == ATT_PRM_CLASS && b[i + 9] == ATT_END && b[i + 10] == ATT_PRM_VAL && b[i + 11] == ATT_END);
		}
		assertTrue(fields > 0);
	}

	@Test
	public void bralazoAgentWritesOneLinePerEvent() throws Exception {
		AgentRun r = new AgentRun().run("bralazo_log", SETTINGS);
		assertEquals(r.output, 0, r.exit);
		// Calls into java.util are logged, but java.util itself is not rewritten
		assertTrue(r.output, r.output.contains("T : traced.Worker") && !r.output.contains("T : java"));
		String main = r.log("1_main.log");
		assertTrue(main, main.matches("(?s)@thread 1 = \"main\"\n@1 0 void traced\\.Main\\(0\\)\\.main\\(java\\.lang\\.String\\[\\]\\)\\{\n"
				+ "@1 1 void traced\\.Main\\((\\d+)\\)\\.<init>\\(\\)\\{\n@1 \\}\n@1 2 int traced\\.Main\\(\\1\\)\\.add\\(int\\)\\{\n.*"));
		String worker = r.log("_worker.log");
		assertTrue(worker, worker.matches("(?s)@thread \\d+ = \"worker\"\n.*"
				+ "@\\d+ \\d+ boolean java\\.util\\.List\\(\\d+\\)\\.add\\(java\\.lang\\.Object\\)\\{\n.*"));
		for (String line : (main + worker).split("\n")) {
			assertTrue(line, line.matches("@thread .*|@\\d+ (\\d+ .*\\{|\\})"));
		}
	}

	static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static int count(Document doc, String xpath) throws Exception {
		return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET)).getLength();
	}

	@Test
	public void xmlAgentWritesNestedElementsWithFeaturesAndAnnotations() throws Exception {
		AgentRun r = new AgentRun().run("xml_log", SETTINGS, "annotate");
		assertEquals(r.output, 0, r.exit);
		Document main = xml(r.log("1_main.log"));
		assertEquals(1, count(main, "/Thread[@id='1' and @name='main']/Method[@name='main']"));
		assertEquals(1, count(main, "/Thread/Method/Constructor[@name='Main']/Init[@class='traced.Main']"));
		assertEquals(1, count(main, "/Thread/Method/Method[@name='add' and @param_val='2' and @features='a,b']"
				+ "/Return[@return_class='int' and @return_val='2']"));
		assertEquals(1, count(main, "/Thread/Method/Annotation[@name='note' and @val='here']"));
		// A null return is of the declared return type; static main names the owner of m.count
		assertEquals(1, count(main, "/Thread/Method/Method[@name='big']/Return[@return_class='java.math.BigDecimal']"));
		assertEquals(1, count(main, "/Thread/Method/Method[@name='get']/Return[@return_class='java.lang.Object' and @return_val='null']"));
		assertEquals(1, count(main, "/Thread/Method/Field[@name='count' and @define_class='traced.Main' and @define_id!='null']"));
		Document worker = xml(r.log("_worker.log"));
		String work = "/Thread/Method[@name='run']/Method[@name='work' and @param_val='worker' and @features='traced']";
		assertEquals(2, count(worker, work + "/Field[@name='names' and @access_type='read']"));
		assertEquals(1, count(worker, work + "/Method[@declare_class='java.util.List' and @name='add']"));
		assertEquals(1, count(worker, work + "/NewExpr[@declare_class='java.util.ArrayList']"));
		assertEquals(0, count(worker, "//Annotation"));
	}

	@Test
	public void classesOfAnotherLoaderAreTraced() throws Exception {
		AgentRun r = new AgentRun();
		// plugin.A calls plugin.C, whose get() returns plugin.D: only the run's own loader sees A and C, and no one D
		ClassPool pool = new ClassPool(true);
		pool.makeClass("plugin.D");
		CtClass c = pool.makeClass("plugin.C");
		c.addMethod(CtNewMethod.make("public static String name() { return \"c\"; }", c));
		c.addMethod(CtNewMethod.make("public static plugin.D get() { return null; }", c));
		CtClass a = pool.makeClass("plugin.A");
		a.addInterface(pool.get("java.lang.Runnable"));
		a.addConstructor(CtNewConstructor.defaultConstructor(a));
		a.addMethod(CtNewMethod.make("public void run() { plugin.C.name(); plugin.C.get(); }", a));
		c.writeFile(r.dir.getPath());
		a.writeFile(r.dir.getPath());
		r.run("bralazo_log", AgentRun.settings("<Printer type=\"txt\" serialize=\"off\"/>", "", AgentRun.TRACED
				+ "<Permit log=\"all\"><InClass name=\"plugin.A\"/></Permit><Permit log=\"callee\"><InClass name=\"plugin.*\"/></Permit>"),
				"load", r.dir.getPath());
		assertEquals(r.output, 0, r.exit);
		String main = r.log("1_main.log");
		// The call whose return type can't be found is left unlogged, and the rest of run() is traced
		assertTrue(main, main.contains(" void plugin.A(") && main.contains(" java.lang.String plugin.C(0).name(){"));
		// traced.Worker, loaded again by the second loader, is rewritten again
		assertEquals(r.output, 3, r.output.split("T : traced.Worker is Transeformed.").length);
	}

	@Test
	public void missingLogFolderLeavesTheProgramRunning() throws Exception {
		for (String agent : new String[] {"binary_log", "bralazo_log"}) {
			AgentRun r = new AgentRun();
			r.start(agent, r.file("settings.xml", SETTINGS).getPath() + ",missing");
			assertEquals(r.output, 0, r.exit);
			assertTrue(r.output, r.output.contains("! : Log file can't be created."));
		}
	}

	@Test
	public void missingSettingsEndTheRunWithTheMessage() throws Exception {
		AgentRun r = new AgentRun().start("bralazo_log", "missing.xml,logs");
		assertNotEquals(0, r.exit);
		assertTrue(r.output, r.output.contains("! : missing.xml file can't be opened."));
		assertTrue(r.output, !r.output.contains("T : traced.Main"));
		r = new AgentRun().start("xml_log", null);
		assertNotEquals(0, r.exit);
		assertTrue(r.output, r.output.contains("! : A setting file path is the indispensable option."));
	}
}

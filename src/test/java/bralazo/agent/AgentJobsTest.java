package bralazo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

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
		assertTrue(meta.contains("traced.Main") && meta.contains("work"));
		assertNotNull(r.bytes("_worker.dat"));
		byte[] b = r.bytes("1_main.dat");
		// A field record: tag, id, stamp, access, define class, then the define-id attribute
		int fields = 0;
		for (int i = 0; i + 31 < b.length; i++) {
			if (b[i] == -29 && b[i + 9] == -64 && b[i + 18] == -42 && (b[i + 19] == -49 || b[i + 19] == -48)
					&& b[i + 20] == -42 && b[i + 21] == -59 && b[i + 30] == -42) {
				assertEquals(-58, b[i + 31]);
				fields++;
			}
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
		Document worker = xml(r.log("_worker.log"));
		String work = "/Thread/Method[@name='run']/Method[@name='work' and @param_val='worker' and @features='traced']";
		assertEquals(2, count(worker, work + "/Field[@name='names' and @access_type='read']"));
		assertEquals(1, count(worker, work + "/Method[@declare_class='java.util.List' and @name='add']"));
		assertEquals(1, count(worker, work + "/NewExpr[@declare_class='java.util.ArrayList']"));
		assertEquals(0, count(worker, "//Annotation"));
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

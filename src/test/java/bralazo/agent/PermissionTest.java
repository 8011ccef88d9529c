package bralazo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bralazo.agent.flexible_log.DamidaFlexiblePermission;
import bralazo.agent.flexible_log.DamidaFlexiblePermit;

import javassist.ClassPool;
import javassist.CtMethod;

import org.junit.Test;

/**
 * The permission section: ranges, class and member patterns, and which permit governs a class.
 */
public class PermissionTest {
	static String permits(String extra) {
		return AgentRun.settings("<Printer type=\"txt\" serialize=\"off\"/>", "", extra);
	}

	@Test
	public void cancelPatternsDropMembers() throws Exception {
		AgentRun r = new AgentRun().run("bralazo_log", permits("<Permit log=\"all\"><InClass name=\"traced.*\"/>"
				+ "<InMethod name=\"add\" log=\"cancel\"/><MethodCall name=\"add\" log=\"cancel\"/></Permit>"
				+ "<Permit log=\"callee\"><InClass name=\"java.util.*\"/></Permit>"));
		String log = r.log("1_main.log") + r.log("_worker.log");
		assertFalse(log, log.contains(".add(int)"));
		assertTrue(log, log.contains(".work(java.lang.String)") && log.contains(".add(java.lang.Object)"));
	}

	@Test
	public void callerTracesBodiesButNotFieldsAndNotTracesNothing() throws Exception {
		AgentRun r = new AgentRun().run("xml_log", permits("<Permit log=\"caller\"><InClass name=\"traced.*\"/></Permit>"));
		String log = r.log("1_main.log");
		assertTrue(log, log.contains("name=\"add\"") && !log.contains("<Field"));
		r = new AgentRun().run("xml_log", permits("<Permit log=\"not\"><InClass name=\"traced.*\"/></Permit>"));
		assertEquals(r.output, 0, r.exit);
		assertFalse(r.output, r.output.contains("T : traced"));
		assertEquals(0, r.logNames().length);
	}

	@Test
	public void theAgentNeverTracesItsOwnClasses() throws Exception {
		AgentRun r = new AgentRun().run("binary_log",
				permits("<Permit log=\"all\"><InClass name=\"bralazo.*\"/><InClass name=\"traced.*\"/></Permit>"), "annotate");
		assertEquals(r.output, 0, r.exit);
		assertTrue(r.output, r.output.contains("T : traced.Main") && r.output.contains("C : bralazo.agent.xml_log.DamidaXMLLog"));
		assertFalse(r.output, r.output.contains("T : bralazo") || r.output.contains("Exception"));
	}

	@Test
	public void patternsMatchWholeNamesOrAtALeadingOrTrailingStar() {
		assertTrue(DamidaFlexiblePermit.match("*", "a.B"));
		assertTrue(DamidaFlexiblePermit.match("*B*", "a.Bc"));
		assertTrue(DamidaFlexiblePermit.match("*.B", "a.B"));
		assertFalse(DamidaFlexiblePermit.match("*.B", "a.Bc"));
		assertTrue(DamidaFlexiblePermit.match("a.*", "a.B"));
		assertFalse(DamidaFlexiblePermit.match("a.*", "b.a.B"));
		assertFalse(DamidaFlexiblePermit.match("a.B", "a.Bc"));
		assertFalse(DamidaFlexiblePermit.match("a*B", "aB"));
	}

	static DamidaFlexiblePermit permit(int range, String cls) {
		DamidaFlexiblePermit p = new DamidaFlexiblePermit();
		p.setTfPermit(range);
		if (cls != null) p.addPtnInClass(cls);
		return p;
	}

	@Test
	public void rangesDecideBodiesAndCalls() {
		int[] ranges = {DamidaFlexiblePermit.ALL, DamidaFlexiblePermit.CALLER, DamidaFlexiblePermit.CALLEE, DamidaFlexiblePermit.NOT};
		boolean[] body = {true, true, false, false};
		boolean[] call = {true, false, true, false};
		for (int i = 0; i < ranges.length; i++) {
			DamidaFlexiblePermit p = permit(ranges[i], "a.*");
			assertEquals(body[i], p.canLgInClass("a.B") == DamidaFlexiblePermit.LOGGING);
			assertEquals(body[i], p.canLgInMethod("m") == DamidaFlexiblePermit.LOGGING);
			assertEquals(call[i], p.canLgMethodCall("m") == DamidaFlexiblePermit.LOGGING);
			assertEquals(DamidaFlexiblePermit.UNMATCH, p.canLgInClass("b.B"));
		}
		// Without class patterns a permit takes every class in, and only "all" rewrites them
		assertEquals(DamidaFlexiblePermit.LOGGING, permit(DamidaFlexiblePermit.ALL, null).canLgInClass("b.B"));
		assertEquals(DamidaFlexiblePermit.CANCEL, permit(DamidaFlexiblePermit.CALLER, null).canLgInClass("b.B"));
		// The first matching member pattern decides
		DamidaFlexiblePermit p = permit(DamidaFlexiblePermit.ALL, "a.*");
		p.addPtnInMethod("get*", true);
		p.addPtnInMethod("*", false);
		assertEquals(DamidaFlexiblePermit.CANCEL, p.canLgInMethod("getX"));
		assertEquals(DamidaFlexiblePermit.LOGGING, p.canLgInMethod("setX"));
	}

	@Test
	public void theFirstPermitThatTakesTheClassInGovernsIt() throws Exception {
		CtMethod add = ClassPool.getDefault().get("traced.Main").getDeclaredMethod("add");
		DamidaFlexiblePermission prm = new DamidaFlexiblePermission();
		assertFalse(prm.canLgInMethod(add));
		prm.addPermit(permit(DamidaFlexiblePermit.ALL, "other.*"));
		assertFalse(prm.canLgInMethod(add));
		prm.addPermit(permit(DamidaFlexiblePermit.CALLEE, "traced.*"));
		prm.addPermit(permit(DamidaFlexiblePermit.ALL, "traced.Main"));
		assertFalse(prm.canLgInClass("traced.Main"));
		assertFalse(prm.canLgInMethod(add));
		prm = new DamidaFlexiblePermission();
		prm.addPermit(permit(DamidaFlexiblePermit.ALL, "traced.Main"));
		assertTrue(prm.canLgInClass("traced.Main"));
		assertTrue(prm.canLgInMethod(add));
		// Nested classes are named with '.', as the transformer names them
		prm.addPermit(permit(DamidaFlexiblePermit.ALL, "java.util.Map.Entry"));
		assertTrue(prm.canLgInMethod(ClassPool.getDefault().get("java.util.Map$Entry").getDeclaredMethod("getKey")));
	}
}

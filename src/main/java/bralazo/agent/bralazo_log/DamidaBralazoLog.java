/*
 * Java agent entry point that wires the shared log, permission rules, printer-backed output stream
 * and snippet format together. It also registers the class transformer with the JVM.
 */
package bralazo.agent.bralazo_log;

import bralazo.agent.flexible_log.DamidaFlexibleLog;
import bralazo.agent.flexible_log.DamidaFlexibleOutputStream;
import bralazo.agent.flexible_log.DamidaFlexibleTrigger;
import bralazo.agent.logging_tf.DamidaLoggingTranseformer;

import java.lang.instrument.Instrumentation;

public class  DamidaBralazoLog extends DamidaFlexibleLog<String>{
	/**
	 * Null until premain runs, while injected snippets call LOG.addLg, so premain must run before
	 * any instrumented code.
	 */
	public static DamidaBralazoLog LOG;
	public static DamidaBralazoPermission PER = new DamidaBralazoPermission();
	public static DamidaFlexibleOutputStream<String> OUT = new DamidaFlexibleOutputStream<String>(new DamidaBralazoPrinter(false));
	public static DamidaBralazoFormat FMT = new DamidaBralazoFormat();
	
	public static DamidaBralazoPrinter getMap() {
		// The cast holds because OUT is built with a DamidaBralazoPrinter.
		return (DamidaBralazoPrinter) OUT.getPrinter();
	}
	
	public static void premain(String agentArgs, Instrumentation inst) {
		LOG = new DamidaBralazoLog(OUT, new DamidaFlexibleTrigger<String>(OUT), FMT, PER);
		// agentArgs is passed unchanged to the transformer.
		inst.addTransformer(new DamidaLoggingTranseformer<String>(agentArgs,LOG));
	}
	
	public DamidaBralazoLog(DamidaFlexibleOutputStream<String> out, DamidaFlexibleTrigger<String> trg, DamidaBralazoFormat fmt,
			DamidaBralazoPermission prm) {
		super(out, trg, fmt, prm);
	}
	
}

package bralazo.agent.xml_log;

import bralazo.agent.flexible_log.DamidaFlexibleLog;
import bralazo.agent.flexible_log.DamidaFlexibleOutputStream;
import bralazo.agent.flexible_log.DamidaFlexiblePermission;
import bralazo.agent.flexible_log.DamidaFlexibleTrigger;
import bralazo.agent.logging_tf.DamidaLoggingTranseformer;

import java.lang.instrument.Instrumentation;

/**
 * Java agent entry for XML logs, where every log record is an XML element.
 */
public class DamidaXMLLog extends DamidaFlexibleLog<String>
{
	public static DamidaXMLLog LOG;
	public static DamidaFlexiblePermission PER=new DamidaFlexiblePermission();
	public static DamidaFlexibleOutputStream<String> OUT=
		new DamidaFlexibleOutputStream<String>(new DamidaXMLPrinter(false));
	public static DamidaXMLFormat FMT=new DamidaXMLFormat();

	public DamidaXMLLog(DamidaFlexibleOutputStream<String> out,
                 DamidaFlexibleTrigger<String> trg,
                 DamidaXMLFormat fmt,
                 DamidaFlexiblePermission prm)
	{
		super(out,trg,fmt,prm);
	}

	public static void premain(String agentArgs,Instrumentation inst)
	{
		LOG=new DamidaXMLLog(OUT,new DamidaFlexibleTrigger<String>(OUT),FMT,PER);
		inst.addTransformer(new DamidaLoggingTranseformer<String>(agentArgs,LOG));
	}
}

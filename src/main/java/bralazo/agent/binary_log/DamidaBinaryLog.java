/*
 * Starts a Java agent that logs byte arrays. It joins four parts into one log: an output stream
 * with an uncompressed binary printer, a trigger over that same stream, a binary format and a
 * binary permission. A class transformer then receives that log together with the agent arguments.
 */
package bralazo.agent.binary_log;

import bralazo.agent.flexible_log.DamidaFlexibleLog;
import bralazo.agent.flexible_log.DamidaFlexibleOutputStream;
import bralazo.agent.flexible_log.DamidaFlexibleTrigger;
import bralazo.agent.logging_tf.DamidaLoggingTranseformer;

import java.lang.instrument.Instrumentation;

public class DamidaBinaryLog extends DamidaFlexibleLog<byte[]>
{
    public static DamidaBinaryLog LOG;
	public static DamidaBinaryPermission PER;

	public static DamidaFlexibleOutputStream<byte[]> OUT=
		new DamidaFlexibleOutputStream<byte[]>(new DamidaBinaryPrinter(false));
	public static DamidaBinaryFormat FMT=new DamidaBinaryFormat();

	public DamidaBinaryLog(DamidaFlexibleOutputStream<byte[]> out,
                    DamidaFlexibleTrigger<byte[]> trg,
                    DamidaBinaryFormat fmt,
                    DamidaBinaryPermission prm)
	{
		super(out,trg,fmt,prm);
	}

	/**
	 * Runs before the application's main method, and LOG and PER stay null until it does.
	 */
	public static void premain(String agentArgs, Instrumentation inst)
	{
        LOG=new DamidaBinaryLog(
            OUT,
            new DamidaFlexibleTrigger<byte[]>(OUT),
            FMT,
			PER=new DamidaBinaryPermission());

		inst.addTransformer(new DamidaLoggingTranseformer<byte[]>(agentArgs,LOG));
	}
}

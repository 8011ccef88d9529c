package bralazo.agent.xml_log;

import bralazo.agent.flexible_log.DamidaFlexiblePrinter;
import bralazo.agent.flexible_log.DamidaFlexibleTextPrinter;

/**
 * Text printer whose file holds one Thread element: opened by the first write, closed by the last.
 */
public class DamidaXMLPrinter extends DamidaFlexibleTextPrinter
{
	public DamidaXMLPrinter(boolean gzip)
	{
		super(gzip);
	}

	@Override
	public DamidaFlexiblePrinter<String> clone()
	{
		return new DamidaXMLPrinter(gzip);
	}

	@Override
	public void doFirst()
	{
		DamidaXMLFormat.preThread(this,getLogThread().getId(),getLogThread().getName());
	}

	@Override
	public void doFinal()
	{
		DamidaXMLFormat.aftThread(this);
	}
}

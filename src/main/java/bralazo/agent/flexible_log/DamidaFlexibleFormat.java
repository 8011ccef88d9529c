package bralazo.agent.flexible_log;

import bralazo.agent.logging_tf.DamidaFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base of the formats. The format section holds no settings of its own.
 */
public abstract class DamidaFlexibleFormat extends DamidaFormat implements DamidaXMLParser
{
	@Override
	public void parse(Node n) {}

	@Override
	public Node create(Document doc)
	{
		return doc.createElement(DamidaXMLContext.FMT_NAMES[0]);
	}
}

package bralazo.agent.flexible_log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A part of the settings that reads itself from, and writes itself to, an XML element.
 */
public interface DamidaXMLParser
{
	public void parse(Node n);

	public Node create(Document doc);
}

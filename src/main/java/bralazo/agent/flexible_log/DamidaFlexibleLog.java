/*
 * Configures a log from an XML setting file and can write its configuration back out. setting
 * parses the file and passes each top-level DamidaSetting element to parse. parse hands every
 * child to the output stream, trigger, format or permission whose tag name it matches. create
 * builds the reverse tree from the same four parts, and save writes it to a file. The constructor
 * first adds a permit that keeps the agent's own classes out of transformation.
 */
package bralazo.agent.flexible_log;

import bralazo.agent.logging_tf.DamidaLog;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DamidaFlexibleLog<T> extends DamidaLog<T> implements DamidaXMLParser
{
	public DamidaFlexibleLog(DamidaFlexibleOutputStream<T> out,
                      DamidaFlexibleTrigger<T> trg,
                      DamidaFlexibleFormat fmt,
                      DamidaFlexiblePermission prm)
	{
		super(out,trg,fmt,prm);
		// Keep the logger's own classes out of the transformation
		DamidaFlexiblePermit p=new DamidaFlexiblePermit();
		p.setTfPermit(DamidaFlexiblePermit.NOT);
		// Each pattern is the runtime class name plus *, so the subclass in use, such as
		// DamidaBinaryPermission, is named rather than the declared type.
		p.addPtnInClass(out.getClass().getName()+"*");
		p.addPtnInClass(trg.getClass().getName()+"*");
		p.addPtnInClass(fmt.getClass().getName()+"*");
		p.addPtnInClass(prm.getClass().getName()+"*");
		// and every other class of the agent: printers, formats and logs of all three agents
		p.addPtnInClass("bralazo.agent.*");
		prm.addPermit(p);
	}

	@Override
	public void setting(String setting_file)
	{
		// The agent can't run without settings, so a missing path ends the JVM with status -1.
		if(setting_file==null)
		{
			System.err.println
				("! : A setting file path is the indispensable option.");
			System.exit(-1);
		}

		try{
			DocumentBuilderFactory dbfactory=
				DocumentBuilderFactory.newInstance();
			// External general and parameter entities are left unresolved while the file is
			// parsed. A parser that doesn't support these features throws here, and that also ends
			// the JVM.
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			DocumentBuilder builder=dbfactory.newDocumentBuilder();
			Document doc=builder.parse(new File(setting_file));

			NodeList list=doc.getChildNodes();
			for(int i=0;i<list.getLength();i++){
				// A document holds a single element, its root, so settings apply only when the
				// root is named DamidaSetting; otherwise nothing is configured and the method
				// still returns.
				if(list.item(i).getNodeName().equals("DamidaSetting")){
					parse(list.item(i));
				}
			}
			// Returning here skips the System.exit that runs after every caught error.
			return;
		}
		catch(IOException e1){
			System.err.println
				("! : "+setting_file+" file can't be opened.");
		}
		catch(javax.xml.parsers.ParserConfigurationException e2){
			System.err.println
				("! : "+setting_file+" file isn't valid.");
		}
		catch(org.xml.sax.SAXException e3){
			System.err.println
				("! : "+setting_file+" file isn't valid.");
		}
		System.exit(-1);
	}

	public void save(String setting_file)
	{
		// Unlike setting, a null path or a failed save leaves the JVM running.
		if(setting_file==null){
			return;
		}

		try{
			DocumentBuilderFactory dbfactory=
				DocumentBuilderFactory.newInstance();
			DocumentBuilder builder=dbfactory.newDocumentBuilder();
			Document doc=builder.newDocument();
			doc.appendChild(create(doc));

			TransformerFactory tfactory=
				TransformerFactory.newInstance();
			Transformer transformer=tfactory.newTransformer();
			File outfile=new File(setting_file);
			transformer.transform(new DOMSource(doc),new StreamResult(outfile));
		}
		catch(ParserConfigurationException e1){
			System.err.println
				("! : Setting can't saved on "+setting_file);
		}
		catch(TransformerConfigurationException e2){
			System.err.println
				("! : Setting can't saved on "+setting_file);
		}
		catch(TransformerException e3){
			System.err.println
				("! : Setting can't saved on "+setting_file);
		}
	}


	@Override
	public void parse(Node n)
	{		
		NodeList list=n.getChildNodes();
		for(int i=0;i<list.getLength();i++)
		{
			Node o=list.item(i);
			String tag=o.getNodeName();
			// Tags are matched against the first entry of each name array; text nodes between
			// elements and unknown tags fall through every branch and are ignored.
			if(tag.equals(DamidaXMLContext.OUT_NAMES[0])){
				((DamidaXMLParser)out).parse(o);
			}
			else if(tag.equals(DamidaXMLContext.TRG_NAMES[0])){
				((DamidaXMLParser)trg).parse(o);
			}
			else if(tag.equals(DamidaXMLContext.FMT_NAMES[0])){
				((DamidaXMLParser)fmt).parse(o);
			}
			else if(tag.equals(DamidaXMLContext.PMS_NAMES[0])){
				((DamidaXMLParser)prm).parse(o);
			}
		}
	}

	@Override
	public Node create(Document doc)
	{
		Element n=doc.createElement("DamidaSetting");
		n.appendChild(((DamidaXMLParser)out).create(doc));
		n.appendChild(((DamidaXMLParser)trg).create(doc));
		n.appendChild(((DamidaXMLParser)fmt).create(doc));
		n.appendChild(((DamidaXMLParser)prm).create(doc));
		return n;
	}
}

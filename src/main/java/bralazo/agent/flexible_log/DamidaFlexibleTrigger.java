package bralazo.agent.flexible_log;

import bralazo.agent.logging_tf.DamidaTrigger;

import java.util.ArrayList;
import java.util.LinkedList;

import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.expr.Cast;
import javassist.expr.ConstructorCall;
import javassist.expr.FieldAccess;
import javassist.expr.Handler;
import javassist.expr.Instanceof;
import javassist.expr.MethodCall;
import javassist.expr.NewArray;
import javassist.expr.NewExpr;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Flushes every printer of its output stream after the points that its Flush patterns name:
 * package.Class.member for bodies, calls and field accesses, the class name alone for cast,
 * instanceof, handler, new array and new expr.
 */
public class DamidaFlexibleTrigger<T> extends DamidaTrigger implements DamidaXMLParser
{
	// Inserted code is compiled into the traced classes, so it reaches the stream by its index here.
	protected static ArrayList<DamidaFlexibleOutputStream<?>> OUTS=new ArrayList<DamidaFlexibleOutputStream<?>>();
	protected int index;
	protected LinkedList<String> ptnFlush=new LinkedList<String>();

	public DamidaFlexibleTrigger(DamidaFlexibleOutputStream<T> out)
	{
		synchronized(OUTS){
			index=OUTS.size();
			OUTS.add(out);
		}
	}

	public static void flushAll(int index)
	{
		OUTS.get(index).flushAll();
	}

	// Nested classes are named with '.', as in the permission section.
	protected boolean isFlush(String class_name,String member)
	{
		String name=class_name.replace('$','.')+(member==null?"":"."+member);
		for(String ptn:ptnFlush){
			if(DamidaFlexiblePermit.match(ptn,name)) return true;
		}
		return false;
	}

	// A finally block has no exception type, and a type that can't be found is no flush point.
	protected boolean isFlush(DamidaFlexiblePermission.TypeOf type)
	{
		String name=DamidaFlexiblePermission.typeName(type);
		return name!=null&&isFlush(name,null);
	}

	@Override
	public boolean getTrgConstructorInsert(CtConstructor c)
	{
		return isFlush(c.getDeclaringClass().getName(),c.getName());
	}

	@Override
	public boolean getTrgMethodInsert(CtMethod c)
	{
		return isFlush(c.getDeclaringClass().getName(),c.getName());
	}

	@Override
	public boolean getTrgConstructorCall(ConstructorCall c)
	{
		return isFlush(c.getClassName(),c.getMethodName());
	}

	@Override
	public boolean getTrgMethodCall(MethodCall c)
	{
		return isFlush(c.getClassName(),c.getMethodName());
	}

	@Override
	public boolean getTrgFieldAccess(FieldAccess c)
	{
		return isFlush(c.getClassName(),c.getFieldName());
	}

	@Override
	public boolean getTrgCast(Cast c)
	{
		return isFlush(c::getType);
	}

	@Override
	public boolean getTrgInstanceof(Instanceof c)
	{
		return isFlush(c::getType);
	}

	@Override
	public boolean getTrgHandler(Handler c)
	{
		return isFlush(c::getType);
	}

	@Override
	public boolean getTrgNewArray(NewArray c)
	{
		return isFlush(c::getComponentType);
	}

	@Override
	public boolean getTrgNewExpr(NewExpr c)
	{
		return isFlush(c.getClassName(),null);
	}

	@Override
	public String[] getTriggerInsertCode(boolean trg)
	{
		return getTriggerCode(trg);
	}

	@Override
	public String[] getTriggerCode(boolean trg)
	{
		if(!trg) return null;
		return new String[]{"",DamidaFlexibleTrigger.class.getName()+".flushAll("+index+");"};
	}

	@Override
	public void parse(Node n)
	{
		NodeList list=n.getChildNodes();
		for(int i=0;i<list.getLength();i++)
		{
			Node o=list.item(i);
			if(o.getNodeName().equals(DamidaXMLContext.TRG_NAMES[1])){
				ptnFlush.add(((Element)o).getAttribute("name"));
			}
		}
	}

	@Override
	public Node create(Document doc)
	{
		Element n=doc.createElement(DamidaXMLContext.TRG_NAMES[0]);
		for(String ptn:ptnFlush){
			Element e=doc.createElement(DamidaXMLContext.TRG_NAMES[1]);
			e.setAttribute("name",ptn);
			n.appendChild(e);
		}
		return n;
	}
}

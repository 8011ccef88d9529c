package bralazo.agent.flexible_log;

import bralazo.agent.logging_tf.DamidaPermission;

import java.util.LinkedList;
import java.util.function.ToIntBiFunction;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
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
 * Holds the permits in order. The first permit whose class patterns take a class in (any answer
 * but UNMATCH) governs it, and every point is asked of the permit that governs the class the
 * point concerns. No governing permit means nothing is logged.
 */
public class DamidaFlexiblePermission extends DamidaPermission implements DamidaXMLParser
{
	protected LinkedList<DamidaFlexiblePermit> permits=new LinkedList<DamidaFlexiblePermit>();

	public void addPermit(DamidaFlexiblePermit p)
	{
		permits.add(p);
	}

	// The type of a cast, instanceof, handler or new array
	protected interface TypeOf
	{
		CtClass get() throws NotFoundException;
	}

	// Asks check(permit,name) of the permit that governs the class; nested classes are named with
	// '.', as the transformer names them.
	protected boolean can(String class_name,ToIntBiFunction<DamidaFlexiblePermit,String> check,String name)
	{
		String cls=class_name.replace('$','.');
		for(DamidaFlexiblePermit p:permits){
			if(p.canLgInClass(cls)!=DamidaFlexiblePermit.UNMATCH){
				return check.applyAsInt(p,name)==DamidaFlexiblePermit.LOGGING;
			}
		}
		return false;
	}

	// The type's name, nested classes with '.'; null for a finally block, which has no exception
	// type, and for a type that can't be found.
	protected static String typeName(TypeOf type)
	{
		try{
			CtClass t=type.get();
			return (t==null)?null:t.getName().replace('$','.');
		}
		catch(NotFoundException e){
			return null;
		}
	}

	// The class kinds are governed by, and match, the type's own name.
	protected boolean can(TypeOf type,ToIntBiFunction<DamidaFlexiblePermit,String> check)
	{
		String name=typeName(type);
		return name!=null&&can(name,check,name);
	}

	@Override
	public boolean canLgInClass(String class_name)
	{
		return can(class_name,DamidaFlexiblePermit::canLgInClass,class_name.replace('$','.'));
	}

	@Override
	public boolean canLgInConstructor(CtConstructor c)
	{
		return can(c.getDeclaringClass().getName(),DamidaFlexiblePermit::canLgInConstructor,c.getName());
	}

	@Override
	public boolean canLgInMethod(CtMethod c)
	{
		return can(c.getDeclaringClass().getName(),DamidaFlexiblePermit::canLgInMethod,c.getName());
	}

	@Override
	public boolean canLgConstructorCall(ConstructorCall c)
	{
		return can(c.getClassName(),DamidaFlexiblePermit::canLgConstructorCall,c.getMethodName());
	}

	@Override
	public boolean canLgMethodCall(MethodCall c)
	{
		return can(c.getClassName(),DamidaFlexiblePermit::canLgMethodCall,c.getMethodName());
	}

	@Override
	public boolean canLgFieldAccess(FieldAccess c)
	{
		if(c.isReader()){
			return can(c.getClassName(),DamidaFlexiblePermit::canLgFieldReader,c.getFieldName());
		}
		return can(c.getClassName(),DamidaFlexiblePermit::canLgFieldWriter,c.getFieldName());
	}

	@Override
	public boolean canLgCast(Cast c)
	{
		return can(c::getType,DamidaFlexiblePermit::canLgCast);
	}

	@Override
	public boolean canLgInstanceof(Instanceof c)
	{
		return can(c::getType,DamidaFlexiblePermit::canLgInstanceof);
	}

	@Override
	public boolean canLgHandler(Handler c)
	{
		return can(c::getType,DamidaFlexiblePermit::canLgHandler);
	}

	@Override
	public boolean canLgNewArray(NewArray c)
	{
		return can(c::getComponentType,DamidaFlexiblePermit::canLgNewArray);
	}

	@Override
	public boolean canLgNewExpr(NewExpr c)
	{
		return can(c.getClassName(),DamidaFlexiblePermit::canLgNewExpr,c.getClassName().replace('$','.'));
	}

	@Override
	public void parse(Node n)
	{
		// One permit a Permit element, in file order
		NodeList list=n.getChildNodes();
		for(int i=0;i<list.getLength();i++)
		{
			Node o=list.item(i);
			if(o.getNodeName().equals(DamidaXMLContext.PMS_NAMES[1])){
				DamidaFlexiblePermit p=new DamidaFlexiblePermit();
				p.parse(o);
				addPermit(p);
			}
		}
	}

	@Override
	public Node create(Document doc)
	{
		Element n=doc.createElement(DamidaXMLContext.PMS_NAMES[0]);
		// The first permit is the agent's own, which DamidaFlexibleLog adds again on reading.
		for(int i=1;i<permits.size();i++){
			n.appendChild(permits.get(i).create(doc));
		}
		return n;
	}
}

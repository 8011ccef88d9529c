package bralazo.agent.logging_tf;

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

/**
 * Decides which classes are transformed and which points in them are logged.
 */
public abstract class DamidaPermission {
	public abstract boolean canLgInClass(String class_name);
	public abstract boolean canLgInConstructor(CtConstructor c);
	public abstract boolean canLgInMethod(CtMethod c);
	public abstract boolean canLgConstructorCall(ConstructorCall c);
	public abstract boolean canLgMethodCall(MethodCall c);
	public abstract boolean canLgFieldAccess(FieldAccess c);
	public abstract boolean canLgCast(Cast c);
	public abstract boolean canLgInstanceof(Instanceof c);
	public abstract boolean canLgHandler(Handler c);
	public abstract boolean canLgNewArray(NewArray c);
	public abstract boolean canLgNewExpr(NewExpr c);
}

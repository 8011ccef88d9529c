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
 * Produces the Javassist source inserted at each point; null means nothing is inserted there.
 * Constructors take three blocks (before the super call, after it, on return), methods two.
 */
public abstract class DamidaFormat {
	public abstract String[] getLgConstructorInsertCode(CtConstructor c);
	public abstract String[] getLgMethodInsertCode(CtMethod c);
	public abstract String getLgConstructorCallCode(ConstructorCall c);
	public abstract String getLgMethodCallCode(MethodCall c);
	public abstract String getLgFieldAccessCode(FieldAccess c);
	public abstract String getLgCastCode(Cast c);
	public abstract String getLgInstanceofCode(Instanceof c);
	public abstract String getLgHandlerCode(Handler c);
	public abstract String getLgNewArrayCode(NewArray c);
	public abstract String getLgNewExprCode(NewExpr c);
}

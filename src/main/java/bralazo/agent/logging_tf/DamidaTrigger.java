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
 * Code run around the logging code. getTrg... tells whether a point is a trigger point, and
 * getTriggerInsertCode / getTriggerCode turn that answer into the code put before and after it
 * ({before, after}), or null where there is none.
 */
public abstract class DamidaTrigger {
	public abstract boolean getTrgConstructorInsert(CtConstructor c);
	public abstract boolean getTrgMethodInsert(CtMethod c);
	public abstract boolean getTrgConstructorCall(ConstructorCall c);
	public abstract boolean getTrgMethodCall(MethodCall c);
	public abstract boolean getTrgFieldAccess(FieldAccess c);
	public abstract boolean getTrgCast(Cast c);
	public abstract boolean getTrgInstanceof(Instanceof c);
	public abstract boolean getTrgHandler(Handler c);
	public abstract boolean getTrgNewArray(NewArray c);
	public abstract boolean getTrgNewExpr(NewExpr c);

	// For constructor and method bodies: the after part runs when the body returns.
	public abstract String[] getTriggerInsertCode(boolean trg);

	// For expressions: the after part runs after the expression.
	public abstract String[] getTriggerCode(boolean trg);
}

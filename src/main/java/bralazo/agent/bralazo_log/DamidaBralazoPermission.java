/*
 * Makes canLgNewExpr always true, while canLgNewExprOfSuper keeps the inherited answer for the
 * format's own check on new expressions.
 */
package bralazo.agent.bralazo_log;

import bralazo.agent.flexible_log.DamidaFlexiblePermission;

import javassist.expr.NewExpr;

public class DamidaBralazoPermission extends DamidaFlexiblePermission{
	@Override
	public boolean canLgNewExpr(NewExpr c) {
		return true;
	}
	public boolean canLgNewExprOfSuper(NewExpr c) {
		return super.canLgNewExpr(c);
	}
}

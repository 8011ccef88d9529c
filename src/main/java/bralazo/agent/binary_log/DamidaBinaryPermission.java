/*
 * Permission policy for the binary log that refuses logging of casts and instanceof checks and
 * inherits every other decision.
 */
package bralazo.agent.binary_log;

import bralazo.agent.flexible_log.DamidaFlexiblePermission;

import javassist.expr.Cast;
import javassist.expr.Instanceof;

public class DamidaBinaryPermission extends DamidaFlexiblePermission
{
	@Override
	public boolean canLgCast(Cast c){
		return false;
	}

	@Override
	public boolean canLgInstanceof(Instanceof c){
		return false;
	}
}

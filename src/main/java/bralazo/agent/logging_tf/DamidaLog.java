/*
 * Builds the Javassist source snippets that get spliced into loaded classes, and answers which
 * classes, members and expressions receive them. Each yes/no question is passed to the permission
 * object. Each code request joins what the format object writes with the trigger object's code
 * placed around it, all wrapped in braces. Log entries, timestamps, flushing and closing go to the
 * output stream.
 */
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

public abstract class DamidaLog<T> {
	protected DamidaOutputStream<T> out;
	protected DamidaTrigger trg;
	protected DamidaFormat fmt;
	protected DamidaPermission prm;

	public abstract void setting(String setting_file);

	/**
	 * This constructor leaves all four collaborators null, so a subclass must assign them before
	 * init or any other call.
	 */
	public DamidaLog() {};
	
	public DamidaLog(DamidaOutputStream<T> out,DamidaTrigger trg,DamidaFormat fmt,DamidaPermission prm) {
		this.out = out;
		this.trg = trg;
		this.fmt = fmt;
		this.prm = prm;
	}
	
	/**
	 * The output stream gets the log directory before the subclass's setting reads the setting
	 * file; either argument may be null.
	 */
	public void init(String setting_file,String log_dir) {
		out.setLogDir(log_dir);
		setting(setting_file);
	};
	
	public long getTimeStamp() {
		return out.getTimeStamp();
	}
	
	public void addLg(T log) {
		out.addLg(log);
	}

	public void flushAll() { out.flushAll(); }
	public void closeAll() { out.closeAll(); }

	public boolean isLgInClass(String class_name) {
		return prm.canLgInClass(class_name);
	}
	
	public boolean isLgInConstructor(CtConstructor c) {
		return prm.canLgInConstructor(c);
	}
	
	public boolean isLgInMethod(CtMethod c) {
		return prm.canLgInMethod(c);
	}
	
	public boolean isLgConstructorCall(ConstructorCall c) {
		return prm.canLgConstructorCall(c);
	}
	
	public boolean isLgMethodCall(MethodCall c) {
		return prm.canLgMethodCall(c);
	}
	
	public boolean isLgFieldAccess(FieldAccess c) {
		return prm.canLgFieldAccess(c);
	}
	
	public boolean isLgCast(Cast c) {
		return prm.canLgCast(c);
	}
	
	public boolean isLgInstanceof(Instanceof c) {
		return prm.canLgInstanceof(c);
	}
	
	public boolean isLgHandler(Handler c) {
		return prm.canLgHandler(c);
	}
	
	public boolean isLgNewArray(NewArray c) {
		return prm.canLgNewArray(c);
	}
	
	public boolean isLgNewExpr(NewExpr c) {
		return prm.canLgNewExpr(c);
	}
	
	// Wraps each code block in braces; the trigger's before-code goes into the first block, its after-code into the last.
	protected String[] insertTrgCodes(String[] codes,String[] trgCodes) {
		if (codes == null) return null;
		if (trgCodes == null) {
			trgCodes = new String[2];
			trgCodes[0] = "";trgCodes[1] = "";
		}
		// With trigger parts "A;" and "B;", a method's two blocks become "{A;c0}" and "{c1B;}",
		// and a constructor's middle block becomes "{c1}". A single block, where n is 0, is
		// wrapped twice, giving "{{A;c0}B;}". The format object's array is changed in place and
		// returned.
		int n = codes.length-1;
		codes[0] = "{" + trgCodes[0] + codes[0] + "}"; if (n>1) codes[1] = "{" + codes[1] + "}";
		codes[n] = "{" + codes[n] + trgCodes[1] + "}";
		return codes;
	}
	
	/**
	 * The three blocks go before the constructor, before its body and after it. The trigger parts
	 * come from getTriggerInsertCode, not from getTriggerCode as they do for expressions.
	 */
	public String[] getLgConstructorInsertCode(CtConstructor c) {
		return insertTrgCodes(fmt.getLgConstructorInsertCode(c),
				trg.getTriggerInsertCode(trg.getTrgConstructorInsert(c)));
	}
	
	public String[] getLgMethodInsertCode(CtMethod c) {
		return insertTrgCodes(fmt.getLgMethodInsertCode(c),
				trg.getTriggerInsertCode(trg.getTrgMethodInsert(c)));
	}

	// Surrounds the replacement code with the trigger code; without format code the original expression is kept.
	protected String insertTrgCodes(String code,String[] trgCodes) {
		// Null makes the editor leave the expression alone; that happens only when neither the
		// format nor the trigger adds anything.
		if (code == null && trgCodes == null) return null;
		String tmp;
		// The proceed default runs the original expression with its own arguments and keeps its
		// result, so trigger "A;","B;" with no format code gives "{A;$_=$proceed($$);B;}".
		if (code != null) tmp=code; else tmp="$_=$proceed($$);";
		if (trgCodes == null) return "{" + tmp + "}";
		return "{" + trgCodes[0] + tmp + trgCodes[1] + "}";
	}

	public String getLgConstructorCallCode(ConstructorCall c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgConstructorCall(c));
		return insertTrgCodes(fmt.getLgConstructorCallCode(c),trgCodes);
	}
	
	public String getLgMethodCallCode(MethodCall c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgMethodCall(c));
		return insertTrgCodes(fmt.getLgMethodCallCode(c),trgCodes);
	}
	
	public String getLgFieldAccessCode(FieldAccess c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgFieldAccess(c));
		return insertTrgCodes(fmt.getLgFieldAccessCode(c),trgCodes);
	}

	public String getLgCastCode(Cast c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgCast(c));
		return insertTrgCodes(fmt.getLgCastCode(c),trgCodes);
	}
	
	public String getLgInstanceofCode(Instanceof c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgInstanceof(c));
		return insertTrgCodes(fmt.getLgInstanceofCode(c),trgCodes);
	}
	
	public String getLgHandlerCode(Handler c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgHandler(c));
		// Handler code is put before the handler, so there is no expression to proceed with.
		String code = fmt.getLgHandlerCode(c);
		// An empty string avoids the proceed default, so trigger "A;","B;" gives "{A;B;}"; when
		// both are null the result stays null.
		return insertTrgCodes(code == null && trgCodes != null ? "" : code,trgCodes);
	}
	
	public String getLgNewArrayCode(NewArray c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgNewArray(c));
		return insertTrgCodes(fmt.getLgNewArrayCode(c),trgCodes);
	}

	public String getLgNewExprCode(NewExpr c) {
		String[] trgCodes = trg.getTriggerCode(trg.getTrgNewExpr(c));
		return insertTrgCodes(fmt.getLgNewExprCode(c),trgCodes);
	}
}

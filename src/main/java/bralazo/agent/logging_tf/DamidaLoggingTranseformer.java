/*
 * Connects a DamidaLog to the class transformer: every choice of class, constructor, method or
 * expression to change is asked of the log, and all code comes from it. The constructor
 * initialises the log at once, so it is ready before any class is transformed. Bodies get inserted
 * code, while the inner editor replaces single expressions.
 */
package bralazo.agent.logging_tf;

import bralazo.agent.tranceformer.DamidaTranseformer;

import javassist.CannotCompileException;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.expr.Cast;
import javassist.expr.ConstructorCall;
import javassist.expr.Expr;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.Handler;
import javassist.expr.Instanceof;
import javassist.expr.MethodCall;
import javassist.expr.NewArray;
import javassist.expr.NewExpr;

public class DamidaLoggingTranseformer<T> extends DamidaTranseformer {
	
	private DamidaLog<T> log;
	
	public DamidaLoggingTranseformer(String argv,DamidaLog<T> log) {
		String setting_file=null,log_dir=null;
		
		// "app.conf,logs" gives setting file "app.conf" and log directory "logs". A single part
		// leaves the directory null, and any parts past the second are ignored.
		if (argv!=null) {
			String[] ss = argv.split(",");
			if (ss.length>=1) setting_file = ss[0];
			if (ss.length>=2) log_dir = ss[1];
		}

		this.log = log;
		this.log.init(setting_file, log_dir);
	}
	
	protected boolean isTfClass(String class_name) {
		return log.isLgInClass(class_name);
	}

	
	protected boolean isTfConstructor(CtConstructor c) {
		return log.isLgInConstructor(c);
	}
	
	protected boolean isTfMethod(CtMethod c) {
		return log.isLgInMethod(c);
	}

	
	/**
	 * Null means nothing is inserted; the expression editor still runs, since the base class calls
	 * it separately.
	 */
	protected String[] getConstructorInsertCode(CtConstructor c) {
		if (log.isLgInConstructor(c)) return log.getLgConstructorInsertCode(c); else return null;
	}
	
	protected String[] getMethodInsertCode(CtMethod c) {
		if (log.isLgInMethod(c)) return log.getLgMethodInsertCode(c); else return null;
	}

	
	protected ExprEditor getExprEditor() { return new LoggingExprEditor(); }
	
	class LoggingExprEditor extends ExprEditor {
		
		public LoggingExprEditor() {};
		
		/**
		 * A null code leaves the expression as compiled.
		 */
		private void replace(Expr c,String code) throws CannotCompileException {
			if (code!=null) c.replace(code);
		}
		
		public void edit(ConstructorCall c) throws CannotCompileException { if (log.isLgConstructorCall(c)) replace(c,log.getLgConstructorCallCode(c)); }
		public void edit(MethodCall c) throws CannotCompileException { if (log.isLgMethodCall(c)) replace(c,log.getLgMethodCallCode(c)); }
		public void edit(FieldAccess c) throws CannotCompileException { if (log.isLgFieldAccess(c)) replace(c,log.getLgFieldAccessCode(c)); }
		public void edit(Cast c) throws CannotCompileException { if (log.isLgCast(c)) replace(c,log.getLgCastCode(c)); }
		public void edit(Instanceof c) throws CannotCompileException { if (log.isLgInstanceof(c)) replace(c,log.getLgInstanceofCode(c)); }
		// A handler can't be replaced; its code goes in before the handler's own.
		public void edit(Handler c) throws CannotCompileException { if (log.isLgHandler(c)) { String code=log.getLgHandlerCode(c); if (code!=null) c.insertBefore(code); } }
		public void edit(NewArray c) throws CannotCompileException { if (log.isLgNewArray(c)) replace(c,log.getLgNewArrayCode(c)); }
		public void edit(NewExpr c) throws CannotCompileException { if (log.isLgNewExpr(c)) replace(c,log.getLgNewExprCode(c)); }
	}

}

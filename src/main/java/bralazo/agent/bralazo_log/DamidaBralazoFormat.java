/*
 * Generates the Javassist source snippets that instrument constructors, methods and their call
 * sites, and holds the static methods those snippets call at run time to append brace-delimited
 * trace lines to DamidaBralazoLog.LOG. Body entries write an opening header and body exits write
 * the matching "}", so nested calls nest in the log. Call sites write the header and "}" together
 * after the call returns. Each header carries a per-object number from the printer that
 * DamidaBralazoLog.getMap() returns: constructor snippets push a number and bind it to the new
 * object through popID, and later headers look the object up with getID. DamidaBralazoLog.premain
 * must have set LOG before any instrumented code runs.
 */
package bralazo.agent.bralazo_log;

import bralazo.agent.flexible_log.DamidaFlexibleFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.Cast;
import javassist.expr.ConstructorCall;
import javassist.expr.FieldAccess;
import javassist.expr.Handler;
import javassist.expr.Instanceof;
import javassist.expr.MethodCall;
import javassist.expr.NewArray;
import javassist.expr.NewExpr;

public class DamidaBralazoFormat extends DamidaFlexibleFormat{
	/**
	 * PATH and LOG are class names and MAP is a source expression; they are spliced into generated
	 * code so that it reaches these static methods and the printer by fully qualified name.
	 */
	public static final String PATH = DamidaBralazoFormat.class.getName();
	public static final String LOG = DamidaBralazoLog.class.getName();
	public static final String MAP = LOG + ".getMap()";

//	注射するメソッドの実装 -----------------------------------------------------------------------------------------------
	public static void preConstructorIn(String cls_name, String parameters) {
		// Writes a line such as "<stamp> void com.x.Foo(5).<init>(int){", where 5 is whatever
		// pushID returns for this constructor run.
		DamidaBralazoLog.LOG.addLg(DamidaBralazoLog.LOG.getTimeStamp()+" void "+cls_name+"("+DamidaBralazoLog.getMap().pushID()+").<init>("+parameters+"){");
	}
	public static void aftConstructorIn() {
		DamidaBralazoLog.LOG.addLg("}");
	}
	public static void preMethodIn(Object callee, String ret_type, String cls_name, String name, String parameters) {
		DamidaBralazoLog.LOG.addLg(getBehaviorHeader(callee, ret_type, cls_name, name, parameters, 4));
	}
	public static void aftMethodIn() {
		DamidaBralazoLog.LOG.addLg("}");
	}
	public static void methodCall(Object callee, String ret_type, String cls_name, String name, String parameters) {
		DamidaBralazoLog.LOG.addLg(getBehaviorHeader(callee, ret_type, cls_name, name, parameters, 3));
		DamidaBralazoLog.LOG.addLg("}");
	}
	public static void newExpr(Object callee, String cls_name, String parameters) {
		DamidaBralazoLog.LOG.addLg(getBehaviorHeader(callee, "void", cls_name, "<init>", parameters, 3));
		DamidaBralazoLog.LOG.addLg("}");
	}
	
//	ユーティリティメソッド -----------------------------------------------------------------------------------------------
	public static String getBehaviorHeader(Object callee, String rtn_type, String cls_name, String name, String parameters, int deep) {
		// getID returns the number already bound to callee's identity hash, or binds the next free
		// one, so every call on the same object shows the same number.
		return DamidaBralazoLog.LOG.getTimeStamp()+" "+rtn_type+" "+cls_name+"("+DamidaBralazoLog.getMap().getID(callee)+")."+name+"("+parameters+"){";
	}
	
	/**
	 * Joins parameter type names with commas and no spaces, so (int, String[]) gives
	 * "int,java.lang.String[]" and no parameters give an empty string. If a type can't be
	 * resolved, the names gathered so far are returned.
	 */
	public static String getParameterString(CtBehavior c) {
		StringBuilder sb = new StringBuilder(128);
		try {
			CtClass[] cls = c.getParameterTypes();
			for(int i=0; i<cls.length; i++) {
				if(i > 0) sb.append(",");
				sb.append(cls[i].getName());
			}
		} catch (NotFoundException e) {
			System.err.println(c.getLongName()+" can't be compiled.");
		}
		return sb.toString();
	}

//  注射場所読み込み & コード生成のメソッド オーバーライド --------------------------------------------------------------	
	@Override
	public String[] getLgConstructorInsertCode(CtConstructor c){
		// The three snippets run in before, wrap, after order: entry logs the header and pushes a
		// number, wrap binds that number to $0 (the object under construction) via popID, and
		// after writes the closing brace.
		StringBuilder[] codes = {new StringBuilder(512), new StringBuilder(512), new StringBuilder(512)};
		//	before
		codes[0].append(PATH).append(".preConstructorIn(\"");
		codes[0].append(c.getDeclaringClass().getName()).append("\",\"");
		codes[0].append(getParameterString(c)).append("\");");
		//	wrap
		codes[1].append(MAP).append(".popID($0);");
		//	after
		codes[2].append(PATH).append(".aftConstructorIn();");
		return new String[] {codes[0].toString(), codes[1].toString(), codes[2].toString()};
	}
	
	@Override
	public String[] getLgMethodInsertCode(CtMethod c){
		StringBuilder[] codes = {new StringBuilder(512), new StringBuilder(512)};
		//	before
		codes[0].append(PATH).append(".preMethodIn(");
		// Static methods have no $0, so null is passed as the callee.
		if(!Modifier.isStatic(c.getModifiers()))
			codes[0].append("$0,\"");
		else
			codes[0].append("null,\"");
		// If the return type can't be resolved, its name is left empty in the header, but the
		// snippet is still produced.
		try {
			codes[0].append(c.getReturnType().getName());
		} catch (NotFoundException e) {
			System.err.println(c.getLongName()+" can't be compiled.");
		}
		codes[0].append("\",\"");
		codes[0].append(c.getDeclaringClass().getName()).append("\",\"");
		codes[0].append(c.getName()).append("\",\"");
		codes[0].append(getParameterString(c)).append("\");");
		//	after
		codes[1].append(PATH).append(".aftMethodIn();");
		return new String[] {codes[0].toString(), codes[1].toString()};
	}

	/**
	 * Returns null, leaving the call untouched, when PER.canLgInClass or PER.canLgInConstructor
	 * accepts the target. Otherwise the call runs first and newExpr then logs the header and
	 * closing brace with $0 as the object.
	 */
	@Override	
	public String getLgConstructorCallCode(ConstructorCall c){
		//	ライブラリ非出力の処理
		if(DamidaBralazoLog.PER.canLgInClass(c.getClassName())) return null;
		//	before
		StringBuilder[] codes = {new StringBuilder(512), new StringBuilder(512)};
		try {
			CtConstructor m = c.getConstructor();
			//	ライブラリ非出力の処理
			if(DamidaBralazoLog.PER.canLgInConstructor(m)) return null;
			//	after
			codes[1].append(PATH).append(".newExpr($0,\"");
			codes[1].append(c.getClassName()).append("\",\"");
			codes[1].append(getParameterString(m)).append("\");");
		} catch (NotFoundException e) {
			System.err.println(c.getClassName()+"() can't be compiled.");
		}
		// If the constructor lookup threw, codes[1] is still empty and only the proceed statement
		// is returned, so the call runs unlogged.
		return codes[0].append("$_=$proceed($$);").append(codes[1]).toString();
	}
	
	/**
	 * $_=$proceed($$) keeps the call's own result, and methodCall logs afterwards with $0, or null
	 * for static targets, as the callee.
	 */
	@Override
	public String getLgMethodCallCode(MethodCall c){
		//	ライブラリ非出力の処理
		if(DamidaBralazoLog.PER.canLgInClass(c.getClassName())) return null;
		//	before
		StringBuilder[] codes = {new StringBuilder(512), new StringBuilder(512)};
		try {
			CtMethod m = c.getMethod();
			//	ライブラリ非出力の処理
			if(DamidaBralazoLog.PER.canLgInMethod(m)) return null;
			//	after
			codes[1].append(PATH).append(".methodCall(");
			if(!Modifier.isStatic(m.getModifiers()))
				codes[1].append("$0,\"");
			else
				codes[1].append("null,\"");
			codes[1].append(m.getReturnType().getName()).append("\",\"");
			codes[1].append(m.getDeclaringClass().getName()).append("\",\"");
			codes[1].append(m.getName()).append("\",\"");
			codes[1].append(getParameterString(m)).append("\");");
		} catch (NotFoundException e) {
			// The call may be half written, so it is left as it is and not logged.
			System.err.println(c.getMethodName()+"() can't be compiled.");
			return null;
		}
		return codes[0].append("$_=$proceed($$);").append(codes[1]).toString();
	}
	
	@Override
	public String getLgNewExprCode(NewExpr c){
		//	before
		StringBuilder[] codes = {new StringBuilder(512), new StringBuilder(512)};
		// For classes that canLgInClass accepts, only newState is set before proceeding. The next
		// pushID therefore takes a fresh number instead of repeating the one on top of the stack.
		if(DamidaBralazoLog.PER.canLgInClass(c.getClassName())) {
			codes[0].append(MAP).append(".newState();");
			return codes[0].append("$_=$proceed($$);").toString();
		}
		//	ライブラリ非出力の処理
		if(!DamidaBralazoLog.PER.canLgNewExprOfSuper(c)) return null;
		//	after
		try {
			CtConstructor m = c.getConstructor();
			// $_ is the object just created, so the header shows the number that getID binds to
			// it.
			codes[1].append(PATH).append(".newExpr($_,\"");
			codes[1].append(c.getClassName()).append("\",\"");
			codes[1].append(getParameterString(m)).append("\");");
		} catch (NotFoundException e) {
			System.err.println(c.getClassName()+"() can't be compiled.");
		}
		return codes[0].append("$_=$proceed($$);").append(codes[1]).toString();
	}
	
	/**
	 * Field accesses, casts, instanceof tests, handlers and array creations are not instrumented;
	 * each of these hooks returns null.
	 */
	@Override
	public String getLgFieldAccessCode(FieldAccess c) {
		return null;
	}
	
	@Override
	public String getLgCastCode(Cast c) {
		return null;
	}
	
	@Override
	public String getLgInstanceofCode(Instanceof c) {
		return null;
	}
	
	@Override
	public String getLgHandlerCode(Handler c) {
		return null;
	}
	
	@Override
	public String getLgNewArrayCode(NewArray c) {
		return null;
	}
}

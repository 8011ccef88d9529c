/*
 * A Java agent class-file transformer built on Javassist. For each loaded class that the subclass
 * accepts, it parses the bytes, then edits each chosen method and each chosen constructor, in that
 * order, and returns the new bytes. Returning null tells the JVM to keep the original class; that
 * happens for rejected classes, for interfaces, and when the whole class fails. A failure inside
 * one member is printed and does not stop the rest of the class.
 */
package bralazo.agent.tranceformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.expr.ExprEditor;

public abstract class DamidaTranseformer implements ClassFileTransformer {
	
	protected abstract boolean isTfClass(String class_name);
	
	protected abstract boolean isTfConstructor(CtConstructor cons);
	
	protected abstract boolean isTfMethod(CtMethod meth);

	protected abstract String[] getConstructorInsertCode(CtConstructor cons);
	
	protected abstract String[] getMethodInsertCode(CtMethod meth);

	protected abstract ExprEditor getExprEditor();
	
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
	{
		// Inner-class separators become dots as well, so "com/a/Outer$Inner" is checked as
		// "com.a.Outer.Inner".
		String class_name = className.replaceAll("/|\\$", ".");
		
		if (!isTfClass(class_name)) {
			System.out.println("C : " + class_name + " is Canceld.");
			return null;
		}

		// A pool of its own for each class, on top of the default one, finds the classes that only
		// its loader sees, and holds no class once it is transformed.
		ClassPool pool = new ClassPool(ClassPool.getDefault());
		pool.appendClassPath(new LoaderClassPath(loader));

		try {
			// Not checked against the default pool, which may have read the same name already.
			CtClass cls = pool.makeClass(new ByteArrayInputStream(classfileBuffer), false);
			if (cls.isInterface()) return null;

			CtMethod[] meths=cls.getDeclaredMethods();
			for(int i=0;i<meths.length;i++) {
				if (isTfMethod(meths[i])) tfMethod(meths[i]);
			}

			CtConstructor[] conss=cls.getDeclaredConstructors();
			for(int i=0;i<conss.length;i++) {
				if (isTfConstructor(conss[i])) tfConstructor(conss[i]);
			}
			
			System.out.println("T : " + class_name + " is Transeformed.");
			return cls.toBytecode();
		} catch (CannotCompileException e) {
			// Either failure drops every change made to this class.
			System.err.println("! : " + className + " can't be compiled.");
		} catch (IOException e){
			System.err.println("! : " + className + " can't be compiled.");
		}
		return null;
	}

	protected void tfConstructor(CtConstructor cons) {
		// Abstract members have no body to edit or insert into.
		if (Modifier.isAbstract(cons.getModifiers())) return;
		
		try {
			// Expressions are edited before the inserts, so the editor does not walk the inserted
			// logging code.
			cons.instrument(getExprEditor());
			String[] codes = getConstructorInsertCode(cons);
			if (codes != null) {
				// At least three entries are needed: the first goes ahead of the super or this
				// call, the second right after it, and the third runs on normal return.
				cons.insertBefore(codes[0]);
				cons.insertBeforeBody(codes[1]);
				cons.insertAfter(codes[2]);
			}
		} catch (CannotCompileException e) {
			System.err.println("! : " + cons.getLongName() + " can't be compiled." );
			System.err.println("  : " + e.getReason());
		} catch (Exception e) {
			System.err.println("? : " + cons.getLongName() + " can't be compiled." );
			e.printStackTrace();
		}
	}

	protected void tfMethod(CtMethod meth)
	{
		if (Modifier.isAbstract(meth.getModifiers())) return;
		
		try {
			meth.instrument(getExprEditor());
			String[] codes = getMethodInsertCode(meth);
			if (codes != null) {
				// Methods need two entries: one run on entry and one run on normal return.
				meth.insertBefore(codes[0]);
				meth.insertAfter(codes[1]);
			}
		} catch (CannotCompileException e) {
			System.err.println("! : " + meth.getLongName() + " can't be compiled." );
			System.err.println("  : " + e.getReason());
		} catch (Exception e) {
			System.err.println("? : " + meth.getLongName() + " can't be compiled." );
			e.printStackTrace();
		}

	}
}

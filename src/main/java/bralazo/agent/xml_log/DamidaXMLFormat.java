package bralazo.agent.xml_log;

import bralazo.agent.feature.Feature;
import bralazo.agent.flexible_log.DamidaFlexibleFormat;
import bralazo.agent.flexible_log.DamidaFlexiblePrinter;

import java.io.IOException;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMember;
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

/**
 * <p>Title: XML formatter.</p>
 * <p>Description: This class offers methods to format log output as XML.</p>
 */


public class DamidaXMLFormat extends DamidaFlexibleFormat {
	
	/**
	 * Fully qualified name, so the generated source can call these static methods without imports.
	 */
	public static final String PATH = DamidaXMLFormat.class.getName();
	/**
	 * Source text naming the LOG field of DamidaXMLLog. Generated code appends ".addLg(" to it.
	 */
	public static final String LOG = DamidaXMLLog.class.getName() + ".LOG";
	
	//XML tag strings
	public static final String TAG_THREAD = "Thread";
	public static final String TAG_CONSTRUCTOR = "Constructor";
	public static final String TAG_METHOD = "Method";
	public static final String TAG_FIELD = "Field";
	public static final String TAG_CAST = "Cast";
	public static final String TAG_INSTANSEOF = "Instanseof";
	public static final String TAG_HANDLER = "Handler";
	public static final String TAG_NEWARRAY = "NewArray";
	public static final String TAG_NEWEXPR = "NewExpr";
	public static final String TAG_INIT = "Init";
	public static final String TAG_RETURN = "Return";
	public static final String TAG_DEF_CLASS = "ClassDefine";
	public static final String TAG_DEF_CONSTRUCTOR = "ConstructorDefine";
	public static final String TAG_DEF_METHOD = "MethodDefine";
	public static final String TAG_DEF_FIELD = "FieldDefine";
	public static final String TAG_ANNOTATION = "Annotation";
	
	//XML attribute strings
	public static final String ATT_STAMP = " stamp=\"";
	public static final String ATT_DEC_CLASS = " declare_class=\"";
	public static final String ATT_CLASS = " class=\"";
	public static final String ATT_ID = " id=\"";
	public static final String ATT_NAME = " name=\"";
	public static final String ATT_VAL = " val=\"";
	public static final String ATT_PRM_DEC_CLASS = " param_declare_class=\"";
	public static final String ATT_PRM_CLASS = " param_class=\"";
	public static final String ATT_PRM_VAL = " param_val=\"";
	public static final String ATT_RTN_DEC_CLASS = " return_declare_class=\"";
	public static final String ATT_RTN_CLASS = " return_class=\"";
	public static final String ATT_RTN_VAL = " return_val=\"";
	public static final String ATT_ACS_TYPE = " access_type=\"";
	public static final String ATT_DEF_DEC_CLASS = " define_declare_class=\"";
	public static final String ATT_DEF_CLASS = " define_class=\"";
	public static final String ATT_DEF_ID = " define_id=\"";
	public static final String ATT_ENC_CLASS = " enclose_class=\"";
	public static final String ATT_ENC_ID = " enclose_id=\"";
	public static final String ATT_DIM = " dim=\"";
	public static final String ATT_SIZE = " size=\"";
	public static final String ATT_FEATURES = " features=\"";
	public static final String ATT_END = "\"";
	
	/**
	 * <p>Description: Add manually original annotation
	 * @param name a name of the annotation
	 * @param val a value of the annotation
	 */
	public static void annotation( String name, String val ){
		try {
			// Annotations are written to the printer at once rather than collected through addLg.
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			printer.writeOutputStream( getAnnotation( name, val ) );
		} catch (IOException e) {
			// A write failure is reported and the event dropped, so the instrumented program keeps
			// running.
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML output for Thread header. 
	 * @param id a identifier name of the thread
	 * @param name a thread name (Thread#getName())
	 * @param printer a XML printer for output stream
	 */
	public static void preThread( DamidaXMLPrinter printer, long id, String name ){
		try {
			// The header leaves the Thread element open, and aftThread must write the matching
			// footer.
			printer.writeOutputStream( getThreadHeader( id + "", name ) );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML data for Thread footer.
	 * @param printer a XML printer for output stream
	 */
	public static void aftThread( DamidaXMLPrinter printer ){
		try {
			printer.writeOutputStream( getThreadFooter() );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML data for constructor header.
	 * @param dec_cls a declared class
	 * @param name a method name 
	 * @param param_dec_cls a string of parameter's declared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static void preConstructorIn( String dec_cls, String name,
			String param_dec_cls, String param_cls, String param_val, String features ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			// Opens a Constructor element that aftConstructorIn closes. midConstructorIn writes
			// the Init inside it.
			printer.writeOutputStream( getConstructorHeader( dec_cls, name,
					param_dec_cls, param_cls, param_val, features ) );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}	
	public static void midConstructorIn( String dec_cls, Object callee ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			printer.writeOutputStream( getInit( getType( dec_cls, callee ), getID( callee ) ) );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}	
	public static void aftConstructorIn(){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			printer.writeOutputStream( getConstructorFooter() );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML data for constructor header and init.
	 * @param dec_cls a declared class
	 * @param callee a callee object in init phase
	 * @param name a method name 
	 * @param param_dec_cls a string of parameter's declared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static void constructorCall( String dec_cls, Object callee, String name,
			String param_dec_cls, String param_cls, String param_val, String features ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			// Header, Init and footer are written together, forming one complete Constructor
			// element.
			printer.writeOutputStream( getConstructorHeader( dec_cls, name,
					param_dec_cls, param_cls, param_val, features ) );
			printer.writeOutputStream( getInit( getType( dec_cls, callee ), getID( callee ) ) );
			printer.writeOutputStream( getConstructorFooter() );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML data for Method header.
	 * @param dec_cls a declared class
	 * @param callee a callee Object
	 * @param rtn_dec_cls a return declared class
	 * @param name a method name 
	 * @param param_dec_cls a string of parameter's declared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static void preMethodIn(	String dec_cls, Object callee, String rtn_dec_cls, String name,
			String param_dec_cls, String param_cls, String param_val, String features ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			// Opens a Method element that aftMethodIn closes. Events logged in between appear
			// inside it.
			printer.writeOutputStream( getMethodHeader( dec_cls, getType( dec_cls, callee ), getID( callee ), 
					rtn_dec_cls, name, param_dec_cls, param_cls, param_val, features ) );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	/**
	 * <p>Description: This method manages handling XML data for Method footer.
	 * @param rtn_cls return class string
	 * @param rtn_val return object value string
	 */
	public static void aftMethodIn( String rtn_cls, String rtn_val ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			// Return is written before the footer so it stays inside the Method element.
			printer.writeOutputStream( getReturn( rtn_cls, rtn_val ) );
			printer.writeOutputStream( getMethodFooter() );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}
	
	/**
	 * <p>Description: This method manages handling XML data for method header and return.
	 * @param dec_cls a declared class
	 * @param callee a callee Object
	 * @param rtn_dec_cls return declare class
	 * @param rtn_cls return class string
	 * @param rtn_val return object value string
	 * @param name a method name 
	 * @param param_dec_cls a string of parameter's declared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static void methodCall( String dec_cls, Object callee, String rtn_dec_cls, 
			String rtn_cls, String rtn_val, String name, String param_dec_cls, String param_cls,
			String param_val, String features ){
		try {
			DamidaFlexiblePrinter<String> printer = DamidaXMLLog.OUT.getPrinter();
			printer.writeOutputStream( getMethodHeader( dec_cls, getType( dec_cls, callee ), 
					getID( callee ), rtn_dec_cls, name, param_dec_cls, param_cls,
					param_val, features ) );
			printer.writeOutputStream( getReturn( rtn_cls, rtn_val ) );
			printer.writeOutputStream( getMethodFooter() );
		} catch (IOException e) {
			System.err.println( "! : IOException Error." );
		}
	}

	/**
	 * <p>Description: This method generates XML text of a Annotation.
	 * @param name a name of the annotation
	 * @param val a value of the annotation
	 * @return a sentence of an Annotation.
	 */
	public static String getAnnotation( String name, String val ){
		return "<" + TAG_ANNOTATION + ATT_NAME + name + ATT_END 
				+ ATT_VAL + val + ATT_END + "/>";
	}
	
	/**
	 * <p>Description: This method generates XML text of a Init.
	 * @param cls name of generated class
	 * @param id identity of the callee class
	 * @return a sentence of a starting Init.
	 */
	public static String getInit( String cls, String id ){
		return "<" + TAG_INIT + ATT_CLASS + cls + ATT_END
				+ ATT_ID + id + ATT_END + "/>";
	}
	
	/**
	 * <p>Description: This method generates XML text of a Return.
	 * @param rtn_cls class of the returned value
	 * @param rtn_val the returned value
	 * @return a sentence of a Return.
	 */
	public static String getReturn( String rtn_cls, String rtn_val ){
		return "<" + TAG_RETURN + ATT_RTN_CLASS + rtn_cls + ATT_END
				+ ATT_RTN_VAL + rtn_val + ATT_END + "/>";
	}
	
	/**
	 * <p>Description: This method generates XML text of a thread header.
	 * @param id identifier name of the thread
	 * @param name name of Thread set by himself
	 * @return a sentence of the thread header.
	 */	
	public static String getThreadHeader( String id, String name ){
		return "<" + TAG_THREAD + ATT_ID + id + ATT_END + ATT_NAME + name + ATT_END + ">";
	}
	/**
	 * <p>Description: This method generates XML text of a thread footer.
	 * @return a sentence of the thread footer.
	 */	
	public static String getThreadFooter(){
		return "</" + TAG_THREAD + ">";
	}
	
	/**
	 * <p>Description: This method generates XML text of a constructor header.
	 * @param dec_cls declared class of a constructor
	 * @param name method name
	 * @param param_dec_cls parameter classes defined in method definition
	 * @param param_cls parameter classes passed
	 * @param param_val parameter values
	 * @return A sentence of the starting constructor.
	 */	
	public static String getConstructorHeader( String dec_cls, String name, String param_dec_cls,
			String param_cls, String param_val, String features ){
		// Constructor and Method headers end with ">" and stay open, while Field, Handler, NewExpr
		// and NewArray are self-closing.
		return "<" + TAG_CONSTRUCTOR
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_NAME + name + ATT_END
				+ ATT_PRM_DEC_CLASS + param_dec_cls + ATT_END
				+ ATT_PRM_CLASS + param_cls + ATT_END
				+ ATT_PRM_VAL + param_val + ATT_END
				+ ATT_FEATURES + features + ATT_END
				+ ">";
	}
	/**
	 * <p>Description: This method generates XML text of a constructor footer.
	 * @return A sentence of the ending constructor.
	 */	
	public static String getConstructorFooter(){
		return "</" + TAG_CONSTRUCTOR + ">";
	}
	
	/**
	 * <p>Description: This method generates XML text of a method header.
	 * @param dec_cls a class where the method is declared.
	 * @param callee_cls a class of the callee object.
	 * @param callee_id identifier of the callee_ojbect. 
	 * @param rtn_dec_cls return declared class
	 * @param name a method name
	 * @param param_dec_cls a string of parameter's derclared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static String getMethodHeader( String dec_cls, String callee_cls, String callee_id,
			String rtn_dec_cls, String name, String param_dec_cls, String param_cls, String param_val, 
			String features ){
		return "<" + TAG_METHOD 
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_CLASS + callee_cls + ATT_END 
				+ ATT_ID + callee_id + ATT_END
				+ ATT_NAME + name + ATT_END 
				+ ATT_RTN_DEC_CLASS + rtn_dec_cls + ATT_END
				+ ATT_PRM_DEC_CLASS + param_dec_cls + ATT_END
				+ ATT_PRM_CLASS + param_cls + ATT_END
				+ ATT_PRM_VAL + param_val + ATT_END 
				+ ATT_FEATURES + features + ATT_END
				+ ">";
	}
	/**
	 * <p>Description: This method generates XML text of a mathod footer.
	 * @return a XML text of a mathod footer. 
	 */	
	public static String getMethodFooter(){
		return "</" + TAG_METHOD + ">";
	}
	
	/**
	 * <p>Description: This method generates XML text of a bralazo-type <b>Field</b> element.
	 * @param type a type of field access type ("read" or "write") 
	 * @param def_dec_cls a declared class of the object owning the field
	 * @param def a definition object, nullable
	 * @param dec_cls a declared type of the field
	 * @param cls a type of the field value
	 * @param val a value of the field
	 * @param name a name of the field
	 * @return XML text of a bralazo-type <B>Field</B> element.
	 */
	public static String getField( String type, String def_dec_cls, Object def,
			String dec_cls, String cls, String val, String name, String features ){
		return "<" + TAG_FIELD 
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_ACS_TYPE + type + ATT_END
				+ ATT_DEF_DEC_CLASS + def_dec_cls + ATT_END
				+ ATT_DEF_CLASS + getType( def_dec_cls, def ) + ATT_END
				+ ATT_DEF_ID + getID( def ) + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_CLASS + cls + ATT_END 
				+ ATT_VAL + val + ATT_END
				+ ATT_NAME + name + ATT_END
				+ ATT_FEATURES + features + ATT_END
				+ " />";
	}	

	/**
	 * <p>Description: This method generates XML text of a bralazo-type <b>Handler</b> element.
	 * @param enc_cls a class enclosing the handler
	 * @param enc a enclose object, nullable
	 * @param dec_cls a declared type of the caught exception
	 * @param handler the caught exception object
	 * @return XML text of a bralazo-type <B>Handler</B> element.
	 */
	public static String getHandler( String enc_cls, Object enc, String dec_cls, Object handler ){
		return "<" + TAG_HANDLER
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_ENC_CLASS + enc_cls + ATT_END
				+ ATT_ENC_ID + getID( enc ) + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_CLASS + getType( dec_cls, handler ) + ATT_END
				+ ATT_ID + getID( handler ) + ATT_END
				+ " />";
	}

	/**
	 * <p>Description: This method generates XML text of a bralazo-type <b>NewExpr</b> element.
	 * The constructor itself performs as init() method.
	 * @param dec_cls a class of constructor declaration.
	 * @param callee callee Object
	 * @param param_dec_cls a string of parameter's derclared classes
	 * @param param_cls a string of parameter's classes
	 * @param param_val a string of parameter's values
	 */
	public static String getNewExpr( String dec_cls, Object callee, String param_dec_cls,
			String param_cls, String param_val ){
		return "<" + TAG_NEWEXPR
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_CLASS + getType( dec_cls, callee ) + ATT_END
				+ ATT_ID + getID( callee ) + ATT_END
				+ ATT_PRM_DEC_CLASS + param_dec_cls + ATT_END
				+ ATT_PRM_CLASS + param_cls + ATT_END
				+ ATT_PRM_VAL + param_val + ATT_END
				+ " />";
	}

	/**
	 * <p>Description: This method generates XML text of a bralazo-type <b>NewArray</b> element.
	 * @param dec_cls a class of NewArray declaration.
	 * @param array array object generated
	 * @param dim dimension of the created array
	 * @param size size of the created array at each dimension
	 * @return a array creation
	 */
	public static String getNewArray( String dec_cls, Object array, int dim, String size ){
		return "<" + TAG_NEWARRAY
				+ ATT_STAMP + DamidaXMLLog.LOG.getTimeStamp() + ATT_END
				+ ATT_DEC_CLASS + dec_cls + ATT_END
				+ ATT_CLASS + getType( dec_cls, array ) + ATT_END
				+ ATT_ID + getID( array ) + ATT_END
				+ ATT_DIM + dim + ATT_END
				+ ATT_SIZE + size + ATT_END
				+ " />";
	}	
	
	/**
	 * <p>Description: This method returns the class name of the object.
	 * @param dec_cls a class name used when the object is null
	 * @param o an object
	 * @return class name
	 */	
	public static String getType( String dec_cls, Object o ){
		// A null object has no runtime class, so the declared name passed in is used in its place.
		return o == null ? dec_cls : o.getClass().getName();
	}

	/**
	 * <p>Description: This method return an ID string of the object.
	 * @param o an object
	 * @return ID
	 */	
	public static String getID( Object o ){
		// identityHashCode links an object to the id attributes of other events, but it is not
		// guaranteed unique. A null object gets the text "null".
		return o == null ? "null" : Integer.toString( System.identityHashCode( o ) );
	}

	/**
	 * <p>Description: This method return an value string of the object.
	 * Strings are escaped, other objects are given by their ID.
	 * @param o an object
	 * @return value string
	 */	
	public static String getVal( Object o ){
		// Only Strings are logged by content. Every other object, boxed numbers included, appears
		// as its identity hash, the same text getID gives.
		if( o == null ){
			return "null";
		}else if( o instanceof String ){
			return toXMLString( (String) o );
		}else{
			return Integer.toString( System.identityHashCode( o ) );
		}
	}
	/**
	 * <p>Description: This method escapes a string for use in XML attribute values. 
	 * @param s a string
	 * @return an escaped string
	 */
	public static String toXMLString( String s ){
		// The ampersand must be replaced first, or the entities added below would become &amp;lt;
		// and so on.
		s = s.replace( "&", "&amp;" );
		s = s.replace( "<", "&lt;" );
		s = s.replace( ">", "&gt;" );
		s = s.replace( "'", "&apos;" );
		s = s.replace( "\"", "&quot;" );
		// A newline becomes the two characters backslash and n, so each value stays on one line.
		s = s.replace( "\n", "\\n" );
		// Commas become @comma; so a string value cannot be confused with the commas separating
		// values in param_val.
		s = s.replace( ",", "@comma;" );
		return s;
	}
	
	/**
	 * <p>Description: This method returns a string of the parameters' declared classes. 
	 * The seperator is comma (,). If the parameter is an array, the array's dimension 
	 * is also included. For example, if the method's parameter is "String x, int[][] y",
	 * this method returns "java.lang.String,int[][]"
	 * @param c CtBehavior
	 */
	public static String getParameterDeclareClass( CtBehavior c ){
		
		StringBuilder sb = new StringBuilder(256);
		try {
			CtClass[] cls = c.getParameterTypes();
			for( int i = 0; i < cls.length; i++ ){
				if( i > 0 ) sb.append( "," );
				sb.append( cls[i].getName() );
			}
		} catch (NotFoundException e) {
			System.err.println( "!  : Parameters of " + c.getLongName() + " can't be logged." );
			return "ERROR";
		}
		return sb.toString();	
	}
	
	/**
	 * Returns Javassist source, not a value: an expression building the comma-joined runtime
	 * classes of the arguments. For (String x, int y) it yields
	 * ""+PATH.getType("java.lang.String",$args[0])+","+"int", so a null argument is reported by
	 * its declared class.
	 */
	public static String getParameterClassString( CtBehavior c ){
		
		StringBuilder sb = new StringBuilder(256);
		// The leading empty literal makes every "+" a string concatenation, and with no parameters
		// the result is still the valid expression "".
		sb.append( "\"\"" );
		try {
			CtClass[] cls = c.getParameterTypes();
			for( int i = 0; i < cls.length; i++ ){
				if( i > 0 ) sb.append( "+\",\"" );
				if( cls[i].isPrimitive() ){
					sb.append( "+\"" + cls[i].getName() + "\"");
				}else{
					sb.append( 	"+" + PATH + ".getType(\""+ cls[i].getName() + "\""
							+ ",$args[" + i + "])");
				}
			}
		} catch (NotFoundException e) {
			System.err.println( "!  : Parameters of " + c.getLongName() + " can't be logged." );
			// The text is quoted because the result is spliced in as an expression, unlike the
			// "ERROR" of getParameterDeclareClass, which lands inside quotes.
			return "\"ERROR\"";
		}
		return sb.toString();	
	}
	
	/**
	 * Also returns Javassist source. Primitives are appended raw, so concatenation prints their
	 * value, and other arguments go through getVal. For (String x, int y) it yields
	 * ""+PATH.getVal($args[0])+","+$2.
	 */
	public static String getParameterValString( CtBehavior c ){
		
		StringBuilder sb = new StringBuilder(256);
		sb.append( "\"\"" );
		try {
			CtClass[] cls = c.getParameterTypes();
			for( int i = 0; i < cls.length; i++ ){
				if( i > 0 ) sb.append( "+\",\"" );
				if( cls[i].isPrimitive() ){
					// Javassist numbers parameters from $1 while $args is zero-based, hence i+1.
					sb.append( "+$" + (i+1) );
				}else{
					sb.append( 	"+" + PATH + ".getVal($args[" + i + "])" );
				}
			}
		} catch (NotFoundException e) {
			System.err.println( "!  : Parameters of " + c.getLongName() + " can't be logged." );
			return "\"ERROR\"";
		}
		return sb.toString();	
	}

	/**
	 * Joins the values of a Feature with commas. Anything that is not a Feature gives "".
	 */
	public String getFeatureNames( Object as ){
		if( as instanceof Feature ){
			Feature f = (Feature)as;
			StringBuffer names = new StringBuffer(64);
			for( int n = 0; n < f.value().length; n++ ){
				if( n > 0 ) names.append(",");
				names.append( f.value()[n] );
			}
			return names.toString();
		}
		return "";
	}
	
	/**
	 * Member annotations take precedence. The declaring class's annotations are used only when the
	 * member has none.
	 */
	public String getFeaturesNames( CtMember c ){
		Object[] as;
		try {
			as = c.getAnnotations();
			if( as.length <= 0 ){
				as = c.getDeclaringClass().getAnnotations();
			}
			StringBuffer names = new StringBuffer( 256 );
			for( int i = 0; i < as.length; i++ ){
				if( i > 0 ) names.append(",");
				// Annotations other than Feature add an empty entry, so the list can hold empty
				// items between commas.
				names.append( getFeatureNames( as[i] ) );
			}
			return names.toString();
		} catch (ClassNotFoundException e) {
			System.err.println( "! : Annotation of " + c.getName()
					+ " can't be logged." );
		}
		// Reached only after ClassNotFoundException. The null result is concatenated into the
		// generated code as the text null.
		return null;
	}

	/**
	 * Emits one annotation(...) call per element. Each is a complete statement, so no separator is
	 * needed.
	 */
	public String getFeatureCode( Object[] as ){
		StringBuffer code = new StringBuffer(256);
		for( int i = 0; i < as.length; i++ ){
			code.append( PATH + ".annotation( "
					+ "\"Feature\", \"" + getFeatureNames( as[i] ) + "\" );");
		}
		return code.toString();
	}
	
	@Override
	public String[] getLgConstructorInsertCode( CtConstructor c ){
		// Returns three snippets: a header with the arguments, an Init record and the footer. Only
		// the second passes $0.
		StringBuilder[] code = new StringBuilder[]{
				new StringBuilder( 512 ),new StringBuilder( 512 ),new StringBuilder( 512 )
		};
		//print code
		code[0].append(
			PATH + ".preConstructorIn(\"" );
			code[0].append( c.getDeclaringClass().getName() );
			code[0].append( "\",\"" );
			code[0].append( c.getName() );
			code[0].append( "\",\"" );
			code[0].append( getParameterDeclareClass( c ) );
			code[0].append( "\"," );
			code[0].append( getParameterClassString( c ) );
			code[0].append( "," );
			code[0].append( getParameterValString( c ) );
			code[0].append( ",\"" );
			code[0].append( getFeaturesNames( c ) );
			code[0].append( "\");"
		);
		
		//call code
		code[1].append(
			PATH + ".midConstructorIn( \"" 
		);
			code[1].append( c.getDeclaringClass().getName() );
			code[1].append( "\", $0 );"
		);
		
		//ending code
		code[2].append(
			PATH + ".aftConstructorIn();"
		);
		
		return new String[]{ code[0].toString(), code[1].toString(), code[2].toString() };
	}
	
	@Override
	public String[] getLgMethodInsertCode( CtMethod c ){
				
		// Returns the entry snippet and the exit snippet. The exit one reads $_, so it must go
		// where the return value is available.
		StringBuilder[] code = new StringBuilder[]{
			new StringBuilder(512), new StringBuilder(512)
		};
		
		//preMethodIn
		code[0].append(
			PATH + ".preMethodIn(\"" );
			code[0].append( c.getDeclaringClass().getName() );
			code[0].append( "\"," );
			// A static method has no $0, so null is passed as callee. getType then falls back to
			// the declaring class, and getID gives "null".
			if( !Modifier.isStatic( c.getModifiers() ) ){
				code[0].append("$0,\"");
			}else{
				code[0].append("null,\"");
			}
			
			try{
				code[0].append( c.getReturnType().getName() );
				code[0].append( "\",\"" );
				code[0].append( c.getName() );
				code[0].append( "\",\"" );
				code[0].append( getParameterDeclareClass( c ) );
				code[0].append( "\"," );
				code[0].append( getParameterClassString( c ) );
				code[0].append( "," );
				code[0].append( getParameterValString( c ) );
				code[0].append( ",\"" );
				code[0].append( getFeaturesNames( c ) );
				code[0].append( "\");" );
			
				//aftMethodIn
				code[1].append(
					PATH + ".aftMethodIn( "
				);
				// A primitive result cannot reach getVal(Object) unboxed, so String.valueOf turns
				// it into text.
				if( c.getReturnType().isPrimitive() ){
					//output return class
					code[1].append( "\"" + c.getReturnType().getName() + "\", " );
					//output return data
					code[1].append( "String.valueOf($_)" );
				}else{
					//output return class
					code[1].append( PATH + ".getType(\"" + c.getReturnType().getName() + "\",$_), " );
					//output return data
					code[1].append( PATH + ".getVal($_)" );
				}
				code[1].append( " );" );
			} catch (NotFoundException e) {
				// The snippets are half built, so nothing is inserted.
				System.err.println( "! : Return val of " + c.getLongName() + " can't be logged." );
				return null;
			}
		return new String[]{
				code[0].toString(), code[1].toString()
		};
	}
	
	@Override
	public String getLgConstructorCallCode( ConstructorCall c ){
		
		StringBuilder[] code = new StringBuilder[]{
				new StringBuilder(512),new StringBuilder(512)
		};
		
		try{
			CtConstructor m = c.getConstructor();
			// When PER.canLgInConstructor(m) is true, no call-site code is produced, which null
			// signals.
			if( DamidaXMLLog.PER.canLgInConstructor( m ) ) return null;
			
			code[1].append(
				PATH + ".constructorCall(\"" );
				code[1].append( c.getClassName() );
				code[1].append( "\",$0,\"" );
				code[1].append( m.getName() );
				code[1].append( "\",\"" );
				code[1].append( getParameterDeclareClass( m ) );
				code[1].append( "\"," );
				code[1].append( getParameterClassString( m ) );
				code[1].append( "," );
				code[1].append( getParameterValString( m ) );
				code[1].append( ",\"" );
				code[1].append( getFeaturesNames( m ) );
				code[1].append( "\");" );
		} catch (NotFoundException e){
			System.err.println( "!  : " + c.getClassName() + " can't be logged." );
			return null;
		}
		
		// The call runs before constructorCall, so $0 is initialised when its class and id are
		// read. code[0] carries only this prefix.
		return code[0].append( "$_=$proceed($$);" ).append( code[1] ).toString();
	}
	
	@Override
	public String getLgMethodCallCode( MethodCall c ){
		
		StringBuilder[] code = new StringBuilder[]{ new StringBuilder(512),new StringBuilder(512) };
		
		try{
			CtMethod m = c.getMethod();
			// As with constructors, a true result from canLgInMethod produces no code.
			if( DamidaXMLLog.PER.canLgInMethod( m ) ) return null;
			
			code[1].append(
				PATH + ".methodCall(\"" 
			);
			code[1].append( m.getDeclaringClass().getName() );
			code[1].append( "\"," );
			// A static target has no $0, so null is passed as callee.
			if( !Modifier.isStatic( m.getModifiers() ) ){
				code[1].append("$0,\"");
			}else{
				code[1].append("null,\"");
			}
			code[1].append( m.getReturnType().getName() );
			code[1].append( "\"," );
			if( m.getReturnType().isPrimitive() ){
				//output return class
				code[1].append( "\"" + m.getReturnType().getName() + "\", " );
				//output return data
				code[1].append( "String.valueOf($_)" );
			}else{
				//output return class
				code[1].append( PATH + ".getType(\"" + m.getReturnType().getName() + "\"," );
				code[1].append( "$_) , " );
				//output return data
				code[1].append( PATH + ".getVal($_)" );
			}
			code[1].append( ",\"" );
			code[1].append( m.getName() );
			code[1].append( "\",\"" );
			code[1].append( getParameterDeclareClass( m ) );
			code[1].append( "\"," );
			code[1].append( getParameterClassString( m ) );
			code[1].append( "," );
			code[1].append( getParameterValString( m ) );
			code[1].append( ",\"" );
			code[1].append( getFeaturesNames( m ) );
			code[1].append( "\");" );
		} catch (NotFoundException e){
			System.err.println( "!  : "+ c.getMethodName() + "() can't be logged." );
			return null;
		}
		// Logging follows the call so that $_ holds the return value.
		return code[0].append( "$_=$proceed($$);" ).append( code[1] ).toString();
	}
	
	@Override
	public String getLgFieldAccessCode( FieldAccess c ){
		
		//Skip outer-instance references and accesses inside anonymous classes
		if( c.getFieldName().equals("this$0")||
				c.where().getDeclaringClass().getName().matches( "([^\\$]+\\$)+\\d+" ) ){
			return null;}
		
		StringBuilder code = new StringBuilder(512);
		String type, val;
		// For a read, $_ holds the value just read. For a write, $1 is the value being stored.
		if( c.isReader() ){
			type = "read"; val = "$_";
		}else{
			type = "write"; val = "$1";
		}
			code.append(
			LOG + ".addLg("
			+ PATH + ".getField(\""
			);
			code.append( type );
			code.append( "\",\"" );
			
			try{
				CtField m = c.getField();
				code.append(c.getClassName());
				// $0 is the object that owns the field, so a static field passes null.
				if( !Modifier.isStatic( m.getModifiers() ) ){
					code.append( "\",$0,\"" );
				}else{
					code.append( "\",null,\"" );
				}
				code.append( m.getType().getName() );
				code.append( "\"," );
				if( m.getType().isPrimitive() ){
					//output field class
					code.append( "\"" + m.getType().getName() + "\", " );
					//output field data
					code.append( "String.valueOf(" + val + ")" );
				}else{
					//output field class
					code.append( PATH + ".getType(\"" + m.getType().getName() + "\"," );
					code.append( val + ") , " );
					code.append( PATH + ".getVal(" + val + ")" );
				}
				code.append( ",\"" );
				code.append( c.getFieldName() );
				code.append( "\",\"" );
				code.append( getFeaturesNames( m ) );
			} catch (NotFoundException e) {
				System.err.println( "! : " + c.getClassName() + "." + c.getFieldName()
						+ " can't be logged.");
				return null;
			} catch (Exception e){
				System.err.println( "? : " + c.getClassName() + "." + c.getFieldName()
						+ " can't be logged.");
				e.printStackTrace();
				return null;
			}
		code.append( "\") );" );
		// The original access runs first, so $_ is set before the log call reads it.
		return code.insert( 0, "$_=$proceed($$);" ).toString();
	}
	
	@Override
	public String getLgCastCode( Cast c ){
		// Casts and instanceof checks produce no code.
		return null;
	}
	
	@Override
	public String getLgInstanceofCode( Instanceof c ){
		return null;
	}
	
	@Override
	public String getLgHandlerCode( Handler c ){
		
		StringBuilder[] code = new StringBuilder[]{ new StringBuilder(512),new StringBuilder(512) };
		
		code[1].append(
			LOG + ".addLg("
			+ PATH + ".getHandler(\""
		);
			try{
				code[1].append( c.getEnclosingClass().getName() );
				if( !Modifier.isStatic( c.where().getModifiers() ) ){
					// Handler code passes this rather than $0, and only in non-static behaviors.
					code[1].append( "\",this,\"" );
				}else{
					code[1].append( "\",null,\"" );
				}
				code[1].append( c.getType().getName() );
				code[1].append( "\",$1 ) );" );
				// This generator installs its code itself with insertBefore and always returns
				// null, so the caller has nothing to replace. $1 is the caught exception.
				c.insertBefore( code[1].toString() );
			} catch (NotFoundException e) {
				System.err.println( "!  : Handler in " + c.getEnclosingClass().getName()
						+ " can't be logged.");
				return null;
			} catch (Exception e){
				System.err.println( "?  : Handler in " + c.getEnclosingClass().getName()
						+ " can't be logged.");
				return null;
			}
		return null;
	}
	
	@Override
	public String getLgNewArrayCode( NewArray c ){
		
		StringBuilder[] code = new StringBuilder[]{ new StringBuilder(512),new StringBuilder(512) };
		
		try{
			code[1].append(
					LOG + ".addLg("
					+ PATH + ".getNewArray(\""
			);
				// The component type name is passed as dec_cls, and getType uses it only when $_
				// is null.
				code[1].append( c.getComponentType().getName() );
				code[1].append( "\",$_," );
				code[1].append( c.getDimension() );
				code[1].append( ",\"\"" );
				// Dimensions not given a size are logged as 0. For new int[3][] the dimension is 2
				// and the created dimensions 1, giving ""+$1+","+0, that is "3,0".
				for( int i = 1; i <= c.getDimension(); i++ ){
					if( i > 1 ) code[1].append( "+\",\"" );
					if( i > c.getCreatedDimensions() ){
						code[1].append( "+0" );
					}else{
						code[1].append( "+$" + i );
					}
				}
			code[1].append(") );" );
		} catch (NotFoundException e) {
			System.err.println( "!  : NewArray in " + c.getEnclosingClass()
					+ " can't be logged.");
			return null;
		} catch (Exception e){
			System.err.println( "?  : NewArray in " + c.getEnclosingClass()
					+ " can't be logged.");
			return null;
		}

		// $proceed runs first so $_ is the created array when getNewArray reads it.
		return code[0].append( "$_=$proceed($$);" ).append( code[1] ).toString();
	}
	
	@Override
	public String getLgNewExprCode( NewExpr c ){
		
		StringBuilder code = new StringBuilder(512);
		try{
				CtConstructor m = c.getConstructor();
				if( DamidaXMLLog.PER.canLgInConstructor( m ) ) return null;
				
				code.append(
						LOG + ".addLg("
						+ PATH + ".getNewExpr(\""
				);
				code.append( c.getClassName() );
				code.append( "\",$_,\"" );
				code.append( getParameterDeclareClass( m ) );
				code.append( "\"," );
				code.append( getParameterClassString( m ) );
				code.append( "," );
				code.append( getParameterValString( m ) );
				code.append( ") );" );
		} catch (NotFoundException e) {
			System.err.println( "! : new " + c.getClassName() + "() can't be logged.");
			return null;
		} catch (Exception e){
			System.err.println( "? : new " + c.getClassName() + "() can't be logged.");
			e.printStackTrace();
			return null;
		}

		// The new object exists only after $proceed, so the log call follows it.
		return code.insert( 0, "$_=$proceed($$);" ).toString();
	}
}

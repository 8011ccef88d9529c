/*
 * Turns Javassist instrumentation hooks into snippets of source that call this class's static
 * methods, and those methods write tagged binary records of runtime events to the printers held by
 * DamidaBinaryLog.OUT. The getLg* overrides build the snippet for each constructor, method, field
 * access, handler, array or object creation; the snippets embed a long id from getElementID and
 * pass runtime values through Javassist's $ variables. At run time a record is a tag byte,
 * attributes each ended by ATT_END, then TAG_END, and TAG_CLOSE once the element is complete, so
 * an element opened by a pre* method stays open until its matching aft* method closes it and
 * records written in between nest inside it. getElementID holds the shared state: it numbers each
 * class or member once in a static map and writes its definition to the meta printer the first
 * time, so event records refer to definitions by number.
 */
package bralazo.agent.binary_log;

import bralazo.agent.flexible_log.DamidaFlexibleFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.CtConstructor;
import javassist.CtField;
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

public class DamidaBinaryFormat extends DamidaFlexibleFormat {
    /**
     * Fully qualified name put in front of every generated call, so the inserted source resolves
     * these static methods from inside any instrumented class whatever that class imports.
     */
    public static final String PATH = DamidaBinaryFormat.class.getName();
    public static final String LOG = DamidaBinaryLog.class.getName() + ".LOG";

    // Tag :
    public static final byte TAG_THREAD = -32;
    public static final byte TAG_CONSTRUCTOR = -31;
    public static final byte TAG_METHOD = -30;
    public static final byte TAG_FIELD = -29;
    public static final byte TAG_CAST = -28;
    public static final byte TAG_INSTANSEOF = -27;
    public static final byte TAG_HANDLER = -26;
    public static final byte TAG_NEWARRAY = -25;
    public static final byte TAG_NEWEXPR = -24;
    public static final byte TAG_RETURN = -23;
    public static final byte TAG_DEF_CLASS = -22;
    public static final byte TAG_DEF_CONSTRUCTOR = -21;
    public static final byte TAG_DEF_METHOD = -20;
    public static final byte TAG_DEF_FIELD = -19;
    /**
     * TAG_END ends an element's header of attributes and TAG_CLOSE ends the element itself, so
     * child records written between the two nest inside it. Record tags run from -32 to -17 and
     * attribute markers from -64 to -42, so no tag shares a value with an attribute marker.
     */
    public static final byte TAG_END = -18;
    public static final byte TAG_CLOSE = -17;


    // Attribute :
    public static final byte ATT_STAMP = -64;
    /**
     * Each attribute marker is followed by its value or values and then ATT_END; ATT_PRM_CLASS and
     * ATT_PRM_VAL hold one entry per argument, while ATT_ACS_READER and ATT_ACS_WRITER are written
     * with no value at all.
     */
    public static final byte ATT_NAME = -63;
    public static final byte ATT_LONGNAME = -62;
    public static final byte ATT_ID = -61;
    public static final byte ATT_DEF_DEC_CLASS = -60;
    public static final byte ATT_DEF_CLASS = -59;
    public static final byte ATT_DEF_ID = -58;
    public static final byte ATT_MEM_DEC_CLASS = -57;
    public static final byte ATT_MEM_CLASS = -56;
    public static final byte ATT_MEM_NAME = -55;
    public static final byte ATT_MEM_LONGNAME = -54;
    public static final byte ATT_MEM_VAL = -53;
    public static final byte ATT_PRM_DEC_CLASS = -52;
    public static final byte ATT_PRM_CLASS = -51;
    public static final byte ATT_PRM_VAL = -50;
    public static final byte ATT_ACS_READER = -49;
    public static final byte ATT_ACS_WRITER = -48;
    public static final byte ATT_ENC_DEC_CLASS = -47;
    public static final byte ATT_ENC_CLASS = -46;
    public static final byte ATT_ENC_ID = -45;
    public static final byte ATT_DIM = -44;
    public static final byte ATT_SIZE = -43;
    public static final byte ATT_END = -42;


    /**
     * Maps each class, member or null to the id given out by getElementID; HashMap accepts a null
     * key, so null gets an id like any class. Guarded by synchronizing on the map itself.
     */
    protected static Map<Object, Long> elMap = new HashMap<Object, Long>();
    /**
     * Next id to hand out; ids start at 1 and grow by one for each new key.
     */
    protected static long elStamp = 1;

    /**
     * Returns the id for el, giving it the next stamp on first sight and writing its definition
     * record to the meta printer at that moment. Example: on a fresh map,
     * getElementID(String.class) returns 1 and writes TAG_DEF_CLASS, 1, ATT_NAME,
     * "java.lang.String", ATT_END, TAG_END, TAG_CLOSE; a second call returns 1 and writes nothing.
     * An object of any other kind still gets an id but no definition.
     */
    public static long getElementID(Object el) {
        Long id;

        synchronized (elMap) {
            id = elMap.get(el);
            if (id == null) {
                // The id is stored before the definition is written, so if writing fails the id
                // stays assigned and later calls return it without writing again.
                elMap.put(el, id = elStamp++);
                try {
                    // Definitions go to the meta printer, not the event printer from getPrinter,
                    // so a definition triggered by printType in the middle of an event record does
                    // not land inside that record.
                    DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getMetaPrinter();
                    // The map lock is held for the whole write, so ids and their definitions are
                    // issued one at a time; locking the printer as well keeps a definition's bytes
                    // together against other writers that lock it.
                    synchronized (printer) {
                        // Null is defined as a class named "null", so printType(null) has a class
                        // id to refer to.
                        if (el == null) {
                            printer.writeOutputStream(TAG_DEF_CLASS);

                            // The id follows the tag directly with no ATT_ID marker, unlike the
                            // thread record.
                            printer.writeOutputStream(id);
                            printer.writeOutputStream(ATT_NAME);
                            printer.writeOutputStream("null");
                            printer.writeOutputStream(ATT_END);

                            printer.writeOutputStream(TAG_END);
                            printer.writeOutputStream(TAG_CLOSE);
                        } else if (el instanceof Class) {
                            printer.writeOutputStream(TAG_DEF_CLASS);

                            printer.writeOutputStream(id);
                            printer.writeOutputStream(ATT_NAME);
                            printer.writeOutputStream(((Class<?>) el).getName());
                            printer.writeOutputStream(ATT_END);

                            printer.writeOutputStream(TAG_END);
                            printer.writeOutputStream(TAG_CLOSE);

                        } else if (el instanceof CtConstructor) {
                            printer.writeOutputStream(TAG_DEF_CONSTRUCTOR);

                            printer.writeOutputStream(id);
                            printer.writeOutputStream(ATT_DEF_DEC_CLASS);
                            printer.writeOutputStream(((CtConstructor) el).getDeclaringClass().getName());
                            printer.writeOutputStream(ATT_END);
                            printer.writeOutputStream(ATT_MEM_LONGNAME);
                            printer.writeOutputStream(((CtConstructor) el).getLongName());
                            printer.writeOutputStream(ATT_END);

                            printer.writeOutputStream(TAG_END);
                            printer.writeOutputStream(TAG_CLOSE);

                        } else if (el instanceof CtMethod) {
                            printer.writeOutputStream(TAG_DEF_METHOD);

                            printer.writeOutputStream(id);
                            printer.writeOutputStream(ATT_DEF_DEC_CLASS);
                            printer.writeOutputStream(((CtMethod) el).getDeclaringClass().getName());
                            printer.writeOutputStream(ATT_END);
                            printer.writeOutputStream(ATT_MEM_LONGNAME);
                            printer.writeOutputStream(((CtMethod) el).getLongName());
                            printer.writeOutputStream(ATT_END);

                            printer.writeOutputStream(TAG_END);
                            printer.writeOutputStream(TAG_CLOSE);

                        } else if (el instanceof CtField) {
                            printer.writeOutputStream(TAG_DEF_FIELD);

                            printer.writeOutputStream(id);
                            printer.writeOutputStream(ATT_DEF_DEC_CLASS);
                            printer.writeOutputStream(((CtField) el).getDeclaringClass().getName());
                            printer.writeOutputStream(ATT_END);
                            // For a field, ATT_MEM_DEC_CLASS carries the field's declared type
                            // name and ATT_MEM_LONGNAME carries its plain name.
                            printer.writeOutputStream(ATT_MEM_DEC_CLASS);
                            printer.writeOutputStream(((CtField) el).getType().getName());
                            printer.writeOutputStream(ATT_END);
                            printer.writeOutputStream(ATT_MEM_LONGNAME);
                            printer.writeOutputStream(((CtField) el).getName());
                            printer.writeOutputStream(ATT_END);

                            printer.writeOutputStream(TAG_END);
                            printer.writeOutputStream(TAG_CLOSE);
                        }
                    }
                } catch (IOException e) {
                    System.err.println("! : Meta Log can't be logged.");
                } catch (NotFoundException e) {
                    System.err.println("! : Meta Log can't be logged.");
                }
            }
        }
        return id;
    }

    /**
     * Opens a thread element for the given id; records written later stay inside it until
     * aftThread writes the matching TAG_CLOSE. Unlike the event writers below, it takes its
     * printer as an argument.
     */
    public static void preThread(DamidaBinaryPrinter printer, long id) {
        try {
            printer.writeOutputStream(TAG_THREAD);

            printer.writeOutputStream(ATT_ID);
            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes the single TAG_CLOSE that ends the element opened by preThread.
     */
    public static void aftThread(DamidaBinaryPrinter printer) {
        try {
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }


    /**
     * Called from the first snippet of getLgConstructorInsertCode; opens a constructor element
     * with the constructor id, a timestamp and the runtime class ids and values of the arguments.
     * It writes TAG_END but no TAG_CLOSE: midConstructorIn adds the return child and
     * aftConstructorIn closes the element.
     */
    public static void preConstructorIn(long id, Object[] param) {
        try {
            // Each event writer fetches its printer from DamidaBinaryLog.OUT on every call.
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();
            printer.writeOutputStream(TAG_CONSTRUCTOR);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            // Both parameter attributes list one entry per argument in argument order; an empty
            // array leaves just the marker followed by ATT_END.
            printer.writeOutputStream(ATT_PRM_CLASS);
            printParamType(printer, param);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_PRM_VAL);
            printParamVal(printer, param);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes a complete return child inside the still-open constructor element: the runtime class
     * id and identity hash of the object being built. Its TAG_CLOSE ends only this child; the
     * constructor element is closed later by aftConstructorIn.
     */
    public static void midConstructorIn(Object callee) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();
            printer.writeOutputStream(TAG_RETURN);

            printer.writeOutputStream(ATT_MEM_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_MEM_VAL);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Ends the constructor element opened by preConstructorIn; without this close every later
     * record would sit one level too deep.
     */
    public static void aftConstructorIn() {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes a whole constructor element at a call site in one go, with the same layout that
     * preConstructorIn, midConstructorIn and aftConstructorIn produce together. It runs after the
     * call has returned, so any records written during the call come before it rather than inside
     * it.
     */
    public static void constructorCall(long id, Object callee, Object[] param) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_CONSTRUCTOR);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_PRM_CLASS);
            printParamType(printer, param);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_PRM_VAL);
            printParamVal(printer, param);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);

            printer.writeOutputStream(TAG_RETURN);

            printer.writeOutputStream(ATT_MEM_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_MEM_VAL);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            // The first close ends the return child, the second ends the constructor element.
            printer.writeOutputStream(TAG_CLOSE);
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Opens a method element: method id, timestamp, the receiver's class id and identity hash (a
     * static method passes null, giving the null class id and 0), then the argument classes and
     * values. aftMethodIn closes it, so records written while the body runs sit inside it.
     */
    public static void preMethodIn(long id, Object callee, Object[] param) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_METHOD);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_PRM_CLASS);
            printParamType(printer, param);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_PRM_VAL);
            printParamVal(printer, param);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Adds the return child, then closes both it and the method element from preMethodIn. For a
     * void method Javassist supplies $_ as null, so the return logs the null class id and 0.
     */
    public static void aftMethodIn(Object rtn) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_RETURN);

            printer.writeOutputStream(ATT_MEM_CLASS);
            printType(printer, rtn);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_MEM_VAL);
            printVal(printer, rtn);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Call-site form of preMethodIn plus aftMethodIn with the same byte layout, written after the
     * call returns, so nothing recorded during the call is nested inside it.
     */
    public static void methodCall(long id, Object callee, Object[] param, Object rtn) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_METHOD);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_PRM_CLASS);
            printParamType(printer, param);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_PRM_VAL);
            printParamVal(printer, param);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);

            printer.writeOutputStream(TAG_RETURN);

            printer.writeOutputStream(ATT_MEM_CLASS);
            printType(printer, rtn);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_MEM_VAL);
            printVal(printer, rtn);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes a self-closed field record: field id, timestamp, a reader or writer flag, the owner's
     * class id and identity hash, and the class id and value read or written. The value's class
     * comes from the boxed runtime object, so reading 5 from an int field logs Integer's id and
     * then 5 widened to long.
     */
    public static void fieldAccess(boolean bReader, long id, Object callee, Object field) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_FIELD);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            // The access kind is a flag attribute: its marker is followed directly by ATT_END.
            printer.writeOutputStream(bReader ? ATT_ACS_READER : ATT_ACS_WRITER);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_DEF_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_MEM_CLASS);
            printType(printer, field);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_MEM_VAL);
            printVal(printer, field);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);

        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Records a caught exception: caller is the enclosing object (null in static code) under the
     * ENC attributes, callee is the exception under the DEF attributes. No element id follows the
     * tag.
     */
    public static void handler(Object caller, Object callee) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_HANDLER);

            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_ENC_CLASS);
            printType(printer, caller);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_ENC_ID);
            printID(printer, caller);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_DEF_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);

        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Records a freshly created array: its runtime class id, its identity hash as DEF_ID, and the
     * dimension count taken from getLgNewArrayCode's snippet; no element id follows the tag.
     */
    public static void newArray(Object callee, long dim) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();

            printer.writeOutputStream(TAG_NEWARRAY);

            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_DEF_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DIM);
            printer.writeOutputStream(dim);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);

        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes a self-closed record for a new expression once the object exists: constructor id,
     * timestamp, the new object's class id and identity hash, then the argument classes and
     * values.
     */
    public static void newExpr(long id, Object callee, Object[] param) {
        try {
            DamidaBinaryPrinter printer = (DamidaBinaryPrinter) DamidaBinaryLog.OUT.getPrinter();
            printer.writeOutputStream(TAG_NEWEXPR);

            printer.writeOutputStream(id);
            printer.writeOutputStream(ATT_STAMP);
            printer.writeOutputStream(DamidaBinaryLog.OUT.getTimeStamp());
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_DEF_CLASS);
            printType(printer, callee);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_DEF_ID);
            printID(printer, callee);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(ATT_PRM_CLASS);
            printParamType(printer, param);
            printer.writeOutputStream(ATT_END);
            printer.writeOutputStream(ATT_PRM_VAL);
            printParamVal(printer, param);
            printer.writeOutputStream(ATT_END);

            printer.writeOutputStream(TAG_END);
            printer.writeOutputStream(TAG_CLOSE);
        } catch (IOException e) {
            System.err.println("! : IOException Error.");
        }
    }

    /**
     * Writes a class id rather than a name; null maps to the id of the null definition and
     * anything else to the id of its runtime class. Example: printType(p, "x") writes
     * getElementID(String.class), defining String in the meta stream on first use.
     */
    public static void printType(DamidaBinaryPrinter printer, Object o) throws IOException {
        printer.writeOutputStream(o == null ? getElementID(null) : getElementID(o.getClass()));
    }

    /**
     * Object identity is logged as System.identityHashCode, which is 0 for null.
     */
    public static void printID(DamidaBinaryPrinter printer, Object o) throws IOException {
        printer.writeOutputStream(System.identityHashCode(o));
    }

    /**
     * No type byte is written here, so a reader has to decode the value using the class id written
     * by the matching printType. Integral boxes widen to long. A Float is widened to double before
     * doubleToLongBits, so 1.5f is written as the bits of 1.5d. Other numbers (BigDecimal, AtomicLong)
     * are written by identity, as other objects are. Null is written as 0.
     */
    public static void printVal(DamidaBinaryPrinter printer, Object o) throws IOException {
        if (o == null) {
            printer.writeOutputStream(System.identityHashCode(o));
        } else if (o instanceof Number) {
            if (o instanceof Integer || o instanceof Long || o instanceof Byte || o instanceof Short) {
                printer.writeOutputStream(((Number) o).longValue());
            } else if (o instanceof Double || o instanceof Float) {
                printer.writeOutputStream(Double.doubleToLongBits(((Number) o).doubleValue()));
            } else {
                printer.writeOutputStream(System.identityHashCode(o));
            }
        } else if (o instanceof Boolean) {
            printer.writeOutputStream(((Boolean) o).booleanValue());
        } else if (o instanceof String) {
            printer.writeOutputStream(o.toString());
        } else if (o instanceof Character) {
            printer.writeOutputStream(((Character) o).charValue());
        } else {
            printer.writeOutputStream(System.identityHashCode(o));
        }
    }

    /**
     * Writes one class id per argument with no count before them; the count is only bounded by the
     * following ATT_END. Example: arguments ("a", null) write String's id and then the null id.
     */
    public static void printParamType(DamidaBinaryPrinter printer, Object[] param) throws IOException {
        for (int i = 0; i < param.length; i++) {
            printType(printer, param[i]);
        }
    }

    /**
     * Same order as printParamType, so the n-th value pairs with the n-th class id.
     */
    public static void printParamVal(DamidaBinaryPrinter printer, Object[] param) throws IOException {
        for (int i = 0; i < param.length; i++) {
            printVal(printer, param[i]);
        }
    }

    /**
     * Builds three snippets for the constructor's own body: a call to preConstructorIn with $args
     * (the arguments as Object[]), one to midConstructorIn with $0 (the object being built), and
     * one to aftConstructorIn; they must run in this order for the element to nest correctly.
     * Example: if getElementID(c) is 7, the first snippet is PATH + ".preConstructorIn(7l, $args
     * );".
     */
    @Override
    public String[] getLgConstructorInsertCode(CtConstructor c) {
        StringBuffer codes[] = {new StringBuffer(512), new StringBuffer(512), new StringBuffer(512)};

        codes[0].append(PATH);
        codes[0].append(".preConstructorIn(");
        // getElementID runs here at instrumentation time, so the definition is written while the
        // class is transformed and the id is fixed in the generated code as a long literal.
        codes[0].append(getElementID(c));
        codes[0].append("l, $args );");

        codes[1].append(PATH);
        codes[1].append(".midConstructorIn( $0 );");

        codes[2].append(PATH);
        codes[2].append(".aftConstructorIn();");

        return new String[] {codes[0].toString(), codes[1].toString(), codes[2].toString()};
    }

    /**
     * Builds the before and after snippets for a method body. The receiver is $0 for instance
     * methods and the literal null for static ones; the after snippet boxes the result with ($w).
     * Example: a static method with id 12 gets PATH + ".preMethodIn(12l,null,$args );".
     */
    @Override
    public String[] getLgMethodInsertCode(CtMethod c) {
        StringBuffer codes[] = {new StringBuffer(512), new StringBuffer(512)};

        codes[0].append(PATH);
        codes[0].append(".preMethodIn(");
        codes[0].append(getElementID(c));

        if (!Modifier.isStatic(c.getModifiers())) {
            codes[0].append("l,$0");
        } else {
            codes[0].append("l,null");
        }
        codes[0].append(",$args );");

        codes[1].append(PATH);
        codes[1].append(".aftMethodIn( ($w)$_ );");

        return new String[] {codes[0].toString(), codes[1].toString()};
    }

    /**
     * Replaces a this(...) or super(...) call with the original call followed by constructorCall,
     * where $0 is the object under construction. Returns null, adding nothing, when
     * DamidaBinaryLog.PER.canLgInConstructor accepts the target constructor or when the
     * constructor cannot be resolved.
     */
    @Override
    public String getLgConstructorCallCode(ConstructorCall c) {
        StringBuffer code = new StringBuffer(512);
        try {
            CtConstructor m = c.getConstructor();

            if (DamidaBinaryLog.PER.canLgInConstructor(m)) {
                return null;
            }

            code.append(PATH);
            code.append(".constructorCall(");
            code.append(getElementID(m));
            code.append("l,$0, $args );");

            // $_=$proceed($$); runs the original call first, so the record is written only after
            // it returns normally; if the call throws, nothing is logged for it.
            return code.insert(0, "$_=$proceed($$);").toString();
        } catch (NotFoundException e) {
            System.err.println("! : " + c.getMethodName() + "() can't be logged.");
        }
        return null;
    }

    /**
     * Same scheme as getLgConstructorCallCode for method calls, skipped when
     * DamidaBinaryLog.PER.canLgInMethod accepts the target. ($w)$_ boxes a primitive result, so an
     * int result of 3 reaches methodCall as Integer 3, which printVal writes as the long 3.
     */
    @Override
    public String getLgMethodCallCode(MethodCall c) {
        StringBuffer code = new StringBuffer(512);

        try {
            CtMethod m = c.getMethod();

            if (DamidaBinaryLog.PER.canLgInMethod(m)) {
                return null;
            }

            code.append(PATH);
            code.append(".methodCall(");
            code.append(getElementID(m));

            if (!Modifier.isStatic(m.getModifiers())) {
                code.append("l,$0");
            } else {
                code.append("l,null");
            }
            code.append(",$args,($w)$_ );");

            return code.insert(0, "$_=$proceed($$);").toString();
        } catch (NotFoundException e) {
            System.err.println("!  : " + c.getMethodName() + "() can't be logged.");
        }
        return null;
    }

    @Override
    public String getLgFieldAccessCode(FieldAccess c) {
        // Skip outer-instance references and accesses inside anonymous classes
        if (c.getFieldName().equals("this$0") || c.where().getDeclaringClass().getName().matches("([^\\$]+\\$)+\\d+")) {
            // The pattern has to match the whole name and ends in a number. Outer$1, Outer$12 and
            // A$B$2 match; Outer$Inner does not.
            return null;
        }

        StringBuffer code = new StringBuffer(512);

        boolean bReader;
        String val;
        // For a read, $_ holds the value just read; for a write, $1 is the value being stored.
        // Both are boxed by ($w) so fieldAccess receives an Object.
        if (c.isReader()) {
            bReader = true;
            val = "($w)$_";
        } else {
            bReader = false;
            val = "($w)$1";
        }

        code.append(PATH);
        code.append(".fieldAccess(");
        code.append(bReader ? "true" : "false");
        code.append(",");

        try {
            CtField m = c.getField();
            code.append(getElementID(m));

            // $0 is the object that owns the field, so a static field passes null.
            if (!Modifier.isStatic(m.getModifiers())) {
                code.append("l,$0,");
            } else {
                code.append("l,null,");
            }
            code.append(val);
            code.append(");");

            // The original access runs first, so the logged value of a read is the value actually
            // obtained.
            return code.insert(0, "$_=$proceed($$);").toString();
        } catch (NotFoundException e) {
            System.err.println("! : " + c.getClassName() + "." + c.getFieldName() + " can't be logged.");
        }
        return null;
    }

    /**
     * Casts are not logged: no code is produced for them.
     */
    @Override
    public String getLgCastCode(Cast c) {
        return null;
    }

    /**
     * instanceof checks are not logged either.
     */
    @Override
    public String getLgInstanceofCode(Instanceof c) {
        return null;
    }

    /**
     * Unlike the other builders, inserts its call straight into the handler with insertBefore and
     * always returns null. $1 is the caught exception; the enclosing object is this unless the
     * enclosing behaviour is static. Failures are only reported on stderr, the second catch also
     * printing a stack trace.
     */
    @Override
    public String getLgHandlerCode(Handler c) {
        StringBuffer code = new StringBuffer(512);
        code.append(PATH);
        code.append(".handler(");
        try {
            if (!Modifier.isStatic(c.where().getModifiers())) {
                code.append("this");
            } else {
                code.append("null");
            }
            code.append(",$1 );");
            c.insertBefore(code.toString());
        } catch (CannotCompileException e) {
            System.err.println("! : Handler in " + c.getEnclosingClass().getName() + " can't be logged.");
        } catch (Exception e) {
            System.err.println("? : Handler in " + c.getEnclosingClass().getName() + " can't be logged.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After the array is created, passes it ($_) to newArray along with the dimension count, fixed
     * at instrumentation time as a long literal.
     */
    @Override
    public String getLgNewArrayCode(NewArray c) {
        StringBuffer code = new StringBuffer(512);
        code.append(PATH);
        code.append(".newArray($_,");
        code.append(c.getDimension());
        code.append("l");
        code.append(");");

        return code.insert(0, "$_=$proceed($$);").toString();
    }

    /**
     * Uses the same skip rule as getLgConstructorCallCode through canLgInConstructor; otherwise
     * logs after construction, passing the new object $_ and $args to newExpr.
     */
    @Override
    public String getLgNewExprCode(NewExpr c) {
        StringBuffer code = new StringBuffer(512);
        try {
            CtConstructor m = c.getConstructor();

            if (DamidaBinaryLog.PER.canLgInConstructor(m)) {
                return null;
            }

            code.append(PATH);
            code.append(".newExpr(");
            code.append(getElementID(m));
            code.append("l,$_,$args );");

            return code.insert(0, "$_=$proceed($$);").toString();
        } catch (NotFoundException e) {
            System.err.println("! : new " + c.getClassName() + "() can't be logged.");
        } catch (Exception e) {
            System.err.println("? : new " + c.getClassName() + "() can't be logged.");
            e.printStackTrace();
        }
        return null;
    }

}

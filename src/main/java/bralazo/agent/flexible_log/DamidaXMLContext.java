package bralazo.agent.flexible_log;

/**
 * Element names of the settings file, under the DamidaSetting root.
 */
public class DamidaXMLContext
{
	// Output section, and its printer element (type="zip|txt", serialize="on|off")
	public static final String[] OUT_NAMES={"Output","Printer"};
	// Trigger section, and one flush point (name="pattern")
	public static final String[] TRG_NAMES={"Trigger","Flush"};
	// Format section
	public static final String[] FMT_NAMES={"Format"};
	// Permission section, and one permit (log="all|caller|callee|not")
	public static final String[] PMS_NAMES={"Permission","Permit"};
	// Pattern elements of a permit, in the order DamidaFlexiblePermit.parse reads them
	public static final String[] IVT_NAMES={
		"InClass","InConstructor","ConstructorCall","InMethod","MethodCall",
		"FieldReader","FieldWriter","Cast","Instanceof","Handler","NewArray","NewExpr"};
}

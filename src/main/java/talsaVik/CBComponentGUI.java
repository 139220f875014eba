/*
 * Builds the wizard user-interface tree of a TalsaVik document from its parameters and interfaces.
 * makeWizardUISection first clears the stored HDL parameter values and collects the ports whose
 * width is an expression, tagging each port with its interface path. It then rebuilds the
 * WIZARD_UI section through an AltNode.Builder: a CONTEXT of shorthand references, then one page
 * with info text, a parameter form and a read-only group that previews port widths. HDL width and
 * default expressions become GUINEVERE expressions by replacing parameter names with references
 * into the hdl_parameters section, where each parameter's default is also written. Every
 * beginSection is paired with an endSection in nesting order.
 */
package talsaVik;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

import misc.Misc;

/**
 * Stateless helper: every method is static and works only on the TalsaVik passed in and the
 * builder made from it.
 */
public class CBComponentGUI {

    /**********************************************************************
     * Make the GUI section.
     * 
     * {@summary Generate the GUI section from the other component sections}
     * 
     * @param doc an instance of a TalsaVik
     *********************************************************************/
    static public void makeWizardUISection(TalsaVik doc) {
        // Path of the section that holds one entry per HDL parameter. The CONTEXT entry H points
        // at it, so $H/name in the generated UI reads the values written below.
        String generic_assignments_section = "CLASS/MODULE_DEFAULTS/WIZARD_SCRIPT_ARGUMENTS/hdl_parameters";
        {
            AltNode n = doc.getChild(generic_assignments_section);
            if (n != null) {
                // Entries from an earlier run are dropped first, so only the current parameters'
                // defaults, written later in the parameter loop, remain.
                n.removeChildren();
            }
        }
        // This call must come before the CONTEXT loop, because it sets each port's extra field to
        // its interface path, which the PORT_ assignments and the SBI_ lookup below read.
        CBPort[] variable_ports = getVariableWidthPorts(doc);

        AltNode ui = doc.getSection("CLASS/USER_INTERFACE/WIZARD_UI");
        // The UI section is emptied and refilled, so calling this again replaces the old UI
        // instead of appending to it.
        ui.removeChildren();
        ui.setValue(TalsaVik.kWizardUISectionName);
        CBParameter[] pa = doc.getParameters();

        // build most of the CONTEXT
        AltNode.Builder builder = new AltNode.Builder(ui);
        builder.addAssignment("title", doc.getComponentLongName() + " - {{ $MOD }}");

        builder.beginSection("CONTEXT");
        {
            // The generics are a complicated case, since their arguments
            // are assigned to the wizard script by way of a separate context
            // to simplify the rest of the wizard ui.
            builder.addAssignment("H", "WIZARD_SCRIPT_ARGUMENTS/hdl_parameters");
            builder.addAssignment("M", "");

            CBInterface[] interfaces = doc.getInterfaces();

            for (int i = 0; i < interfaces.length; i++) {
                CBInterface interfac = interfaces[i];
                String link = interfac.getValue();
                // One SBI_ entry per interface, keyed by the interface value. For example, value
                // bus at index 1 with key K gives SBI_bus = "K bus/SYSTEM_BUILDER_INFO". The first
                // interface has no prefix and gives just SYSTEM_BUILDER_INFO.
                String sbi_extra = "SBI_" + link;
                String interface_sec = getInterfaceSectionPath(interfac, i);
                String eval = interface_sec + "SYSTEM_BUILDER_INFO";
                builder.addAssignment(sbi_extra, eval);
            }
            if (variable_ports.length > 0) {
                builder.addComment(" The following signals have parameterized widths:");
            }
            for (int i = 0; i < variable_ports.length; i++) {
                CBPort prt = variable_ports[i];
                String  np = prt.getNOName();
                // Each parameterized port gets a shorthand PORT_<name> pointing at its PORT_WIRING
                // entry inside its own interface section. The width preview group writes
                // $PORT_<name>/width through it.
                builder.addAssignment("PORT_" + np, prt.extra + "PORT_WIRING/PORT " + np);
            }
        }
        builder.endSection();
        builder.beginSection("PAGES", "main");
        {
            builder.beginSection("PAGE", "1");
            {
                builder.addAssignment("align", "left");
                builder.addAssignment("title", "<b>" + doc.getComponentLongName() + " " + doc.getComponentClassVersion() + "</b>" + " Settings");
                builder.addAssignment("layout", "vertical");
                appendGuinevereText(builder, "Built on: " + Misc.dateTime());
                appendGuinevereText(builder, "Class name: " + doc.getComponentClassName());
                appendGuinevereText(builder, "Class version: " + doc.getComponentClassVersion());
                appendGuinevereText(builder, "Component name: " + doc.getComponentLongName());
                appendGuinevereText(builder, "Component Group: " + doc.getComponentGroupName());
                if (pa.length > 0) {
                    builder.beginSection("GROUP", "parameters");
                    {
                        // With more than six parameters the form is made scrollable.
                        if (pa.length > 6) {
                            builder.addAssignment("scroll", "1");
                        }
                        builder.addAssignment("title", "Parameters");
                        builder.addAssignment("layout", "form");
                        builder.addAssignment("align", "left");
                        boolean priority_started = false;
                        for (int j = 0; j < pa.length; j++) {
                            CBParameter param = pa[j];
                            String      nice  = param.getNOName();
                            String      typ   = param.getType();
                            String      dflt  = param.getDefaultValue();
                            String      boring_setting = param.getBoringParameterName();
                            String      setting = "$H/" + boring_setting;
                            boolean     editable = param.getEditable();
                            String tip = param.getTooltip();
                            // An empty tooltip falls back to showing the default, e.g. "default
                            // value: 8". Both empty leaves the tooltip empty.
                            if (tip.length() == 0 && dflt.length() != 0) {
                                tip = "default value: " + dflt;
                            }
                            if ((editable || priority_started)) {
                                // EDIT ids are e plus the 1-based position in pa, so the third
                                // parameter is e3 whether or not earlier ones produced an EDIT.
                                builder.beginSection("EDIT", "e" + (j + 1));
                                {
                                    builder.addAssignment("id", nice);
                                    builder.addAssignment("editable", Misc.toString(editable));
                                    builder.addAssignment("title", nice + ":");
                                    builder.addAssignment("columns", "40");
                                    builder.addAssignment("tooltip", tip);
                                    builder.beginSection("DATA");
                                    {
                                        if (editable) {
                                            // Binds the field to $H/<boring name>, the same entry
                                            // the default is written to below, so the field starts
                                            // from that value and edits go back there.
                                            builder.addAssignment(setting, "$");
                                        }
                                        if (!editable) {
                                            String defaultExpression = hdlExpressionToGuinevereExpression(pa, dflt);
                                            // A read-only field shows the default, rewritten so
                                            // that parameter names refer to $H entries.
                                            builder.addAssignment("dummy_dummy", "{{ $ = " + defaultExpression + " }}");
                                        }
                                    }
                                    builder.endSection();
                                    // Only non-string types get a numeric-constant warning. The q
                                    // assignment supplies the single quote that the patterns
                                    // reference as $q.
                                    if (editable && !typ.equalsIgnoreCase("string")) {
                                        String m = guinevereRegexpForNumericConstant(setting, builder);
                                        builder.addAssignment("q", "'");
                                        // The warning fires when none of the numeric patterns
                                        // match the current value of the setting.
                                        builder.addAssignment("warning", "{{ if(!" + m + ")" + "'" + nice + " must be numeric constant, not '+" + setting + "; }}");
                                    }
                                }
                                builder.endSection();
                            }
                            // Runs for every parameter, shown or not, so hdl_parameters ends up
                            // with exactly one default per current parameter.
                            doc.setValue(generic_assignments_section + "/" + boring_setting, param.getDefaultValue());
                        }
                    }
                    builder.endSection();
                }
                if (variable_ports.length > 0) {
                    builder.beginSection("GROUP", "variable_port_widths");
                    {
                        builder.addComment(" This group is for display only, to preview parameterized port widths");
                        builder.addAssignment("title", "Parameterized Signal Widths");
                        builder.addAssignment("layout", "form");
                        builder.addAssignment("align", "left");
                        for (int i = 0; i < variable_ports.length; i++) {
                            CBPort prt = variable_ports[i];
                            String bare = prt.getNOName();
                            String role = prt.getRole();
                            String idstr = bare + "_width";
                            
                            // Shape text such as data[WIDTH-1..0] serves as the title and, in
                            // bold, as the first tooltip line.
                            String shape = bare + "[" + prt.getWidthExpression() + "]";
                            String tip = "<b>" + shape + "</b><br>";
                            tip += " direction: " + prt.getDirection() + "<br>";
                            tip += " signal type: " + prt.getRole();
                            builder.beginSection("EDIT", idstr);
                            {
                                builder.addAssignment("id", idstr);
                                builder.addAssignment("editable", "0"); /// this is not to be edited
                                builder.addAssignment("title", shape + ":");
                                builder.addAssignment("tooltip", tip);

                                String field = "$PORT_" + bare;
                                String width = field + "/width";
                                // The width is computed in the UI from current parameter values
                                // and stored in $PORT_<name>/width. The DATA section below then
                                // only displays it.
                                String calculator = figurePortWidthExpression(doc, prt);
                                builder.addComment(" This expression should emulate the HDL, and assign the port width");
                                builder.addAssignment("dummy", "{{ " + width + " = " + calculator + "; }}");
                                // The pattern captures the text between the last space and the
                                // trailing slash of extra, which getInterfaceSectionPath built as
                                // key, space, value, slash. That value is the key of the matching
                                // SBI_ entry. With no match, the null becomes an empty string.
                                String sbi_extra_match = AltString.matchFirst(prt.extra, ".* (.*)/");
                                if (sbi_extra_match == null) {
                                    sbi_extra_match = "";
                                }
                                String sbi_extra = "$SBI_" + sbi_extra_match;
                                if (role.equals("readdata") || role.equals("writedata") || role.equals("data")) {
                                    // For data roles the system info data width is the port width
                                    // rounded up to a power of two, reading ^ as a power. Width
                                    // 24: log2(23) is about 4.52, int gives 4, plus 1 is 5, giving
                                    // 32. Width 8: log2(7) gives 2, plus 1 is 3, giving 8.
                                    builder.addAssignment("dummy_dummy", "{{ " + sbi_extra + "/Data_Width = " + "2 ^ int(log2(" + width + " - 1) + 1)" + "; }}");
                                }
                                if (role.equals("address")) {
                                    builder.addAssignment("dummy_dummy", "{{ " + sbi_extra + "/Address_Width = " + width + "; }}");
                                }
                                if (role.equals("burstcount")) {
                                    // The maximum burst size is 2 to the power width-1, so a 4-bit
                                    // burstcount gives 8.
                                    builder.addAssignment("burstcount_dummy", "{{" + sbi_extra + "/Maximum_Burst_Size = " + "pow(2, " + width + "-1);" + "}}");
                                }
                                builder.beginSection("DATA");
                                {
                                    builder.addComment(" The EDIT field is noneditable, so this just reads the current width.");
                                    builder.addAssignment(width, "$");
                                }
                                builder.endSection();
                                // Flags a computed width of zero or less, e.g. from a parameter
                                // value that makes the range collapse.
                                builder.addAssignment("warning", "{{ if(" + width + " <= 0)('width of " + bare + " must be greater than zero' ) }}");
                            }
                            builder.endSection();
                        }
                    }
                    builder.endSection();
                }
                builder.endSection();
            }
        }
        builder.endSection();
    }

    /**********************************************************************
     * Get all ports with variable widths from the doc.  Each port's
     * extra field is set to its interface section path.
     *********************************************************************/
    private static CBPort[] getVariableWidthPorts(TalsaVik doc) {
        // Every port of every interface is visited, in interface order and then port order. That
        // order is the order of the returned array.
        Vector vpx = new Vector();
        CBInterface[] ia = doc.getInterfaces();
        for (int i = 0; i < ia.length; i++) {
            CBInterface interfac = ia[i];
            CBPort[] pa = interfac.getPorts();
            for (int j = 0; j < pa.length; j++) {
                CBPort prt = pa[j];
                // extra is overwritten on every port, including fixed-width ones that are not
                // returned.
                prt.extra = getInterfaceSectionPath(interfac, i);
                // A port counts as variable-width exactly when its width expression is non-empty.
                if (prt.getWidthExpression().length() > 0) {
                    vpx.addElement(prt);
                }
            }
        }
        return (CBPort[]) vpx.toArray(new CBPort[0]);
    }

    /**********************************************************************
     * Figure out the GUINEVERE expression that describes the widths of the
     * vector ports.  This function is tightly coupled with the way
     * the TalsaVik reads hdl source code.
     * 
     * @param doc the document holding the parameters
     * @param prt the port with a width expression
     * @return the GUINEVERE expression for the port width
     *********************************************************************/
    private static String figurePortWidthExpression(TalsaVik doc, CBPort prt) {
        String widthExpression = prt.getWidthExpression();
        // Splits at the first "..", so "WIDTH-1..0" yields up WIDTH-1 and down 0.
        String[] da = widthExpression.split("\\.\\.", 2);
        if (da.length != 2) {
            // Without "..", the expression is taken as a bit count. "8" becomes up 8-1 and down 0,
            // which evaluates to int(7) - int(0) + 1 = 8.
            da = new String[] { widthExpression + "-1", "0" };
        }
        CBParameter[] parameters = doc.getParameters();
        String up = hdlExpressionToGuinevereExpression(parameters, da[0]);
        // Both bounds go through the same name substitution, so a range 7..0 or WIDTH-1..0 yields
        // up minus down plus one.
        String down = hdlExpressionToGuinevereExpression(parameters, da[1]);
        // We need the parentheses to enforce integer arithmatic.
        return "(int(" + up + ") - int(" + down + ") + 1)";
    }

    /**********************************************************************
     * Transfer an HDL expression into an equivalent GUINEVERE expression.
     *********************************************************************/
    private static String hdlExpressionToGuinevereExpression(CBParameter[] parameters, String expression) {
        // Each parameter name is applied in array order across the whole expression. With name
        // WIDTH and boring name p_w, "WIDTH-1" becomes " ( $H/p_w ) -1".
        for (int k = 0; k < parameters.length; k++) {
            CBParameter param = parameters[k];
            String np = param.getNOName();
            String bnv = param.getBoringParameterName();
            // Replace them with references to evaluated parameters.
            String token = "dvb_was_here"; // put something kinda safe in a regex.
            // In a replaceAll replacement string, \$ and \/ yield a literal $ and /. The
            // surrounding spaces and parentheses keep the substituted value grouped inside larger
            // expressions.
            String reference = " ( \\$H\\/" + bnv + " ) ";
            // The name is regex-escaped before matching, then swapped for a plain-letter token,
            // and the token is then replaced by the reference.
            expression = expression.replaceAll(Misc.safeForRegex(np), token).replaceAll(token, reference);
        }
        return expression;
    }

    /**********************************************************************
     * Add a TEXT section with the given title.
     *********************************************************************/
    private static void appendGuinevereText(AltNode.Builder builder, String message) {
        // Each message becomes its own TEXT section whose title is the message.
        builder.beginSection("TEXT");
        builder.addAssignment("title", message);
        builder.endSection();
    }

    /**********************************************************************
     * Make a regexp matcher for numeric constants.  The result is an
     * expression that matches oneVar.
     *********************************************************************/
    private static String guinevereRegexpForNumericConstant(String oneVar, AltNode.Builder builder) {
        // The patterns accept sized binary, hex and octal literals written as digits, a quote (via
        // $q) and a radix letter, with underscores allowed after the first digit; 0x hex; and
        // optionally negative decimal.
        String[] ra = new String[]{
            "[0-9]*'+$q+'[bB][01][_01]*",
            "[0-9]*'+$q+'[hH][0-9a-fA-F][_0-9a-fA-F]*",
            "[0-9]*'+$q+'[oO][0-7][_0-7]*",
            "0x[0-9a-fA-F]+",
            "-?[0-9]+",};
        // The same literal prefix is put in front of both the tested value and each pattern.
        String pre = "ugly_";
        String retval = "";
        // The checks are joined with ||, so the value passes if any single pattern matches. The
        // first check has no leading ||.
        for (int i = 0; i < ra.length; i++) {
            final String regex = ra[i];
            if (retval.length() > 0) {
                retval += "||";
            }
            retval += "regexp(";
            retval += "'" + pre + "'+" + oneVar + ",";
            retval += "'" + pre + regex + "'";
            retval += ")";
        }
        // Debug output at level 3 of the assembled expression.
        AltConsole.dprint(3, AltString.quote(retval));
        // The outer parentheses let the caller negate the whole OR chain with one !.
        return "(" + retval + ")";
    }

    /**********************************************************************
     * @param interfac
     * @param i by index in the document
     * @return the "<key> <value>/" prefix in the document, or an empty
     *   string for the first interface.
     *********************************************************************/
    private static String getInterfaceSectionPath(CBInterface interfac, int i) {
        String retval;
        // The first interface (index 0) maps to the top of the document, so its paths carry no
        // prefix. Others get "key value/", e.g. "K bus/".
        if (i == 0) {
            retval = "";
        } else {
            retval = interfac.getKey() + " " + interfac.getValue() + "/";
        }
        return retval;
    }
}

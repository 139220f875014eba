package talsaVik;

import java.util.Vector;

/**
 * CBInterfaceKindGlobalSignals describes the global signals (clock and reset) interface kind
 *
 */
public class CBInterfaceKindGlobalSignals extends CBInterfaceKind {

    public CBInterfaceKindGlobalSignals()
    {
        super();
        setName("global_signals");
        setTLA("gls");

        // -----------------------------------------
        // add standard signals to the interface kind
        // -----------------------------------------

        addPort1In("clk", false);
        addPort1In("reset");

        addExportPortKind();
    }



    // ----------------------------------------------------------------
    // Validation
    // ----------------------------------------------------------------

    public String[] validateInterface(CBInterface thisCBInterface, CBInterface associatedCBInterface)
    {
        Vector errorMsgs = new Vector();

        // * legal name for each role
        // * no duplicate roles
        super.checkForLegalPorts(thisCBInterface, errorMsgs);
        super.checkForDuplicatePortTypes(thisCBInterface, errorMsgs);

        return (String[]) errorMsgs.toArray(new String[0]);
    }

}

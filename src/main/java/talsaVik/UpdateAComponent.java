package talsaVik;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.altNode.AltNode;

import misc.Misc;

public class UpdateAComponent
{
	// This is a harness for testing a single component TalsaVik.
	public static void main(String[] arguments)
	{
		AltArgs args = new AltArgs(arguments);
		String component = null;
		boolean gatherfiles = true;
		String printsection = null;

		args.addSwitchHelp("component", "path to a component folder");
		args.addSwitchHelp("gatherfiles", "1 collect-on-save, 0 don't");
		args.addSwitchHelp("printsection", "optional PTF path to show after");
		if (args.helpIfHelp())
			return;
		component = args.getSwitch("component");
		gatherfiles = Misc.toInt(args.getSwitch("gatherfiles", "1")) != 0;
		printsection = args.getSwitch("printsection");
		if (component == null)
		{
			AltConsole.dprint("need --component=<component folder>. Try --help.");
			return;
		}

		// A comma-separated list is split, each entry read and written in its own fresh document;
		// one that cannot be read is left as it is.
		for (String c: component.split(","))
		{
			TalsaVik cbdoc = new TalsaVik();
			if (!cbdoc.readComponent(c))
			{
				AltConsole.dprint("cannot read " + c + "; it is left as it is.");
				continue;
			}
			cbdoc.writeComponent(gatherfiles);

			// An empty printsection is treated the same as an absent one.
			if (printsection != null && printsection.length() > 0)
			{
				AltNode section = cbdoc.getChild(printsection);
				if (section == null)
					AltConsole.print("Section \"" + printsection + "\" is null.");
				else
					AltConsole.print(section.toString());
			}
		}
	}
}

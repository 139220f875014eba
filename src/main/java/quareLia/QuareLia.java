package quareLia;

import com.torrazo.sopceditor.app.EditorGuinevereApp;
import com.torrazo.utilities.AltArgs;

public class QuareLia extends EditorGuinevereApp
{

	//--------------------
	// public static void main

	public static void
	main(String[] arguments)
	{
		new QuareLia().runApplication(arguments);
	}

	//--------------------
	// protected

	protected String
	getFramePtfPath()
	{
		// Relative path, resolved by the base application's loading.
		return "resources/CBFrame.ptf";
	}

	protected CBFrame
	getMyCBFrame()
	{
		// This is used here and derived classes.
		return (CBFrame) editorFrame;
	}

	//---------------------
	// public

	@Override public void
	runApplication(String[] arguments)
	{
		super.runApplication(arguments);

		// Check arguments here and deal with them
		AltArgs args = new AltArgs(arguments);
		// Defaults to "avs" when the switch is absent; read after super.runApplication, so the
		// frame exists.
		getMyCBFrame().setDefaultInterfaceKind(args.getSwitch("defaultinterfacekind", "avs"));
	}
}

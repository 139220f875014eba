package com.torrazo.utilities.altNode;

/**
The java.lang.Exception subclass "extension" of class AltNodeException is for the
purposes of differentiating the exception type of AltNodeException from any
other type of Exception within the program.



 */

public class AltNodeException extends Exception
{
    
	// ===============================================================================
	// CONSTRUCTORS

	public AltNodeException(String msg)
    {
        // Carries only a message, which lets callers catch tree errors separately from other
        // exceptions.
        super(msg);
    }
}

package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;

/**
 * an HDL file entry of a component builder document
 * <p>the "filepath" value is kept relative to the component folder
 * 	and is recomputed whenever the file or the folder changes
 */

public class CBHDLFile extends EditorNode {

	// --- instance variables -----------------------------------

	/** 
	 * the file, resolved against the component folder path
	 */
	private AltFile file;



	// --- constructors -----------------------------------


	public CBHDLFile( AltNode parent, AltNode node, String componentFolderPath ) {
		super( parent, node );
		// the file's current path is whatever appears in the node's filepath
		String path = getValue( "filepath", "" );
		this.file = new AltFile( componentFolderPath, path );
		// Rewrites filepath in normalized relative form right away, so the stored value always
		// matches the file.
		setInternalFilepathFromFile();
	}


	public CBHDLFile( String componentFolderPath ) {
		super( "FILE", "", AltNode.ANsection );
		// A new entry starts under a fixed placeholder name inside the component folder and is
		// used in both simulation and synthesis.
		file = new AltFile( componentFolderPath, "unnamed_hdl_file" );
		setUseInSimulation( true );
		setUseInSynthesis( true );
		setType( "" );
		setInternalFilepathFromFile();
	}




	// --- managing file name updates -----------------------------------

	public void setComponentFolderPath( String componentFolderPath ) {
		// Only the owner folder changes; the same file is then recorded relative to the new
		// folder.
		file.setOwnerPath( componentFolderPath );
		setInternalFilepathFromFile();
	}


	private void setInternalFilepathFromFile() {
		setValue( "filepath", getRelativeFilePath() );
	}


	public void setFilePath( String newPath ) {
		// A path outside the component folder, such as a copy destination, is stored again as
		// relative.
		file.setFilePath( newPath );
		setInternalFilepathFromFile();
	}



	public String getAbsoluteFilePath() { return file.getAbsolutePath(); }
	public String getRelativeFilePath() { return file.getRelativePath(); }



	// --- value accessors ------------------------


	// .... use in simulation


	public boolean getUseInSimulation() {
		return getValueBoolean( "use_in_simulation" );
	}


	public void setUseInSimulation( boolean use ) {
		setValue( "use_in_simulation", use );
	}


	// .... use in synthesis


	public boolean getUseInSynthesis() {
		return getValueBoolean( "use_in_synthesis" );
	}


	public void setUseInSynthesis( boolean use ) {
		setValue( "use_in_synthesis", use );
	}


	// .... type


	public void setType( String type ) {
		setValue( "type", type );
	}


}

/*
 * Wraps a document node that holds an HDL_FILES section and hands out its FILE children as
 * CBHDLFile entries, resolving each against the stored owner path. changeOwnerPath pushes a new
 * component folder path into every entry and then stores it for entries wrapped later.
 */
package talsaVik;

import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Vector;

/**
 * manages the HDL_FILES section and the HDL file entries within it;
 * file paths are resolved against the owner (component folder) path
 */

public class CBHDLFileLists extends EditorNode {
	
	// --- attributes -----------------------------
	
	private String ownerPath;
	
	// --- constructor -----------------------------
	
	public CBHDLFileLists( AltNode ancestor, AltNode potentialContainer, String componentFolderPath ) {
		super( ancestor, potentialContainer );
		ownerPath = componentFolderPath;
	}


	public void changeOwnerPath( TalsaVik cbd, String componentFolderPath ) {
		// change the files owner path to match the new
		// condition
		CBHDLFile[] cbHDLFiles = getHDLFiles( cbd );
		// The entries are wrapped with the old ownerPath, then each one recomputes its relative
		// filepath against the new folder.
		for ( int i = 0; i < cbHDLFiles.length; i++ )
			cbHDLFiles[ i ].setComponentFolderPath( componentFolderPath );
		// Updated last, so any entry wrapped after this call resolves against the new folder.
		ownerPath = componentFolderPath;
	}


	// .... HDL_FILES ....

	
	public AltNode getHDLFilesContainer() {
		return getSection( "HDL_FILES" );
	}
	
	
	public CBHDLFile[] getHDLFiles( TalsaVik cbd ) {
		Vector v = new Vector();
		AltNode hdlFileNodeList = getHDLFilesContainer();
		// A missing section gives an empty array rather than null.
		if ( hdlFileNodeList == null )
			return new CBHDLFile[0];
		int k = hdlFileNodeList.getChildCount();
		for ( int i = 0; i < k; i++ ) {
			AltNode file_node = hdlFileNodeList.getChild( i );
			String key = file_node.getKey();
			// Only FILE children count; other keys in the section are skipped.
			if ( key.equals( "FILE" ) ) {
				// Plain nodes are wrapped here, which resolves their recorded filepath against
				// ownerPath.
				if ( !( file_node instanceof CBHDLFile ) )
					file_node = new CBHDLFile( hdlFileNodeList, file_node, ownerPath );
				
				v.addElement( file_node );
			}
		}
		return ( CBHDLFile[] ) v.toArray( new CBHDLFile[ 0 ] );
	}


	public CBHDLFile addHDLFile( CBHDLFile cbHDLFile ) {
		getHDLFilesContainer().addChild( cbHDLFile );
		return cbHDLFile;
	}


	public void deleteHDLFile( CBHDLFile cbHDLFile ) {
		getHDLFilesContainer().removeChild( cbHDLFile );
	}

}

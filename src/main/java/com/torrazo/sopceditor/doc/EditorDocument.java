package com.torrazo.sopceditor.doc;

import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodePTF;

import misc.FileResources;

/** A <tt>EditorDocument</tt> is an <tt>AltNode</tt> holding the component description
	that is read from and written to class.ptf in the component folder.
*/
public class EditorDocument extends EditorNode {
private String	componentFolderPath;
private boolean	isNewDocument;
	
	private String 		fileResourcesPath = "";
	protected FileResources	fileResources = null;

	/** Init a new, unnamed document with default class name, long name, version and
		SOPC Builder version. <tt>isNewDocument</tt> is <tt>TRUE</tt>.
	*/
	public EditorDocument() {
		super();
		setComponentFolderPath(null);
		setComponentClassName( "unnamed_component");
		setComponentLongName("Unnamed Component");
		setComponentClassVersion("1.0");
		setComponentFolderPath(null);
		// The default version "0.0" matches the editor's command line default.
		setSopcBuilderVersion("0.0");
		setKey("class.ptf");
		isNewDocument = true;
	}

	public EditorDocument(AltNode fully_loaded_node_in_which_we_are_to_live) {
		super(fully_loaded_node_in_which_we_are_to_live);
	}

	public String getComponentClassName() {
		return getValue("CLASS/" + getDefaultsSectionString() + "/class");
	}

	public void setComponentClassName(String component_class_name) {
		// The class name goes both into the defaults section and into the CLASS node's value.
		setValue(	"CLASS/" + getDefaultsSectionString() + "/class",
					component_class_name);
	    // the CLASS section carries the class name as its value too
	    setValue("CLASS",
	             component_class_name);
	}

	public String getComponentLongName() {
		return getValue("CLASS/USER_INTERFACE/USER_LABELS/name");
	}

	public void setComponentLongName(String component_long_name) {
		setValue(	"CLASS/USER_INTERFACE/USER_LABELS/name",
					component_long_name);
	}
	
	public String getComponentClassVersion() {
		return getValue("CLASS/" + getDefaultsSectionString() + "/class_version");
	}

	public void setComponentClassVersion(String component_version) {
		setValue(	"CLASS/" + getDefaultsSectionString() + "/class_version",
					component_version);
	}
	
	public String getComponentFolderPath() {
		return componentFolderPath;
	}
	
	/** Set the component folder path. A slash is always placed on the end of the path here,
		so that joins can work. The node's value becomes the path of class.ptf in that folder.
	*/
	public String setComponentFolderPath(String folder_path) {
		// With a null folder the string concatenation gives "null/", so the path is never null.
		componentFolderPath = AltFile.goodSlash(folder_path+"/");
		// The node's own value is the class.ptf path; readComponent reads from it and toPTFFile
		// writes to it.
		setValue(componentFolderPath + "class.ptf");
		// Kind 4 marks this node as a file node.
		setKind(4);	// file node
		componentFolderPathChanged();
		
		return componentFolderPath;
	}

	protected void componentFolderPathChanged() {
	}

	public boolean isNewDocument() {
		return isNewDocument;
	}
	
	public void setNotANewDocumentAnymore() {
		isNewDocument = false;
	}

	public String getSopcBuilderVersion() {
		return getValue("CLASS/SOPC_Builder_Version");
	}

	public void setSopcBuilderVersion(String value) {
		setValue("CLASS/SOPC_Builder_Version",value);
	}
	
	/** Override this to return the name of the section below CLASS that holds the
		class name and version.
	*/
	protected String getDefaultsSectionString() {
		return "MODULE_DEFAULTS";
	}

	/**
	 * Returns false if class.ptf cannot be read or parsed; the document then keeps its former
	 * contents and isNewDocument stays unchanged.
	 */
	public boolean readComponent(String folder_path) {
		setComponentFolderPath(folder_path);
		
		String		pathspec;
		AltNode	class_ptf = null;
		
				pathspec = getValue();
				
						try {
							class_ptf = AltNodePTF.ptfFromFileOrURL(pathspec);
							
						} catch (AltNodeException e) {
							String z = e.getMessage().toString();
						}
			if (class_ptf == null) {
				return false;
			}

			// The loaded tree replaces this document's contents, but the folder path set above is
			// kept.
			becomeLike(class_ptf);
			setNotANewDocumentAnymore();
			
		return true;
	}

	/** finalizeComponent is called in writeComponent() before anything is written.
		Subclasses override it to bring the document into its final form.
	*/
	public void finalizeComponent() {
	}

	/** <tt>writeComponent</tt> finalizes the document, makes sure the component folder exists,
		writes the other component files and then class.ptf.
		@return Success, if every step has been carried out well.
	 */
	public boolean writeComponent(boolean write_all_component_files) {
		int	error = 0;
		
		try {
			finalizeComponent();
			if (!AltFile.ensureDirectory(getComponentFolderPath())) {
				// The Exception only jumps to the shared error handling; any failure leaves
				// isNewDocument unchanged.
				throw new Exception("goto");
			}

			if (!writeComponentBits(write_all_component_files)) {
				throw new Exception("goto");
			}

			// class.ptf is written last, only after the folder exists and the other files were
			// written; a failed write is a failed save.
			if (AltNodePTF.toPTFFile(this).length() > 0) {
				throw new Exception("goto");
			}
			
			setNotANewDocumentAnymore();
				
		} catch(Exception e) {
			error = 1;
			e.printStackTrace();
			AltConsole.dprint(e.toString());
		}

		return error == 0;
	}

	/** <tt>writeComponentBits</tt> should be overridden to write component files other than class.ptf.
	*/
	protected boolean writeComponentBits(boolean write_all_component_files) {
		return true;
	}

	public void setFileResourcesPath(String file_resources_path) {
		fileResourcesPath = file_resources_path;
		fileResources = FileResources.nu(fileResourcesPath);
	}
	
}

/*
 * Runs a wizard-style editor window around one EditorDocument, copying its fields into the jptf_2
 * dataStore that the GUI shows (documentToGUI) and back again (guiToDocument); subclasses override
 * hooks to carry their own fields. process_event first syncs GUI to document and back, then
 * dispatches cb-prefixed actions for new, open, save, save-as, debug printing and finishing;
 * after_event reruns validation and posts tagged messages. Unsaved changes are found by comparing
 * a normalized text signature of the document with the one taken when it was last installed or
 * saved. The data store must be supplied before the editor PTF, because supplying the PTF creates
 * the first document.
 */
package com.torrazo.sopceditor.app;

import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

import misc.EasyFileFilter;
import misc.FileResources;
import misc.Misc;
import misc.NamedObject;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_ui_wizard;
import sopc_wizard.sopc_wizard_2;

public
class EditorFrame
extends	sopc_ui_wizard
{
  /**
   * The document being edited; null until the first cbNew, and cleared briefly in
   * setEditorDocument and after a failed open.
   */
  private   EditorDocument    theDocument;
  /**
   * Tree the GUI binds to: documentToGUI writes document fields here and guiToDocument reads them
   * back; its "non_document_settings" child is kept across document switches.
   */
  protected jptf_2                dataStore;
  /**
   * Source of the WIZARD_UI dialog templates used by the message, yes/no and finish dialogs.
   */
  protected jptf_2                editorFramePTF;

  protected String		fileResourcesPath;
  protected FileResources	fileResources;
  protected String		defaultSOPCComponentsDir;
  protected String		sopcBuilderVersion;
  /**
   * True after a successful open and false after cbNew; when true, presentFinishDialog first shows
   * an extra warning dialog.
   */
  protected boolean		editingExistingComponent;
  protected Icon                documentIcon;

  /**
   * Normalized document text recorded by setDocClean; isDocStillClean compares the current
   * signature against it.
   */
  private   	String		lastSavedDocumentStringSignature;
  /**
   * Re-entry guards: while either transfer direction runs, both documentToGUI and guiToDocument
   * return at once, so a transfer started from inside the other does nothing.
   */
  private   	boolean		insideDocumentToGUI;
  private   	boolean		insideGUIToDocument;

  protected	static final String	kDefaultClassName = "untitled";
  private		static final String	kDefaultLongName = "untitled";

  /**
   * Number of non-note messages added since the last getWarningCount call, which reads and resets
   * it.
   */
  private int warningCount;
  
  /**
   * Leaves every reference null, so tellMeMyOwnDataStore and then tellMeMyOwnEditorFramePTF must
   * be called before the frame is usable.
   */
  public
  EditorFrame () {		// Maybe should be protected.

		theDocument = null;
		dataStore = null;
		editorFramePTF = null;

		fileResourcesPath = "";

		fileResources = null;

		defaultSOPCComponentsDir = "";

		sopcBuilderVersion = "";

		editingExistingComponent = false;
		documentIcon = null;

		lastSavedDocumentStringSignature = "";
		insideDocumentToGUI = false;
		insideGUIToDocument = false;

		// tell the super class that the window_close event is a regular
		// event, so we handle it ourselves.
		set_window_close_is_regular_event( true );
	}

  public jptf_2
  getEditorPtf()
  {
    return editorFramePTF;
  }

  // Sets the folder in which new components are placed.
  //
  public void
  setDefaultSOPCComponentsDir( String s )
  {
      // A null or empty path falls back to a sopc_components folder under the user's home
      // directory; otherwise the given path is canonicalized. cbNew later appends the class name
      // directly to this value.
      if (( s == null ) || ( s.length() == 0))
      {
        String kPath = System.getProperty("user.home") + "/";
    	  	defaultSOPCComponentsDir = kPath + "/sopc_components/";
      }
      else
      {
	  defaultSOPCComponentsDir = AltFile.getCanonicalPath(s);
      }
	  AltFile.ensureDirectory(defaultSOPCComponentsDir);
  }

  void
  tellMeMyOwnEditorFramePTF( jptf_2 pTF )
  {
    editorFramePTF = pTF;
    // cbNew reaches setEditorDocument, which reads dataStore, so the data store must already have
    // been supplied.
    cbNew();
  }

  void
  tellMeMyOwnDataStore( jptf_2 ds )
  {
    dataStore = ds;
  }

  void
  setFileResourcesPath( String fileResourcesPath )
  {
    this.fileResourcesPath = fileResourcesPath;

    // The document icon used by the open and save-as choosers is loaded from these resources, so
    // this path must be set before those dialogs run.
    this.fileResources = FileResources.nu( this.fileResourcesPath );
    this.documentIcon = this.fileResources.getResourceIcon( "resources/file_pip.gif" );
  }

  private void
  cbNew()
  {
	boolean readyToGo;

    // With no current document there is nothing to lose; otherwise newOrOpenDialog lets the user
    // save, discard or cancel.
    if ( theDocument == null )
    {
		readyToGo = true;
    }
    else
    {
      readyToGo = newOrOpenDialog();
    }

    if ( readyToGo )
    {
      EditorDocument     newGuy;

      newGuy = getNewDocument( true );

      newGuy.setComponentClassName(	kDefaultClassName    );
      newGuy.setComponentLongName( kDefaultLongName    );
      newGuy.setComponentClassVersion( "1.0" );
      // A new component lives in a folder named after its class under the default components
      // directory, e.g. the default directory followed by "untitled".
      newGuy.setComponentFolderPath(defaultSOPCComponentsDir + newGuy.getComponentClassName());

      setEditorDocument( newGuy );

      editingExistingComponent = false;
    }
  }

  /**
   * Factory hook for subclasses to supply their own document type; newComponent is true from cbNew
   * and false from an open, and is ignored here.
   */
  protected EditorDocument
  getNewDocument( boolean newComponent )
  {
	 EditorDocument ans;

	  ans = new EditorDocument();

	 return ans;
  }

  public void
  setEditorDocument( EditorDocument newDocument )
  {
    // kill the current document
    theDocument = null;

    // cache the non_document_settings from the editor's ptf.
    jptf_2 target = dataStore.get_child_by_path( "non_document_settings" );
    // Builds a node from the settings subtree before delete_children removes every child of
    // dataStore; adding it back afterwards keeps those settings across a document switch.
    jptf_2 cacheNode = new jptf_2( target, false );

    theDocument = newDocument;

    // wipe the old document
    dataStore.delete_children();

    // restore the non_document_settings from the editor's ptf.
    dataStore.add_child( cacheNode );

    // Tell this new guy about our fileResources located on the local disk.
    while ( dataStore == null ) Misc.sleep( 100 );
    theDocument.setFileResourcesPath(	fileResourcesPath );
    theDocument.setSopcBuilderVersion( sopcBuilderVersion );

    // This updates all non-document tables.
    documentToGUI();

    // Now we need to reset what the isDocStillClean routine thinks this
    // document will turn into, else we will go directly into cbFinish and
    // abort because of all the "changes"
    //
    setDocClean();
  }

  protected void
  documentToGUI()
  {
	// Skipped while either transfer is running, so a subclass hook that triggers the other
	// direction cannot recurse.
	if ( insideDocumentToGUI || insideGUIToDocument ) return;

	insideDocumentToGUI = true;

	EditorDocument theDocument = this.theDocument;
	jptf_2 dataStore = this.dataStore;
	// Only these four common fields are written here; subclasses write the rest in
	// insideDocumentToGui.
	dataStore.set_data(	"componentFolderPath",	theDocument.getComponentFolderPath() );
	dataStore.set_data(	"componentClassName",	theDocument.getComponentClassName()  );
	dataStore.set_data(	"componentClassVersion",theDocument.getComponentClassVersion() );
	dataStore.set_data(	"componentLongName",	theDocument.getComponentLongName() 	);

	// Derived classes override insideDocumentToGui
	// in order to put the contents of the document into the
	// dataStore.

	insideDocumentToGui();

	// The guard is cleared before post_event, so a transfer requested while the event is handled
	// is not skipped.
	insideDocumentToGUI = false;

	// notify the GUI of the change.
	post_event( "" );
  }

  protected void
  insideDocumentToGui()
  {
	/* Sub-classes override this method */
  }

  protected boolean
  guiToDocument()
  {
	boolean isOk = true;

	EditorDocument theDocument = this.theDocument;
	jptf_2 dataStore = this.dataStore;
	// Returns false without changing anything when there is no document or data store yet, or when
	// a transfer is already running; process_event uses the result to decide whether to refresh
	// the GUI.
	if ( dataStore == null || theDocument == null ) {
		return false;
	}

	if (( insideDocumentToGUI ) ||( insideGUIToDocument ))
	{
		return false;
	}
	insideGUIToDocument = true;

	// The folder path is not read back from the dataStore; within this frame it is set by cbNew,
	// cbSaveAs and updateComponentFolderPath.
	theDocument.setComponentClassName( dataStore.get_data( "componentClassName" ));
	theDocument.setComponentClassVersion( dataStore.get_data( "componentClassVersion" ));
	theDocument.setComponentLongName( dataStore.get_data( "componentLongName" ));
	theDocument.setSopcBuilderVersion( sopcBuilderVersion );

	// The subclass result becomes the return value; the base hook returns false, so without an
	// override process_event never follows up with documentToGUI.
	isOk = insideGuiToDocument();

	insideGUIToDocument = false;

	return isOk;
  }

  protected boolean
  insideGuiToDocument()
  {
	/* Sub-classes override this method */
	return false;
  }

  public CBGvGenericTable
  getGvTable( String section_id_chain )
  {
    // Returns null when the id chain names no section or names one that is not a CBGvGenericTable,
    // because instanceof is false for null.
    sopc_node theSection = get_section_by_id( section_id_chain );

	if ( ! (( theSection instanceof CBGvGenericTable )))
	{
	  return null;
	}

	return (CBGvGenericTable)theSection;
  }

  private void
  cbOpen()
  {
    File f;
    boolean readyToGo;

    if ( null != theDocument )
    {
      readyToGo = newOrOpenDialog();
    }
    else
    {
		readyToGo = true;
    }

    if ( readyToGo )
    {
      // Lets the user pick a class.ptf file, showing the document icon; a null result leaves the
      // current document in place.
      f = EasyFileFilter.chooseFile( get_window(), "/class.ptf", documentIcon );

      if ( f != null )
      {
	cbOpen( f );
      }
    }
  }

  private void
  cbOpen( File f )
  {
	String fileName = null;
	EditorDocument theNewDocument = null;

	fileName = AltFile.goodSlash( f.getAbsolutePath());
    AltConsole.dprint( 1, "opening " + AltString.quote( fileName ));


    // create and pre-init the new object, just like when we wrote it to disk.
	theNewDocument = getNewDocument( false );

    // read in all the data
	if ( theNewDocument.readComponent( fileName ) )
    {
		if ( theNewDocument != null )
		{
			setEditorDocument( theNewDocument );
			theNewDocument = null;
			// Marking it as existing makes the finish dialogs show the delete-and-re-add warning
			// first.
			editingExistingComponent = true;
		}
	}
    else
    {
      AltConsole.dprint( 2, "but readDocumentFile returned false" );
	  showFileError( "Open", "opening", AltFile.getName( fileName ));

      // drop the current document and start a new one.
      theDocument = null;
      // Clearing theDocument first makes cbNew skip the unsaved-changes prompt; the user already
      // agreed to leave the old document before choosing the file.
      cbNew();
    }

  }

  private void
  showFileError( String title, String doing, String fileName )
  {
    String msg;

    msg = "Error " + doing + " " + AltString.quote( fileName ) + ".";
    messageDialog( title, msg );
  }

  private boolean
  cbSave()
  {
	boolean ans;

    // On success the subclass hook runs and the current state becomes the new clean baseline; on
    // failure the document stays dirty.
    ans = theDocument.writeComponent( true );

    if ( ! ans )
    {
      showFileError( "Save", "saving", theDocument.getComponentClassName() );
      AltConsole.dprint( 1, "emitComponent returned " + ans );
    } else {
		updateAfterSave();
		setDocClean();
	}

    return ans;
  }

  protected	void
  updateAfterSave() {
	/* Sub-classes override this method */
  }

  private void
  cbSaveAs()
  {
    File newFile;

    // The chooser starts in the current component folder and looks for class.ptf.
    newFile = EasyFileFilter.saveFile( theDocument.getComponentFolderPath(), "/class.ptf", documentIcon );

    if ( newFile != null )
    {
      cbSaveAs( newFile );
    }
  }

  private void
  cbSaveAs( File newFile )
  {
		String absolutePath;

		AltFile altFile = new AltFile( newFile );
		absolutePath = altFile.getAbsolutePath();
    // The chosen path becomes the folder path before the write, so a failed write still leaves the
    // document pointing at the new location.
    theDocument.setComponentFolderPath( absolutePath );
		if ( ! theDocument.writeComponent( true ))
		{
			showFileError( "Save As", "saving", AltFile.getName( absolutePath ) );
		} else {
			setDocClean();
		}
		// These run whether or not the write succeeded, so the GUI shows the new folder path
		// either way.
		updateAfterSave();
		documentToGUI();
  }

  protected String
  prettyFileInfo( File aFile )
  {
    String  ans = "";
    long    bytes;
    String  bytesAsS;
    long    msec;

    // A missing or non-regular file gives a fixed HTML note instead of its size and date.
    if ( aFile.isFile() )
    {
      // Display file size in b, k or M.
      bytes = aFile.length();
      // Sizes use integer division; e.g. 1500 bytes gives "1k" and 3,000,000 bytes gives 2929 k,
      // then "2M".
      if ( bytes < 1024 )
      {
	bytesAsS = "" + bytes + "b";
      }
      else
      {
	if ( bytes < ( 1024 * 1024 ))
	{
	  bytesAsS = "" + ( bytes / 1024 ) + "k";
	}
	else
	{
	  bytesAsS = "" + ( bytes / 1024 / 1024 ) + "M";
	}
      }

      msec = aFile.lastModified();

      ans = ans + bytesAsS + ", " + Misc.dateTime( new Date( msec ));
    }
    else
    {
      ans = ans + "<html><i>file missing</i></html>";
    }

    return ans;
  }

  protected void
  renameComponent( String newLongName )
  {
  	String boringClassName;

  	// The class name is derived from the long name by AltString.boringString, so renaming always
  	// updates both.
  	boringClassName = AltString.boringString( newLongName );

    theDocument.setComponentLongName( newLongName );
    theDocument.setComponentClassName( boringClassName );
  }

  private void
  cbFinishDialog()
  {
    int finishAction;

    // A clean document closes the frame with no dialog at all.
    if ( isDocStillClean() ) {
      close_frame();
      return;
    }

    // Reaching here means the first check found changes; results are 1 to save and close, -13 to
    // close without saving, and anything else keeps the frame open.
    finishAction = presentFinishDialog( isDocStillClean() ? "finish_unchanged_dialog" : "finish_changed_dialog" );

    // 1: save and exit
    if ( finishAction == 1 )
    {
      // A failed save leaves the frame open so the changes are not lost.
      if ( cbSave() )
      {
		close_frame();
      }
    }

    // -13: exit without saving
    if ( finishAction == -13 )
    {
      close_frame();
    }
  }

  private boolean
  newOrOpenDialog()
  {
	boolean ans;

    if ( null == theDocument )
    {
		return true;
    }

    if ( isDocStillClean() )
    {
		return true;
	}

    // 1 saves first and allows the switch only if the save succeeds; -13 discards; any other
    // result, such as cancelling, keeps the current document.
    int finishAction = presentFinishDialog( "unsaved_changes_dialog" );

    if ( finishAction == 1 )
    {
      ans = cbSave();
    }
    else if ( finishAction == -13 )
    {
			ans = true;	// change document, don't save.
    }
    else
    {
			ans = false;
    }

    return ans;
  }

  // Present the user with a nice dialog which lets the user
  // save their changes, if they've made any.
  private int
  presentFinishDialog( String aFinishDialog )
  {
  	jptf_2 theDialog;
    jptf_2 sectionPTF;
    jptf_2 child;
    jptf_2 dialogResults;
    int result = -13;
    String boilerPlate;
    EditorDocument theDoc = theDocument;

    // For an opened component a warning dialog comes first, with %2 in its title replaced by the
    // long name; its results are not examined.
    if ( editingExistingComponent )
    {
      // warn that an existing component is being edited.
      theDialog = editorFramePTF.get_child_by_path( "WIZARD_UI youd_better_delete_and_re_add_dialog" );
      // The substitution is applied to a node built from the template rather than to the template
      // node itself.
      theDialog = new jptf_2( theDialog, false );

      sectionPTF = theDialog.find_section_by_assignment( "id", "warning" );

      child = sectionPTF.get_child_by_path( "title" );
      boilerPlate = child.get_data();
      // quoteReplacement stops a $ or backslash in the name from being read as a group reference
      // by replaceFirst.
      boilerPlate = boilerPlate.replaceFirst( "%2", Matcher.quoteReplacement( theDoc.getComponentLongName() ));
	  child.set_data( boilerPlate );

      dialogResults = new jptf_2();
      sopc_wizard_2.new_guinevere_dialog( this, theDialog, dialogResults );
    }

	// select the correct finish dialog
	theDialog = editorFramePTF.get_child_by_path( "WIZARD_UI " + aFinishDialog );
    theDialog = new jptf_2( theDialog, false );
    dialogResults = new jptf_2();

    // The title of the "information" section holds the boilerplate whose placeholders
    // getFinishDialogInfoString fills.
    sectionPTF = theDialog.find_section_by_assignment( "id", "information" );

    child = sectionPTF.get_child_by_path( "title" );
    boilerPlate = child.get_data();
    boilerPlate = getFinishDialogInfoString( boilerPlate );
	child.set_data( boilerPlate );

    sopc_wizard_2.new_guinevere_dialog( this, theDialog, dialogResults );

    // The dialog reports the choice as the "result" entry of dialogResults, parsed here to an int.
    result = Misc.toInt( dialogResults.get_data( "result"));
    AltConsole.dprint( 3, "finish dialog returned: " + result );

    return result;
  }

  protected String
  getFinishDialogInfoString( String boilerPlate )
  {
	String ans;
	EditorDocument theDoc = theDocument;
    ans = boilerPlate;

    // Each placeholder is replaced once: %1 folder path, %2 long name, %3 version, %4 file list;
    // e.g. "Save %2 %3?" becomes "Save untitled 1.0?" for a new document.
    ans = ans.replaceFirst( "%1", Matcher.quoteReplacement( theDoc.getComponentFolderPath() ));
    ans = ans.replaceFirst( "%2", Matcher.quoteReplacement( theDoc.getComponentLongName() ));
    ans = ans.replaceFirst( "%3", Matcher.quoteReplacement( theDoc.getComponentClassVersion() ));

    ans = ans.replaceFirst( "%4", Matcher.quoteReplacement( getFileList() ));

    return ans;
  }

  /**
   * Subclasses override this to list the files they write; the base lists only class.ptf.
   */
  protected String
  getFileList()
  {
    String ans;

    ans = "<b>class.ptf</b> (component description)";
    
    return ans;
  }


  // Show the user a message in an HTML-enabled scrollable dialog.
  public int
  scrollableMessageDialog(	String title,
							String text )
  {
	int ans = 0;
	jptf_2 theDialog;
	jptf_2 dialogResults = new jptf_2();

    theDialog = editorFramePTF.get_child_by_path( "WIZARD_UI scrollable_message_dialog" );
	dialogResults.set_data( "message", text );
	// Unlike presentFinishDialog, the title is set on the node returned from editorFramePTF rather
	// than on a new node built from it.
	theDialog.set_data( "title", title );
    ans = sopc_wizard_2.new_guinevere_dialog( this, theDialog, dialogResults );

    return ans;
  }

  public int
  messageDialog(	String title,
					String text )
  {
	int ans = 0;
    jptf_2 theDialog = editorFramePTF.get_child_by_path( "WIZARD_UI message_dialog" );
	jptf_2 dialogResults = new jptf_2();
	dialogResults.set_data( "message", text );
	theDialog.set_data( "title", title );
	// The text is also put in the template's "TEXT message/title" entry, besides the message in
	// dialogResults.
	theDialog.set_data(	"TEXT message/title", text );
    ans = sopc_wizard_2.new_guinevere_dialog( this, theDialog, dialogResults );

    return ans;
  }

  public boolean
  yesNoDialog(	String title,
				String text )
  {
	boolean ans;
	int result = 0;
    jptf_2 theDialog = editorFramePTF.get_child_by_path( "WIZARD_UI yes_no_dialog" );
	jptf_2 dialogResults = new jptf_2();
	dialogResults.set_data( "message", text );
	theDialog.set_data( "title", title );
	theDialog.set_data(	"TEXT message/title", text );
    result = sopc_wizard_2.new_guinevere_dialog( this, theDialog, dialogResults );

	// 4 means yes.
	if ( result == 4 )
		ans = true;
	else
		ans = false;

	return ans;
  }



  /**
   * Order-insensitive comparison keyed by getNOName: true only if the lengths match and every item
   * in those has an equal item of the same name in these. With duplicate names the later item wins
   * the map slot, e.g. these=[a1,a2] and those=[a2,a2], all named "a", compare equal.
   */
  protected	static boolean
  compareNamedObjectLists(	NamedObject[] these,
				NamedObject[] those )
  {
    HashMap theseMap;
    NamedObject no;
    NamedObject theirNo;

    if ( these.length != those.length )
    {
      return false;
    }

    // hash up the first list.
    theseMap = new HashMap();

    for ( int i = 0; i < these.length; i++ )
    {
      no = these[i];
      theseMap.put( no.getNOName(), no );
    }

    // walk the second list, and make sure the hash knows about the item, and that
    // the value of that item is .equals.
    for ( int i = 0; i < those.length; i++ )
    {
      no = those[i];

      theirNo = (NamedObject)theseMap.get( no.getNOName() );

      if ( null == theirNo ) return false;

      if ( ! theirNo.equals( no ))
      {
	return false;
      }
    }

    return true;
  }


  private void
  tryExplore( String someDirPath )
  {
    String kExplorer;
    String actualSomeDirPath;
    Runtime runner;
    String[] argv;

    // With no path the explorer is pointed at t:/, which is what cbExplore always passes.
    if ( null == someDirPath ) someDirPath = "t:/";

    actualSomeDirPath = AltFile.localSlash( someDirPath );

    runner = Runtime.getRuntime();

    kExplorer = "C:\\WINDOWS\\explorer.exe";

    // Runs only when the explorer executable exists at that fixed location; if it is absent or
    // exec throws, nothing happens.
    if ( AltFile.isExistingFile( kExplorer ))
    {
      argv = new String[2];
      argv[0] = kExplorer;
      argv[1] = actualSomeDirPath;

      try
      {
		runner.exec( argv );
      }
      catch( Exception e )
      {
		// nothing sensible to do here.
      }
    }
  }

  private	void
  doValidationAndMessagesAndStuff()
  {
	int warningCount;

	// The first call only zeroes the counter, dropping counts from messages added outside
	// validation, so the second call counts just what validateAndAddErrorMessages added.
	warningCount = getWarningCount();

	validateAndAddErrorMessages();

    warningCount = getWarningCount();
    // When validation added no errors or warnings an ok message is posted; it is counted too, but
    // the next validation resets the count first.
    if (	( warningCount == 0 ) )
	{
		addWarning( "[o] " + "Component " + AltString.quote( theDocument.getComponentLongName()) + " is ok." );
	}
  }

	// ////////////////////////////
	// ////////////////////////////  Messaging
	// ////////////////////////////

  // Sub-classes override this to add their validation messages.
  protected	void
  validateAndAddErrorMessages() {
		
  }

  /**
   * Read-and-reset: returns the count and sets it back to zero.
   */
  private int
  getWarningCount()
  {
    int ans;

    ans = warningCount;

    warningCount = 0;

    return ans;
  }

  // A leading "[e] ", "[w] ", "[i] " or "[o] " selects the message type;
  // untagged messages are errors.  Everything but notes counts as a warning.
  public void
  addWarning( String msg )
  {
    int messageType;

    messageType = 1;

    // The tag must be [e], [w], [i] or [o] followed by a space; e.g. "[w] low memory" becomes type
    // 2 with text "low memory", while "[x] foo" stays type 1 with its tag kept.
    if ( msg.matches("^\\[[ewio]\\] .*$") )
    {
      String typeAsS;

      typeAsS = msg.substring( 1, 2 );
      msg = msg.substring( 4 );

      switch ( typeAsS.charAt(0) )
      {
		case 'e': messageType = 1; break;
		case 'w': messageType = 2; break;
		case 'i': messageType = 0; break;
		case 'o': messageType = 3; break;
      }
    }

    add_message( new sopc_message( messageType, msg ));

    if ( messageType != 0 )
    {
      warningCount++;
    }
  }



	// ////////////////////////////
	// ////////////////////////////  Document state stuff
	// ////////////////////////////

  private void
  setDocClean()
  {
    // Called after a document is installed and after each successful save.
    lastSavedDocumentStringSignature = getCurrentDocumentStringSignature();
  }

  private boolean
  isDocStillClean()
  {
    String currentDocumentStringSignature;

    currentDocumentStringSignature = getCurrentDocumentStringSignature();

    return lastSavedDocumentStringSignature.equals( currentDocumentStringSignature );
  }

  private String
  getCurrentDocumentStringSignature()
  {
	String ans;

    theDocument.finalizeComponent();

    ans = theDocument.toString();

    // Line endings are unified and comments and build stamps are removed, so only content changes
    // alter the signature; e.g. "x = 1 # note\n" becomes "x = 1 " because the comment pattern
    // removes everything from # through the newline.
    ans = ans.replaceAll( "\r\n", "\n" );

    // strip comments
    ans = ans.replaceAll( "#.*?\n", "" );

    // strip build timestamps
    ans = ans.replaceAll( "built_on = \"[0-9\\.:]+?\"", "" );
    // Build timestamps are removed so that differing timestamps alone never make the document look
    // changed.
    ans = ans.replaceAll( "Built on: [0-9\\.:]+", "" );

    return ans;
  }



  public	void
  setSOPCBuilderVersion( String which_sopc_builder_version )
  {
    this.sopcBuilderVersion = which_sopc_builder_version;
  }

  void
  cbOpenDeferred( final String fileNameFinal )
  {
    //Schedule a job for the event dispatching thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
		// Runs later on the Swing event thread; after the open, post_event and documentToGUI
		// refresh the GUI.
		EditorFrame.this.cbOpen( new File( fileNameFinal ) );
		post_event( "" );
		documentToGUI();
      }
    });
  }

  public void
  process_event( sopc_event ev )
  {
    String action;

	// Events that arrive before both the document and the data store exist are ignored entirely,
	// including by the superclass.
	if (( null == theDocument )
	||	( null == dataStore ))
	{
		return;
	}

	// Each event first pulls GUI edits into the document and, if the subclass hook accepted them,
	// pushes the document back before the action is handled.
	if ( guiToDocument() )
	{
		documentToGUI();
	}

    action = ev.get_action();

      if ( action.startsWith( "cb" ))
      {
		AltConsole.dprint( 1, "event: " + action );
      }

    // cbNew is tested apart from the else-if chain; no later branch matches that action, so the
    // effect is the same.
    if ( action.equals( "cbNew" ))
    {
      cbNew();
    }

    if ( action.equals( "cbOpen" ))
    {
      cbOpen();
    }
    else if ( action.equals( "cbSave" ))
    {
      cbSave();
    }
    else if ( action.equals( "cbSaveAs" ))
    {
      cbSaveAs();
    }
    else if ( action.equals( "cbPrintDataStore" ))
    {
		AltConsole.print( dataStore.toStringDeep() );
    }
    else if ( action.equals( "cbPrintGUI" ))
    {
		AltConsole.print( this.toStringDeep() );
    }
    else if ( action.equals( "cbPrintDocument" ))
    {
      theDocument.finalizeComponent();
      AltConsole.print( theDocument.toString() );
    }
    else if ( action.equals( "cbShowDocument" ))
    {
      theDocument.finalizeComponent();
      scrollableMessageDialog( "Document", theDocument.toString() );
    }
    else if ( action.equals( "cbExplore" ))
    {
		tryExplore( null );
	}
    else if ( action.equals( "cbFinishButton" ))
    {
      cbFinishDialog();
    }
    else if ( action.equals( "window_close" ))
    {
      // window_close reaches this handler because the constructor marked it as a regular event; it
      // shares the save-or-discard flow with the finish button and menu exit.
      cbFinishDialog();
    }
    else if ( action.equals( "menu_exit" ))
    {
      cbFinishDialog();
    }
    else if ( action.equals( "cbCancelButton" ))
    {
      // Cancel closes without any unsaved-changes check.
      close_frame();
    }

    // The superclass sees every event after local handling, including events that closed the
    // frame.
    super.process_event( ev );
  }

  public void
  after_event( sopc_event ev )
  {
	// Validation runs after each event that reaches this frame, adding its messages and an ok
	// message when nothing was flagged.
	doValidationAndMessagesAndStuff();
    super.after_event( ev );
  }
  
  protected void aboutToChangeFolderPath() {
	  
  }

  /**
   * Moves the component folder to match the long name: the new path is the current folder's
   * parent, then the boring form of the long name, or "untitled" when the long name is empty, then
   * "/".
   */
  protected void 
  updateComponentFolderPath()
  {
    EditorDocument theDocument;
    jptf_2 dataStore;
    String newFolderPath;
	String boringComponentNameAsS;
	String currentLong = "";
	String parentChRootDir;
  	
	theDocument = this.theDocument;
	dataStore = this.dataStore;
    
    currentLong = theDocument.getComponentLongName();

    if ( 0 == currentLong.length())
	{
      boringComponentNameAsS = kDefaultClassName;
    }
    else
    {
      boringComponentNameAsS = AltString.boringString( currentLong );
    }

    parentChRootDir = AltFile.getParent( theDocument.getComponentFolderPath() );
    newFolderPath = parentChRootDir + boringComponentNameAsS + "/";

    // The hook runs only when the path actually changes, and before the document is updated, so an
    // override still sees the old path.
    if ( ! newFolderPath.equals( theDocument.getComponentFolderPath()))
    {
		aboutToChangeFolderPath();
    }

    // update the dataStore explicitly here.
    theDocument.setComponentFolderPath( newFolderPath );
	dataStore.set_data( "componentFolderPath",		theDocument.getComponentFolderPath() );

    // The class name is set to the same boring form used for the folder, so folder and class name
    // match.
    theDocument.setComponentClassName( boringComponentNameAsS );
	dataStore.set_data( "componentClassName",		theDocument.getComponentClassName() );
  }

}

/*
 * Holds a tree of keyed nodes (sections, assignments, comments, files and XML text) and lets
 * callers read and write it through path strings such as "net.port" or "sec name/key". Every path
 * lookup goes through findOrBuildPath, which splits the path into segments and resolves each one
 * with findOrBuildNamedChild or findOrBuildIndexedChild. It can also create missing segments,
 * making them sections and giving the last one the requested kind. Only section and file nodes can
 * hold children. The nested Builder keeps a stack of open sections, so a tree can be built in
 * document order with beginSection and endSection calls that must be balanced.
 */
package com.torrazo.utilities.altNode;

import com.torrazo.utilities.AltString;

import java.util.Vector;

public class AltNode
{
    
    /**
     * Kinds are stored in anKind; toStringUnit prints any kind without its own case, such as
     * ANxmltext or ANnothing, in a "#???" form.
     */
    public final static int ANnothing=0;
    public final static int ANassignment=1;
    public final static int ANsection=2;
    public final static int ANcomment=3;
    public final static int ANfile=4;
    public final static int ANxmltext = 11;
    

    final static String ANchars = "0=S#F";

    /**
     * setKey and setValue turn null into "", so after construction neither is null and path
     * matching can call methods on them directly.
     */
    private String key = null;
    private String value = null;
    int anKind;
    /**
     * Created on the first addChild and reset to null by removeChildren; a null vector counts as
     * zero children everywhere.
     */
    Vector children = null;


/*==================================================================
 initialization
==================================================================*/

    private void initAltNode()
    {
        key=null;
        value=null;
        anKind=ANnothing;
        children=null;
    }



    /**
     * The default node is a section keyed "AltNode" with value "", so it can take children at
     * once.
     */
    public AltNode()
    {
        this("AltNode");
    }

    public AltNode(String k, String v, int kind)
    {
        initAltNode();
        setKey(k);
        setValue(v);
        setKind(kind);
    }

    public AltNode(String k, String v)
    {
        this(k,v,ANsection); 
    }

    public AltNode(String k)
    {
        this(k,"");
    }

    public AltNode(AltNode un)
    {
        initAltNode();

        key=un.key;
        value=un.value;
        anKind=un.anKind;
        // deep copy of all of the children
        if (un.children != null)
        {
            // anKind is copied before this loop because addChild throws unless the node is a
            // section or file; each child is copied recursively, so the new tree holds none of
            // un's nodes.
            for (AltNode k : (Vector<AltNode>) un.children)
            {
                addChild(new AltNode(k));
            }
        }
    }

/*==================================================================
 Tree building
==================================================================*/

    public AltNode addChild(AltNode un)
    {
        return addChild(un,-1);
    }

    /**
     * A negative newChildPos appends; a non-negative one inserts before the child now at that
     * position, and Vector throws if it is past the end. Throws Error for any other kind, which is
     * also what happens when a path being built runs through an assignment.
     */
    public AltNode addChild(AltNode un, int newChildPos)
    {
        if (anKind!=ANsection && anKind!=ANfile)
        {
            throw new Error("Can only add child to section or file");
        }

        if (children==null)
        {
            children=new Vector();
        }

        if (newChildPos>=0)
        {
            children.insertElementAt(un, newChildPos);
        }
        else
        {
            children.addElement(un);
        }
        return un;
    }

    /**
     * Matches by identity through getChildIndex, not by key; returns un when it was removed,
     * otherwise null, including for a null argument or no children.
     */
    public AltNode removeChild(AltNode un)
    {
        boolean bRemoved = false;
        if (children!=null)
        {
            int pos=getChildIndex(un);
            if (pos>=0)
            {
                children.removeElementAt(pos);
                bRemoved = true;
            }
        }
        if (bRemoved)
        {
            return un;
        }
        return null;
    }
    
    /**
     * Out-of-range indexes give null; because removal goes through an identity lookup, a node
     * object held at several positions loses its first position.
     */
    public AltNode removeChild(int iChild)
    {
        if ((iChild >= 0) && iChild < getChildCount())
        {
            return removeChild(getChild(iChild));
        }
        return null;
    }
    
    /**
     * Spec "a.b.c" splits at its last separator into parent path "a.b" and leaf "c"; the parent
     * must resolve to an existing section, and a spec with no separator uses this node, which then
     * must itself be a section. The child is looked up again from this node with the full spec,
     * and null comes back when either lookup fails.
     */
    public AltNode removeChild(String spec)
    {
        // get the parent section from the part before the last separator
        String parts[]=breakStringFromBack(spec, "[./]");

        AltNode sect = findOrBuildPath(parts[0], false, ANsection);
        AltNode child = null;
        if (sect != null)
        {
            child = sect.removeChild(this.getChild(spec));
        }
        return child;
    }

    public void removeChildren()
    {
        children=null;
    }

    /**
     * Identity search; -1 for no children, a null argument or no match.
     */
    public int getChildIndex(AltNode un)
    {
        if (null == children || null == un)
            return -1;
     
        int size = children.size();
        for (int i = 0; i < size; ++i)
        {
            if ((AltNode) children.elementAt(i) == un)
                return i;
        }
        return -1;
    }
    
    /**
     * Builds the section path if missing. The child to replace is looked up by key, plus a space
     * and the value when the value is non-empty, so key "port" with value "main" looks up "port
     * main". With no match the index is -1, so the removal does nothing and the add appends;
     * otherwise un takes the old child's position.
     */
    public AltNode setChild(String sectionName, AltNode un)
    {
        AltNode parent = getSection(sectionName);
        String key = un.getKey();
        String val = un.getValue();
        String lookupKey = key;
        if (val.length() > 0)
            lookupKey += " " + val;
        
        AltNode child = parent.getChild(lookupKey);
        int childIndex = parent.getChildIndex(child);
        
        parent.removeChild(childIndex);
        parent.addChild(un, childIndex);
        
        return un;
    }

    /*==================================================================
     Property accessing
    ==================================================================*/
    public int getKind()
    {
        return anKind;
    }

    public void setKind(int kind)
    {
        anKind=kind;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String k)
    {
        key = (k == null) ? "" : k;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String v)
    {
        value = (v == null) ? "" : v;
    }

    /*==================================================================
     Sub node accessing
    ==================================================================*/

    public int getChildCount()
    {
        if (children != null)
        {
            return children.size();
        }
        return 0;
    }

    public AltNode getChild(int index)
    {
        AltNode un = null;
        if (children != null && index >= 0 && index < children.size())
        {
            un = (AltNode) children.elementAt(index);
        }
        return un;
    }


    public AltNode getChild(String spec)
    {
        // Looks up without building and accepts a node of any kind; null when any segment is
        // missing.
        return findOrBuildPath(spec, false, ANnothing);
    }

    public AltNode getSection(String spec)
    {
        // Builds missing segments as sections; returns null if the node already at the path is not
        // a section.
        return findOrBuildPath(spec, true, ANsection);
    }

    // return all children matching any of the comma-separated keys
    public AltNode[] getChildren(String keys)
    {
        // Only direct children are checked, by exact key, in child order; a child is added once
        // per listed key it equals, so "a,a" lists each "a" child twice.
        String ka[] = keys.split(",");

        Vector v = new Vector();
        int n = getChildCount();
        for (int i = 0; i < n; ++i)
        {
            AltNode h = getChild(i);
            String key = h.getKey();
            for (int ki = 0; ki < ka.length; ++ki)
            {
                if (key.equals(ka[ki]))
                    v.addElement(h);
            }
        }
        return (AltNode[])v.toArray(new AltNode[0]);
    }

    /*==================================================================
     Convenience Accessors
    ==================================================================*/

    public String getValue(String name, String dfault)
    {
        // A missing path gives dfault; an existing node of any kind gives its value.
        AltNode un=findOrBuildPath(name, false, ANnothing);
        return un!=null?un.getValue():dfault;
    }

    public String getValue(String name)
    {
        return getValue(name, null);
    }


    /**
     * First tries the path as an assignment, building missing segments. If the node there has
     * another kind, that call returns null, and an existing section at the path takes the value
     * instead. Null comes back when the path ends on a node of neither kind, such as a comment.
     */
    public AltNode setValue(String name, String val)
    {
        AltNode un=findOrBuildPath(name,true, ANassignment);
        if (un == null)
        {
            un=findOrBuildPath(name,false, ANsection);
        }
        if (un!=null)
        {
            un.setValue(val);
        }
        return un;
    }


    public AltNode setValue(String name, long val)
    {
        return setValue(name, "" + val);
        }

    public AltNode setValue(String name, double val)
    {
        // Plain string conversion, so a double 1 is stored as "1.0".
        return setValue(name, "" + val);
    }

    public AltNode setValue(String name, boolean val)
    {
        return setValue(name, booleanToString(val));
    }



    
    public int getValueInt(String name)
    {
        return getValueInt(name, 0);
    }
    
    public int getValueInt(String name, int dfault)
    {
        // The default goes through the same text parsing as a stored value; a stored "0x10" gives
        // 0 because toInt stops at the first non-digit.
        return toInt(getValue(name, "" + dfault));
    }

    public boolean getValueBoolean(String name)
    {
        return AltString.stringToBoolean(getValue(name,""));
    }

    /*==================================================================
     Swapping
    ==================================================================*/

    public AltNode becomeLike(AltNode un)
    {

        // Kind is set before the children are added so addChild accepts them. The children are
        // un's own objects, not copies, so afterwards both nodes hold them; the copy constructor
        // gives an independent tree.
        setKey(un.getKey());
        setValue(un.getValue());
        setKind(un.getKind());


        removeChildren();
        for (int i=0 ; i<un.getChildCount() ; ++i)
        {
            addChild(un.getChild(i));
        }

        return this;
    }


    /*==================================================================
     Conversion support
    ==================================================================*/

    public String toString()
    {
        StringBuffer r=new StringBuffer();

        // Builds one line per node, depth first.
        recurseyStringy(r,0);
        return r.toString();
    }
    
    /**
     * Assignments print as key = "value", sections as key and value joined by a space, comments
     * with a leading '#', and files as File: "value".
     */
    public String toStringUnit()
    {
        String s;
        switch (anKind)
        {
            case ANassignment:
            s = key + " = \"" + value + "\""; 
            break;
            
            case ANsection:
            s = key + " " + value; 
            break;
            
            case ANcomment:
            s = "#" + value;
            break;

            case ANfile:
            s = "File: \"" + value + "\"";
            break;

            default:
            s = "#??? " + anKind + "[" + key + "," + value + "]";
            break;
        }
        return s;
    }
    
    /**
     * Depth 0 gets two spaces. Each deeper level adds "  " for the first level and ". " for each
     * later one, then two more spaces, so depth 2 starts with "  .   ". A "[n]" count follows
     * whenever the children vector exists, even if it is empty.
     */
    private void recurseyStringy(StringBuffer r, int depth)
    {
        int i;
        for (i=0 ; i<depth ; ++i)
        {
            if (i==0)
            {
                r.append("  ");
            }
            else
            {
                r.append(". "); 
            }
        }
        r.append("  ");
        r.append(toStringUnit());
        if (children != null)
        {
            r.append(" [" + children.size() + "]");
        }
        
        r.append("\n");
        if (children!=null)
        {
            for (i=0 ; i<children.size() ; ++i)
            {
                getChild(i).recurseyStringy(r, depth+1);
            }
        }
    }

/*==================================================================
 path stuff
==================================================================*/

    private AltNode findOrBuildPath(String path,boolean bBuild, int leafKind)
    {
        AltNode node=this;
        String pair[]=new String[2];
        String mat[];
        String key;

        // With '{' in the path only '.' splits segments, so '/' can appear inside braces.
        // Otherwise, a path with a space splits only on '/', so a section value like "a.b" stays
        // whole. Any other path splits on either character. A leading '/' is dropped, and an empty
        // path resolves to this node.
        String regex = "[./]";
        
        if (path.indexOf('{') >= 0)
        {
            regex = "[.]";
        }
        else
        {
            if (path.indexOf(' ') >= 0)
            {
                regex = "/";
            }
        }
        
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        
        // Each pass splits off the first segment: "net.port" takes "net", then "port".
        while (path.length()>0)
        {
            pair = breakString(path, regex);
            key = pair[0];
            path = pair[1];
            
            // The key ends at the first space, as in a PTF section header, so a value may hold
            // spaces.
            mat=AltString.match(key, "^(.*?) (.*)$");
            if (mat == null)
                mat=AltString.match(key, "^(.*)\\{(.*)\\}$");

            AltNode subNode=null;

            // Segments before the last are found or built as sections; only the last uses
            // leafKind.
            int kindToUse = (path.length() > 0) ? ANsection : leafKind;
            
            // supported forms:
            // "id"  - first child with given name
            // "id name" first child with given name and value
            // "id{name}" first child with given name and value
            // "id[index]" index-th child with given name

            // the index form has priority over the name and value forms
            String indexPart[] = AltString.match(key, "^(.*)\\[([0-9]+)\\]$");
            if (indexPart != null)
            {
                subNode = findOrBuildIndexedChild(node, indexPart[1], AltString.stringToInt(indexPart[2]), bBuild, kindToUse);
            }
            else
            {
                String k, v;

                if (mat==null)
                {
                    k=key;
                    v="";
                }
                else
                {
                    k=mat[1];
                    v=mat[2];
                }
                subNode=findOrBuildNamedChild(node, k, v, bBuild, kindToUse);
            }
            
            // Without building, any missing segment ends the walk with null.
            if (subNode==null)
            {
                return null;
            }
            node=subNode;
        }
        // ANnothing accepts any final kind; any other leafKind must equal the found node's kind,
        // so an existing node of the wrong kind yields null even when bBuild is set.
        if (leafKind != ANnothing && leafKind != node.getKind())
            return null;
        return node;
    }

    /**
     * Returns the first child whose key equals k (any key when k is "*") and whose value equals v
     * (any value when v is empty). Each '/' in stored keys and values becomes "\/" before
     * comparing, so a spec must write it escaped. When nothing matches and bBuild is set, a node
     * with k, v and kind is appended.
     */
    private static AltNode findOrBuildNamedChild(AltNode node, String k, String v, boolean bBuild, int kind)
    {
        AltNode subNode=null;
        String key;
        String value;
        boolean bMatch=false;

        for (int i=0, count=node.getChildCount() ; i<count ; ++i)
        {
            subNode=node.getChild(i);
            key=subNode.getKey();
            key=key.replaceAll("/", "\\\\/");
            value=subNode.getValue();
            value=value.replaceAll("/", "\\\\/");
            
            bMatch = ((k.equals("*") || k.equals(key)) &&
                      (0 == v.length() || v.equals(value)));
            if (bMatch)
                break;
        }
        if (!bMatch)
        {
            if (bBuild)
            {
                subNode=new AltNode(k, v, kind);
                node.addChild(subNode);
            }
            else
            {
                subNode=null;
            }
        }
        return subNode;
    }

    /**
     * Counts, from zero, the children whose key equals name (any key for "*") and returns the
     * index-th. When there are too few and bBuild is set, nodes are appended until the count
     * passes index, each valued with its ordinal. With two "port" children, "port[3]" appends
     * ports valued "2" and "3" and returns the last. Otherwise the result is null.
     */
    private static AltNode findOrBuildIndexedChild(AltNode node, String name, int index, boolean bBuild, int kind)
    {
        int count=0;
        AltNode subNode=null;
        String key;
        for (int i=0, n=node.getChildCount() ; i<n ; ++i)
        {
            AltNode child = node.getChild(i);
            key = child.getKey();
            key = key.replaceAll("/", "\\\\/");
            if ((name.equals("*")) || (name.equals(key)))
            {
                if (count == index)
                    return(child);
                ++count;
            }
        }
        
        if (bBuild)
        {
            while (count <= index)
            {
                subNode = new AltNode(name, "" + count, kind);
                node.addChild(subNode);
                ++count;
            }
        }
        return subNode;
    }

    /**
     * Splits at the first separator: "a.b.c" gives "a" and "b.c"; with no separator the whole path
     * is the segment and the rest is "".
     */
    private static String[] breakString(String path, String regex)
    {
        String pair[]=new String[2];
        String b[];

        // split it up into my part and the next part
        b=AltString.match(path, "^(.*?)" + regex + "(.*)$");
        if (b != null)
        {
            pair[0] = b[1];
            pair[1] = b[2];
        }
        else
        {
            pair[0] = path;
            pair[1] = "";
        }
        return pair;
    }

    /**
     * Splits at the last separator: "a.b.c" gives "a.b" and "c"; with no separator the leading
     * part is "".
     */
    private static String[] breakStringFromBack(String path, String regex)
    {
        String pair[]=new String[2];
        String b[];

        // split it up into the leading part and the last part
        b=AltString.match(path, "^(.*)" + regex + "(.*?)$");
        if (b != null)
        {
            pair[0] = b[1];
            pair[1] = b[2];
        }
        else
        {
            pair[0] = "";
            pair[1] = path;
        }
        return pair;
    }

    /*==================================================================
     Conversion Utilities
    ==================================================================*/
    private static int toInt(String s)
    {
        // Accepts an optional leading '-', then digits up to the first other character, so "12px"
        // gives 12, "-7" gives -7, and "abc", "" or null give 0. Values too large for an int wrap
        // without error.
        if (s==null) return 0;
        int v=0;
        int sign=1;
        int ln=s.length();
        char ch;

        for (int i=0 ; i<ln ; ++i)
        {
            ch=s.charAt(i);

            if (ch=='-' && i==0)
            {
                sign=-sign;
            }
            else if (ch>='0' && ch<='9')
            {
                v=v*10+ch-'0';
            }
            else
            {
                break;
            }
        }
        return v*sign;
    }

    private static String booleanToString(boolean b)
    {
        return b?"1":"0";
    }

    /*==================================================================
     Builder
    ==================================================================*/


    public static class Builder
    {
        /**
         * Stack of open nodes, with the base at index 0 and the innermost open section at
         * treeDepth; its fixed size caps nesting at 3999 sections below the base.
         */
        private AltNode treeTrail[] = new AltNode[4000];
        /**
         * Per level, -1 means append; a non-negative value is where the next child is inserted,
         * advanced after each insert.
         */
        private int treeTrailIndex[] = new int[treeTrail.length];
        private int treeDepth = 0;

        public Builder(AltNode base)
        {
            treeTrail[0] = base;
            treeTrailIndex[0] = -1;
        }

        /**
         * Applies to the innermost open level: setInsertionIndex(2) followed by adding A and B
         * places A at 2 and B at 3.
         */
        public void setInsertionIndex(int index)
        {
            treeTrailIndex[treeDepth] = index;
        }


        public AltNode beginSection(String name, String arg)
        {
            // The section is added to the current parent first, using up that level's insertion
            // index, then pushed so later children go into it in append mode.
            AltNode me =
                new AltNode(name, arg, ANsection);
            addChild(me);
            treeDepth++;
            treeTrail[treeDepth] = me;
            treeTrailIndex[treeDepth] = -1;
            return me;
        }

        public AltNode beginSection(String name)
        {
            return beginSection(name, null);
        }


        public AltNode endSection()
        {
            // Pops one level and returns the parent that is now current; ending more sections than
            // were begun throws Error.
            treeDepth--;
            if (treeDepth < 0)
                throw new Error(
                    "ended too many sections");
            return treeTrail[treeDepth];
        }

        public AltNode addChild(AltNode child)
        {
            // The current parent must be a section or file, or AltNode.addChild throws Error, so
            // the base passed to the constructor must be one too.
            AltNode parent = treeTrail[treeDepth];
            int index = treeTrailIndex[treeDepth];
            if (index >=0)
                ++(treeTrailIndex[treeDepth]);
            parent.addChild(child, index);
            return child;
        }

        public AltNode addAssignment(String name, String arg)
        {
            return addChild(
                new AltNode(name, arg, ANassignment));
        }

        public AltNode addAssignment(String name, long arg)
        {
            return addAssignment(name, "" + arg);
        }

        public AltNode addAssignment(String name, boolean arg)
        {
            return addAssignment(name, booleanToString(arg));
        }


        public AltNode addComment(String arg)
        {
            // A comment's key becomes "" because setKey turns null into "".
            return addChild(
                new AltNode(null, arg, ANcomment));
        }

        public AltNode addXMLText(String arg)
        {
            return addChild(new AltNode(null, arg, ANxmltext));
        }

        public AltNode addXMLText(String section, String arg)
        {
            // Wraps the text in a new section and returns the text node, not the section;
            // afterwards the same level is current as before.
            beginSection(section);
            AltNode text = new AltNode(null, arg, ANxmltext);
            addChild(text);
            endSection();
            return text;
        }
    }
    // end Builder class
}

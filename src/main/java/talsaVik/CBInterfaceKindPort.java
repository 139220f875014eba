package talsaVik;

/**
 * One port role of a CBInterfaceKind: the role's name, the widths and
 * directions it may have, and whether an interface may hold many ports of it.
 *
 * @see CBInterfaceKind
 */
public class CBInterfaceKindPort {

  /**
   * The legal directions as text, indexed by the legalDirections bit set
   * (1 input, 2 output, 4 inout).
   */
  public static final String[] directionStrings = {
    "", "input", "output", "input, output",
    "inout", "input, inout", "output, inout", "input, output, inout" };

  private String role;

  public int[] legalWidths;
  public int legalDirections;   // bit set: 1 input, 2 output, 4 inout
  public boolean allowMany;     // may an interface have more than one port of this role?
  public boolean allowNSuffix;  // may the role take the active-low form role_n?
  public String description;

  public CBInterfaceKindPort(String role, int width, int directions){
    this(role, new int[]{ width }, directions);
  }

  public CBInterfaceKindPort(String role, int[] widths, int directions){
    this(role, widths, directions, false);
  }

  public CBInterfaceKindPort(String role, int[] widths, int directions, boolean allowMany){
    this.role = role;
    // The caller's array is kept as given, not copied.
    this.legalWidths = widths;
    this.legalDirections = directions;
    this.allowMany = allowMany;
    // Every role accepts its _n form unless allowNSuffix is cleared after construction.
    this.allowNSuffix = true;
    this.description = "";
  }

  public String getRole(){ return role; }

  // The active-low form of the role, such as reset_n.
  public String getRoleN(){ return role + "_n"; }

  // The role, and its _n form where allowed, comma-separated.
  public String getRoles(){
    return allowNSuffix ? role + "," + getRoleN() : role;
  }

  public boolean matchesRole(String aRole){
    // A null role matches nothing.
    return role.equals(aRole) || (allowNSuffix && getRoleN().equals(aRole));
  }

  public boolean hasDirection(String direction){
    int mask = 0;
    // A null or unknown direction leaves mask at 0, so the result is false. For example,
    // legalDirections 5 (input and inout) gives true for "inout" and false for "output".
    if ("input".equals(direction)) mask = 1;
    if ("output".equals(direction)) mask = 2;
    if ("inout".equals(direction)) mask = 4;
    return (mask & legalDirections) != 0;
  }

  public boolean hasWidth(int width){
    for (int i = 0; i < legalWidths.length; i++){
      if (legalWidths[i] == width) return true;
    }
    return false;
  }
}

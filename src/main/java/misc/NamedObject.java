package misc;

/**
 * Supplies a display name for an object.
 */
public interface NamedObject {

	// returns name of this object
	public String getNOName();

}

/*
 * Stand-in for the a_vcard library (not served by any registry): one property of a vCard, with
 * only the members that the app reads.
 */
package a_vcard.android.syncml.pim;

public class PropertyNode {

	/** The property's name, e.g. "ORG". */
	public String propName;

	/** The raw value, e.g. "Example;Sales" for "ORG:Example;Sales". */
	public String propValue;

}

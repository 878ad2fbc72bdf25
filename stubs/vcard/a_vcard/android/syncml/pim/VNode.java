/*
 * Stand-in for the a_vcard library (not served by any registry): one vCard with its properties.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {

	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();

}

/*
 * Stand-in for the a_vcard library (not served by any registry): collects the cards that
 * VCardParser reads, one VNode per VCARD component.
 */
package a_vcard.android.syncml.pim;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.Warning;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder implements VObjectDataListener {

	public List<VNode> vNodeList = new ArrayList<VNode>();

	protected VNode currentNode = null;

	public void onComponentBegin(String name, Context context) {
		if (name.equalsIgnoreCase("VCARD")) {
			currentNode = new VNode();
			vNodeList.add(currentNode);
		}
	}

	public void onComponentEnd(String name, Context context) {
		if (name.equalsIgnoreCase("VCARD")) {
			currentNode = null;
		}
	}

	public void onProperty(VObjectProperty property, Context context) {
		if (currentNode != null) {
			PropertyNode node = new PropertyNode();
			node.propName = property.getName().toUpperCase();
			node.propValue = property.getValue();
			currentNode.propList.add(node);
		}
	}

	public void onVersion(String value, Context context) {
	}

	public void onWarning(Warning warning, VObjectProperty property, Exception thrown, Context context) {
	}

}

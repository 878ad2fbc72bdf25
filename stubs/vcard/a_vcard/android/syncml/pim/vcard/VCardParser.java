/*
 * Stand-in for the a_vcard library (not served by any registry): reads vCard text with
 * com.github.mangstadt:vinnie and hands each card and property to a VDataBuilder.
 */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VDataBuilder;

import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

public class VCardParser {

	/**
	 * Returns true when at least one card was read into the builder.
	 */
	public boolean parse(String data, String charset, VDataBuilder builder) throws IOException {
		int before = builder.vNodeList.size();
		VObjectReader reader = new VObjectReader(new StringReader(data), SyntaxRules.vcard());
		try {
			reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
			reader.parse(builder);
		} finally {
			reader.close();
		}
		return builder.vNodeList.size() > before;
	}

}

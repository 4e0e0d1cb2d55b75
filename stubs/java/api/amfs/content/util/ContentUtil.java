// Stand-in for the maker's content API module (not served by any registry): reads one field of a
// web content article's XML (<root><dynamic-element name="..."><dynamic-content>).
package api.amfs.content.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContentUtil {

	/**
	 * Text of the index-th (from 1) dynamic element called field, in the page's language when the
	 * article has it; blank when there is no such element.
	 */
	public static String getWebContentVal(String articleXml, int index, String field, ThemeDisplay themeDisplay)
		throws Exception {

		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(articleXml))).getElementsByTagName("dynamic-element");

		int found = 0;

		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);

			if (!field.equals(element.getAttribute("name")) || ++found < index) {
				continue;
			}

			NodeList contents = element.getElementsByTagName("dynamic-content");
			String text = "";

			for (int j = 0; j < contents.getLength(); j++) {
				Element content = (Element) contents.item(j);

				if (j == 0 || content.getAttribute("language-id").equals(themeDisplay.getLanguageId())) {
					text = content.getTextContent();
				}
			}

			return text.trim();
		}

		return "";
	}
}

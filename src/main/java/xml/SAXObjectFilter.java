/*
 * Events outside the namespace pass straight through. The first element in the namespace starts an
 * identity TransformerHandler that builds a DOMResult, and every event until that element's
 * matching end goes into the tree instead of downstream. depth counts open elements inside the
 * captured one, of any namespace, so nested elements stay part of it.
 */
package xml;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes SAX events on to its content handler, except for each element in one namespace: that
 * element is built into a DOM object and handed to object(), which writes what stands in its
 * place.
 */
public abstract class SAXObjectFilter extends XMLFilterImpl {
	protected final String namespace;
	private final SAXTransformerFactory factory;
	private TransformerHandler builder;
	private DOMResult result;
	private int depth;

	public SAXObjectFilter(TransformerFactory factory, String namespace) {
		// The factory must be a SAXTransformerFactory, or this cast fails at construction.
		this.factory = (SAXTransformerFactory) factory;
		this.namespace = namespace;
	}

	/**
	 * Writes the replacement of e to getContentHandler().
	 */
	protected abstract void object(Element e) throws SAXException;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException {
		// Once capturing has begun, elements of every namespace are captured too.
		if (builder == null && !namespace.equals(uri)) {
			super.startElement(uri, localName, qName, atts);
			return;
		}
		if (builder == null) {
			try {
				builder = factory.newTransformerHandler();
			} catch (TransformerConfigurationException e) {
				throw new SAXException(e);
			}
			result = new DOMResult();
			builder.setResult(result);
			builder.startDocument();
		}
		depth++;
		builder.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (builder == null) {
			super.endElement(uri, localName, qName);
			return;
		}
		builder.endElement(uri, localName, qName);
		// depth back at 0 means the outermost captured element has closed.
		if (--depth == 0) {
			builder.endDocument();
			// builder is cleared before object() runs, so events after the element pass through
			// again; object() writes to the content handler directly, not through this filter.
			builder = null;
			object(((Document) result.getNode()).getDocumentElement());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (builder == null) super.characters(ch, start, length);
		else builder.characters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// Ignorable whitespace inside a captured element is dropped.
		if (builder == null) super.ignorableWhitespace(ch, start, length);
	}
}

/*
 * Turns a jbook XML stream into a DOMJBook tree with SAX callbacks: startElement builds a node for
 * each known element, fills it from attributes, attaches it to the node on top of a stack and
 * pushes it, and endElement pops. Errors are logged, not thrown, so a failed parse leaves the tree
 * built so far, reachable through getBook.
 */
package net.melsafen.jhub.content.dom.jbook;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.log.LoggerFactory;
import net.melsafen.jhub.content.dom.DOMAuthor;
import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMJGeneric;
import net.melsafen.jhub.content.dom.DOMName;
import net.melsafen.jhub.content.dom.DOMPublish;
import net.melsafen.jhub.content.dom.DOMTitle;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class JBookParser extends DefaultHandler {
	
	private SAXParser parser;
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(
			"JBookParser");

	/**
	 * Open elements, innermost on top; rebuilt by each parse call.
	 */
	Stack<DOMJGeneric> stack;
	
	/**
	 * Set when a jbook element starts; parse does not clear it, so a stream without one leaves the
	 * previous book.
	 */
	private DOMJBook book;
	private StringBuffer text;

	/**
	 * An absent attribute gives false; Boolean.parseBoolean turns only a case-insensitive true
	 * into true, anything else into false.
	 */
	private boolean getBooleanAttribute(Attributes atts, String key) {
		String svalue = atts.getValue(key);
		if (svalue != null)
			return Boolean.parseBoolean(svalue);
		return false;
	}

	/**
	 * An absent attribute gives 0; a non-numeric value throws NumberFormatException, which ends
	 * the parse in parse's catch.
	 */
	private int getIntAttribute(Attributes atts, String key) {
		String svalue = atts.getValue(key);
		if (svalue != null)
			return Integer.parseInt(svalue);
		return 0;
	}

	private String getStringAttribute(Attributes atts, String key) {
		String svalue = atts.getValue(key);
		if (svalue != null)
			return svalue;
		return null;
	}

	/**
	 * If the factory or parser cannot be created the error is logged and parser stays null, so a
	 * later parse fails and is logged too.
	 */
	public JBookParser() {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Element names are read from localName, which a SAX parser fills only when it processes
			// namespaces (Android's does unless told otherwise).
			factory.setNamespaceAware(true);
			try {
				// Stops the parser from fetching external general and parameter entities named in
				// the document.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			parser = factory.newSAXParser();
		} catch (Exception e) {
			JBookParser.logger.error("JBookParser", e);
		}

	}

	public DOMJBook getBook() {
		return book;
	}

	public void parse(InputStream stream) {

		// A fresh stack per call, so leftovers from an aborted earlier parse don't become parents.
		stack = new Stack<DOMJGeneric>();

		try {
			parser.parse(stream, this);
		} catch (Exception e) {
			JBookParser.logger.error("pars", e);
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length - start);
		}
	}

	public void endDocument() {

	}

	/**
	 * Pops one entry per closing tag; startElement pushes one per opening tag, so the stack stays
	 * balanced.
	 */
	public void endElement(String namespaceURI, String localName, String qName) {
		stack.pop();
	}

	public void startDocument() {
	}

	/**
	 * Names match localName ignoring case; each known element casts the top node to the parent
	 * type it expects, so a misplaced one throws ClassCastException, or NullPointerException at
	 * the root, and parse logs it.
	 */
	public void startElement(String uri, String localName, String name,
			Attributes atts) {

		DOMJGeneric parent;
		DOMJGeneric node = null;

		if (!stack.isEmpty()) {
			parent = stack.peek();
		} else {
			parent = null;
		}
		
		if ("jbook".equalsIgnoreCase(localName)) {
			node = book = new DOMJBook();
			book.version = getIntAttribute(atts, "version");
		} else if ("author".equalsIgnoreCase(localName)) {
			node = new DOMAuthor();
			((DOMIdentification) parent).domAuthor = (DOMAuthor) node;
		} else if ("catagory".equalsIgnoreCase(localName)) {
			node = new DOMCatagory();
			((DOMJBook) parent).domCatagory = (DOMCatagory) node;
		} else if ("chapter".equalsIgnoreCase(localName)) {
			node = new DOMChapter();
			
			DOMChapter domChapter = (DOMChapter) node;
			domChapter.title = getStringAttribute( atts, "title" );
			domChapter.path = getStringAttribute( atts, "path" );
			domChapter.icon = getStringAttribute( atts, "icon" );
			domChapter.external = getBooleanAttribute( atts, "external" );
			
			// A chapter under anything other than a toc or chapter is built but attached nowhere.
			if (parent instanceof DOMTOC) {
				((DOMTOC) parent).domChapters.add((DOMChapter) node);
			} else if (parent instanceof DOMChapter) {
				((DOMChapter) parent).domChapters.add((DOMChapter) node);
			}
		} else if ("database".equalsIgnoreCase(localName)) {
			node = new DOMDataBase();
			((DOMDataBase) node).path = getStringAttribute(atts, "path");
			((DOMJBook) parent).domDataBase = (DOMDataBase) node;
		} else if ("identification".equalsIgnoreCase(localName)) {
			// uuid is read as an int and widened to the long field, so a value beyond int range
			// throws NumberFormatException.
			node = new DOMIdentification();
			((DOMIdentification) node).uuid = getIntAttribute(atts, "uuid");
			((DOMIdentification) node).type = getStringAttribute(atts, "type");
			((DOMJBook) parent).domIdentification = (DOMIdentification) node;
		} else if ("name".equalsIgnoreCase(localName)) {
			node = new DOMName();
			((DOMName) node).value = getStringAttribute(atts, "value");
			((DOMName) node).post = getStringAttribute(atts, "post");
			((DOMAuthor) parent).domNames.add((DOMName) node);
		} else if ("publish".equalsIgnoreCase(localName)) {
			node = new DOMPublish();
			((DOMPublish) node).publisher = getStringAttribute(atts, "publisher");
			((DOMPublish) node).year = getStringAttribute(atts, "year");
			((DOMPublish) node).setMonth(getStringAttribute(atts, "month"));
			((DOMPublish) node).setDay(getStringAttribute(atts, "day"));
			((DOMPublish) node).isbn = getStringAttribute(atts, "isbn");
			((DOMIdentification) parent).domPublish = (DOMPublish) node;
		} else if ("subject".equalsIgnoreCase(localName)) {
			node = new DOMSubject();
			((DOMSubject) node).id = getIntAttribute(atts, "id");
			((DOMSubject) node).title = getStringAttribute(atts, "title");
			((DOMCatagory) parent).domSubjects.add((DOMSubject) node);
		} else if ("title".equalsIgnoreCase(localName)) {
			node = new DOMTitle();
			((DOMTitle) node).value = getStringAttribute(atts, "value");
			((DOMTitle) node).lang = getStringAttribute(atts, "lang");
			((DOMIdentification) parent).domTitle = (DOMTitle) node;
		} else if ("source".equalsIgnoreCase(localName)) {
			node = new DOMSoruce();
			((DOMSoruce) node).lang = getStringAttribute(atts, "lang");
			((DOMSoruce) node).dir = getStringAttribute(atts, "dir");
			((DOMDataBase) parent).domSoruce = (DOMSoruce) node;
		} else if ("target".equalsIgnoreCase(localName)) {
			node = new DOMTarget();
			((DOMTarget) node).lang = getStringAttribute(atts, "lang");
			((DOMTarget) node).dir = getStringAttribute(atts, "dir");
			((DOMDataBase) parent).domTarget = (DOMTarget) node;
		} else if ("toc".equalsIgnoreCase(localName)) {
			node = new DOMTOC();
			((DOMJBook) parent).domTOC = (DOMTOC) node;
		}

		// Unknown elements push null so their closing tags still have something to pop; a known
		// child of one then sees a null parent.
		stack.push(node);

	}

}

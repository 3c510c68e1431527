/*
 * Turns an XML markup stream into a tree of layout blocks through SAX callbacks. startDocument
 * creates a DocumentBlock root and makes it current. Each body, div, p or img start tag attaches a
 * new block under current and descends into it, and the matching end tag climbs back to the
 * parent. Text inside a p is collected into a buffer and stored on the TextBlock when the p
 * closes, and element attributes become RenderConfig style entries. Call parse first, then getRoot
 * to get the finished tree.
 */
package net.melsafen.jhub.document;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import net.melsafen.jhub.document.block.Block;
import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.document.block.GroupBlock;
import net.melsafen.jhub.document.block.ImageBlock;
import net.melsafen.jhub.document.block.TextBlock;
import net.melsafen.jhub.document.layout.RenderConfig;
import net.melsafen.jhub.listeners.ActionCallback;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MaritaParser extends DefaultHandler {
    static TagLogger log = LoggerFactory.getInstance().getLogger("MaritaParser");

    /**
     * Root of the tree built by the last parse; it is replaced at each startDocument.
     */
    private DocumentBlock root;
    /**
     * Block that new children are attached to; it moves down on a handled start tag and back up to
     * its parent on the matching end tag.
     */
    private Block current;
    private SAXParser parser;
    /**
     * Character buffer for paragraph text; it is null until the first p starts, and characters
     * received before then are dropped.
     */
    private StringBuffer text;

    /**
     * If factory setup throws, the error is logged and parser stays null.
     */
    public MaritaParser() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            // Element names are read from localName, which needs namespace processing.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
        } catch (Exception e) {
            log.error("MaritaParser", e);
        }
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * SAX may deliver one text node in several chunks, so each chunk is appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if(text!=null)
            text.append(ch, start, length);
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String lname, String qname) {
        if ("body".equalsIgnoreCase(lname)) {
        } else if ("div".equalsIgnoreCase(lname)) {
        } else if ("p".equalsIgnoreCase(lname)) {
            if(text!=null){
                // Line breaks become spaces, runs of spaces collapse to one and the ends are
                // trimmed, so " a\n  b " ends up as "a b"; TextBlock later splits this on single
                // spaces.
                current.setData(text.toString().replace('\n', ' ').replace('\r', ' ').replaceAll("[ ]+", " ").trim());
            }
        } else if ("img".equalsIgnoreCase(lname)) {
        } else {
            // Unhandled tags did not descend in startElement, so they must not climb here either;
            // this keeps current paired with the open handled elements.
            return;
        }

        current = (Block) current.getParent();
    }

    @Override
    public void startDocument() {
        root = new DocumentBlock();
        root.setStyle(new RenderConfig());
        current = root;
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes atts) {
        Block be;

        if ("body".equalsIgnoreCase(localName)) {
            be = new GroupBlock();
            current.addChild(be);
            current = be;
            // With no attributes the block gets no RenderConfig of its own and readStyle is
            // skipped.
            if (atts.getLength() <= 0)
                return;
        } else if ("div".equalsIgnoreCase(localName)) {
            be = new GroupBlock();
            current.addChild(be);
            current = be;
            if (atts.getLength() <= 0)
                return;
        } else if ("p".equalsIgnoreCase(localName)) {
            be = new TextBlock();
            current.addChild(be);
            current = be;
            // A fresh buffer per p, so text from the previous paragraph is not carried over.
            text = new StringBuffer();
            if (atts.getLength() <= 0)
                return;
        } else if ("img".equalsIgnoreCase(localName)) {
            be = new ImageBlock();
            current.addChild(be);
            current = be;

            // Image attributes: s is the source, w and h are the intrinsic width and height, and
            // st picks the scale mode; these attributes are never passed through readStyle.
            String src = atts.getValue("s");
            if (src != null)
                ((ImageBlock) be).setSource(src);

            String w = atts.getValue("w");
            // w and h must be decimal integers; otherwise Integer.parseInt throws
            // NumberFormatException, which ends up in the catch block of parse.
            if (w != null)
                ((ImageBlock) be).setImageWidth(Integer.parseInt(w));

            String h = atts.getValue("h");
            if (h != null)
                ((ImageBlock) be).setImageHeight(Integer.parseInt(h));

            String st = atts.getValue("st");
            String scaleType;
            // f maps to FIT and fxy to FITXY; without st the block keeps its default scale type.
            if (st != null) {
                if (st.equalsIgnoreCase("f"))
                    scaleType = "FIT";
                else if (st.equalsIgnoreCase("fxy"))
                    scaleType = "FITXY";
                else
                    return;
                ((ImageBlock) be).setScaleType(scaleType);
            }

            return;
        } else {
            return;
        }

        // Only body, div and p elements with at least one attribute reach this line.
        be.setStyle(readStyle(atts));
    }

    /**
     * Copies the known style attributes into a RenderConfig under the same keys. Padding, line
     * spacing, text size, size modifier and width are parsed as floats; a, f, t-fs and t-a stay
     * strings; c becomes an int color. A malformed number throws NumberFormatException.
     */
    private RenderConfig readStyle(Attributes atts) {
        RenderConfig rc = new RenderConfig();

        String s0 = atts.getValue("p-d");
        if (s0 != null) {
            rc.put("p-d", Float.parseFloat(s0));
        }

        String s1 = atts.getValue("p-t");
        if (s1 != null) {
            rc.put("p-t", Float.parseFloat(s1));
        }

        String s2 = atts.getValue("p-l");
        if (s2 != null) {
            rc.put("p-l", Float.parseFloat(s2));
        }

        String s3 = atts.getValue("p-r");
        if (s3 != null) {
            rc.put("p-r", Float.parseFloat(s3));
        }

        String s4 = atts.getValue("l-s");
        if (s4 != null) {
            rc.put("l-s", Float.parseFloat(s4));
        }

        String s5 = atts.getValue("a");
        if (s5 != null) {
            rc.put("a", s5);
        }

        String s6 = atts.getValue("f");
        if (s6 != null) {
            rc.put("f", s6);
        }

        String s7 = atts.getValue("t-fs");
        if (s7 != null) {
            rc.put("t-fs", s7);
        }

        String s8 = atts.getValue("t-s");
        if (s8 != null) {
            rc.put("t-s", Float.parseFloat(s8));
        }

        String s9 = atts.getValue("c");
        if (s9 != null) {
            // The hex color is parsed as a long and then narrowed, so values with the top bit set
            // still work: ff000000 is 4278190080 as a long and 0xff000000 (-16777216) as an int,
            // where Integer.parseInt would throw.
            rc.put("c", (int) Long.parseLong(s9, 16));
        }

        String sa0 = atts.getValue("t-sm");
        if (sa0 != null) {
            rc.put("t-sm", Float.parseFloat(sa0));
        }

        String sa1 = atts.getValue("t-a");
        if (sa1 != null) {
            rc.put("t-a", sa1);
        }

        String sa2 = atts.getValue("w");
        if (sa2 != null) {
            rc.put("w", Float.parseFloat(sa2));
        }

        return rc;
    }

    public DocumentBlock getRoot() {
        return root;
    }

    /**
     * Parses synchronously, building the tree through the callbacks above. The callback runs only
     * when parsing throws, after the error is logged; a normal finish calls nothing.
     */
    public void parse(InputStream inputstream, ActionCallback success) {
        try {
            parser.parse(inputstream, this);
        } catch (Exception e) {
            log.error("pars", e);
            success.onAction();
        }
    }
}

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * kXML2 pull parser with the helpers the skin and lyric readers use. Event codes are those of
 * XmlPullParser: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public class XmlParser extends KXmlParser {

    /**
     * Attribute of the current start tag, or null; the namespace is ignored when null.
     */
    public String getAttribute(String ns, String name) {
        return getAttributeValue(ns, name);
    }

    /**
     * Throws once the end of the document has been reported, so a file cut short inside an
     * element ends a reading loop instead of returning END_DOCUMENT forever.
     */
    public int next() throws XmlPullParserException, IOException {
        // Without this throw, a loop that waits for a tag in a file cut short would get
        // END_DOCUMENT back on every call and never end.
        if (getEventType() == END_DOCUMENT) {
            throw new XmlPullParserException("unexpected end of document", this, null);
        }
        return super.next();
    }

    /**
     * Moves to the first event of the given type and name, starting with the current one, and
     * stays on it. A null ns matches any namespace.
     */
    public void seekTag(int type, String ns, String name) throws XmlPullParserException, IOException {
        // The current event is tested before moving, so a call made while already on the wanted
        // tag stays put. The loop relies on next() throwing at the document end.
        while (getEventType() != type || !name.equals(getName())
                || (ns != null && !ns.equals(getNamespace()))) {
            next();
        }
    }

    /**
     * On a start tag, skips its content and stops on the matching end tag; on any other event
     * does nothing.
     */
    public void skipElement() throws XmlPullParserException, IOException {
        if (getEventType() == START_TAG) {
            // kXML2's skipSubTree requires a start tag, which is why other events are left alone.
            skipSubTree();
        }
    }
}

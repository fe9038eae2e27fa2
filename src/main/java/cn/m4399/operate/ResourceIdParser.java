/*
 * Walks an XML resource and, for each start tag with an "id" attribute, passes the parser to every
 * AttrParser that supports that id. Parsing errors are printed and swallowed, so parse returns
 * normally either way.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceIdParser {

    /**
     * Returns the resource id of the first attribute named "id", or 0 when the tag has none or its
     * value is not a resource reference.
     */
    static int getIdAttribute(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void parseXml(int resId, AttrParser... attrParsers) throws XmlPullParserException, IOException {
        XmlResourceParser parser = Res.resource().getXml(resId);

        // Each loop advances with next() until END_DOCUMENT; the skip branch calls next itself
        // because continue bypasses the call at the bottom.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int eventType = parser.getEventType();
            int id;
            if (eventType == XmlPullParser.START_TAG) {
                id = getIdAttribute(parser);
                if (id == 0) { //标签没有 id 则不处理
                    parser.next();
                    continue;
                }

                // Several AttrParsers may handle the same tag; every one whose isAttrSupported
                // returns true is called.
                for (AttrParser attrParser : attrParsers) {
                    if (attrParser.isAttrSupported(id)) {
                        attrParser.parseAttributes(parser);
                    }
                }
            }
            parser.next();
        }
    }

    public void parse(int resId, AttrParser... attrParsers) {
        try {
            parseXml(resId, attrParsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

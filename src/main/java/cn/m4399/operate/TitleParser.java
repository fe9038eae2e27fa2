/*
 * Reads a layout XML resource and picks up textSize and textColor for the element whose id
 * attribute is ct_account_webview_title, storing them as ints.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class TitleParser extends AttrParser {

    int titleTextSize;
    int titleTextColor;

    /**
     * Parse and IO failures are printed and swallowed; the fields keep whatever was set before the
     * error, or 0 if nothing was set.
     */
    void parseQuietly(int xmlId) {
        try {
            parseLayout(xmlId);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseLayout(int layoutId) throws XmlPullParserException, IOException{
        XmlResourceParser parser = Res.resource().getXml(layoutId);

        // Walks every event of the document, advancing with next() until END_DOCUMENT.
        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                final int id = ResourceIdParser.getIdAttribute(parser);
                // 0 is never a valid resource id, so tags without a usable id are skipped.
                if (id != 0 && isAttrSupported(id)) {
                    parseAttributes(parser);
                }
            }
            parser.next();
        }
    }

    @Override
    boolean isAttrSupported(int id) {
        return Res.id("ct_account_webview_title") == id;

    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("textSize".equals(name)) {
            // 16 and 0xFF333333 are the default arguments given to the parsers; the second is an
            // opaque ARGB colour.
            titleTextSize = parseTextSize(value, 16);
        } else if ("textColor".equals(name)) {
            titleTextColor = parseColor(value, 0xFF333333);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTextSize +
                ", titleTvColor=" + titleTextColor +
                '}';
    }
}

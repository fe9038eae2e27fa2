/*
 * Reads an XML resource of state items and records, as resource names, the drawable for the
 * state_checked "false" item and for the "true" item. parseStates walks the parser events, and the
 * two private helpers scan the attributes of one start tag. Any throw during parsing resets both
 * fields to the caller's defaults.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

class CheckableDrawableParser {
  /**
   * Both stay null if no matching item is found and nothing throws.
   */
  String uncheckedDrawable;
  String checkedDrawable;

  private String getCheckedState(XmlResourceParser parser) {
    int attrCount = parser.getAttributeCount();

    for (int i = 0; i < attrCount; ++i) {
      final String name = parser.getAttributeName(i);
      if ("state_checked".equals(name)) {
        return parser.getAttributeValue(i);
      }
    }

    // A tag without state_checked gets an empty string, which matches neither branch in
    // parseStates, so that tag is skipped.
    return "";
  }

  private String getDrawable(XmlResourceParser parser, String defValue) {
    int attrCount = parser.getAttributeCount();

    for (int i = 0; i < attrCount; ++i) {
      final String name = parser.getAttributeName(i);
      if ("drawable".equals(name)) {
        // Zero when the attribute is not a resource reference. The id goes with defValue to
        // AttrParser.getResourceName either way.
        final int id = parser.getAttributeResourceValue(i, 0);
        return AttrParser.getResourceName(id, defValue);
      }
    }

    return defValue;
  }

  void parseStates(int xmlId, String defaultUnchecked, String defaultChecked) {
    try {
      XmlResourceParser xrp = Res.resource().getXml(xmlId);
      // Advances one event per pass, so a later matching item overwrites an earlier one.
      while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
        if (xrp.getEventType() == XmlResourceParser.START_TAG) {
          final String state = getCheckedState(xrp);
          if ("false".equals(state)) {
            uncheckedDrawable = getDrawable(xrp, defaultUnchecked);
          } else if ("true".equals(state)) {
            checkedDrawable = getDrawable(xrp, defaultChecked);
          }
        }

        xrp.next();
      }
    } catch (Throwable e) {
      // Both fields fall back together, discarding any value already read.
      e.printStackTrace();
      uncheckedDrawable = defaultUnchecked;
      checkedDrawable = defaultChecked;
    }
  }
}

/*
 * Turns the published version file into a map from tag name to trimmed text. A pull parser walks
 * the events and remembers the latest start tag until its end tag. Each text event that is not
 * blank is stored under that tag, so a later element with the same tag overwrites an earlier one.
 * Nesting is not kept. The map must hold "version", or parse throws instead of returning.
 */
package com.renbenix.plugin.substitute.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the version file the server publishes (R.string.VERSIONFILE), an XML document such as
 * {@code <update><version>12</version><name>x.apk</name><url>http://..</url><device_url>http://..</device_url></update>}.
 * Every element that holds text becomes one entry, keyed by its tag name; SoftwareUpdater reads
 * "version", "name", "url" and "device_url".
 */
public class VersionInfoParser {

    /**
     * The input stream is read but never closed here, so the caller keeps ownership of it.
     */
    public HashMap<String, String> parse(InputStream input) throws Exception {
        HashMap<String, String> info = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                String text = parser.getText().trim();
                if (!text.isEmpty()) info.put(tag, text);
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the tag at every end tag keeps text that follows a closed child, such
                // as the parent's own text after it, from landing under the child's name.
                tag = null;
            }
        }
        // A document without a version is not a version file: the caller treats a throw as "no update".
        if (!info.containsKey("version")) throw new Exception("no version in version file");
        return info;
    }
}

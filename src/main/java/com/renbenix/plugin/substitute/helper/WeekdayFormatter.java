/*
 * Turns a comma-separated list of day numbers (1 = Monday through 7 = Sunday) into a
 * comma-separated list of localised day names, e.g. "1,3" becomes Monday's and Wednesday's names
 * joined by a comma. An empty list yields the "no repeat" text, and any parse failure yields an
 * empty string.
 */
package com.renbenix.plugin.substitute.helper;

import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.obtenix.R;

public class WeekdayFormatter {

    public static String formatWeekdays(String weekRepeat) {
        try {
            String[] weekStrs = weekRepeat.split(",");
            StringBuilder sb = new StringBuilder();
            for (String weekStr : weekStrs) {
                // Empty tokens, as in "1,,3" or a trailing comma, are skipped and add no
                // separator.
                if (!weekStr.isEmpty()) {
                    int week = Integer.parseInt(weekStr);
                    switch (week) {
                        case 1: {
                            sb.append(StringResolver.getString(R.string.monday));
                            break;
                        }
                        case 2: {
                            sb.append(StringResolver.getString(R.string.tuesday));
                            break;
                        }
                        case 3: {
                            sb.append(StringResolver.getString(R.string.wednesday));
                            break;
                        }
                        case 4: {
                            sb.append(StringResolver.getString(R.string.thursday));
                            break;
                        }
                        case 5: {
                            sb.append(StringResolver.getString(R.string.friday));
                            break;
                        }
                        case 6: {
                            sb.append(StringResolver.getString(R.string.saturday));
                            break;
                        }
                        case 7: {
                            sb.append(StringResolver.getString(R.string.sunday));
                            break;
                        }
                        default:
                            break;
                    }
                    // A separator is added even for numbers outside 1–7, so "8" leaves a single
                    // comma that is then trimmed, and the method returns an empty string.
                    sb.append(",");
                }
            }
            // Removes the trailing comma; the builder stays empty only if every token was empty,
            // e.g. for "".
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
                return sb.toString();
            } else {
                return new String(StringResolver.getString(R.string.no_repeat));
            }
        } catch (Exception ex) {
            // A non-numeric token or a null input ends up here.
            return "";
        }
    }

}

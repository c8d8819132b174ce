/*
 * Turns an RSS pubDate into a Date by trying each pattern in turn with US English month and day
 * names, and returns the first result that parses.
 */
package com.telretra.amharicaudiobible;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication date of a feed item. RSS 2.0 gives it in RFC 822 form, e.g.
 * "Tue, 01 Dec 2026 08:00:00 GMT" (the day name is optional).
 */
public class DateParser {

    private static final String[] PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss zzz"};

    /** Returns the date, or null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // A new SimpleDateFormat per attempt keeps no formatter state shared between
                // callers; trimming lets whitespace around the date in the feed still match.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}

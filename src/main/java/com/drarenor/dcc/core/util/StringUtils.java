package com.drarenor.dcc.core.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * commons-lang3's StringUtils plus the helpers the sql translation needs.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Group 1 of every match of regex in text, in order.
     */
    public static List<String> matcherPatternWord(String text, String regex) {
        List<String> words = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            words.add(matcher.group(1));
        }
        return words;
    }

    /**
     * Escapes a value for a single-quoted SQL literal: a quote is doubled, so the literal holds the
     * value as given.
     */
    public static String escapeQueryChars(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String capitalizeFirstLetter(String text) {
        return capitalize(text);
    }

    /**
     * A random string of n lower-case letters, usable as an identifier.
     */
    public static String generateRandomString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}

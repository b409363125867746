package com.fenvilia.printer.builder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Farsi text converter of the Bixolon SDK (package-renamed, no artifact): turns
 * Unicode Persian text into Iran System code page bytes, choosing each letter's joined form from
 * its neighbours, and puts the line in visual (right to left) order for the printer. Runs of
 * digits keep their left to right order; everything else is reversed.
 */
public final class FarsiBuilder {

    // Letter: Unicode, then its Iran System codes isolated, final, initial, medial; dual = joins
    // the next letter too
    private static final int[][] LETTERS = {
            // right-joining letters
            {0x0622, 0x8D, 0x8D, 0x8D, 0x8D, 0},
            {0x0627, 0x90, 0x91, 0x90, 0x91, 0},
            {0x062F, 0xA2, 0xA2, 0xA2, 0xA2, 0},
            {0x0630, 0xA3, 0xA3, 0xA3, 0xA3, 0},
            {0x0631, 0xA4, 0xA4, 0xA4, 0xA4, 0},
            {0x0632, 0xA5, 0xA5, 0xA5, 0xA5, 0},
            {0x0698, 0xA6, 0xA6, 0xA6, 0xA6, 0},
            {0x0648, 0xF8, 0xF8, 0xF8, 0xF8, 0},
            // dual-joining letters
            {0x0628, 0x92, 0x92, 0x93, 0x93, 1},
            {0x067E, 0x94, 0x94, 0x95, 0x95, 1},
            {0x062A, 0x96, 0x96, 0x97, 0x97, 1},
            {0x062B, 0x98, 0x98, 0x99, 0x99, 1},
            {0x062C, 0x9A, 0x9A, 0x9B, 0x9B, 1},
            {0x0686, 0x9C, 0x9C, 0x9D, 0x9D, 1},
            {0x062D, 0x9E, 0x9E, 0x9F, 0x9F, 1},
            {0x062E, 0xA0, 0xA0, 0xA1, 0xA1, 1},
            {0x0633, 0xA7, 0xA7, 0xA8, 0xA8, 1},
            {0x0634, 0xA9, 0xA9, 0xAA, 0xAA, 1},
            {0x0635, 0xAB, 0xAB, 0xAC, 0xAC, 1},
            {0x0636, 0xAD, 0xAD, 0xAE, 0xAE, 1},
            {0x0637, 0xAF, 0xAF, 0xAF, 0xAF, 1},
            {0x0638, 0xE0, 0xE0, 0xE0, 0xE0, 1},
            {0x0639, 0xE1, 0xE2, 0xE4, 0xE3, 1},
            {0x063A, 0xE5, 0xE6, 0xE8, 0xE7, 1},
            {0x0641, 0xE9, 0xE9, 0xEA, 0xEA, 1},
            {0x0642, 0xEB, 0xEB, 0xEC, 0xEC, 1},
            {0x06A9, 0xED, 0xED, 0xEE, 0xEE, 1},
            {0x06AF, 0xEF, 0xEF, 0xF0, 0xF0, 1},
            {0x0644, 0xF1, 0xF1, 0xF3, 0xF3, 1},
            {0x0645, 0xF4, 0xF4, 0xF5, 0xF5, 1},
            {0x0646, 0xF6, 0xF6, 0xF7, 0xF7, 1},
            {0x0647, 0xF9, 0xF9, 0xFB, 0xFA, 1},
            {0x06CC, 0xFD, 0xFC, 0xFE, 0xFE, 1},
            {0x0626, 0xFD, 0xFC, 0x8E, 0x8E, 1},
            {0x0640, 0x8B, 0x8B, 0x8B, 0x8B, 1}};

    // Arabic letters written with their Persian equivalents
    private static final int[][] ALIASES = {
            {0x064A, 0x06CC}, {0x0649, 0x06CC}, {0x0643, 0x06A9}, {0x0629, 0x0647},
            {0x0623, 0x0627}, {0x0625, 0x0627}, {0x0624, 0x0648}};

    private static int[] letter(char c) {
        int u = c;
        for (int[] alias : ALIASES) {
            if (alias[0] == u)
                u = alias[1];
        }
        for (int[] l : LETTERS) {
            if (l[0] == u)
                return l;
        }
        return null;
    }

    // Iran System code of a single character without context (its isolated form), or -1
    public static int isolatedCode(char c) {
        int[] l = letter(c);
        if (l != null)
            return l[1];
        if (c < 0x80)
            return c;
        if (c >= 0x06F0 && c <= 0x06F9)
            return 0x80 + (c - 0x06F0);
        if (c >= 0x0660 && c <= 0x0669)
            return 0x80 + (c - 0x0660);
        switch (c) {
            case 0x060C: return 0x8A;
            case 0x061F: return 0x8C;
            case 0x0621: return 0x8F;
            case 0x00A0: return 0xFF;
            default: return -1;
        }
    }

    // The character an Iran System code stands for, any form of a letter giving the letter
    public static char charOf(int code) {
        if (code < 0x80)
            return (char) code;
        for (int[] l : LETTERS) {
            for (int f = 1; f <= 4; f++) {
                if (l[f] == code)
                    return (char) l[0];
            }
        }
        for (char u = 0x00A0; u < 0x0700; u++) {
            if (isolatedCode(u) == code)
                return u;
        }
        return '?';
    }

    /**
     * Iran System codes in logical order: each letter in the form its neighbours give it, and lam
     * followed by alef as the one lam-alef code.
     */
    public static int[] toIranCodes(String text) {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int[] l = letter(c);
            if (l == null) {
                int code = isolatedCode(c);
                codes.add(code < 0 ? '?' : code);
                continue;
            }
            if (l[0] == 0x0644 && i + 1 < text.length()) {
                int[] next = letter(text.charAt(i + 1));
                if (next != null && (next[0] == 0x0627 || next[0] == 0x0622)) {
                    codes.add(0xF2);
                    i++;
                    continue;
                }
            }
            int[] prev = i > 0 ? letter(text.charAt(i - 1)) : null;
            int[] next = i + 1 < text.length() ? letter(text.charAt(i + 1)) : null;
            boolean joinsPrev = prev != null && prev[5] == 1;
            boolean joinsNext = l[5] == 1 && next != null;
            if (joinsPrev && joinsNext)
                codes.add(l[4]);
            else if (joinsNext)
                codes.add(l[3]);
            else if (joinsPrev)
                codes.add(l[2]);
            else
                codes.add(l[1]);
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = codes.get(i);
        return result;
    }

    /**
     * Puts codes in visual order: runs for which keep() is true stay in their order, and the runs
     * and all other codes are reversed.
     */
    public static byte[] toVisual(int[] codes, boolean keepLatin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = codes.length;
        while (end > 0) {
            int start = end - 1;
            if (keep(codes[start], keepLatin)) {
                while (start > 0 && keep(codes[start - 1], keepLatin))
                    start--;
                for (int i = start; i < end; i++)
                    out.write(codes[i]);
            } else {
                out.write(codes[start]);
            }
            end = start;
        }
        return out.toByteArray();
    }

    private static boolean keep(int code, boolean keepLatin) {
        if ((code >= '0' && code <= '9') || (code >= 0x80 && code <= 0x89) || code == '.')
            return true;
        return keepLatin && ((code >= 'A' && code <= 'Z') || (code >= 'a' && code <= 'z'));
    }

    public static byte[] UnicodeToIran(String text) {
        return toVisual(toIranCodes(text), false);
    }
}

package com.fenvilia.printer.builder;

/**
 * Stand-in for the Farsi text converter of the Bixolon SDK for lines that mix Persian with
 * English (package-renamed, no artifact): as FarsiBuilder, but runs of Latin letters keep their
 * left to right order too.
 */
public final class FarsiBuilderforEng {

    public static byte[] UnicodeToIranforEng(String text) {
        return FarsiBuilder.toVisual(FarsiBuilder.toIranCodes(text), true);
    }
}

/*
 * Turns receipt text with embedded tags, an ESC character and a vertical bar followed by a short
 * body such as bC or 3lF, into a byte stream of printer commands. build picks one of three paths
 * from the charset and the nonFarsi flag: a plain path, a Farsi path whose regex also accepts tags
 * written back to front, and an Arabic path that first shapes and reorders the text with ICU
 * before matching. On each path a regex finds the tags, one of the getPrinterCommand lookups maps
 * a tag to a command string or null, and the text around the tags is encoded and joined with those
 * commands. Character size, the Farsi reorder option and the pointer data live in static fields,
 * so they carry over from one call to the next.
 */
package com.fenvilia.printer.builder;

import static com.fenvilia.printer.POSCommand.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_FULL_CUT_BS;
import static com.fenvilia.printer.POSCommand.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT;
import static com.fenvilia.printer.POSCommand.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT_BS;
import static com.fenvilia.printer.POSCommand.SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_FULL_CUT_BS;
import static com.fenvilia.printer.POSCommand.SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_PARTIAL_CUT_BS;
import static com.fenvilia.printer.PrinterCommand.CENTER_ALIGNMENT;
import static com.fenvilia.printer.PrinterCommand.LEFT_ALIGNMENT;
import static com.fenvilia.printer.PrinterCommand.PRINT_LINE_FEED;
import static com.fenvilia.printer.PrinterCommand.PRINT_SPECIFIED_NV_FOOTER;
import static com.fenvilia.printer.PrinterCommand.PRINT_SPECIFIED_NV_GRAPHICS_DATA;
import static com.fenvilia.printer.PrinterCommand.RIGHT_ALIGNMENT;
import static com.fenvilia.printer.PrinterCommand.SELECT_CHARACTER_FONT_A;
import static com.fenvilia.printer.PrinterCommand.SELECT_CHARACTER_FONT_B;
import static com.fenvilia.printer.PrinterCommand.SELECT_CHARACTER_FONT_C;
import static com.fenvilia.printer.PrinterCommand.SELECT_CHARACTER_SIZE;
import static com.fenvilia.printer.PrinterCommand.TURN_DOUBLE_STRIKE_MODE_OFF;
import static com.fenvilia.printer.PrinterCommand.TURN_DOUBLE_STRIKE_MODE_ON;
import static com.fenvilia.printer.PrinterCommand.TURN_EMPHASIZED_MODE_OFF;
import static com.fenvilia.printer.PrinterCommand.TURN_EMPHASIZED_MODE_ON;
import static com.fenvilia.printer.PrinterCommand.TURN_REVERSE_PRINT_MODE_OFF;
import static com.fenvilia.printer.PrinterCommand.TURN_REVERSE_PRINT_MODE_ON;
import static com.fenvilia.printer.PrinterCommand.TURN_UNDERLINE_MODE_OFF;
import static com.fenvilia.printer.PrinterCommand.TURN_UNDERLINE_MODE_ON_2DOT_THICK;

import com.fenvilia.printer.charset.Cp864;
import com.fenvilia.printer.charset.Farsi;
import com.fenvilia.printer.charset.Windows1251;
import com.fenvilia.printer.charset.Windows1256;
import com.fenvilia.util.BXLUtility;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the tag patterns are kept as regex source strings and are compiled
 * again on each build call and on each Pattern.matches check in the lookups.
 */
public final class EscapeSequenceBuilder {
	private static final String TAG = "EscapeSequenceBuilder";

	//************************************************************************
	// Constant values for parsing
	//************************************************************************
	private static final String VERTICAL_BAR = "\\|";
	/**
	 * A leading '!' in a tag body turns a style off; the lookups compare charAt(2), or charAt(0)
	 * for the back-to-front Farsi forms, with this character, and it goes into the regexes
	 * unescaped because '!' has no special meaning there.
	 */
	private static final String DISABLED = "!";

	//regex
	private static final String ONE_OR_MORE = "+";
	/**
	 * Quantifier fragments appended right after ANY_DIGIT_CHARACTER or a literal; with
	 * ZERO_OR_MORE a tag such as PAPER_CUT also matches with no digits at all, which several
	 * lookups treat as a default.
	 */
	private static final String ZERO_OR_MORE = "*";
	private static final String ZERO_OR_ONE = "?";
	/**
	 * One-digit character class; with the quantifiers above it forms the numeric argument of a
	 * tag, so the 50 in ESC|50P is matched and later read back as the cut amount.
	 */
	private static final String ANY_DIGIT_CHARACTER = "[0-9]";

	//************************************************************************
	// Escape sequence bodies without the ESC prefix
	//************************************************************************
	private static final String PAPER_CUT_ARABIC_EXCEPTION = "[0-9]*P";
	/**
	 * Bare tag bodies with no ESC or bar around them, each a regex fragment; they are ORed
	 * together in PATTERN_FOR_ARABIC_EXCEPTION below.
	 */
	private static final String FEED_PAPER_CUT_ARABIC_EXCEPTION = "[0-9]*fP";
	private static final String FIRE_STAMP_ARABIC_EXCEPTION = "sL";
	private static final String PRINT_BITMAP_ARABIC_EXCEPTION = "[0-9]*B";
	private static final String PRINT_TOP_LOGO_ARABIC_EXCEPTION = "tL";
	private static final String PRINT_BOTTOM_LOGO_ARABIC_EXCEPTION = "bL";
	private static final String FEED_LINES_ARABIC_EXCEPTION = "[0-9]*lF";
	private static final String FEED_UNITS_ARABIC_EXCEPTION = "[0-9]*uF";
	private static final String FEED_REVERSE_ARABIC_EXCEPTION = "[0-9]*rF";
	private static final String PASS_THROUGH_EMBEDDED_DATA_ARABIC_EXCEPTION = "[0-9]+E";
	private static final String PRINT_IN_LINE_BARCODE_ARABIC_EXCEPTION = "[0-9]+R";
	/**
	 * The doubled backslash leaves \* in the regex, so this body must start with a literal
	 * asterisk, e.g. *12dL.
	 */
	private static final String PRINT_IN_LINE_RULED_LINE_ARABIC_EXCEPTION = "\\*[0-9]+dL";
	private static final String FONT_TYPEFACE_SELECTION_ARABIC_EXCEPTION = "[0-9]+fT";
	/**
	 * !? makes the off marker optional, so both bC and !bC match; the underline and strike-through
	 * bodies add digits before their letters.
	 */
	private static final String BOLD_ARABIC_EXCEPTION = "!?bC";
	private static final String UNDERLINE_ARABIC_EXCEPTION = "!?[0-9]?uC";
	private static final String ITALIC_ARABIC_EXCEPTION = "!?iC";
	private static final String ALTERNATE_COLOR_ARABIC_EXCEPTION = "[0-9]*rC";
	private static final String REVERSE_VIDEO_ARABIC_EXCEPTION = "!?rvC";
	private static final String SHADING_ARABIC_EXCEPTION = "[0-9]*sC";
	private static final String SINGLE_HIGH_WIDE_ARABIC_EXCEPTION = "1C";
	private static final String DOUBLE_WIDE_ARABIC_EXCEPTION = "2C";
	private static final String DOUBLE_HIGH_ARABIC_EXCEPTION = "3C";
	private static final String DOUBLE_HIGH_WIDE_ARABIC_EXCEPTION = "4C";
	private static final String SCALE_HORIZONTALLY_ARABIC_EXCEPTION = "[0-9]hC";
	private static final String SCALE_VERTICALLY_ARABIC_EXCEPTION = "[0-9]vC";
	private static final String RGB_COLOR_ARABIC_EXCEPTION = "[0-9]*fC";
	private static final String SUB_SCRIPT_ARABIC_EXCEPTION = "!?tbC";
	private static final String SUPER_SCRIPT_ARABIC_EXCEPTION = "!?tpC";
	private static final String CENTER_ARABIC_EXCEPTION = "cA";
	private static final String RIGHT_JUSTIFY_ARABIC_EXCEPTION = "rA";
	private static final String LEFT_JUSTIFY_ARABIC_EXCEPTION = "lA";
	private static final String STRIKE_THROUGH_ARABIC_EXCEPTION = "!?[0-9]*stC";
	private static final String FONT_A_ARABIC_EXCEPTION = "aM";
	private static final String FONT_B_ARABIC_EXCEPTION = "bM";
	private static final String FONT_C_ARABIC_EXCEPTION = "cM";
	private static final String NORMAL_ARABIC_EXCEPTION = "N";

	//************************************************************************
	// Values for static reference tag
	//************************************************************************
	// Initiate
	private static final String ESC = new String(new byte[]{27})+VERTICAL_BAR;

	// Paper
	private static final String PAPER_CUT = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"P";
	/**
	 * ESC above is a one-character string built from byte 27 followed by the regex-escaped
	 * vertical bar, so each tag in this block matches the two characters ESC and '|' and then its
	 * body; FEED_PAPER_CUT, for instance, matches ESC, '|', optional digits, then fP. Because the
	 * prefix takes two characters, the lookups read tag bodies from index 2.
	 */
	private static final String FEED_PAPER_CUT = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fP";
	private static final String FEED_PAPER_CUT_STAMP = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sP";

	// Logo
	private static final String FIRE_STAMP = ESC+"sL";
	/**
	 * getPrinterCommand reads only the first digit after the prefix, so ESC|12B and ESC|1B produce
	 * the same command.
	 */
	private static final String PRINT_BITMAP = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"B";

	// Graphics
	private static final String PRINT_TOP_LOGO = ESC+"tL";
	private static final String PRINT_BOTTOM_LOGO = ESC+"bL";

	// Paper feed
	private static final String FEED_LINES = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"lF";
	private static final String FEED_UNITS = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"uF";
	private static final String FEED_REVERSE = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rF";

	// Embedded data
	private static final String PASS_THROUGH_EMBEDDED_DATA = ESC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"E";
	private static final String PRINT_IN_LINE_BARCODE = ESC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"R";
	private static final String PRINT_IN_LINE_RULED_LINE = ESC+"\\*"+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"dL";

	// Font
	private static final String FONT_TYPEFACE_SELECTION = ESC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"fT";
	/**
	 * With the two-character prefix the optional '!' sits at index 2, which is where
	 * getPrinterCommand looks to choose between the off and on commands.
	 */
	private static final String BOLD = ESC+DISABLED+ZERO_OR_ONE+"bC";
	/**
	 * At most one digit before uC; it is matched but not read, since getPrinterCommand tests only
	 * index 2 for '!'.
	 */
	private static final String UNDERLINE = ESC+DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_ONE+"uC";
	private static final String ITALIC = ESC+DISABLED+ZERO_OR_ONE+"iC";
	private static final String ALTERNATE_COLOR = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rC";
	private static final String REVERSE_VIDEO = ESC+DISABLED+ZERO_OR_ONE+"rvC";
	private static final String SHADING = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sC";
	private static final String SINGLE_HIGH_WIDE = ESC+"1C";
	private static final String DOUBLE_WIDE = ESC+"2C";
	private static final String DOUBLE_HIGH = ESC+"3C";
	private static final String DOUBLE_HIGH_WIDE = ESC+"4C";
	/**
	 * Exactly one digit and no quantifier, so ESC|10hC is not a scale tag; the digit at index 2
	 * picks the width step.
	 */
	private static final String SCALE_HORIZONTALLY = ESC+ANY_DIGIT_CHARACTER+"hC";
	private static final String SCALE_VERTICALLY = ESC+ANY_DIGIT_CHARACTER+"vC";
	private static final String RGB_COLOR = ESC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fC";
	private static final String SUB_SCRIPT = ESC+DISABLED+ZERO_OR_ONE+"tbC";
	private static final String SUPER_SCRIPT = ESC+DISABLED+ZERO_OR_ONE+"tpC";
	private static final String CENTER = ESC+"cA";
	private static final String RIGHT_JUSTIFY = ESC+"rA";
	private static final String LEFT_JUSTIFY = ESC+"lA";
	/**
	 * Optional '!' then any number of digits; without '!' index 2 holds a digit or s, and either
	 * way the lookup reads the tag as on.
	 */
	private static final String STRIKE_THROUGH = ESC+DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"stC";
	private static final String FONT_A = ESC+"aM";
	private static final String FONT_B = ESC+"bM";
	private static final String FONT_C = ESC+"cM";
	private static final String NORMAL = ESC+"N";

	//************************************************************************
	// Values for static reference tag
	//************************************************************************
	// Initiate
	private static final String ESC_ARABIC = VERTICAL_BAR+new String(new byte[]{27});

	// Paper
	private static final String PAPER_CUT_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"P";
	/**
	 * Same bodies with the prefix characters swapped, the bar before the ESC byte; the prefix is
	 * still two characters long, so the body again starts at index 2.
	 */
	private static final String FEED_PAPER_CUT_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fP";
	private static final String FEED_PAPER_CUT_STAMP_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sP";

	// Logo
	private static final String FIRE_STAMP_ARABIC = ESC_ARABIC+"sL";
	private static final String PRINT_BITMAP_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"B";

	// Graphics
	private static final String PRINT_TOP_LOGO_ARABIC = ESC_ARABIC+"tL";
	private static final String PRINT_BOTTOM_LOGO_ARABIC = ESC_ARABIC+"bL";

	// Paper feed
	private static final String FEED_LINES_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"lF";
	private static final String FEED_UNITS_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"uF";
	private static final String FEED_REVERSE_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rF";

	// Embedded data
	private static final String PASS_THROUGH_EMBEDDED_DATA_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"E";
	private static final String PRINT_IN_LINE_BARCODE_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"R";
	private static final String PRINT_IN_LINE_RULED_LINE_ARABIC = ESC_ARABIC+"\\*"+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"dL";

	// Font
	private static final String FONT_TYPEFACE_SELECTION_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"fT";
	private static final String BOLD_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+"bC";
	private static final String UNDERLINE_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_ONE+"uC";
	private static final String ITALIC_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+"iC";
	private static final String ALTERNATE_COLOR_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rC";
	private static final String REVERSE_VIDEO_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+"rvC";
	private static final String SHADING_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sC";
	private static final String SINGLE_HIGH_WIDE_ARABIC = ESC_ARABIC+"1C";
	private static final String DOUBLE_WIDE_ARABIC = ESC_ARABIC+"2C";
	private static final String DOUBLE_HIGH_ARABIC = ESC_ARABIC+"3C";
	private static final String DOUBLE_HIGH_WIDE_ARABIC = ESC_ARABIC+"4C";
	private static final String SCALE_HORIZONTALLY_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+"hC";
	private static final String SCALE_VERTICALLY_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+"vC";
	private static final String RGB_COLOR_ARABIC = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fC";
	private static final String SUB_SCRIPT_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+"tbC";
	private static final String SUPER_SCRIPT_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+"tpC";
	private static final String CENTER_ARABIC = ESC_ARABIC+"cA";
	private static final String RIGHT_JUSTIFY_ARABIC = ESC_ARABIC+"rA";
	private static final String LEFT_JUSTIFY_ARABIC = ESC_ARABIC+"lA";
	private static final String STRIKE_THROUGH_ARABIC = ESC_ARABIC+DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"stC";
	private static final String FONT_A_ARABIC = ESC_ARABIC+"aM";
	private static final String FONT_B_ARABIC = ESC_ARABIC+"bM";
	private static final String FONT_C_ARABIC = ESC_ARABIC+"cM";
	private static final String NORMAL_ARABIC = ESC_ARABIC+"N";
	private static final String FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION = ESC_ARABIC+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sP";

	//************************************************************************
	// Values for static reference tag
	//************************************************************************
	// Paper
	private static final String PAPER_CUT_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"P"+ESC;
	/**
	 * Farsi forms put the body first and the ESC prefix last, so bC followed by ESC and '|'
	 * matches BOLD_FARSI; the lookups therefore read the off marker or digits from index 0 and
	 * strip four trailing characters where they parse a count.
	 */
	private static final String FEED_PAPER_CUT_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fP"+ESC;
	private static final String FEED_PAPER_CUT_STAMP_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sP"+ESC;

	// Logo
	private static final String FIRE_STAMP_FARSI = "sL"+ESC;
	private static final String PRINT_BITMAP_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"B"+ESC;

	// Graphics
	private static final String PRINT_TOP_LOGO_FARSI = "tL"+ESC;
	private static final String PRINT_BOTTOM_LOGO_FARSI = "bL"+ESC;

	// Paper feed
	private static final String FEED_LINES_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"lF"+ESC;
	private static final String FEED_UNITS_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"uF"+ESC;
	private static final String FEED_REVERSE_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rF"+ESC;

	// Embedded data
	private static final String PASS_THROUGH_EMBEDDED_DATA_FARSI = ANY_DIGIT_CHARACTER+ONE_OR_MORE+"E"+ESC;
	private static final String PRINT_IN_LINE_BARCODE_FARSI = ANY_DIGIT_CHARACTER+ONE_OR_MORE+"R"+ESC;
	private static final String PRINT_IN_LINE_RULED_LINE_FARSI = "\\*"+ANY_DIGIT_CHARACTER+ONE_OR_MORE+"dL"+ESC;

	// Font
	private static final String FONT_TYPEFACE_SELECTION_FARSI = ANY_DIGIT_CHARACTER+ONE_OR_MORE+"fT"+ESC;
	private static final String BOLD_FARSI = DISABLED+ZERO_OR_ONE+"bC"+ESC;
	private static final String UNDERLINE_FARSI = DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_ONE+"uC"+ESC;
	private static final String ITALIC_FARSI = DISABLED+ZERO_OR_ONE+"iC"+ESC;
	private static final String ALTERNATE_COLOR_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"rC"+ESC;
	private static final String REVERSE_VIDEO_FARSI = DISABLED+ZERO_OR_ONE+"rvC"+ESC;
	private static final String SHADING_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"sC"+ESC;
	private static final String SINGLE_HIGH_WIDE_FARSI = "1C"+ESC;
	private static final String DOUBLE_WIDE_FARSI = "2C"+ESC;
	private static final String DOUBLE_HIGH_FARSI = "3C"+ESC;
	private static final String DOUBLE_HIGH_WIDE_FARSI = "4C"+ESC;
	private static final String SCALE_HORIZONTALLY_FARSI = ANY_DIGIT_CHARACTER+"hC"+ESC;
	private static final String SCALE_VERTICALLY_FARSI = ANY_DIGIT_CHARACTER+"vC"+ESC;
	private static final String RGB_COLOR_FARSI = ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"fC"+ESC;
	private static final String SUB_SCRIPT_FARSI = DISABLED+ZERO_OR_ONE+"tbC"+ESC;
	private static final String SUPER_SCRIPT_FARSI = DISABLED+ZERO_OR_ONE+"tpC"+ESC;
	private static final String CENTER_FARSI = "cA"+ESC;
	private static final String RIGHT_JUSTIFY_FARSI = "rA"+ESC;
	private static final String LEFT_JUSTIFY_FARSI = "lA"+ESC;
	private static final String STRIKE_THROUGH_FARSI = DISABLED+ZERO_OR_ONE+ANY_DIGIT_CHARACTER+ZERO_OR_MORE+"stC"+ESC;
	private static final String FONT_A_FARSI = "aM"+ESC;
	private static final String FONT_B_FARSI = "bM"+ESC;
	private static final String FONT_C_FARSI = "cM"+ESC;
	private static final String NORMAL_FARSI = "N"+ESC;

	//************************************************************************
	// Values for Regular Pattern
	//************************************************************************
	private static final String PATTERN = 
			"("+PAPER_CUT+")|("+
			FEED_PAPER_CUT+")|("+
			FEED_PAPER_CUT_STAMP+")|("+
			FIRE_STAMP+")|("+
			PRINT_BITMAP+")|("+
			PRINT_TOP_LOGO+")|("+
			PRINT_BOTTOM_LOGO+")|("+
			FEED_LINES+")|("+
			FEED_UNITS+")|("+
			FEED_REVERSE+")|("+
			PASS_THROUGH_EMBEDDED_DATA+")|("+
			PRINT_IN_LINE_BARCODE+")|("+
			PRINT_IN_LINE_RULED_LINE+")|("+
			FONT_TYPEFACE_SELECTION+")|("+
			BOLD+")|("+
			UNDERLINE+")|("+
			ITALIC+")|("+
			ALTERNATE_COLOR+")|("+
			REVERSE_VIDEO+")|("+
			SHADING+")|("+
			SINGLE_HIGH_WIDE+")|("+
			DOUBLE_WIDE+")|("+
			DOUBLE_HIGH+")|("+
			DOUBLE_HIGH_WIDE+")|("+
			SCALE_HORIZONTALLY+")|("+
			SCALE_VERTICALLY+")|("+
			RGB_COLOR+")|("+
			SUB_SCRIPT+")|("+
			SUPER_SCRIPT+")|("+
			CENTER+")|("+
			RIGHT_JUSTIFY+")|("+
			LEFT_JUSTIFY+")|("+
			STRIKE_THROUGH+")|("+
			FONT_A+")|("+
			FONT_B+")|("+
			FONT_C+
			")|("+NORMAL+")";

	/**
	 * Alternation of the bare bodies in the same order as PATTERN, each wrapped in its own group.
	 */
	private static final String PATTERN_FOR_ARABIC_EXCEPTION =
			"("+PAPER_CUT_ARABIC_EXCEPTION+")|("+
			FEED_PAPER_CUT_ARABIC_EXCEPTION+")|("+
			FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION+")|("+
			FIRE_STAMP_ARABIC_EXCEPTION+")|("+
			PRINT_BITMAP_ARABIC_EXCEPTION+")|("+
			PRINT_TOP_LOGO_ARABIC_EXCEPTION+")|("+
			PRINT_BOTTOM_LOGO_ARABIC_EXCEPTION+")|("+
			FEED_LINES_ARABIC_EXCEPTION+")|("+
			FEED_UNITS_ARABIC_EXCEPTION+")|("+
			FEED_REVERSE_ARABIC_EXCEPTION+")|("+
			PASS_THROUGH_EMBEDDED_DATA_ARABIC_EXCEPTION+")|("+
			PRINT_IN_LINE_BARCODE_ARABIC_EXCEPTION+")|("+
			PRINT_IN_LINE_RULED_LINE_ARABIC_EXCEPTION+")|("+
			FONT_TYPEFACE_SELECTION_ARABIC_EXCEPTION+")|("+
			BOLD_ARABIC_EXCEPTION+")|("+
			UNDERLINE_ARABIC_EXCEPTION+")|("+
			ITALIC_ARABIC_EXCEPTION+")|("+
			ALTERNATE_COLOR_ARABIC_EXCEPTION+")|("+
			REVERSE_VIDEO_ARABIC_EXCEPTION+")|("+
			SHADING_ARABIC_EXCEPTION+")|("+
			SINGLE_HIGH_WIDE_ARABIC_EXCEPTION+")|("+
			DOUBLE_WIDE_ARABIC_EXCEPTION+")|("+
			DOUBLE_HIGH_ARABIC_EXCEPTION+")|("+
			DOUBLE_HIGH_WIDE_ARABIC_EXCEPTION+")|("+
			SCALE_HORIZONTALLY_ARABIC_EXCEPTION+")|("+
			SCALE_VERTICALLY_ARABIC_EXCEPTION+")|("+
			RGB_COLOR_ARABIC_EXCEPTION+")|("+
			SUB_SCRIPT_ARABIC_EXCEPTION+")|("+
			SUPER_SCRIPT_ARABIC_EXCEPTION+")|("+
			CENTER_ARABIC_EXCEPTION+")|("+
			RIGHT_JUSTIFY_ARABIC_EXCEPTION+")|("+
			LEFT_JUSTIFY_ARABIC_EXCEPTION+")|("+
			STRIKE_THROUGH_ARABIC_EXCEPTION+")|("+
			FONT_A_ARABIC_EXCEPTION+")|("+
			FONT_B_ARABIC_EXCEPTION+")|("+
			FONT_C_ARABIC_EXCEPTION+")|("+
			NORMAL_ARABIC_EXCEPTION+")";

	/**
	 * Starts with a bar so that it can be appended to another alternation; that leading "|" is a
	 * plain regex OR, not the escaped bar of the prefix.
	 */
	private static final String PATTERN_ARABIC = 
			"|"+"("+PAPER_CUT_ARABIC+")"+
			"|"+"("+FEED_PAPER_CUT_ARABIC+")"+
			"|"+"("+FEED_PAPER_CUT_STAMP_ARABIC+")"+
			"|"+"("+FIRE_STAMP_ARABIC+")"+
			"|"+"("+PRINT_BITMAP_ARABIC+")"+
			"|"+"("+PRINT_TOP_LOGO_ARABIC+")"+
			"|"+"("+PRINT_BOTTOM_LOGO_ARABIC+")"+
			"|"+"("+FEED_LINES_ARABIC+")"+
			"|"+"("+FEED_UNITS_ARABIC+")"+
			"|"+"("+FEED_REVERSE_ARABIC+")"+
			"|"+"("+PASS_THROUGH_EMBEDDED_DATA_ARABIC+")"+
			"|"+"("+PRINT_IN_LINE_BARCODE_ARABIC+")"+
			"|"+"("+PRINT_IN_LINE_RULED_LINE_ARABIC+")"+
			"|"+"("+FONT_TYPEFACE_SELECTION_ARABIC+")"+
			"|"+"("+BOLD_ARABIC+")"+
			"|"+"("+UNDERLINE_ARABIC+")"+
			"|"+"("+ITALIC_ARABIC+")"+
			"|"+"("+ALTERNATE_COLOR_ARABIC+")"+
			"|"+"("+REVERSE_VIDEO_ARABIC+")"+
			"|"+"("+SHADING_ARABIC+")"+
			"|"+"("+SINGLE_HIGH_WIDE_ARABIC+")"+
			"|"+"("+DOUBLE_WIDE_ARABIC+")"+
			"|"+"("+DOUBLE_HIGH_ARABIC+")"+
			"|"+"("+DOUBLE_HIGH_WIDE_ARABIC+")"+
			"|"+"("+SCALE_HORIZONTALLY_ARABIC+")"+
			"|"+"("+SCALE_VERTICALLY_ARABIC+")"+
			"|"+"("+RGB_COLOR_ARABIC+")"+
			"|"+"("+SUB_SCRIPT_ARABIC+")"+
			"|"+"("+SUPER_SCRIPT_ARABIC+")"+
			"|"+"("+CENTER_ARABIC+")"+
			"|"+"("+RIGHT_JUSTIFY_ARABIC+")"+
			"|"+"("+LEFT_JUSTIFY_ARABIC+")"+
			"|"+"("+STRIKE_THROUGH_ARABIC+")"+
			"|"+"("+FONT_A_ARABIC+")"+
			"|"+"("+FONT_B_ARABIC+")"+
			"|"+"("+FONT_C_ARABIC+")"+
			"|"+"("+NORMAL_ARABIC+")";

	/**
	 * Also begins with a regex OR; build appends it to PATTERN, so the Farsi scan accepts a tag in
	 * either the ESC-first or the ESC-last form, trying the ESC-first groups first.
	 */
	private static final String PATTERN_FARSI = 
			"|"+"("+PAPER_CUT_FARSI+")"+
			"|"+"("+FEED_PAPER_CUT_FARSI+")"+
			"|"+"("+FEED_PAPER_CUT_STAMP_FARSI+")"+
			"|"+"("+FIRE_STAMP_FARSI+")"+
			"|"+"("+PRINT_BITMAP_FARSI+")"+
			"|"+"("+PRINT_TOP_LOGO_FARSI+")"+
			"|"+"("+PRINT_BOTTOM_LOGO_FARSI+")"+
			"|"+"("+FEED_LINES_FARSI+")"+
			"|"+"("+FEED_UNITS_FARSI+")"+
			"|"+"("+FEED_REVERSE_FARSI+")"+
			"|"+"("+PASS_THROUGH_EMBEDDED_DATA_FARSI+")"+
			"|"+"("+PRINT_IN_LINE_BARCODE_FARSI+")"+
			"|"+"("+PRINT_IN_LINE_RULED_LINE_FARSI+")"+
			"|"+"("+FONT_TYPEFACE_SELECTION_FARSI+")"+
			"|"+"("+BOLD_FARSI+")"+
			"|"+"("+UNDERLINE_FARSI+")"+
			"|"+"("+ITALIC_FARSI+")"+
			"|"+"("+ALTERNATE_COLOR_FARSI+")"+
			"|"+"("+REVERSE_VIDEO_FARSI+")"+
			"|"+"("+SHADING_FARSI+")"+
			"|"+"("+SINGLE_HIGH_WIDE_FARSI+")"+
			"|"+"("+DOUBLE_WIDE_FARSI+")"+
			"|"+"("+DOUBLE_HIGH_FARSI+")"+
			"|"+"("+DOUBLE_HIGH_WIDE_FARSI+")"+
			"|"+"("+SCALE_HORIZONTALLY_FARSI+")"+
			"|"+"("+SCALE_VERTICALLY_FARSI+")"+
			"|"+"("+RGB_COLOR_FARSI+")"+
			"|"+"("+SUB_SCRIPT_FARSI+")"+
			"|"+"("+SUPER_SCRIPT_FARSI+")"+
			"|"+"("+CENTER_FARSI+")"+
			"|"+"("+RIGHT_JUSTIFY_FARSI+")"+
			"|"+"("+LEFT_JUSTIFY_FARSI+")"+
			"|"+"("+STRIKE_THROUGH_FARSI+")"+
			"|"+"("+FONT_A_FARSI+")"+
			"|"+"("+FONT_B_FARSI+")"+
			"|"+"("+FONT_C_FARSI+")"+
			"|"+"("+NORMAL_FARSI+")";

	//************************************************************************
	// Current character size
	//************************************************************************
	private static int characterWidth;
	/**
	 * Current width and height multipliers packed into one size byte: width in steps of 0x10 from
	 * 0x00 to 0x70 and height in steps of 1 from 0 to 7. Size tags set them and later size tags
	 * read them, and being static they persist across build calls, so a 2C in one call keeps a
	 * height left by an earlier 3C.
	 */
	private static int characterHeight;

	//************************************************************************
	// Input language selected by build()
	//************************************************************************
	private static boolean  inputNormal       = false;
	/**
	 * Exactly one of these three is set true at the start of build, and build is the only reader.
	 */
	private static boolean  inputArabic       = false;
	private static boolean  inputFarsi        = false;

	//************************************************************************
	// Temp PTR_XXX array
	//************************************************************************
	private static byte[] strPtrData = null;
	/**
	 * Selects the Farsi text converter: 0 sends text through
	 * FarsiBuilderforEng.UnicodeToIranforEng and any other value through
	 * FarsiBuilder.UnicodeToIran. It starts at 0 and changes only through setOptReorderForFarsi.
	 */
	private static int optReorderForFarsi=0;

	/**
	 * Builds ESC based on input data.
	 * 
	 * @param data Input data
	 * @param charset Input character set (optional)
	 * @param encoding Input encoding.
	 * @return Byte array of the BXL escape sequence
	 */
	public static byte[] build(String data, Charset charset, String encoding, byte[] ptrData, boolean nonFarsi) {

		// Cp864 or Windows1256 selects the Arabic path and Farsi the Farsi path, unless nonFarsi
		// is true; every other case, including a null charset, for which instanceof is false,
		// takes the plain path.
		if(((charset instanceof Cp864)||(charset instanceof Windows1256)) && nonFarsi == false)
		{
			inputArabic = true;
			inputFarsi = false;
			inputNormal = false;
		}
		else if ((charset instanceof Farsi)&& nonFarsi == false) 
		{
			inputArabic = false;
			inputFarsi = true;
			inputNormal = false;
		}
		else
		{
			inputArabic = false;
			inputFarsi = false;
			inputNormal = true;
		}

		// Plain path: two outputs are built side by side. buffer holds the text with each
		// recognised tag replaced by its command string and is returned encoded when a charset is
		// given; list holds byte arrays, text encoded with encoding followed by command bytes, and
		// is returned when charset is null. totalSize tracks the summed length of list so the
		// final ByteBuffer is sized exactly.
		if (inputNormal)
		{
			// PATTERN ORs every ESC-first tag, so find() returns the leftmost tag in the text, and
			// a body that fits several groups takes the first one listed.
			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(data);
			StringBuffer buffer = new StringBuffer();
			if (ptrData != null) {
				// The ptrData prefix goes into buffer for the charset branch below and into the
				// byte list used when charset is null.
				buffer.append(new String(ptrData));
			}
			LinkedList<byte[]> list = new LinkedList<byte[]>();
			int lastEnd = 0;
			// cmdLastPos marks where the next text run starts in data and lastEnd where the tail
			// starts; both move only past tags that produced a command.
			int cmdLastPos = 0;
			int totalSize = 0;
			if (ptrData != null) {
				list.add(ptrData);
				totalSize += ptrData.length;
			}

			// find() resumes after the previous match, so tags never overlap; each iteration
			// handles one tag and the text run in front of it.
			while (matcher.find()) {
				final int start = matcher.start();
				final int end = matcher.end();

				String escapeCode = data.substring(start, end);

				// A tag whose lookup returns null is left in place: no replacement is made and
				// neither position moves, so its raw characters become part of the next text run.
				// For data A ESC|sL B ESC|bC C, the sL tag returns null and the run encoded before
				// the bold command is A ESC|sL B.
				final String printerCommand = getPrinterCommand(escapeCode);		
				if (printerCommand == null) {
					continue;
				}
				lastEnd = end;

				// appendReplacement copies the text since the previous replacement, skipped tags
				// included, then the command; quoteReplacement keeps dollar signs or backslashes
				// in command characters from being read as group references.
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(printerCommand));

				//Before converting ESC, we need to call getBytes() on datum between the last two escape sequences
				byte[] datumBetweenEscapeSequence = null;

				// A null encoding uses the platform default charset, and an unknown encoding name
				// also falls back to the default instead of failing the build.
				try {
					if (encoding == null) {
						datumBetweenEscapeSequence = data.substring(cmdLastPos, start).getBytes();
					}
					else {
						datumBetweenEscapeSequence = data.substring(cmdLastPos, start).getBytes(encoding);
					}
				}
				catch (UnsupportedEncodingException e) {
					datumBetweenEscapeSequence = data.substring(cmdLastPos, start).getBytes();
				}
				catch (NullPointerException e) {
					datumBetweenEscapeSequence = data.substring(cmdLastPos, start).getBytes();
				}
				finally {
					// The finally block adds the run whichever way it was encoded, keeping list
					// and totalSize in step; each text run goes in before the command that follows
					// it.
					list.add(datumBetweenEscapeSequence);
					totalSize += datumBetweenEscapeSequence.length;
				}

				// The command string is turned back into bytes with the platform default charset,
				// the same charset the lookups used to build it from byte arrays.
				byte[] escapeSequence = printerCommand.getBytes();
				list.add(escapeSequence);
				totalSize += escapeSequence.length;

				cmdLastPos = end;
			}

			// Text after the last replaced tag; when none is left lastEnd equals data.length() and
			// nothing is added. For input with no tags lastEnd stays 0 and the whole input is the
			// tail.
			if (lastEnd < data.length()) 
			{
				buffer.append(data.substring(lastEnd, data.length()));
				byte[] uni = null;
				try {
					if (encoding == null) {
						uni = data.substring(lastEnd, data.length()).getBytes();
					}
					else {
						uni = data.substring(lastEnd, data.length()).getBytes(encoding);	
					}
				}
				catch (UnsupportedEncodingException e) {
					uni = data.substring(lastEnd, data.length()).getBytes();
				}
				catch (NullPointerException e) {
					uni = data.substring(lastEnd, data.length()).getBytes();
				}
				finally {
					list.add(uni);
					totalSize += uni.length; 
				}
			}

			// With a charset the list is not used and the output is the replaced text encoded in
			// that charset, ptrData prefix included; without one the pre-encoded pieces are
			// concatenated.
			if (charset != null) {
				if (charset instanceof Windows1251)
				{
					// These code points are written as two raw bytes instead of being encoded.
					String rtlString = buffer.toString();
					// Room for two bytes per char, which holds as long as the charset encodes each
					// char in at most two bytes; the result is trimmed to the bytes actually
					// written.
					ByteBuffer bb = ByteBuffer.allocate(rtlString.length()*2);

					for (int i=0; i < rtlString.length(); i++)  {
						char c=rtlString.charAt(i);
						// These four code points are written as high byte then low byte without
						// going through the charset; for example 1256, hex 04E8, becomes 0x04 then
						// 0xE8.
						if( ((int)c == 1198) || ((int)c == 1199) || ((int)c == 1256) || ((int)c == 1257) )
						{		
							bb.put((byte)((c >>> 8) & 0xFF)); //MSB
							bb.put((byte)(c & 0xFF)); //LSB
						}
						else
						{	
							// Every other char is formatted back into a one-char string and
							// encoded on its own with the charset.
							String s = String.format("%c", (int)c);
							bb.put(s.getBytes(charset));
						} 
					}

					return BXLUtility.copyOfRange(bb.array(), 0, bb.position());
				}
				else
				{
					// Other charsets encode the whole replaced string in one call, so the command
					// characters pass through the charset as well.
					return buffer.toString().getBytes(charset);
				}
			}
			else {
				// Null charset: the encoded runs and command bytes are joined in the order they
				// were added, starting with ptrData when it was given.
				ByteBuffer bb = ByteBuffer.allocate(totalSize);
				for (byte[] current : list) {
					bb.put(current);
				}
				return bb.array();
			}
		}

		else if (inputFarsi) 
		{
			// Farsi path: PATTERN plus PATTERN_FARSI accepts tags written ESC-first or ESC-last,
			// and the text runs are converted by the Farsi converters rather than by a charset.
			Pattern pattern = Pattern.compile(PATTERN+PATTERN_FARSI);
			Matcher matcher = pattern.matcher(data);
			StringBuffer buffer = new StringBuffer();
			if (ptrData != null) {
				buffer.append(new String(ptrData));
			}
			LinkedList<byte[]> list = new LinkedList<byte[]>();
			// Integer.MAX_VALUE marks that no tag has been seen yet; the first match records its
			// start here so the leading text can be converted after the loop.
			int cmdFirstPos = Integer.MAX_VALUE;
			int cmdLastPos = 0;
			int totalSize = 0;
			// find records whether any tag matched; with none, the leading-text step is skipped
			// and the whole input is handled as the tail.
			boolean find=false;
			if (ptrData != null) {
				list.add(ptrData);
				totalSize += ptrData.length;
			}

			while (matcher.find()) {
				final int start = matcher.start();
				final int end = matcher.end();
				find = true;
				String escapeCode = data.substring(start, end);

				// Unlike the plain path, cmdLastPos advances past every match, with or without a
				// command, and the run between tags is converted before the lookup; a tag whose
				// lookup returns null is thus dropped from the output, and adjacent tags add no
				// empty run.
				if (cmdFirstPos == Integer.MAX_VALUE)
				{
					cmdFirstPos = start;
				}
				// The text between the previous sequence and this one, converted like the text around them.
				else if (start > cmdLastPos)
				{
					byte[] uni;
					// The reorder option decides which converter turns a text run into bytes; the
					// same choice is made for the leading text and the tail below.
					if (optReorderForFarsi == 0x00) 
					{
						uni = FarsiBuilderforEng.UnicodeToIranforEng(data.substring(cmdLastPos, start));
					} 
					else 
					{
						uni = FarsiBuilder.UnicodeToIran(data.substring(cmdLastPos, start));
					}
					list.add(uni);
					totalSize += uni.length;
				}
				cmdLastPos = end;

				final String printerCommand = getPrinterCommandFarsi(escapeCode);		
				if (printerCommand == null) {
					continue;
				}
				// appendReplacement keeps buffer in step with the replaced text as on the plain
				// path, while the returned bytes come from list.
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(printerCommand));
				byte[] escapeSequence = printerCommand.getBytes();
				list.add(escapeSequence);
				totalSize += escapeSequence.length;
			}	
			// Convert the text before the first escape sequence.
			if (find==true)
			{	
				// The text before the first tag is added after all commands and runs; for X ESC|bC
				// Y ESC|!bC Z the list ends up as bold on, Y, bold off, X, Z, each text part
				// converted.
				String printEsc = data.substring(0, cmdFirstPos);
				byte[] uni;
				if (optReorderForFarsi == 0x00) 
				{						
					uni = FarsiBuilderforEng.UnicodeToIranforEng(printEsc);
				} 
				else 
				{						
					uni = FarsiBuilder.UnicodeToIran(printEsc);
				}
				list.add(uni);
				totalSize += uni.length;
			}

			// cmdLastPos is the end of the last match, or 0 when nothing matched, so this covers
			// both the trailing text and an input with no tags.
			if (cmdLastPos < data.length()) 
			{
				buffer.append(data.substring(cmdLastPos, data.length()));
				byte[] uni;
				if (optReorderForFarsi == 0x00) 
				{
					uni = FarsiBuilderforEng.UnicodeToIranforEng(data.substring(cmdLastPos, data.length()));
				} 
				else 
				{
					uni = FarsiBuilder.UnicodeToIran(data.substring(cmdLastPos, data.length()));		  
				}
				list.add(uni);
				totalSize += uni.length;
			}

			// The pieces are joined in list order; no charset is applied on this path, the
			// converters' bytes are used as they are.
			ByteBuffer bb = ByteBuffer.allocate(totalSize);
			for (byte[] current : list) {
				bb.put(current);
			}
			return bb.array();
		}

		//inputArabic
		else
		{
			// Arabic path: reorderArabic shapes the text, reorders it to visual order and decodes
			// it again before any tag is searched, so tags are found in the reordered string.
			String newString = reorderArabic(data);

			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(newString);
			// The first pass only records where the first match starts and where the last match
			// ends; no commands are produced in it.
			int cmdFirstPos = Integer.MAX_VALUE;
			int cmdLastPos = 0;

			// Runs to the end so cmdLastPos holds the end of the last match; with no match
			// cmdFirstPos stays at the sentinel and cmdLastPos at 0.
			while (matcher.find()) 
			{
				if (cmdFirstPos == Integer.MAX_VALUE)
				{
					cmdFirstPos = matcher.start();
				}
				cmdLastPos =  matcher.end();
			}		

			// A reversed escape sequence right after the last match is moved to the front.
			if( (newString.length() >= cmdLastPos + 2) )
			{

				// Takes the two characters right after the last match, encoded with the platform
				// default charset, and tests them for the bar-then-ESC order; this runs only when
				// at least two characters follow the match.
				byte[] escAlign=newString.substring(cmdLastPos, cmdLastPos+2).getBytes();
				// Reversed escape prefix
				if(  (escAlign[0] == '|')  && (escAlign[1] == 27) )
				{
					// Moves that pair to the front in ESC-first order: for newString = T + P + R,
					// where T ends at the last match and P is the swapped pair, the result is ESC,
					// '|', T, then R.
					String newStringHeader = new String(new byte[]{27, '|'});
					String newStringMain = newString.substring(0, cmdLastPos);
					String newStringBody = new StringBuilder(newStringHeader).append(newStringMain).toString();
					String newStringFooter = newString.substring(cmdLastPos+2, newString.length());
					newString = new StringBuilder(newStringBody).append(newStringFooter).toString();
				}
				// Reversed normal command
				else if(  (escAlign[0] == 'N')  && (escAlign[1] == '|') )
				{
					// When N and a bar follow, the rebuilt string is ESC, '|', the first character
					// of newString, then everything from three characters past the last match.
					String newStringHeader = new String(new byte[]{27, '|'});
					String newStringMain = newString.substring(0, 1);
					String newStringBody = new StringBuilder(newStringHeader).append(newStringMain).toString();
					String newStringFooter = newString.substring(cmdLastPos+3, newString.length());
					newString = new StringBuilder(newStringBody).append(newStringFooter).toString();
				}
			}

			// The second pass runs over the possibly rebuilt string with the same PATTERN.
			Pattern newPattern = Pattern.compile(PATTERN);
			Matcher newMatcher = newPattern.matcher(newString);

			// newBuffer collects ptrData, then the commands one after another with no text between
			// them, then the leading and trailing text; it is the result when a charset is given.
			StringBuffer newBuffer = new StringBuffer();
			if (ptrData != null) {
				newBuffer.append(new String(ptrData));
			}
			LinkedList<byte[]> list = new LinkedList<byte[]>();
			int lastEnd = 0;
			int cmdLastPos2 = 0;
			int totalSize = 0;
			if (ptrData != null) {
				list.add(ptrData);
				totalSize += ptrData.length;
			}

			while (newMatcher.find()) {
				final int start = newMatcher.start();
				final int end = newMatcher.end();
				// lastEnd moves before the null check here, so the tail starts after the last
				// match even when that match had no command.
				lastEnd = end;

				String escapeCode = newString.substring(start, end);
				final String printerCommand = getPrinterCommand(escapeCode);		
				if (printerCommand == null) {
					continue;
				}
				// A plain append rather than appendReplacement: only the command goes into
				// newBuffer, while the text run before it goes to list below.
				newBuffer.append(printerCommand);

				//Before converting ESC, we need to call getBytes() on datum between the last two escape sequences
				byte[] datumBetweenEscapeSequence = null;

				// Encoding falls back to the platform default when encoding is null or unknown, as
				// on the plain path.
				try {
					if (encoding == null) {
						datumBetweenEscapeSequence = newString.substring(cmdLastPos2, start).getBytes();
					}
					else {
						datumBetweenEscapeSequence = newString.substring(cmdLastPos2, start).getBytes(encoding);
					}
				}
				catch (UnsupportedEncodingException e) {
					datumBetweenEscapeSequence = newString.substring(cmdLastPos2, start).getBytes();
				}
				catch (NullPointerException e) {
					datumBetweenEscapeSequence = newString.substring(cmdLastPos2, start).getBytes();
				}
				finally {
					list.add(datumBetweenEscapeSequence);
					totalSize += datumBetweenEscapeSequence.length;
				}

				byte[] escapeSequence = printerCommand.getBytes();
				list.add(escapeSequence);
				totalSize += escapeSequence.length;

				cmdLastPos2 = end;
			}

			// Text before the first and after the last escape sequence follows the commands.
			if (lastEnd <= newString.length()) {
				// lastEnd never exceeds the string length, so this block always runs. The leading
				// text is added only when the first pass found a match that did not start at index
				// 0.
				if (cmdFirstPos != 0 && cmdFirstPos != Integer.MAX_VALUE) 
				{
					String printEsc = newString.substring(0, cmdFirstPos);
					newBuffer.append(printEsc);
				}

				// Text after the last match; with no match lastEnd is 0 and the whole string is
				// appended.
				String printStr = newString.substring(lastEnd, newString.length());
				newBuffer.append(printStr);
			}
			// As on the plain path, a charset selects newBuffer and a null charset selects the
			// concatenated list.
			if (charset != null) {
				return newBuffer.toString().getBytes(charset);
			}
			else {
				ByteBuffer bb = ByteBuffer.allocate(totalSize);
				for (byte[] current : list) {
					bb.put(current);
				}
				return bb.array();
			}
		}
	}

	/**
	 * Rewrites a byte sequence into one output byte per input unit and returns the result trimmed
	 * to the number written. A 0xD9 byte consumes the next byte and outputs that byte's signed
	 * value plus 16; a 0xEF byte consumes two more and outputs 125 or an entry of wArabic; any
	 * other byte is copied.
	 */
	private static byte[] convertToCP864(byte[] ref) {
		int index;

		// Lookup table for the 0xEF case, with 125 entries at indices 0 to 124; the index is built
		// from the third byte of the unit as described below.
		byte[] wArabic = {
				(byte)0xC1, (byte)0xC2, (byte)0xA2, (byte)0xC3, (byte)0xA5, (byte)0xC4, (byte)0xC4, (byte)0xC7, (byte)0xA8, (byte)0xE9, (byte)0xF5, (byte)0xC6,
				(byte)0xC6, (byte)0xC7, (byte)0xA8, (byte)0xA9, (byte)0xA9, (byte)0xC8, (byte)0xC8, (byte)0xC9, (byte)0xC9, (byte)0xAA, (byte)0xAA, (byte)0xCA,
				(byte)0xCA, (byte)0xAB, (byte)0xAB, (byte)0xCB, (byte)0xCB, (byte)0xAD, (byte)0xAD, (byte)0xCC, (byte)0xCC, (byte)0xAE, (byte)0xAE, (byte)0xCD,
				(byte)0xCD, (byte)0xAF, (byte)0xAF, (byte)0xCE, (byte)0xCE, (byte)0xCF, (byte)0xCF, (byte)0xD0, (byte)0xD0, (byte)0xD1, (byte)0xD1, (byte)0xD2,
				(byte)0xD2, (byte)0xBC, (byte)0xBC, (byte)0xD3, (byte)0xD3, (byte)0xBD, (byte)0xBD, (byte)0xD4, (byte)0xD4, (byte)0xBE, (byte)0xBE, (byte)0xD5,
				(byte)0xD5, (byte)0xEB, (byte)0xEB, (byte)0xD6, (byte)0xD6, (byte)0xD7, (byte)0xD7, (byte)0xD7, (byte)0xD7, (byte)0xD8, (byte)0xD8, (byte)0xD8,
				(byte)0xD8, (byte)0xDF, (byte)0xC5, (byte)0xD9, (byte)0xEC, (byte)0xEE, (byte)0xED, (byte)0xDA, (byte)0xF7, (byte)0xBA, (byte)0xBA, (byte)0xE1,
				(byte)0xE1, (byte)0xF8, (byte)0xF8, (byte)0xE2, (byte)0xE2, (byte)0xFC, (byte)0xFC, (byte)0xE3, (byte)0xE3, (byte)0xFB, (byte)0xFB, (byte)0xE4,
				(byte)0xE4, (byte)0xEF, (byte)0xEF, (byte)0xE5, (byte)0xE5, (byte)0xF2, (byte)0xF2, (byte)0xE6, (byte)0xE6, (byte)0xF3, (byte)0xE7, (byte)0xE7,
				(byte)0xF4, (byte)0xE8, (byte)0xE8, (byte)0xE9, (byte)0xF5, (byte)0xFD, (byte)0xF6, (byte)0xEA, (byte)0xEA, (byte)0xF9, (byte)0xFA, (byte)0x99,
				(byte)0x9A, (byte)0x9D, (byte)0x9E, (byte)0x9D, (byte)0x9E
		};

		// Sized for one output byte per input byte; multi-byte units make the output shorter,
		// which the final copyOfRange trims.
		byte[] result = new byte[ref.length];

		int lref=0;
		// i can advance by one or two extra positions inside the loop body, so the loop index does
		// not count output bytes; lref does.
		for (int i=0; i<ref.length; i++) { 
			int c=ref[i];
			// c holds the byte sign-extended to int, and (byte)0xD9 is also the negative value
			// -39, so the comparison matches the byte 0xD9.
			if  (c == (byte)0xD9)
			{
				// The output is the next byte's signed value plus 16; for a next byte of 0x85,
				// which is -123, that is -107, written as 0x95.
				c=ref[++i]; 
				c=c+16; 
				index=c;
			}
			else if (c == (byte) 0xEF)
			{
				// Three-byte sequence: the third byte indexes the table.
				c=ref[++i]; 
				// c is the second byte of the unit and index starts as the signed third byte.
				index=ref[i+1];
				// A second byte of 0xB9 skips the table and outputs 125 whatever the third byte
				// is.
				if (c == (byte)0xB9)
				{
					index=125;
				}
				else
				{
					// Adding 128 moves the signed third byte from -128..127 to 0..255, and a 0xBB
					// second byte adds 64 more; a second byte 0xBA with third 0x80 gives index 0,
					// and 0xBB with 0x80 gives index 64.
					index=index+128;
					if(c==(byte)0xBB) index=index+64;
					// The table value, not the index, becomes the output byte.
					index=wArabic[index];
				}
				// Skips the third byte; together with the ++i above, one 0xEF unit consumes three
				// input bytes.
				i++;
			}
			else
			{
				// Any other byte is copied; the cast back to byte restores its original bit
				// pattern.
				index=c;
			}
			result[lref++] = (byte) index;
		}
		return BXLUtility.copyOfRange(result, 0, lref);
	}


	/**
	 * Returns the opt value for reordering Farsi.
	 */
	public static int getOptReorderForFarsi() {
		// Returns the value last stored by setOptReorderForFarsi, or 0 if it was never called.
		return optReorderForFarsi;
	}

	/**
	 * @param escapeCode escape code to be converted into the printer command.
	 * @return printer command as a string, or null if not supported
	 */
	private static String getPrinterCommand(String escapeCode) {
		// Paper
		if (Pattern.matches(PAPER_CUT, escapeCode)) {
			// Tests the whole tag against each ESC-first pattern in turn and returns from the
			// first one that matches, so a tag never reaches a later pattern. Null means the tag
			// has no command here. The size branches also update characterWidth and
			// characterHeight as a side effect.
			try {
				// Index 2 skips ESC and the bar and length-1 drops the P; ESC|P gives an empty
				// string and a full cut, ESC|100P also a full cut, and ESC|50P a partial cut.
				String cutDigits = escapeCode.substring(2, escapeCode.length()-1);
				if(cutDigits.length() == 0 || Integer.parseInt(cutDigits) == 100)
					return new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_FULL_CUT_BS);
				else
					return new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT_BS);
			} catch (NumberFormatException e) {
				// Digits too large for an int, e.g. ESC|9999999999P, make parseInt throw, and the
				// tag gets no command.
				return null;
			}
		}

		if (Pattern.matches(FEED_PAPER_CUT, escapeCode)) {
			try {
				// length-2 drops fP; the same empty-or-100 rule picks the full cut.
				String cutDigits = escapeCode.substring(2, escapeCode.length()-2);
				if(cutDigits.length() == 0 || Integer.parseInt(cutDigits) == 100)
					return new String(SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_FULL_CUT_BS);
				else
					return new String(SELECT_CUT_MODE_CUT_PAPER_FEED_PAPER_EXECUTE_PARTIAL_CUT_BS);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		// This and several later branches recognise the tag but return null, so build treats it as
		// a tag with no command.
		if (Pattern.matches(FEED_PAPER_CUT_STAMP, escapeCode)) {
			return null;
		}


		// Logo
		if (Pattern.matches(FIRE_STAMP, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BITMAP, escapeCode)) {
			try {
				// Only the character at index 2 is parsed, so ESC|12B uses 1; for ESC|B that
				// character is B, parseInt throws and the result is null.
				int bitmapValue = Integer.parseInt(escapeCode.substring(2, 3));

				// The digit is zero-padded to two characters between header and footer, so 1
				// becomes 01.
				return new String(PRINT_SPECIFIED_NV_GRAPHICS_DATA)+String.format("%02d", bitmapValue)+new String(PRINT_SPECIFIED_NV_FOOTER);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		// Graphics
		if (Pattern.matches(PRINT_TOP_LOGO, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BOTTOM_LOGO, escapeCode)) {
			return null;
		}

		// Paper feed
		if (Pattern.matches(FEED_LINES, escapeCode)) {
			// Defaults to one line feed: ESC|lF leaves an empty digit string, parseInt throws and
			// lines stays 1; ESC|3lF yields three line feeds and ESC|0lF an empty string.
			int lines = 1;
			try {
				lines = Integer.parseInt(escapeCode.substring(2, escapeCode.length()-2));
			}
			catch (NumberFormatException e) {
			}
			String result = "";
			// Appends PRINT_LINE_FEED once per line, so the result grows linearly with the number
			// given.
			for (int i = 0; i < lines; i++) {
				result += new String(PRINT_LINE_FEED);
			}
			return result;
		}

		if (Pattern.matches(FEED_UNITS, escapeCode)) {
			return null;
		}

		if (Pattern.matches(FEED_REVERSE, escapeCode)) {
			return null;
		}

		// Embedded data
		if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_BARCODE, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_RULED_LINE, escapeCode)) {
			return null;
		}

		// Font
		if (Pattern.matches(FONT_TYPEFACE_SELECTION, escapeCode)) {
			return null;
		}

		if (Pattern.matches(BOLD, escapeCode)) {
			// '!' at index 2 means off; without it index 2 holds b and the command turns emphasis
			// on.
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_EMPHASIZED_MODE_OFF);  // Clear
			} else {
				return new String(TURN_EMPHASIZED_MODE_ON);  // Set
			}
		}

		// Any digit between the marker and uC is ignored; ESC|2uC and ESC|uC give the same on
		// command.
		if (Pattern.matches(UNDERLINE, escapeCode)) {
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_UNDERLINE_MODE_OFF);  // Clear
			} else {
				return new String(TURN_UNDERLINE_MODE_ON_2DOT_THICK);  // Set
			}
		}

		if (Pattern.matches(ITALIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(ALTERNATE_COLOR, escapeCode)) {
			return null;
		}

		if (Pattern.matches(REVERSE_VIDEO, escapeCode)) {
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_REVERSE_PRINT_MODE_OFF);  // Clear
			} else {
				return new String(TURN_REVERSE_PRINT_MODE_ON);
			}
		}

		if (Pattern.matches(SHADING, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SINGLE_HIGH_WIDE, escapeCode)) {
			// Resets both multipliers, so the size byte is 0.
			characterWidth = 0;
			characterHeight = 0;
			// The size byte goes out as a single char after the SELECT_CHARACTER_SIZE characters,
			// and build encodes it with the rest of the command.
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_WIDE, escapeCode)) {
			// Changes only the width; the height from earlier tags, in this call or a previous
			// one, stays in the byte, so after 3C then 2C the byte is 0x10 + 1 = 0x11.
			characterWidth = 0x10;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH, escapeCode)) {
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH_WIDE, escapeCode)) {
			characterWidth = 0x10;
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_HORIZONTALLY, escapeCode)) {
			// Digits 1 to 8 map to width 0x00 to 0x70 in steps of 0x10, and 0 or 9 fall to the
			// default of 0; ESC|3hC with height 2 gives 0x20 + 2 = 0x22.
			switch (escapeCode.charAt(2)) {
			case '1':
				characterWidth = 0;
				break;
			case '2':
				characterWidth = 0x10;
				break;
			case '3':
				characterWidth = 0x20;
				break;
			case '4':
				characterWidth = 0x30;
				break;
			case '5':
				characterWidth = 0x40;
				break;
			case '6':
				characterWidth = 0x50;
				break;
			case '7':
				characterWidth = 0x60;
				break;
			case '8':
				characterWidth = 0x70;
				break;
			default:
				characterWidth = 0;
				break;
			}
			// The new width joins the current height; the largest value, 0x70 + 7 = 0x77, still
			// fits in one char.
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_VERTICALLY, escapeCode)) {
			// Digits 1 to 8 map to height 0 to 7 and other digits give 0; ESC|4vC with width 0x10
			// gives 0x13.
			switch (escapeCode.charAt(2)) {
			case '1':
				characterHeight = 0;
				break;
			case '2':
				characterHeight = 1;
				break;
			case '3':
				characterHeight = 2;
				break;
			case '4':
				characterHeight = 3;
				break;
			case '5':
				characterHeight = 4;
				break;
			case '6':
				characterHeight = 5;
				break;
			case '7':
				characterHeight = 6;
				break;
			case '8':
				characterHeight = 7;
				break;
			default:
				characterHeight = 0;
				break;
			}
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(RGB_COLOR, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUB_SCRIPT, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUPER_SCRIPT, escapeCode)) {
			return null;
		}

		if (Pattern.matches(CENTER, escapeCode)) {
			return new String(CENTER_ALIGNMENT);			
		}

		if (Pattern.matches(RIGHT_JUSTIFY, escapeCode)) {
			return new String(RIGHT_ALIGNMENT);
		}

		if (Pattern.matches(LEFT_JUSTIFY, escapeCode)) {
			return new String(LEFT_ALIGNMENT);
		}

		if (Pattern.matches(STRIKE_THROUGH, escapeCode)) {
			// Either state comes from index 2: '!' turns double-strike off, a digit or s turns it
			// on.
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_DOUBLE_STRIKE_MODE_OFF);  // Clear
			} else {
				return new String(TURN_DOUBLE_STRIKE_MODE_ON);
			}
		}

		if (Pattern.matches(FONT_A, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_A);
		}

		if (Pattern.matches(FONT_B, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_B);
		}

		if (Pattern.matches(FONT_C, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_C);
		}

		if (Pattern.matches(NORMAL, escapeCode)) {
			// Resets the size state before writing it, so later size tags start from the smallest
			// width and height.
			characterWidth = 0;
			characterHeight = 0;

			// The buffer is the exact sum of the parts plus one byte for the size value, so every
			// put fits and bb.array() holds no padding.
			ByteBuffer bb = ByteBuffer.allocate(TURN_EMPHASIZED_MODE_OFF.length+
					TURN_UNDERLINE_MODE_OFF.length+
					TURN_REVERSE_PRINT_MODE_OFF.length+
					SELECT_CHARACTER_SIZE.length+1+
					LEFT_ALIGNMENT.length+
					TURN_DOUBLE_STRIKE_MODE_OFF.length+
					SELECT_CHARACTER_FONT_A.length);
			bb.put(TURN_EMPHASIZED_MODE_OFF);  //TURN_EMPHASIZED_MODE_OFF

			bb.put(TURN_UNDERLINE_MODE_OFF);  //TURN_UNDERLINE_MODE_OFF

			bb.put(TURN_REVERSE_PRINT_MODE_OFF);  //TURN_REVERSE_PRINT_MODE_OFF

			bb.put(SELECT_CHARACTER_SIZE);  //SELECT_CHARACTER_SIZE
			// The size byte written here is 0 because both fields were just reset.
			bb.put((byte)(characterWidth+characterHeight));

			bb.put(LEFT_ALIGNMENT);  //LEFT_ALIGNMENT

			bb.put(TURN_DOUBLE_STRIKE_MODE_OFF);  //TURN_DOUBLE_STRIKE_MODE_OFF

			bb.put(SELECT_CHARACTER_FONT_A);  //FONT_A
			// The bytes become a String with the platform default charset, and build turns them
			// back into bytes the same way.
			return new String(bb.array());
		}

		// A string that matches none of the patterns above gets no command.
		return null;
	}

	/**
	 * @param escapeCode escape code to be converted into the printer command.
	 * @return printer command as a string, or null if not supported
	 */
	private static String getPrinterCommandArabic(String escapeCode) {
		// Tries the ESC-first mapping first and returns it when non-null. getPrinterCommand runs
		// up to three times, and since its size branches assign fixed values each repeat gives the
		// same string; the swapped-prefix forms are tested only after that.
		getPrinterCommand(escapeCode);

		if (getPrinterCommand(escapeCode) != null) {
			return getPrinterCommand(escapeCode);
		}

		// A cut tag with the swapped prefix gets the partial cut command whatever digits it
		// carries.
		if (Pattern.matches(PAPER_CUT_ARABIC, escapeCode)) {
			return new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT_ARABIC, escapeCode)) {
			// A feed-and-cut tag becomes one line feed followed by the partial cut.
			return new String(PRINT_LINE_FEED)+new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT_STAMP_ARABIC, escapeCode)) {
			return null;
		}

		// Logo
		if (Pattern.matches(FIRE_STAMP_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BITMAP_ARABIC, escapeCode)) {
			return null;
		}

		// Graphics
		if (Pattern.matches(PRINT_TOP_LOGO_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BOTTOM_LOGO_ARABIC, escapeCode)) {
			return null;
		}

		// Paper feed
		if (Pattern.matches(FEED_LINES_ARABIC, escapeCode)) {
			int lines = 1;
			try {
				// With the swapped prefix the body also starts at index 2, so the substring bounds
				// are the same as in getPrinterCommand.
				lines = Integer.parseInt(escapeCode.substring(2, escapeCode.length()-2));
			}
			catch (NumberFormatException e) {
			}
			String result = "";
			for (int i = 0; i < lines; i++) {
				result += new String(PRINT_LINE_FEED);
			}

			return result;
		}

		if (Pattern.matches(FEED_UNITS_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(FEED_REVERSE_ARABIC, escapeCode)) {
			return null;
		}

		// Embedded data
		if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_BARCODE_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_RULED_LINE_ARABIC, escapeCode)) {
			return null;
		}

		// Font
		if (Pattern.matches(FONT_TYPEFACE_SELECTION_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(BOLD_ARABIC, escapeCode)) {
			// The swapped prefix is two characters as well, so the '!' check stays at index 2.
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_EMPHASIZED_MODE_OFF);  // Clear
			} else {
				return new String(TURN_EMPHASIZED_MODE_ON);  // Set
			}
		}

		if (Pattern.matches(UNDERLINE_ARABIC, escapeCode)) {
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_UNDERLINE_MODE_OFF);  // Clear
			} else {
				return new String(TURN_UNDERLINE_MODE_ON_2DOT_THICK);  // Set
			}
		}

		if (Pattern.matches(ITALIC_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(ALTERNATE_COLOR_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(REVERSE_VIDEO_ARABIC, escapeCode)) {
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_REVERSE_PRINT_MODE_OFF);  // Clear
			} else {
				return new String(TURN_REVERSE_PRINT_MODE_ON);
			}
		}

		if (Pattern.matches(SHADING_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SINGLE_HIGH_WIDE_ARABIC, escapeCode)) {
			characterWidth = 0;
			characterHeight = 0;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_WIDE_ARABIC, escapeCode)) {
			characterWidth = 0x10;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH_ARABIC, escapeCode)) {
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH_WIDE_ARABIC, escapeCode)) {
			characterWidth = 0x10;
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_HORIZONTALLY_ARABIC, escapeCode)) {
			switch (escapeCode.charAt(2)) {
			case '1':
				characterWidth = 0;
				break;
			case '2':
				characterWidth = 0x10;
				break;
			case '3':
				characterWidth = 0x20;
				break;
			case '4':
				characterWidth = 0x30;
				break;
			case '5':
				characterWidth = 0x40;
				break;
			case '6':
				characterWidth = 0x50;
				break;
			case '7':
				characterWidth = 0x60;
				break;
			case '8':
				characterWidth = 0x70;
				break;
			default:
				characterWidth = 0;
				break;
			}
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_VERTICALLY_ARABIC, escapeCode)) {
			switch (escapeCode.charAt(2)) {
			case '1':
				characterHeight = 0;
				break;
			case '2':
				characterHeight = 1;
				break;
			case '3':
				characterHeight = 2;
				break;
			case '4':
				characterHeight = 3;
				break;
			case '5':
				characterHeight = 4;
				break;
			case '6':
				characterHeight = 5;
				break;
			case '7':
				characterHeight = 6;
				break;
			case '8':
				characterHeight = 7;
				break;
			default:
				characterHeight = 0;
				break;
			}
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(RGB_COLOR_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUB_SCRIPT_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUPER_SCRIPT_ARABIC, escapeCode)) {
			return null;
		}

		if (Pattern.matches(CENTER_ARABIC, escapeCode)) {
			return new String(CENTER_ALIGNMENT);			
		}

		if (Pattern.matches(RIGHT_JUSTIFY_ARABIC, escapeCode)) {
			return new String(RIGHT_ALIGNMENT);
		}

		if (Pattern.matches(LEFT_JUSTIFY_ARABIC, escapeCode)) {
			return new String(LEFT_ALIGNMENT);
		}

		if (Pattern.matches(STRIKE_THROUGH_ARABIC, escapeCode)) {
			if (escapeCode.charAt(2) == DISABLED.charAt(0)) {
				return new String(TURN_DOUBLE_STRIKE_MODE_OFF);  // Clear
			} 
			else 
			{
				return new String(TURN_DOUBLE_STRIKE_MODE_ON);
			}
		}

		// Builds the same reset sequence as the ESC-first N tag and zeroes the size state.
		if (Pattern.matches(NORMAL_ARABIC, escapeCode)) {
			characterWidth = 0;
			characterHeight = 0;

			ByteBuffer bb = ByteBuffer.allocate(TURN_EMPHASIZED_MODE_OFF.length+
					TURN_UNDERLINE_MODE_OFF.length+
					TURN_REVERSE_PRINT_MODE_OFF.length+
					SELECT_CHARACTER_SIZE.length+1+
					LEFT_ALIGNMENT.length+
					TURN_DOUBLE_STRIKE_MODE_OFF.length+
					SELECT_CHARACTER_FONT_A.length);
			bb.put(TURN_EMPHASIZED_MODE_OFF);  //TURN_EMPHASIZED_MODE_OFF

			bb.put(TURN_UNDERLINE_MODE_OFF);  //TURN_UNDERLINE_MODE_OFF

			bb.put(TURN_REVERSE_PRINT_MODE_OFF);  //TURN_REVERSE_PRINT_MODE_OFF

			bb.put(SELECT_CHARACTER_SIZE);  //SELECT_CHARACTER_SIZE
			bb.put((byte)(characterWidth+characterHeight));

			bb.put(LEFT_ALIGNMENT);  //LEFT_ALIGNMENT

			bb.put(TURN_DOUBLE_STRIKE_MODE_OFF);  //TURN_DOUBLE_STRIKE_MODE_OFF

			bb.put(SELECT_CHARACTER_FONT_A);  //FONT_A
			return new String(bb.array());
		}

		if (Pattern.matches(FONT_A_ARABIC, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_A);
		}

		if (Pattern.matches(FONT_B_ARABIC, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_B);
		}

		if (Pattern.matches(FONT_C_ARABIC, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_C);
		}

		return null;
	}

	/**
	 * @param escapeCode escape code to be converted into the printer command.
	 * @return printer command as a string, or null if not supported
	 */
	private static String getPrinterCommandFarsi(String escapeCode) {
		// Same order as the Arabic lookup: the ESC-first mapping is returned when non-null, and
		// only then are the ESC-last forms checked.
		getPrinterCommand(escapeCode);
		if (getPrinterCommand(escapeCode) != null) {
			return getPrinterCommand(escapeCode);
		}

		// An ESC-last cut tag gets the partial cut command regardless of its digits.
		if (Pattern.matches(PAPER_CUT_FARSI, escapeCode)) {
			return new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT_FARSI, escapeCode)) {
			return new String(PRINT_LINE_FEED)+new String(SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT_STAMP_FARSI, escapeCode)) {
			return null;
		}

		// Logo
		if (Pattern.matches(FIRE_STAMP_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BITMAP_FARSI, escapeCode)) {
			return null;
		}

		// Graphics
		if (Pattern.matches(PRINT_TOP_LOGO_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_BOTTOM_LOGO_FARSI, escapeCode)) {
			return null;
		}

		// Paper feed
		if (Pattern.matches(FEED_LINES_FARSI, escapeCode)) {
			int lines = 1;
			try {
				// Drops the trailing lF plus the two prefix characters, four in all; 3lF followed
				// by ESC and '|' gives 3, and an empty digit part keeps the default of one line.
				lines = Integer.parseInt(escapeCode.substring(0, escapeCode.length()-4));
			}
			catch (NumberFormatException e) {
			}
			String result = "";
			for (int i = 0; i < lines; i++) {
				result += new String(PRINT_LINE_FEED);
			}

			return result;
		}

		if (Pattern.matches(FEED_UNITS_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(FEED_REVERSE_FARSI, escapeCode)) {
			return null;
		}

		// Embedded data
		if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_BARCODE_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_RULED_LINE_FARSI, escapeCode)) {
			return null;
		}

		// Font
		if (Pattern.matches(FONT_TYPEFACE_SELECTION_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(BOLD_FARSI, escapeCode)) {
			// The body comes first in this form, so the off marker is at index 0.
			if (escapeCode.charAt(0) == DISABLED.charAt(0)) {
				return new String(TURN_EMPHASIZED_MODE_OFF);  // Clear
			} else {
				return new String(TURN_EMPHASIZED_MODE_ON);  // Set
			}
		}

		if (Pattern.matches(UNDERLINE_FARSI, escapeCode)) {
			if (escapeCode.charAt(0) == DISABLED.charAt(0)) {
				return new String(TURN_UNDERLINE_MODE_OFF);  // Clear
			} else {
				return new String(TURN_UNDERLINE_MODE_ON_2DOT_THICK);  // Set
			}
		}

		if (Pattern.matches(ITALIC_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(ALTERNATE_COLOR_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(REVERSE_VIDEO_FARSI, escapeCode)) {
			if (escapeCode.charAt(0) == DISABLED.charAt(0)) {
				return new String(TURN_REVERSE_PRINT_MODE_OFF);  // Clear
			} else {
				return new String(TURN_REVERSE_PRINT_MODE_ON);
			}
		}

		if (Pattern.matches(SHADING_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SINGLE_HIGH_WIDE_FARSI, escapeCode)) {
			characterWidth = 0;
			characterHeight = 0;
			// The size state is shared with the other lookups, so a Farsi size tag also changes
			// the width or height used by later ESC-first tags.
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_WIDE_FARSI, escapeCode)) {
			characterWidth = 0x10;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH_FARSI, escapeCode)) {
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(DOUBLE_HIGH_WIDE_FARSI, escapeCode)) {
			characterWidth = 0x10;
			characterHeight = 1;
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_HORIZONTALLY_FARSI, escapeCode)) {
			// The digit is the first character here; 2hC followed by ESC and '|' gives width 0x10.
			switch (escapeCode.charAt(0)) {
			case '1':
				characterWidth = 0;
				break;
			case '2':
				characterWidth = 0x10;
				break;
			case '3':
				characterWidth = 0x20;
				break;
			case '4':
				characterWidth = 0x30;
				break;
			case '5':
				characterWidth = 0x40;
				break;
			case '6':
				characterWidth = 0x50;
				break;
			case '7':
				characterWidth = 0x60;
				break;
			case '8':
				characterWidth = 0x70;
				break;
			default:
				characterWidth = 0;
				break;
			}
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(SCALE_VERTICALLY_FARSI, escapeCode)) {
			switch (escapeCode.charAt(0)) {
			case '1':
				characterHeight = 0;
				break;
			case '2':
				characterHeight = 1;
				break;
			case '3':
				characterHeight = 2;
				break;
			case '4':
				characterHeight = 3;
				break;
			case '5':
				characterHeight = 4;
				break;
			case '6':
				characterHeight = 5;
				break;
			case '7':
				characterHeight = 6;
				break;
			case '8':
				characterHeight = 7;
				break;
			default:
				characterHeight = 0;
				break;
			}
			return new String(SELECT_CHARACTER_SIZE)+(char)(characterWidth+characterHeight);
		}

		if (Pattern.matches(RGB_COLOR_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUB_SCRIPT_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(SUPER_SCRIPT_FARSI, escapeCode)) {
			return null;
		}

		if (Pattern.matches(CENTER_FARSI, escapeCode)) {
			return new String(CENTER_ALIGNMENT);			
		}

		if (Pattern.matches(RIGHT_JUSTIFY_FARSI, escapeCode)) {
			return new String(RIGHT_ALIGNMENT);
		}

		if (Pattern.matches(LEFT_JUSTIFY_FARSI, escapeCode)) {
			return new String(LEFT_ALIGNMENT);
		}

		if (Pattern.matches(STRIKE_THROUGH_FARSI, escapeCode)) {
			if (escapeCode.charAt(0) == DISABLED.charAt(0)) {
				return new String(TURN_DOUBLE_STRIKE_MODE_OFF);  // Clear
			} else {
				return new String(TURN_DOUBLE_STRIKE_MODE_ON);
			}
		}

		if (Pattern.matches(NORMAL_FARSI, escapeCode)) {
			characterWidth = 0;
			characterHeight = 0;

			ByteBuffer bb = ByteBuffer.allocate(TURN_EMPHASIZED_MODE_OFF.length+
					TURN_UNDERLINE_MODE_OFF.length+
					TURN_REVERSE_PRINT_MODE_OFF.length+
					SELECT_CHARACTER_SIZE.length+1+
					LEFT_ALIGNMENT.length+
					TURN_DOUBLE_STRIKE_MODE_OFF.length+
					SELECT_CHARACTER_FONT_A.length);
			bb.put(TURN_EMPHASIZED_MODE_OFF);  //TURN_EMPHASIZED_MODE_OFF

			bb.put(TURN_UNDERLINE_MODE_OFF);  //TURN_UNDERLINE_MODE_OFF

			bb.put(TURN_REVERSE_PRINT_MODE_OFF);  //TURN_REVERSE_PRINT_MODE_OFF

			bb.put(SELECT_CHARACTER_SIZE);  //SELECT_CHARACTER_SIZE
			bb.put((byte)(characterWidth+characterHeight));

			bb.put(LEFT_ALIGNMENT);  //LEFT_ALIGNMENT

			bb.put(TURN_DOUBLE_STRIKE_MODE_OFF);  //TURN_DOUBLE_STRIKE_MODE_OFF

			bb.put(SELECT_CHARACTER_FONT_A);  //FONT_A
			return new String(bb.array());
		}

		if (Pattern.matches(FONT_A_FARSI, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_A);
		}

		if (Pattern.matches(FONT_B_FARSI, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_B);
		}

		if (Pattern.matches(FONT_C_FARSI, escapeCode)) {
			return new String(SELECT_CHARACTER_FONT_C);
		}

		// Nothing matched in either the ESC-first or the ESC-last form.
		return null;
	}

	/**
	 * @return ESC command pointer data.
	 */
	public static byte[] getPtrData() {
		// Returns the array stored by setPtrData, or null if none was set; the stored reference
		// itself is returned.
		return strPtrData;
	}

	/**
	 * Produces the string the Arabic path scans: ICU shapes the letters, Bidi reorders the
	 * paragraph to visual order with mirroring, and the result goes through convertToCP864 and is
	 * decoded as IBM-864. A shaping error returns the input unchanged, and any error in the
	 * conversion step returns the reordered but unconverted string.
	 */
	private static String reorderArabic(String logicalString) 
	{
		String newString = logicalString;
		// LETTERS_SHAPE asks ICU to replace letters with their contextual shaped forms; no other
		// option bits are set.
		ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);		
		try 
		{
			newString = shaper.shape(logicalString);//字母顺次整形
		} 
		catch (ArabicShapingException e) 
		{
			return logicalString;
		}

		Bidi bidi = new Bidi();
		// RTL sets the paragraph's base direction to right-to-left; null means no per-character
		// embedding levels are supplied.
		bidi.setPara(newString, Bidi.RTL, null);		
		byte[] ReorderData;		
		// DO_MIRRORING replaces characters such as brackets with their mirrored counterparts in
		// the visual-order output.
		newString = bidi.writeReordered(Bidi.DO_MIRRORING);		
		try {
			// The reordered string is encoded with the platform default charset before
			// convertToCP864 rewrites its bytes.
			ReorderData = convertToCP864(newString.getBytes());
			// Charset.forName throws if the runtime has no charset of that name, and the catch
			// below then returns the unconverted string.
			newString = new String(ReorderData, (Charset.forName("IBM-864")));	
		}
		catch (Exception e)
		{
			// The stack trace is printed and newString, already shaped and reordered, is returned.
			e.printStackTrace();
			return newString;
		}

		return newString;
	}

	public static void setOptReorderForFarsi(int option) 
	{
		// Stored statically, so it applies to every later Farsi build until changed again.
		optReorderForFarsi = option;
	}

	public static void setPtrData(byte[] b) {
		// Stores the reference as given; build takes its own ptrData argument and does not read
		// this field.
		strPtrData = b;
	}

}

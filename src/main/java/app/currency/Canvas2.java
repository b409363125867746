package app.currency;

/**
 * What a report render is for: None returns the page bitmaps (preview, receipt printers), General
 * sends the report to the system print service, PDF saves it as a PDF file.
 */
public enum Canvas2 {
    None,
    General,
    PDF
}

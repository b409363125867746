package app.core;

import acc.app.accapp.SettingsActivity;

import app.pos.AppContext;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Reads a scanned code with the scale barcode settings (SettingsActivity.barcodeBegin, the prefix;
 * barcodeCode, barcodeQty, barcodeProprty, barcodeProprtyColor: the lengths of the code, quantity,
 * size and colour parts, which follow the prefix in that order): with them set,
 * the material part of a scale barcode; without them, or when the code does not fit them,
 * nothing, and the caller looks the whole code up.
 */
public final class BarcodeParser {
    public static BarcodeResult parse(String code) {
        BarcodeResult result = new BarcodeResult();
        try {
            if (SettingsActivity.barcodeCode == 0 && SettingsActivity.barcodeProprty == 0
                    && SettingsActivity.barcodeProprtyColor == 0) {
                return result;
            }
            if (!code.startsWith(SettingsActivity.barcodeBegin)) {
                return result;
            }
            KeyValueItem parts = AppContext.parseScaleBarcode(code, (SettingsActivity.barcodeBegin.length() + 1),
                    SettingsActivity.barcodeCode, (SettingsActivity.barcodeBegin.length() + SettingsActivity.barcodeCode + 1), SettingsActivity.barcodeQty,
                    SettingsActivity.barcodeProprty, SettingsActivity.barcodeProprtyColor);
            result.barcode = parts.code;
        } catch (Exception e) {
            ArbGlobal.addError("Bil002", e);
        }
        return result;
    }
}

package app.currency;

import android.graphics.Bitmap;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;
import app.core.DbImages;
import app.core.SettingsStore;

/**
 * Base of ReportLayout: the cell renderer (cursor, cellTexts, cells, layoutMode, the barcode and
 * QR makers) plus the pictures special items (type 12) show.
 */
public abstract class ReportBase extends ReportCellRenderer {
    /** Cursor field holding the GUID of each row's picture (items of kind 68), e.g. MaterialGUID. */
    public String imageFieldName = "";

    /**
     * The company logo: the logo stored for the company card, or for the user's branch when the
     * branch's details are printed (as PosAppHelper.getCompanyName chooses); then the asset copy.
     */
    public Bitmap loadLogoBitmap() {
        try {
            String guid = AppHelper.companyInfo.guid;
            if (SettingsStore.isUseBranchNamePrint
                    && !AppHelper.branchInfo.guid.equals("00000000-0000-0000-0000-000000000000")) {
                guid = AppHelper.branchInfo.guid;
            }
            Bitmap bitmap = DbImages.loadLogo(guid);
            if (bitmap == null) {
                bitmap = DbImages.loadLogoAsset(guid);
            }
            return bitmap;
        } catch (Exception e) {
            ArbGlobal.addError("DB481", e);
            return null;
        }
    }

    // The project keeps no stored QR, signature, stamp or photo picture (no table, file store or
    // setting holds one), so these items get no picture and show their text instead.
    public Bitmap loadQrBitmap() {
        return null;
    }

    public Bitmap loadSignBitmap() {
        return null;
    }

    public Bitmap loadStampBitmap() {
        return null;
    }

    public Bitmap loadPhotoBitmap() {
        return null;
    }

    // Nor does anything say what a signature or stamp pad holds, so none is made.
    public Bitmap createSignBitmap(int width) {
        return null;
    }

    public Bitmap createStampBitmap(int width) {
        return null;
    }

    /**
     * The text of a special item. Which code stands for which value (company name, page...) was
     * held in names the sources do not contain, so the item keeps its own text.
     */
    @Override
    public String lookupValue(int type, String value) {
        return value;
    }
}

package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import acc.db.arbdatabase.BaseActivity;

import app.currency.Localizer;
import app.pos.MainActivity;

import com.Q_Link.smartpos.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * The UI half of AppHelper (AppHelper extends it, so callers reach these as AppHelper.x): the live
 * activity references, strings and language, messages, styling and colours, pickers and scans.
 *
 * Texts go through the app's own translation (app.currency.Localizer: the lang_* dictionaries of
 * the user's language). Messages are toasts posted to the main looper, so any thread may show one.
 * Many callers use their own name for the same thing; those names are one-line delegates.
 */
public class AppUi {

    // ---------------------------------------------------------------- live references

    /** The main activity; MainActivity sets it (and mainActivity, context, appContext) in onCreate. */
    public static AppActivity activity;
    /** The main activity again, under the name MainActivity-only callers use. */
    public static MainActivity mainActivity;
    /** The main activity as the Context for resources, files and intents. */
    public static Context appContext;
    public static Context context;
    /** The activity in the foreground; null until a screen sets it. */
    public static BaseActivity currentActivity;

    // ---------------------------------------------------------------- strings and language

    /** The string resource in the user's language. */
    public static String getLang(int resId) {
        try {
            return Localizer.getLocalizedById(resId);
        } catch (Exception e) {
            ArbGlobal.addError("Ui001", e);
            return "";
        }
    }

    /** An English text (a key such as "menu", a column or a message) in the user's language. */
    public static String getLangText(String text) {
        try {
            return Localizer.localizeText(text);
        } catch (Exception e) {
            ArbGlobal.addError("Ui002", e);
            return text;
        }
    }

    public static String getString(int resId) { return getLang(resId); }
    public static String getResString(int resId) { return getLang(resId); }
    public static String getStringRes(int resId) { return getLang(resId); }
    public static String getResourceString(int resId) { return getLang(resId); }
    public static String getLangText(int resId) { return getLang(resId); }
    public static String getLangString(int resId) { return getLang(resId); }
    public static String getLocalizedString(int resId) { return getLang(resId); }
    public static String getText(int resId) { return getLang(resId); }
    public static String lang(int resId) { return getLang(resId); }
    public static String translateRes(int resId) { return getLang(resId); }

    public static String translate(String text) { return getLangText(text); }
    public static String getLangByKey(String text) { return getLangText(text); }
    public static String getLangByName(String text) { return getLangText(text); }
    public static String getLabel(String text) { return getLangText(text); }
    public static String getKeyString(String text) { return getLangText(text); }
    /** The title of an ArbMenu. */
    public static String createMenu(String text) { return getLangText(text); }
    public static String getMenu(String text) { return getLangText(text); }

    /** Language index 1 is Arabic (ArbInfo.langCodes). */
    public static boolean isArabic() {
        return SettingsStore.getLangIndex() == 1;
    }

    /**
     * Arabic-Indic and Extended Arabic-Indic digits become Latin digits, so that numbers in a text
     * read and print the same in every language; the rest of the text is kept.
     */
    public static String toLatinText(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + (c - '\u0660'));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + (c - '\u06F0'));
            }
            result.append(c);
        }
        return result.toString();
    }

    /** A translated text as it is shown: the same digits rule as toLatinText. */
    public static String toDisplayText(String text) { return toLatinText(text); }

    // ---------------------------------------------------------------- messages

    /** A short message (toast); safe from any thread. */
    public static void showMessage(final String text) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ArbGlobal.showMes(activity, text);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Ui003", e);
        }
    }

    public static void showMessage(int resId) { showMessage(getLang(resId)); }
    public static void showMessageId(int resId) { showMessage(resId); }
    public static void showMessageRes(int resId) { showMessage(resId); }
    public static void showMessageById(int resId) { showMessage(resId); }
    public static void ShowMessage(int resId) { showMessage(resId); }
    public static void showToast(int resId) { showMessage(resId); }
    public static void showMes(int resId) { showMessage(resId); }
    public static void showErrorRes(int resId) { showMessage(resId); }
    public static void showErrorMessage(int resId) { showMessage(resId); }
    public static void showErrorMessage(String text) { showMessage(text); }
    public static void showError(String text) { showMessage(text); }
    public static void showMessageText(String text) { showMessage(text); }

    /** A message the user closes with OK, for longer texts (sync reports); safe from any thread. */
    public static void showDialog(String text) {
        try {
            activity.showMesDialog(text);
        } catch (Exception e) {
            ArbGlobal.addError("Ui004", e);
        }
    }

    /** Shows bitmap (what was sent to the customer's LCD) briefly as a toast; safe from any thread. */
    public static void showPreview(final Bitmap bitmap) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageView image = new ImageView(activity);
                        image.setImageBitmap(bitmap);
                        Toast toast = new Toast(activity);
                        toast.setView(image);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        ArbGlobal.addError("Ui005", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Ui006", e);
        }
    }

    /**
     * The dialog counterpart of setLayoutLang: the texts of the dialog's R.id.layout_main are put
     * into the user's language. Called after setContentView.
     */
    public static void prepareDialog(Dialog dialog) {
        try {
            activity.setLayoutLang((LinearLayout) dialog.findViewById(R.id.layout_main));
        } catch (Exception e) {
            ArbGlobal.addError("Ui007", e);
        }
    }

    public static void applyDialogStyle(ArabicAlignDialog dialog) { prepareDialog(dialog); }

    // ---------------------------------------------------------------- layouts and text views

    /** The texts of the activity's layout id are put into the user's language. */
    public static void setLayoutLang(BaseActivity host, int id) {
        try {
            host.setLayoutLang((LinearLayout) host.findViewById(id));
        } catch (Exception e) {
            ArbGlobal.addError("Ui008", e);
        }
    }

    /**
     * Gives the buttons under id (in host, or in dialog when host is null) the button of the style
     * (SettingsStore.styleIndex, StyleMenu), with RowAdapter's colours: 1 blue, 2 pink, 3 green,
     * 4 violet, others (0 gray, 5 black) the plain button. Check boxes and radio buttons keep theirs, and a view the activity styles itself
     * (setStyleView) is left to it. No caller sets the last argument.
     */
    public static void setLayoutColor(BaseActivity host, Dialog dialog, int id, boolean unused) {
        try {
            View root = host != null ? host.findViewById(id) : dialog.findViewById(id);
            styleButtons(host != null ? host : activity, root, getButtonDrawable());
        } catch (Exception e) {
            ArbGlobal.addError("Ui009", e);
        }
    }

    public static void applyLayoutStyle(BaseActivity host, Dialog dialog, int id, boolean unused) {
        setLayoutColor(host, dialog, id, unused);
    }

    private static void styleButtons(BaseActivity host, View view, int drawable) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleButtons(host, group.getChildAt(i), drawable);
            }
        } else if (!host.setStyleView(view) && view instanceof Button && !(view instanceof CompoundButton)) {
            view.setBackgroundResource(drawable);
        }
    }

    public static int getButtonDrawable() {
        switch (SettingsStore.styleIndex) {
            case 1:
                return R.drawable.arb_db_button_blue;
            case 2:
                return R.drawable.arb_db_button_pink;
            case 3:
                return R.drawable.arb_db_button_green;
            case 4:
                return R.drawable.arb_db_button_violet;
            default:
                return R.drawable.arb_db_button;
        }
    }

    /** A list row's or menu row's text in the text size (SettingsStore.sizeType) and font of the settings. */
    public static void styleTextView(BaseActivity host, TextView view) {
        try {
            host.setSizeTextView(view, SettingsStore.sizeType);
        } catch (Exception e) {
            ArbGlobal.addError("Ui010", e);
        }
    }

    public static void styleTextView(TextView view) { styleTextView(activity, view); }
    public static void applyTextStyle(TextView view) { styleTextView(view); }
    public static void applyTextStyle(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void applyFont(TextView view) { styleTextView(view); }
    public static void applyFont(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void applyTextSize(TextView view) { styleTextView(view); }
    public static void applyTextSize(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void applyStyle(TextView view) { styleTextView(view); }
    public static void applyViewStyle(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void styleView(TextView view) { styleTextView(view); }
    public static void styleView(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void styleText(TextView view) { styleTextView(view); }
    public static void styleText(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void setTextSize(TextView view) { styleTextView(view); }
    public static void setTextSize(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void setViewTextSize(TextView view) { styleTextView(view); }
    public static void sizeTextView(BaseActivity host, TextView view) { styleTextView(host, view); }
    public static void setupTextView(TextView view) { styleTextView(view); }
    public static void formatTextView(TextView view) { styleTextView(view); }
    public static void checkView(TextView view) { styleTextView(view); }

    // ---------------------------------------------------------------- colours

    public static int getResColor(int colorRes) {
        try {
            return activity.getResources().getColor(colorRes);
        } catch (Exception e) {
            ArbGlobal.addError("Ui011", e);
            return 0;
        }
    }

    /** The background of the chosen (or highlighted) row of a list. */
    public static int getSelectedRowColor() { return getResColor(R.color.arb_db_select_row); }
    public static int getSelectedColor() { return getSelectedRowColor(); }
    public static int getSelectColor() { return getSelectedRowColor(); }
    public static int getHighlightColor() { return getSelectedRowColor(); }
    public static int getSecondaryColor() { return getSelectedRowColor(); }

    /** The background of every other row of a list (the grid colour). */
    public static int getAlternateRowColor() { return getResColor(R.color.arb_db_back_grid); }
    public static int getOddRowColor() { return getAlternateRowColor(); }
    public static int getAltRowColor() { return getAlternateRowColor(); }
    public static int getAlternateColor() { return getAlternateRowColor(); }
    public static int getRowColor() { return getAlternateRowColor(); }
    public static int getPrimaryColor() { return getAlternateRowColor(); }
    public static int getDefaultColor() { return getAlternateRowColor(); }

    /**
     * A colour as stored in a Color column: RGB without alpha (white is 16777215), whatever alpha
     * the picked colour had.
     */
    public static int getColorValue(int color) {
        return color & 0xFFFFFF;
    }

    /** A stored Color value as drawn, with the alpha the lists give it (ArbConvert.getColorHexTrans). */
    public static int toColor(int storedColor) {
        return ArbConvert.getColorHexTrans(storedColor);
    }

    public static int getButtonColor(int color) {
        return toColor(getColorValue(color));
    }

    // ---------------------------------------------------------------- pickers and scans

    /**
     * Starts the barcode scanner app for a result: the caller's onActivityResult reads the text
     * from the extra "SCAN_RESULT" (RESULT_CANCELED when the user backs out).
     */
    public static void startBarcodeScan(Activity host, int requestCode) {
        try {
            host.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
        } catch (Exception e) {
            ArbGlobal.addError("Ui012", e);
        }
    }

    public static void startScan(Activity host, int requestCode) { startBarcodeScan(host, requestCode); }
    public static void scanBarcode(Activity host, int requestCode) { startBarcodeScan(host, requestCode); }

    /** Lets the user pick a document of type (a MIME pattern); the result's getData() is its Uri. */
    public static void pickDocument(Activity host, int requestCode, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(type);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            host.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ArbGlobal.addError("Ui013", e);
        }
    }

    /** A report form (.rpg) to import (FileHelper.importReport / copyFromIntent). */
    public static void openFilePicker(Activity host, int requestCode) { pickDocument(host, requestCode, "*/*"); }
    public static void openFileChooser(Activity host, int requestCode) { openFilePicker(host, requestCode); }
    public static void openFormImport(Activity host, int requestCode) { openFilePicker(host, requestCode); }

    /** A picture for a card (ArbImage.getBitmapSdcard reads it). */
    public static void openImagePicker(Activity host, int requestCode) { pickDocument(host, requestCode, "image/*"); }

    /** The folder a report form is exported to; FileHelper.saveReport creates the file in it. */
    public static void selectSaveFile(Activity host, int requestCode) {
        try {
            host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
        } catch (Exception e) {
            ArbGlobal.addError("Ui014", e);
        }
    }

    // ---------------------------------------------------------------- reports, bitmaps, screen

    /** The folder of the user's report forms. */
    public static String getReportsPath() {
        return FileHelper.getReportsDir().getPath();
    }

    /** No named report: the general report uses its base form (FileHelper.applyReportSuffix). */
    public static String getDefaultReportName() {
        return "";
    }

    /** A report chosen by GUID has its form under that GUID (<guid><language>.rpg) when one exists. */
    public static String getReportName(String reportGuid) {
        return reportGuid;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** A large screen (ArbGlobal.isTab): A4 forms and the wide layouts. */
    public static boolean isTablet() {
        return ArbGlobal.isTab(activity);
    }

    public static boolean isSmallScreen() {
        return !isTablet();
    }

    // A square QR code of the text (UTF-8), black on white; null when it can't be made.
    public static Bitmap createQrCode(int size, String text) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            ArbGlobal.addError("Ui015", e);
            return null;
        }
    }

    public static Bitmap createQrBitmap(int size, String text) {
        return createQrCode(size, text);
    }

    // BitmapSetter hands it the text that the QR view shows.
    public static Bitmap loadBitmap(int size, String text) {
        return createQrCode(size, text);
    }
}

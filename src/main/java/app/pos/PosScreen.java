package app.pos;

import acc.app.accapp.SettingsActivity;
import android.app.Presentation;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.SettingsStore;
import app.core.SizeLevel;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;
import arb.mhm.arbstandard.ArbViewLCD;

import com.Q_Link.smartpos.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controls the customer-facing display screen.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Display a carousel of product materials (images, names, prices)</li>
 *   <li>Style the total text view</li>
 *   <li>Scroll the LCD-style marquee text, or show the company name when no text is set</li>
 *   <li>Auto-rotate products every 15 seconds</li>
 * </ul>
 *
 * <p>Views are taken from the activity when it is set, otherwise from the
 * {@link Presentation}.</p>
 */
public final class PosScreen {

    /**
     * Row data for the carousel, filled from the Materials query in loadMaterials; price holds
     * whatever column priceColumn names.
     */
    public static final class Material {
        public String guid;
        public String name;
        public String latinName;
        public double price;
        public String notes;
    }

    // region Fields

    public PosMenuBase activity;
    /**
     * When false, the rotation timer keeps rescheduling every 15 seconds but the shown product
     * stays the same.
     */
    public boolean autoRefresh = true;
    public Presentation presentation;
    /**
     * Starts at -1 so the first showNextMaterial call lands on index 0.
     */
    public int index = -1;
    /**
     * Cleared by dismiss; the next timer tick then returns without rescheduling, which ends the
     * rotation chain.
     */
    public boolean running = true;
    /**
     * Sized to the row count of the last query; it stays null if the query fails before the array
     * is created.
     */
    public Material[] materials;
    public String priceColumn;
    public String title = "";

    public TextView totalTextView;
    public TextView materialNameTextView;
    public TextView materialLatinNameTextView;
    public TextView materialPriceTextView;
    public TextView materialNotesTextView;
    public ImageView materialImageView;
    public ImageView companyLogoImageView;
    public TextView companyNameTextView;
    public ArbViewLCD marqueeView;

    // endregion

    // region Initialization

    /**
     * Creates the screen controller.
     *
     * @param activity       the main pos activity (may be null if running on Presentation)
     * @param presentation   the Presentation dialog (used when activity is null)
     * @param priceColumnName the database column to read prices from
     */
    public PosScreen(PosMenuBase activity, Presentation presentation, String priceColumnName) {
        this.activity = activity;
        this.presentation = presentation;
        this.priceColumn = priceColumnName;

        // An exception in this block skips every later step in it, such as the marquee setup and
        // the long-click listener. The styling block below still runs.
        try {
            ArbGlobal.addMes("AppPosScreen: Create");

            // Obtain view references from the correct source
            // (activity takes priority - Presentation may be null)
            if (this.activity != null) {
                totalTextView = activity.findViewById(R.id.textTotal);
                materialNameTextView = activity.findViewById(arb.mhm.arbbarcode.R.id.textName);
                materialLatinNameTextView = activity.findViewById(R.id.textLatinName);
                materialPriceTextView = activity.findViewById(R.id.textPrice);
                materialNotesTextView = activity.findViewById(R.id.textNotes);
                materialImageView = activity.findViewById(R.id.imageMat);
                companyLogoImageView = activity.findViewById(R.id.imageLogo);
                companyNameTextView = activity.findViewById(R.id.textLogo);
                marqueeView = activity.findViewById(R.id.viewLCD);
            } else {
                // Fallback: getting views from the presentation
                totalTextView = presentation.findViewById(R.id.textTotal);
                materialNameTextView = presentation.findViewById(arb.mhm.arbbarcode.R.id.textName);
                materialLatinNameTextView = presentation.findViewById(R.id.textLatinName);
                materialPriceTextView = presentation.findViewById(R.id.textPrice);
                materialNotesTextView = presentation.findViewById(R.id.textNotes);
                materialImageView = presentation.findViewById(R.id.imageMat);
                companyLogoImageView = presentation.findViewById(R.id.imageLogo);
                companyNameTextView = presentation.findViewById(R.id.textLogo);
                marqueeView = presentation.findViewById(R.id.viewLCD);
            }

            // Hide price column if the option is off
            if (!SettingsActivity.isShowPrice) {
                materialPriceTextView.setVisibility(View.GONE);
            }

            // Load materials and prepare data
            loadMaterials();
            updateLogoText();

            Bitmap defaultLogo = AppHolder.getDefaultBitmap(true);
            if (defaultLogo != null) {
                companyLogoImageView.setImageBitmap(defaultLogo);
            }

            // Configure the marquee / LCD scroller
            marqueeView.text = SettingsStore.customerMes;
            // Uses the same lcdText test as updateLogoText, so exactly one of the marquee and the
            // company name is visible: an empty text hides the LCD layout and shows the name.
            if (!marqueeView.text.equals("")) {
                // Default settings for scrolling text
                marqueeView.timeMove = 50;
                marqueeView.rowCount = 16;
                marqueeView.running = true;
                marqueeView.isRight = ArbInfo.isWordArabic(marqueeView.text);
                // The colours are ARGB with an 0xFF alpha byte, so they are fully opaque.
                marqueeView.lightOff = 0XFF47212C;
                marqueeView.lightOn = ArbConvert.getColorHexTrans(SettingsActivity.colorScreenLCD);
                marqueeView.restart();
            } else {
                // Hide the entire LCD layout if no text is configured
                if (activity != null)
                    activity.findViewById(R.id.layoutLCD).setVisibility(View.GONE);
                else
                    presentation.findViewById(R.id.layoutLCD).setVisibility(View.GONE);
            }

            // Long-press on the image asks to close the window
            materialImageView.setOnLongClickListener(new ImageLongClickListener());
        } catch (Exception e) {
            ArbGlobal.addError("Acc052", e);
        }

        // Configure text sizes and colors
        try {
            // The font and colours are read from the name view before any change, so all six views
            // share the layout's font and both name views keep their original colour.
            Typeface tf = materialNameTextView.getTypeface();
            ColorStateList cl = materialNameTextView.getTextColors();

            // Only Small and Medium are tested; every other level, including null, gets the
            // largest sizes. Sizes are in sp, the setTextSize default.
            SizeLevel sizeType = SettingsStore.sizeType;
            if (sizeType == SizeLevel.Small) {
                materialNameTextView.setTextSize(30);
                materialLatinNameTextView.setTextSize(30);
                materialPriceTextView.setTextSize(20);
                materialNotesTextView.setTextSize(20);
                companyNameTextView.setTextSize(30);
                totalTextView.setTextSize(150);
            } else if (sizeType == SizeLevel.Medium) {
                materialNameTextView.setTextSize(40);
                materialLatinNameTextView.setTextSize(40);
                materialPriceTextView.setTextSize(30);
                materialNotesTextView.setTextSize(30);
                companyNameTextView.setTextSize(40);
                totalTextView.setTextSize(200);
            } else {
                // Any other size
                materialNameTextView.setTextSize(60);
                materialLatinNameTextView.setTextSize(60);
                materialPriceTextView.setTextSize(50);
                materialNotesTextView.setTextSize(50);
                companyNameTextView.setTextSize(60);
                totalTextView.setTextSize(300);
            }

            materialNameTextView.setTextColor(cl);
            materialLatinNameTextView.setTextColor(cl);
            // ARGB values with an opaque 0xFF alpha.
            materialPriceTextView.setTextColor(0XFF1901FF);
            materialNotesTextView.setTextColor(0XFF009640);
            companyNameTextView.setTextColor(0XFF009640);
            totalTextView.setTextColor(0XFF009640);

            materialNameTextView.setTypeface(tf, Typeface.BOLD);
            materialLatinNameTextView.setTypeface(tf, Typeface.BOLD);
            materialPriceTextView.setTypeface(tf, Typeface.BOLD);
            materialNotesTextView.setTypeface(tf, Typeface.BOLD);
            companyNameTextView.setTypeface(tf, Typeface.BOLD);
            totalTextView.setTypeface(tf, Typeface.BOLD);
        } catch (Exception e) {
            ArbGlobal.addError("Acc949", e);
        }
    }

    // endregion

    // region Lifecycle

    /** Stops auto-rotation and cleans up the LCD scroller. */
    public void dismiss() {
        // Stops rotation only at the next timer tick, which can still fire up to 15 seconds later
        // but then returns. Safe to call when the marquee view was never found.
        try {
            ArbGlobal.addMes("AppPosScreen: dismiss");
            running = false;
            if (marqueeView != null)
                marqueeView.destroy();
        } catch (Exception e) {
            ArbGlobal.addError("Acc262", e);
        }
    }

    // endregion

    // region Data Loading

    /** Loads all active materials from the database for the product carousel. */
    public void loadMaterials() {
        // Builds a row-limited query for either dialect. MSSQL puts "top n" after select; other
        // databases get "LIMIT n" at the end. Both use screenMaterialsLimit.
        try {
            // Build the SQL query
            String query = "";
            query += (AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL ?
                    "select  top " + Integer.toString(SettingsStore.showMaxSearch) : "select ");
            // The configurable price column is aliased to Price so the cursor always reads the
            // same name.
            query += " GUID, Name, LatinName, " + priceColumn + " as Price, Notes, GroupGUID from Materials " +
                    "where (IsView = 1) and (IsViewPos = 1) ";
            // A material is listed only when both it and its group are visible and visible on POS.
            query += " and (GroupGUID in (select GUID from Groups where (IsView = 1) and (IsViewPos = 1))) ";

            // Unless service materials are enabled, only Type 0 rows are kept.
            if (!SettingsActivity.isScreenServiceMat) {
                query += " and (Type = 0) ";
            }
            // Any groupsPosDef other than the all-zero GUID adds a group filter. With
            // isNotShowGroups those groups are excluded; otherwise they are the only ones allowed.
            if (!SettingsActivity.groupsPosDef.equals("00000000-0000-0000-0000-000000000000")) {
                query += (SettingsActivity.isNotShowGroups ?
                        " and (Materials.GroupGUID not in (" + AppHolder.quoteGuids(SettingsActivity.groupsPosDef) + ")) " :
                        " and (Materials.GroupGUID in (" + AppHolder.quoteGuids(SettingsActivity.groupsPosDef) + ")) ");
            }
            // Ordering by group and then Ord makes the carousel walk products group by group.
            query += " order by GroupGUID, Ord ";
            if (AppHelper.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                query += " LIMIT " + Integer.toString(SettingsStore.showMaxSearch);

            // Execute and populate the materials array
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getDatabase().rawQuery(query);

                ArbGlobal.addMes("reloadMats Screen: " + cursor.getCountRow());
                // The array is sized from getCountRow before reading, so the loop relies on the
                // cursor returning exactly that many rows.
                materials = new Material[cursor.getCountRow()];
                cursor.moveToFirst();
                int idx = -1;
                while (!cursor.isAfterLast()) {
                    idx++;
                    materials[idx] = new Material();
                    materials[idx].guid = cursor.getStr("GUID");
                    materials[idx].name = cursor.getStr("Name");
                    materials[idx].latinName = cursor.getStr("LatinName");
                    materials[idx].price = cursor.getDouble("Price");
                    materials[idx].notes = cursor.getStr("Notes");
                    cursor.moveToNext();
                }
            } finally {
                // Closed even when reading a column throws.
                if (cursor != null)
                    cursor.close();
            }

            // If no materials were loaded, don't start the rotation timer
            if (materials.length == 0)
                return;
        } catch (Exception e) {
            ArbGlobal.addError("Acc262", e);
            return;
        }

        // Reset index and show the first product
        index = -1;
        showNextMaterial();
        scheduleRotation();
    }

    /**
     * Shows the first line of the company name (or the default title when it is empty)
     * unless an LCD text is set; in that case the logo text is hidden.
     */
    public void updateLogoText() {
        // Reads the same lcdText as the constructor, so the company name and the marquee never
        // show together.
        try {
            if (SettingsStore.customerMes.equals("")) {
                String companyName = AppHelper.companyInfo.name;
                // Use only the first line if the company name is multi-line
                int nlIdx = companyName.indexOf("\n");
                // Cuts only when the newline is after position 0: "Shop\nBranch" becomes "Shop",
                // while a name that begins with a newline is kept whole.
                if (nlIdx > 0)
                    companyName = companyName.substring(0, nlIdx);
                companyNameTextView.setText(
                        companyName.equals("") ? AppHelper.getLang(R.string.golden_accounting) : companyName
                );
            } else {
                // The marquee shows the text, so hide the logo text
                companyNameTextView.setText("");
                companyNameTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc052", e);
        }
    }

    // endregion

    // region Material Display

    /**
     * Advances to the next product in the carousel and updates all display elements:
     * - Product image (or the default bitmap, or the default drawable)
     * - Product name and latin name
     * - Price formatted with current settings
     * - Notes
     */
    public void showNextMaterial() {
        // Wraps after the last item, so with 3 materials the index runs 0, 1, 2, 0. With an empty
        // array, materials[0] throws and the error is logged.
        try {
            index = index + 1;
            if (index >= materials.length)
                index = 0;

            // Try the material's images first, then the default bitmap
            Bitmap matImage = FileHelper.loadLogo(materials[index].guid);
            if (matImage == null)
                matImage = FileHelper.loadImageOrAsset(materials[index].guid, true);
            if (matImage == null)
                matImage = AppHolder.getDefaultBitmap(false);

            if (matImage != null) {
                materialImageView.setImageBitmap(matImage);
            } else {
                materialImageView.setImageResource(R.drawable.material);
            }

            // Update text fields
            materialNameTextView.setText(materials[index].name);
            materialLatinNameTextView.setText(materials[index].latinName);
            // The Latin text is always set, but it is shown only when the setting is on and it
            // differs from the name.
            if (SettingsStore.isShowLatinScreen) {
                if (!materials[index].name.equals(materials[index].latinName)) {
                    materialLatinNameTextView.setVisibility(View.VISIBLE);
                } else {
                    materialLatinNameTextView.setVisibility(View.GONE);
                }
            } else {
                materialLatinNameTextView.setVisibility(View.GONE);
            }
            materialPriceTextView.setText(PosAppHelper.formatAmountWithSettings(materials[index].price, false));
            materialNotesTextView.setText(materials[index].notes);
            // An empty note hides the view; a null note throws here and is logged.
            if (materials[index].notes.equals("")) {
                materialNotesTextView.setVisibility(View.GONE);
            } else {
                materialNotesTextView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc262", e);
        }
    }

    // endregion

    // region Auto-Rotation

    /** Schedules the next automatic product rotation after 15 seconds. */
    public void scheduleRotation() {
        // The Handler is bound to the calling thread's Looper. The Timer fires on its own thread,
        // and the work is posted back through the Handler so views change on the calling thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick schedules a new one-shot timer after the product is shown, so
                        // the 15 seconds are counted from the last change.
                        try {
                            if (!running)
                                return;
                            // showNextMaterial catches its own errors, so rescheduling still
                            // happens when showing a product fails.
                            if (autoRefresh)
                                showNextMaterial();
                            // Schedule the next rotation
                            scheduleRotation();
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc262", e);
                        }
                    }
                });
            }
        }, 15_000);
    }

    // endregion

    /** Long-click handler on the product image - asks the activity to close the window. */
    public final class ImageLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no ordinary click follows it.
            if (activity != null)
                activity.showMessageCloseWindow();
            return true;
        }
    }
}

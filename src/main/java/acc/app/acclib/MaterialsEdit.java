package acc.app.acclib;

import acc.app.accapp.CardMaterials;

import android.content.Context;
import android.util.AttributeSet;

import acc.db.arbdatabase.BaseActivity;

import app.core.SettingsStore;

/**
 * Lookup field on Materials. A typed code, name or any of the five barcodes picks the material
 * (the typed text reaches the OnGuidSetListener, so a screen can select the unit of a unit
 * barcode); the screen narrows the rows with extraWhere. On a POS screen
 * (materialFlag) only the materials shown in the POS are listed, and where stock may not go
 * negative (isAutoHideMat, or salesMode with the negative-stock setting off) the list leaves out
 * the materials without stock in the store the screen names through setOnGetStoreGUID.
 */
public class MaterialsEdit extends LookupEdit {
    public interface GetStoreGUID {
        String getStoreGuid();
    }

    /**
     * Price column of the screen; the picked material's price comes back as getHold1.
     */
    public String priceField = "";
    public boolean materialFlag = false;
    public boolean isAutoHideMat = false;
    public boolean salesMode = false;
    /**
     * The unit the screen preselects after a pick (its bill setting), -1 for none.
     */
    public int defaultUnitIndex = -1;
    public GetStoreGUID getStoreGuid;

    public MaterialsEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        tableName = "Materials";
        searchField1 = "Barcode";
        searchField2 = "Barcode2";
        searchField3 = "Barcode3";
        searchField4 = "Barcode4";
        searchField5 = "Barcode5";
    }

    @Override
    public void setup(BaseActivity activity) {
        hold1 = priceField;
        super.setup(activity);
    }

    public final void setupEdit(BaseActivity activity) { setup(activity); }

    public final void bindActivity(BaseActivity activity) { setup(activity); }

    public void setOnGetStoreGUID(GetStoreGUID listener) {
        this.getStoreGuid = listener;
    }

    /**
     * Added to the search list's query after its WHERE. The list is searched for the text of the
     * dialog's search box, and it has no WHERE only when that text and extraWhere are both empty.
     */
    @Override
    public String getWhereSearch() {
        String where = "";
        if (materialFlag)
            where += " and (IsViewPos = 1) ";
        if (isAutoHideMat || (salesMode && SettingsStore.isPreventNegativeStock())) {
            String store = getStoreGuid == null ? "" : getStoreGuid.getStoreGuid();
            if (store == null || store.equals("") || store.equals("00000000-0000-0000-0000-000000000000")) {
                where += " and (Qty > 0) ";
            } else {
                // Stock in a store is its inventory plus its POS quantity, as in the POS search.
                store = store.replace("'", "''");
                where += " and ((select Coalesce(sum(Qty), 0) from StoresInventory where StoresInventory.MaterialGUID = Materials.GUID and StoresInventory.StoreGUID = '" + store + "')"
                        + " + (select Coalesce(sum(Qty), 0) from StoresPos where StoresPos.MaterialGUID = Materials.GUID and StoresPos.StoreGUID = '" + store + "') > 0) ";
            }
        }
        if (where.equals(""))
            return "";
        boolean hasWhere = !extraWhere.equals("") || (etSearch != null && !etSearch.getText().toString().trim().equals(""));
        // " and (a) and (b)" becomes " where (1 = 1) and (a) and (b)" when the query has no WHERE yet.
        return hasWhere ? where : " where (1 = 1) " + where;
    }

    /**
     * The card a click on the field's caption opens (ReportMenu).
     */
    @Override
    public Class<?> getCardClass() {
        return CardMaterials.class;
    }
}

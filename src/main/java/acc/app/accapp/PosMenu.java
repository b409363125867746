package acc.app.accapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.FileHelper;

import app.pos.BitmapUpdateTask;
import app.pos.FullScreenActivity;
import app.pos.GroupsIconUpdater;
import app.pos.ItemsListLoader;
import app.pos.PaginatedListLoader;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The catalogue of groups and materials (POS menu "catalogue", PosMainMenu id 6), full screen. The
 * bill screen that opens it sets billActivity first; a tapped material goes on that bill
 * (addItemByGuid, which asks for the unit through this screen).
 */
public class PosMenu extends FullScreenActivity {
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * The bill the chosen materials go on.
     */
    public static PosBillActivity billActivity;

    public ImageView groupsImage;
    /**
     * The picture of the chosen group.
     */
    public ImageView imageView;
    public ListView groupsList;
    public ListView materialsList;
    public ItemsListLoader groupsAdapter;
    public PaginatedListLoader materialsAdapter;
    public String patternGuid = EMPTY_GUID;
    public int typeMenu = 0;
    public String groupGuid = EMPTY_GUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(this);
            groupsImage = new ImageView(this);
            imageView = new ImageView(this);
            header.addView(groupsImage);
            header.addView(imageView);
            root.addView(header);
            groupsList = new ListView(this);
            materialsList = new ListView(this);
            root.addView(groupsList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(materialsList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
            setContentView(root);
            if (getIntent().getExtras() != null) {
                String guid = getIntent().getExtras().getString("PatternsGUID");
                if (guid != null) {
                    patternGuid = guid;
                }
                typeMenu = getIntent().getExtras().getInt("TypeMenu", 0);
            }
            runOnUiThread(new GroupsIconUpdater(this));
            loadGroups();
            hideSystemUi();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7201", e);
        }
    }

    public final void loadGroups() {
        try {
            groupsAdapter = ItemsListLoader.posGroups(this);
            groupsList.setAdapter(groupsAdapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7202", e);
        }
    }

    /**
     * A group was tapped (its GUID is the row code): its materials with the bill's price, and its
     * picture.
     */
    @Override
    public void onCodeSelected(String code) {
        try {
            groupGuid = code;
            final PaginatedListLoader loader = PaginatedListLoader.groupMaterials(this, code,
                    billActivity != null ? billActivity.getPriceColumn() : "Price1");
            final Bitmap bitmap = FileHelper.loadImageOrAsset(code, true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    materialsAdapter = loader;
                    materialsList.setAdapter(loader);
                }
            });
            if (bitmap != null) {
                runOnUiThread(new BitmapUpdateTask(this, bitmap));
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7203", e);
        }
    }

    @Override
    public void onGuidSelected(String guid) {
        onCodeSelected(guid);
    }

    /**
     * A material button (its code): the material goes on the bill screen that opened the
     * catalogue.
     */
    @Override
    public void onTextEntered(String text, boolean isChild) {
        try {
            if (billActivity == null) {
                return;
            }
            String guid = findMaterialGuid(text);
            if (guid.equals(EMPTY_GUID)) {
                showMes(R.string.not_found);
                return;
            }
            billActivity.addItemByGuid(this, guid, 1.0, isChild);
            billActivity.shouldShowPrompt();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7204", e);
        }
    }
}

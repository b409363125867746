/*
 * Drives the account card and the accounts tree under Robolectric against a per-test database
 * named "accounts_card", and checks each result by querying the Accounts table through
 * CardTestSupport's count and value helpers. Each test builds its activities itself and clicks the
 * card's image buttons. It polls with waitFor until the expected rows or field values appear, and
 * uses settle where it checks that nothing happened. When one screen starts another, the test
 * captures the intent with startedIntent and builds the next activity from it, following card,
 * tree, reopened card and bill field one hop at a time. The read-only case sets the static
 * PosAppHelper.appType, which is process-wide state.
 */
package acc.app.accapp;

import static acc.app.accapp.CardTestSupport.CUSTOMERS_ACCOUNT;
import static acc.app.accapp.CardTestSupport.confirm;
import static acc.app.accapp.CardTestSupport.count;
import static acc.app.accapp.CardTestSupport.settle;
import static acc.app.accapp.CardTestSupport.startedIntent;
import static acc.app.accapp.CardTestSupport.toast;
import static acc.app.accapp.CardTestSupport.value;
import static acc.app.accapp.CardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import acc.app.acclib.AccountsEdit;
import acc.db.arbdatabase.BaseActivity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbSQL;

import com.Q_Link.smartpos.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account card and the chart of accounts: a new account under a parent is saved with
 * the parent's final account, the tree lists it under that parent and opens its card, the account
 * field of a bill opens the card too; a parent with sub-accounts cannot be deleted, a leaf is
 * deleted after OK; the empty name and the read-only app refuse the save.
 */
@RunWith(RobolectricTestRunner.class)
public class CardAccountsTest {
    /**
     * Opened fresh for each test by open and handed back in close; every database assertion reads
     * through it.
     */
    private ArbDbSQL db;

    @Before
    public void open() {
        db = CardTestSupport.openDatabase("accounts_card");
    }

    @After
    public void close() {
        CardTestSupport.close(db);
    }

    @Test
    public void newAccountHangsUnderItsParentInTheTree() throws Exception {
        final CardAccounts card = Robolectric.buildActivity(CardAccounts.class).setup().get();
        card.nameEdit.setText("Walk-in customers");
        card.parentEdit.setGUID(CUSTOMERS_ACCOUNT);
        // Saves with only a name and a parent; the asserts below expect the new row to copy the
        // parent's FinalGUID.
        card.addImage.performClick();
        // Exactly one matching row means the add has completed, so the GUID read next is that of
        // the new account.
        waitFor(() -> count(db, "Accounts", "Name = 'Walk-in customers'") == 1);
        final String guid = value(db, "Accounts", "GUID", "Name = 'Walk-in customers'");
        // ParentGUID is upper-cased before the compare, so the stored case of the GUID does not
        // matter.
        assertEquals(CUSTOMERS_ACCOUNT, value(db, "Accounts", "ParentGUID", "GUID = '" + guid + "'").toUpperCase());
        assertEquals(value(db, "Accounts", "FinalGUID", "GUID = '" + CUSTOMERS_ACCOUNT + "'"),
                value(db, "Accounts", "FinalGUID", "GUID = '" + guid + "'"));

        // the chart lists it right below its parent, one level deeper
        card.findViewById(R.id.buttonTree).performClick();
        // The click does not show the tree here; startedIntent returns the intent the card asked
        // to start, and the tree activity is then built from it.
        Intent treeIntent = startedIntent(card);
        assertEquals(AccountsTree.class.getName(), treeIntent.getComponent().getClassName());
        AccountsTree tree = Robolectric.buildActivity(AccountsTree.class, treeIntent).setup().get();
        // -1 means not found; the loop keeps the last index whose guid matches CUSTOMERS_ACCOUNT,
        // ignoring case.
        int parent = -1;
        for (int i = 0; i < tree.accounts.length; i++)
            if (tree.accounts[i].guid.equalsIgnoreCase(CUSTOMERS_ACCOUNT))
                parent = i;
        assertTrue(parent >= 0);
        // accounts and nodes are parallel arrays in display order, so a child sits directly after
        // its parent: parent at index 3 puts the new account at 4, with a node count one higher,
        // for example 2 then 3.
        assertEquals(guid, tree.accounts[parent + 1].guid);
        assertEquals("Walk-in customers", tree.nodes[parent + 1].name);
        assertEquals(tree.nodes[parent].count + 1, tree.nodes[parent + 1].count);
        assertTrue(tree.nodes[parent].flag);
        assertEquals(tree.nodes.length, tree.adapter.getCount());

        // tapping the selected account again opens its card
        tree.adapter.nodeClickListener.onNodeSelect(tree.nodes[parent + 1]);
        // onNodeSelect on the already selected node starts the card, and its GUID extra names the
        // account.
        Intent cardIntent = startedIntent(tree);
        assertEquals(guid, cardIntent.getStringExtra("GUID"));
        final CardAccounts opened = Robolectric.buildActivity(CardAccounts.class, cardIntent).setup().get();
        // The opened card fills its fields after setup, so the name is polled instead of asserted
        // at once.
        waitFor(() -> opened.nameEdit.getStr().equals("Walk-in customers"));
        assertEquals(CUSTOMERS_ACCOUNT, opened.parentEdit.getGUID().toUpperCase());

        // the account field of a bill opens the card on the account it shows
        BaseActivity bill = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The field is created with a null second argument and then bound to the bill activity by
        // setup before use.
        AccountsEdit field = new AccountsEdit(bill, null);
        field.setup(bill);
        field.setGUID(guid);
        // openRecord gets the field's own GUID, name and card class, so the started intent must
        // carry the GUID just set.
        field.openRecord(field.getGUID(), field.getName(), field.getCardClass());
        assertEquals(guid, startedIntent(bill).getStringExtra("GUID"));
    }

    @Test
    public void parentWithSubAccountsStaysAndLeafIsDeletedAfterOk() throws Exception {
        final CardAccounts card = Robolectric.buildActivity(CardAccounts.class).setup().get();
        card.nameEdit.setText("Leaf");
        card.parentEdit.setGUID(CUSTOMERS_ACCOUNT);
        card.addImage.performClick();
        waitFor(() -> count(db, "Accounts", "Name = 'Leaf'") == 1);
        final String leaf = value(db, "Accounts", "GUID", "Name = 'Leaf'");

        final CardAccounts parentCard = Robolectric.buildActivity(CardAccounts.class, new Intent().putExtra("GUID", CUSTOMERS_ACCOUNT)).setup().get();
        waitFor(() -> parentCard.nameEdit.getStr().equals("Customers"));
        // Clearing the shadow's record makes the null check below mean that this delete showed no
        // dialog.
        ShadowAlertDialog.reset();
        parentCard.deleteImage.performClick();
        // A refused delete shows a toast instead of the confirm dialog; settle lets it appear.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppHelper.getLang(R.string.meg_card_can_not_delete_used), toast());
        assertEquals(1, count(db, "Accounts", "GUID = '" + CUSTOMERS_ACCOUNT + "'"));

        final CardAccounts leafCard = Robolectric.buildActivity(CardAccounts.class, new Intent().putExtra("GUID", leaf)).setup().get();
        waitFor(() -> leafCard.nameEdit.getStr().equals("Leaf"));
        leafCard.deleteImage.performClick();
        // confirm presses OK on the dialog opened by the leaf's delete, and the row's removal is
        // then polled.
        confirm();
        waitFor(() -> count(db, "Accounts", "GUID = '" + leaf + "'") == 0);
    }

    @Test
    public void emptyNameAndReadOnlyAppAreRefused() throws Exception {
        CardAccounts card = Robolectric.buildActivity(CardAccounts.class).setup().get();
        // An empty condition counts every Accounts row, giving the total to compare after the
        // refused save.
        int before = count(db, "Accounts", "");
        card.addImage.performClick();
        settle();
        assertEquals(AppHelper.getLang(R.string.meg_check_name), toast());
        assertEquals(before, count(db, "Accounts", ""));

        // the read-only app (type 10) adds nothing
        PosAppHelper.appType = 10;
        CardAccounts readOnly = Robolectric.buildActivity(CardAccounts.class).setup().get();
        readOnly.nameEdit.setText("Not saved");
        readOnly.addImage.performClick();
        settle();
        assertEquals(0, count(db, "Accounts", "Name = 'Not saved'"));
    }

    @Test
    public void treeRowsAreOneLineHighAndIndentedByLevel() throws Exception {
        CardAccounts card = Robolectric.buildActivity(CardAccounts.class).setup().get();
        card.nameEdit.setText("Walk-in customers");
        card.parentEdit.setGUID(CUSTOMERS_ACCOUNT);
        card.addImage.performClick();
        waitFor(() -> count(db, "Accounts", "Name = 'Walk-in customers'") == 1);
        card.findViewById(R.id.buttonTree).performClick();
        AccountsTree tree = Robolectric.buildActivity(AccountsTree.class, startedIntent(card)).setup().get();
        CardTestSupport.pressRow(tree.adapter.listView, 0);
        // the parent's row and its sub-account's row below it
        int i = 0;
        while (!tree.nodes[i + 1].name.equals("Walk-in customers"))
            i++;
        View root = tree.adapter.listView.getChildAt(i);
        TextView name = root.findViewById(R.id.textName), subName = tree.adapter.listView.getChildAt(i + 1).findViewById(R.id.textName);
        // one line high: the row is its name's line; the sub-account's name one level (24 px) further in
        assertEquals(1, name.getLineCount());
        assertEquals(name.getHeight(), root.getHeight());
        // The offset is measured between the two name TextViews, so padding elsewhere in the rows
        // does not enter it.
        assertEquals(24, subName.getLeft() - name.getLeft());
    }
}

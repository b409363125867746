/*
 * Builds a pop-up menu whose rows and click actions depend on mode. Mode 0 works on a Bonds screen
 * and offers copy-form (row 4) and close (row 2); any other mode works on a DatabaseActivity and
 * offers refresh (row 0) and exit (row 1). runOnBonds and runOnDatabase store the screen in target
 * before calling execute, and clickMenu and setSizeTextView then read that stored target.
 */
package app.pos;

import acc.app.accapp.Bonds;
import acc.db.arbdatabase.DatabaseActivity;

import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

public final class ActionMenu extends ArbMenu {
   /**
    * Set once at construction; 0 selects the Bonds menu and every other value selects the database
    * menu.
    */
   public final int mode;
   public DatabaseActivity target;

   /*
    * ========================================
    * CONSTRUCTOR
    * ========================================
    */

   public ActionMenu(int mode) {
      super();
      this.mode = mode;
   }

   public final void runOnBonds(Bonds bonds, View view) {
      this.target = bonds;
      this.execute(bonds, view);
   }

   public final void runOnDatabase(DatabaseActivity activity, View view) {
      this.target = activity;
      this.execute(activity, view);
   }

   @Override
   public void clickMenu(int id) {
      switch(this.mode) {
         case 0:
            try {
               // These ids match the rows added in startMenu; any failure, including a cast of a
               // non-Bonds target, is logged under Acc1091.
               if (id == 2) {
                  ((Bonds)this.target).finish();
               } else if (id == 4) {
                  ((Bonds)this.target).copyForm();
               }
            } catch (Exception e) {
               arb.mhm.arbstandard.ArbGlobal.addError("Acc1091", e);
            }

            return;
         default:
            if (id == 0) {
               DatabaseActivity database = this.target;

               try {
                  database.setLoading(true);

                  // Reload until the current number no longer changes.
                  int previousNumber;
                  // loadRecord may move currentNumber, so the reload repeats until a pass leaves
                  // it unchanged; for example 5 becoming 7 triggers a second pass, and 7 staying 7
                  // stops it.
                  do {
                     previousNumber = database.currentNumber;
                     ArbGlobal.addMes("currentNumber00:" + Integer.toString(database.currentNumber));
                     database.loadData(false, false);
                     database.loadRecord(false);
                     ArbGlobal.addMes("currentNumber01:" + Integer.toString(database.currentNumber));
                  } while(previousNumber != database.currentNumber);
               } catch (Exception e) {
                  ArbGlobal.addError("DB162", e);
               } finally {
                  // In finally so the loading state is cleared even when a reload throws.
                  database.setLoading(false);
               }
            } else if (id == 1) {
               this.target.finish();
            }
      }

   }

   @Override
   public void setSizeTextView(TextView view) {
      switch(this.mode) {
         case 0:
            AppHelper.applyTextSize((Bonds)this.target, view);
            break;
         default:
            AppHelper.applyTextSize(this.target, view);
      }

   }

   @Override
   public void startMenu() {
      switch(this.mode) {
         case 0:
            // The row ids added here are the ones clickMenu tests for this mode.
            this.menu = AppHelper.createMenu("menu");
            this.addRow(4, AppHelper.getString(R.string.copy_form));
            this.addRow(2, AppHelper.getString(R.string.close));
            break;
         default:
            this.menu = AppHelper.createMenu("menu");
            this.addRow(0, AppHelper.getString(R.string.acc_refresh));
            this.addRow(1, AppHelper.getString(R.string.acc_exit));
      }

   }
}

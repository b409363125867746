/*
 * Popup menu whose rows and actions depend on kind: kind 0 serves an EntryBonds screen with copy,
 * post and close, and any other kind serves a RecordEditActivity with low, medium and high
 * security choices that set its security icon. The show methods store the activity before calling
 * execute, and clickMenu and setSizeTextView act on that stored field. The option numbers added in
 * startMenu are the ones clickMenu tests, so the two must change together.
 */
package app.pos;

import acc.app.accapp.EntryBonds;

import android.view.View;
import android.widget.TextView;

import acc.db.arbdatabase.RecordEditActivity;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

public final class EntryMenu extends ArbMenu
{   
    /**
     * Set by showForBonds or showForItem; for kind 0 it must be an EntryBonds, because clickMenu
     * and setSizeTextView cast it.
     */
    public RecordEditActivity activity;
    public final int kind;
    public boolean hidePost = false;
    
    public EntryMenu(int kind_param)
    {
        this.kind = kind_param;
        if (kind != 1)
        {
            hidePost = false;
        }
    }
    
    public void showForBonds(EntryBonds activity, View menuView)
    {
        this.activity = activity;
        super.execute(activity, menuView);
    }
    
    public void showForItem(RecordEditActivity activity, View menuView)
    {
        this.activity = activity;
        super.execute(activity, menuView);
    }


    @Override
    public void clickMenu(final int option)
    {
        // Kind 0 handles the bond screen's options; every other kind falls to the security
        // choices.
        switch (this.kind)
        {
            case 0:
                //---------------- EntryBonds----------------
                try
                {
                    // Option numbers match startMenu's rows: 4 copy, 1 post, 2 close.
                    if (option == 2)
                    {
                        ((EntryBonds) activity).finish();
                    } else if (option == 1)
                    {
                        ((EntryBonds) activity).postBond(null);                        
                    } else if (option == 4)
                    {   
                        ((EntryBonds) activity).copyForm();
                    }
                }catch(Exception e){
                    ArbGlobal.addError("Acc1092", e);
                }
            break;

            default:
                //---------------- RecordEditActivity----------------
                try
                {
                    // Options 1, 2 and 3 map to icons 0, 1 and 2, so choosing medium (2) sets icon
                    // 1.
                    if (option == 1)
                    {
                        activity.setSecurityIcon(0);
                    } else if (option == 2)
                    {
                        activity.setSecurityIcon(1);
                    } else if (option == 3)
                    {
                        activity.setSecurityIcon(2);
                    }
                }catch(Exception e){
                    ArbGlobal.addError("DB323", e);
                }
            break;
        }
    }
    
    @Override
    public void startMenu()
    {
        switch (this.kind)
        {
            case 0:
                this.menu = AppHelper.getLangText("menu");

                // Rows appear in insertion order: copy, then post if shown, then close.
                this.addRow(4, AppHelper.getLangString(R.string.copy_form));
                // With hidePost true the post row is never offered, although clickMenu would still
                // handle option 1.
                if (! this.hidePost)
                {
                    this.addRow(1, AppHelper.getLangString(R.string.post));
                }
                this.addRow(2, AppHelper.getLangString(R.string.close));
            break;
            
            default:
                this.menu = AppHelper.getLangText("menu");
                
                //----------------- Low Security ---------------------------------------------------
			
                this.addRow(1, AppHelper.getLangString(R.string.low));
			
                //----------------- Medium Security ---------------------------------------------------
			
                this.addRow(2, AppHelper.getLangString(R.string.medium));
			
                //----------------- High Security ---------------------------------------------------
			
                this.addRow(3, AppHelper.getLangString(R.string.high));
                
            break;
        }
    }
    
    @Override
    public int getIcon(int groupId)
    {
        // Only kind 1 replaces the icon, with the same drawable for every group; all other kinds
        // keep the base menu's icon.
        switch (this.kind)
        {
            case 1:
                return  R.drawable.confidentiality_high;

            default:
                return super.getIcon(groupId);
        }
    }
    
    @Override
    public void setSizeTextView(TextView textview_param)
    {
        switch (this.kind)
        {
            // The cast throws ClassCastException if a kind-0 menu was shown through showForItem
            // with an activity that is not an EntryBonds.
            case 0:
                AppHelper.applyTextSize((EntryBonds) activity, textview_param);
            break;

            default:
                AppHelper.applyTextSize(activity, textview_param);
            break;
        }
    }   
        
}

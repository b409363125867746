/*
 * Builds, checks and outputs the data behind a printed sales invoice. The column helpers return
 * SQL select-list fragments for a caller to join into a query, and their name columns swap with
 * latinNames. fillBillColumns takes the resulting cursor, adds computed columns and fills them row
 * by row. checkBill tests that the item rows add up to the bill totals. taxEntries is shared
 * state: fillBillColumns groups VAT into it, then copies the first three groups into every row.
 * printDocument reads context, jobName and isDraft from the instance, so these must be set before
 * it runs.
 */
package app.pos;

import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;
import app.core.AccountTree;
import app.core.AppHelper;
import app.core.AppPaths;
import app.core.ItemInfo;
import app.core.LocationRecord;
import app.core.PdfReportWriter;
import app.core.SettingsStore;
import app.currency.Canvas2;
import app.currency.ContinuousLayout;
import app.currency.Localizer;
import app.currency.PageSize;
import app.currency.PagedTableLayout;
import app.currency.PrintAdapter;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Holds per-run settings in public fields that callers set directly; no constructor argument
 * covers them.
 */
public class InvoiceReport {
	
    /**
     * Activity used by printDocument to reach the system print service and to build PDF output.
     */
    public BaseActivity context;
    /**
     * Used as the print job name in General mode and as the PDF name passed to PdfReportWriter.
     */
    public String jobName;
    /**
     * Passed only to PdfReportWriter in PDF mode.
     */
    public boolean isDraft;
    /**
     * Chooses which column feeds the "Name" aliases. When false, getForeignName gives "Name" and
     * getLocalName gives "LatinName". When true, the two are swapped, and so are translateLocal
     * and translateForeign.
     */
    public boolean latinNames = false;
    /** Set when a run is cancelled; a renderer clears it before it starts. */
    public boolean stopped = false;
            
    /**
     * Taken once, at construction, from SettingsStore.isMssqlFlagV(); it is not refreshed later.
     */
    public boolean ready = false;
    public InvoiceReport(){        
        ready = SettingsStore.isMssqlFlagV();    
    }
    
    /**
     * Up to ten VAT groups built by fillBillColumns. It is created only when null and is never
     * cleared here, so groups from an earlier call on the same instance stay in it.
     */
    public LocationRecord[] taxEntries = null;
    
    /**
     * Returns null here; renderDefault relies on it.
     */
    public Bitmap[] render(Canvas2 canvasType){ return null;  }    
          
    /**
     * Checks one bill whose rows are its items, with bill-level fields repeated on each row. It
     * returns false after showing an error message if either the quantity total or the net total
     * fails AppHelper.isEqual on its difference. The cursor is rewound to the first row only on
     * success; on failure it is left past the last row. An empty cursor skips the loop, leaves
     * every total at zero, and passes.
     */
    public final boolean checkBill(ArbDbCursor cursor) {
	cursor.moveToFirst();
	double taxValueItemsTotal = 0;
	double qtyItemsTotal = 0;
	double totalNetItemsTotal = 0;
	double QtyItemsBill = 0;
	double totalNetBill = 0;
	double totalNetMain = 0;
	boolean isFirst = true;
	while (!cursor.isAfterLast()) {
		double taxValueItems = cursor.getDouble("VATValueItemsHold");
		double extraValueItems = cursor.getDouble("ExtraValueItems");
		double totalDiscItems = cursor.getDouble("DiscValueItems");
		// Read on every row, so the value from the last row is what gets compared.
		QtyItemsBill = cursor.getDouble("QtyItemsBill");
		double QtyItems = cursor.getDouble("QtyItems");
		double QtyItemsMain = cursor.getDouble("QtyItems");
		double QtyItemsBonus = cursor.getDouble("BonusQtyItems");
		qtyItemsTotal += QtyItemsMain + QtyItemsBonus;
		// A unit price is derived and then multiplied back, so for a nonzero quantity the product
		// is just TotalItems. For example, TotalItems 100 and qty 4 give price 25, and 25 × 4 =
		// 100. With extra 5 and discount 10 the row net is 95. A zero quantity gives a row base of
		// 0.
		double PriceItems = QtyItems == 0 ? 0
				: (cursor.getDouble("TotalItems") / QtyItems);
		double TotalItems1 = ((PriceItems * QtyItems) + extraValueItems - totalDiscItems);
		totalNetItemsTotal += TotalItems1;
		taxValueItemsTotal += taxValueItems;
		// Bill-level values are taken from the first row only. totalNetMain is extra plus bill
		// tax, minus discount, cash payment and bank payment.
		if (isFirst) {
			totalNetBill = cursor.getDouble("TotalNet");
			totalNetMain = cursor.getDouble("ExtraValue")
					+ cursor.getDouble("TaxValueBill")
					- cursor.getDouble("DiscValue")
					- cursor.getDouble("PayCash") - cursor.getDouble("PayBank");
			isFirst = false;
		}
		cursor.moveToNext();
	}
	// the items VAT only counts when it has the same sign as the items total
	if ((taxValueItemsTotal > 0 && totalNetItemsTotal > 0) || (taxValueItemsTotal < 0 && totalNetItemsTotal < 0)) {
		totalNetItemsTotal += taxValueItemsTotal;
	}
	// تفقد القياسات
	if (QtyItemsBill != 0
			&& !AppHelper.isEqual(qtyItemsTotal - QtyItemsBill)) {
		ArbGlobal.addMes("--------checkBill : qtyItemsTotal: " + qtyItemsTotal + "-qtyItemsBill: " + QtyItemsBill);
		AppHelper.showMessage(R.string.mes_there_error_invoice_sum);
		return false;
	}
	// The bill's TotalNet must match the bill-level adjustments plus the items total.
	double totalHoldAll = totalNetMain + totalNetItemsTotal;
	if (!AppHelper.isEqual(totalNetBill - totalHoldAll)) {
		ArbGlobal.addMes("--------checkBill : totalNetAll: " + totalNetBill
				+ "-totalHoldAll: " + totalHoldAll);
		AppHelper.showMessage(R.string.mes_there_error_invoice_sum);
		return false;
	}

	cursor.moveToFirst();
	return true;
}
                     
  /**
   * Returns a new ItemInfo(1) whatever refGuid is. fillBillColumns reads number, latinName, date,
   * name and description from it.
   */
  public  ItemInfo loadReference(String refGuid) throws SQLException{ 
	return new ItemInfo(1);
}
    
	/**
	 * Returns {current balance, balance without this entry}, both divided by CurrValue. The result
	 * stays {0, 0} when balance printing is off or the account GUID is all zeros. Any exception is
	 * logged, and whatever was filled before it is returned.
	 */
	public final double[] getCustomerBalance(String accGUID, String EntryGUID, double CurrValue) {
	    double[] retVal = {0, 0};
	    try {
	    	if (!SettingsActivity.isPrintBalanceCust)
	    		return retVal;
	    	// Calling equals on accGUID means a null account GUID throws here, and the catch below
	    	// turns that into {0, 0}.
	    	if (accGUID.equals("00000000-0000-0000-0000-000000000000"))
	    		return retVal;
	        // The customer is looked up by its account so AccountTree.getBalance can receive both
	        // GUIDs. The offline flag passed on applies only when AppHelper.isMssql is also true.
	        String custGUID = AppHelper.getMainDb().getValueGuid("Customers", "GUID", "AccountGUID = '" + accGUID + "'");
	        retVal[0] = AccountTree.getBalance(accGUID, custGUID
	                , AppHelper.isMssql && SettingsActivity.isPrintBalanceOffline) / CurrValue;
	        retVal[1] = retVal[0];
	        // Sums debit minus credit for this account within the single entry EntryGUID. The
	        // result is the amount this bill added to the balance. Subtracting it gives the
	        // balance as it stood before the bill; it defaults to 0 when there are no matching
	        // rows.
	        String sqlBalanceBill = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as PreviousBalance from EntryBonds " +
	                " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
	                " where EntryBondsItems.AccountGUID = '" + accGUID + "' and EntryBonds.GUID = '" + EntryGUID + "'";
	        double prevousBalance = AppHelper.getMemoryDb().getDoubleSQL(sqlBalanceBill, "PreviousBalance", 0) / CurrValue;
	        retVal[1] -= prevousBalance;
	    } catch (Exception ex) {
	        ArbGlobal.addError("Acc048", ex);
	    }
	    return retVal;
	}
	    
	/**
	 * Renders with Canvas2.None through render, so it returns whatever render returns.
	 */
	public final Bitmap[] renderDefault() {
            return render(Canvas2.None);
	}
	
	/**
	 * Every column helper below ends its fragment with ", ", so fragments can be chained. The
	 * caller must end the select list itself. A null account join falls back to the all-zero GUID
	 * and empty strings.
	 */
	public final String accountColumns() {
		String columns = " coalesce(Accounts.GUID, '00000000-0000-0000-0000-000000000000') as AccountGUID, "
				+ " coalesce(Accounts.Code, '') as AccountCode, "
				+ " coalesce(Accounts."
				+ getForeignName()
				+ ", '') as AccountName, "
				+ " coalesce(Accounts."
				+ getLocalName()
				+ ", '') as AccountLatinName, "
				+ " coalesce(Accounts.TaxNumber, '') as AccountTaxNumber, ";
		return columns;
	}

    public final String currencyColumns(){
        String columns = " coalesce(Currency.Code, '') as CurrencyCode, "
			+ " coalesce(Currency." + getForeignName() + ", '') as CurrencyName, "
			+ " coalesce(Currency." + getLocalName()
			+ ", '') as CurrencyLatinName, ";      
        return columns;
    }
    
     /**
      * Unlike the account and currency fragments, most customer fields here are not wrapped in
      * coalesce and can come back null. Only the GUID and the two region names from the Addy1 and
      * Addy2 joins have fallbacks.
      */
     public final String customerColumns(){             
    	        
		String columns = " coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as CustomerGUID, "
				+ " Customers." + getForeignName() + " as CustomerName, "
				+ " Customers." + getLocalName() + " as CustomerLatinName, "
				+ " Customers.TaxNumber as CustomerTaxNumber, "
				+ " Customers.CommercialRegistry as CustomerCommercialRegistry, "
				+ " Customers.Phone as CustomerPhone, "
				+ " Customers.Mobile as CustomerMobile, "
				+ " Customers.Barcode as CustomerBarcode, "
				+ " Customers.Email as CustomerEmail, "
				+ " Customers.Notes as CustomerNotes, "
				+ " Customers.CustomizeField1 as CustomerCustomizeField1, "
				+ " Customers.CustomizeField2 as CustomerCustomizeField2, "
				+ " Customers.CustomizeField3 as CustomerCustomizeField3, "
				+ " coalesce(Addy1.Name, '') as CustomerRegion, "
				+ " coalesce(Addy2.Name, '') as CustomerRegion2, ";	              
        return columns;
    }
         
    public final String editorColumns(){
        String columns = " Editor." + getForeignName() + " as EditorName, "
			+ " Editor." + getLocalName() + " as EditorLatinName, ";
        return columns;
    }
    
    public final String groupColumns(){ 
         
		String columns = " Groups.Code as GroupCode, " + " Groups."
				+ getForeignName() + " as GroupName, " + " Groups."
				+ getLocalName() + " as GroupLatinName, ";    
        return columns;
    }    
    
    public final String hostColumns(){              
		String columns = " coalesce(Hosts."
				+ getForeignName()
				+ ", '') as HostName, "
				+ " coalesce(Hosts."
				+ getLocalName()
				+ ", '') as HostLatinName, "
				+ " coalesce(Hosts.Phone, '') as HostPhone, ";        
        return columns;
    }
    
    /**
     * Returns the column that the "...LatinName" aliases read. It is always the opposite of
     * getForeignName.
     */
    public final String getLocalName(){
        return latinNames ? "Name" :  "LatinName";
    }    
    
    public final String materialColumns(){ 
		String columns = " Materials.GUID as MaterialGUID, "
				+ " Materials.Code as MaterialCode, " + " Materials."
				+ getForeignName() + " as MaterialName, " + " Materials."
				+ getLocalName() + " as MaterialLatinName, "
				+ " Materials.Weigh as MaterialWeigh, "
				+ " Materials.Size as MaterialSize, "
				+ " Materials.Form as MaterialForm, "
				+ " Materials.Unity as BasisUnity, "
				+ " Materials.Notes as MaterialNotes, ";      
        return columns;
    }
      
    public final String getForeignName(){
        return latinNames ? "LatinName" :  "Name";
    }  
    
     public final String partColumns(){        
              
		String columns = " Parts.GUID as PartGUID, " + " Parts."
				+ getForeignName() + " as PartName, " + " Parts."
				+ getLocalName() + " as PartLatinName, ";   
        return columns;
    }
     
	/**
	 * Maps the numeric PayType of the given table to translated labels 1 to 5. Any other value,
	 * including 0 or SQL NULL, falls to the else branch and shows the cash label. The labels are
	 * placed inside single-quoted SQL literals.
	 */
	public final String payTypeColumn(String tableName) {
		return " case " + tableName + ".PayType "
				+ "   When 1 then '" + translateForeign(R.string.futures) + "'"
				+ "   When 2 then '" + translateForeign(R.string.bank) + "'"
				+ "   When 3 then '" + translateForeign(R.string.credit_card) + "'"
				+ "   When 4 then '" + translateForeign(R.string.gift_card) + "'"
				+ "   When 5 then '" + translateForeign(R.string.paypal) + "'"
				+ "   else '" + translateForeign(R.string.cash) + "' end as PayType, ";
	}
     
    public final String tableColumns(){
		return "coalesce(Tables." + getForeignName() + ", '') as TableName, " +
				"coalesce(Tables." + getLocalName() + ", '') as TableLatinName, ";
    }
                      
    /**
     * Only the foreign-name column is selected for taxes, so there is no TaxLatinName alias. A
     * missing tax gives rate 0 and the all-zero GUID.
     */
    public final String taxColumns(){
		String columns = " Coalesce(Taxes." + getForeignName()
				+ ", '') as TaxName, " + " Coalesce(Taxes.Price, 0) as TaxRate, "
				+ " Coalesce(Taxes.GUID, '" + "00000000-0000-0000-0000-000000000000"
				+ "') as TaxGUID, ";        
        return columns;
    }
     
	/**
	 * The table name is fixed as Pos, so the query must alias or join a Pos table. TypeBill 0 or
	 * any unlisted value shows the internal label.
	 */
	public final String typeBillColumn() {
		return " case " + "Pos" + ".TypeBill "
				+ "   When 1 then '" + translateForeign(R.string.external)
				+ "'   When 2 then '" + translateForeign(R.string.hospitality)
				+ "'   When 3 then '" + translateForeign(R.string.delivery)
				+ "'   else '" + translateForeign(R.string.internal) + "' end as TypeBillName, ";
	}
    
    public final String userColumns(){                       
         		  
		String columns = " " + "Users" + "."
				+ getForeignName() + " as UserName, " + " "
				+ "Users" + "." + getLocalName() + " as UserLatinName, ";        
        return columns;
    }

    /**
     * Mirror of translateForeign: each branch calls the other Localizer method, so for any
     * latinNames setting the two return different lookups for the same id.
     */
    public final String translateLocal(int stringId) {
        String text = "";
        if (latinNames) {
        	text = Localizer.getLocalizedById(stringId);
        } else {
        	text = Localizer.getTranslatedById(stringId);
        }
        return text;
    }
    
    public final String translateForeign(int stringId) {
        String text = "";
        if (latinNames) {
        	text = Localizer.getTranslatedById(stringId);
        } else {
        	text = Localizer.getLocalizedById(stringId);
        }
        return text;
    }
            
	/**
	 * Adds report-only columns to an in-memory cursor and fills them in one pass. Per-row values
	 * go on every row. After the loop, bill totals are written to the first row only, and tax
	 * groups are written to every row. The cursor must already hold the item-level and bill-level
	 * fields read below. It is left on its first row.
	 */
	public final void fillBillColumns(ArbDbCursor curData) throws SQLException {
		curData.AddColumns(ArbSQLClass.TypeField.Integer, "NoItems");
		curData.AddColumns(ArbSQLClass.TypeField.String, "BillName");
		curData.AddColumns(ArbSQLClass.TypeField.String, "BillLatinName");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "QtyTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalSmart");
		curData.AddColumns(ArbSQLClass.TypeField.String,"FirstPaymentText");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "ExtraItemsTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "DiscItemsTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "DiscSmart");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "ExtraSmart");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxSmart");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxPriceMax");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxRateMax");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "AmountPaid");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "RemainingAmount");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "BalanceAccount");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "PreviousBalance");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "VATValueItems");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "VATRateItems");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "PriceItemsBeforeVAT");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "VATValueItemsTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsBeforeVAT");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsAfterVAT");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsBeforeVATTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalItemsAfterVATTotal");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "BasisQuantity");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "BasisPrice");				
		curData.AddColumns(ArbSQLClass.TypeField.String, "GroupNameMain");
		// up to 3 taxes
		curData.AddColumns(ArbSQLClass.TypeField.String, "TaxName1");
		curData.AddColumns(ArbSQLClass.TypeField.String, "TaxName2");
		curData.AddColumns(ArbSQLClass.TypeField.String, "TaxName3");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxRate1");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxRate2");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxRate3");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxVat1");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxVat2");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxVat3");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxNet1");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxNet2");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxNet3");		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxTotal1");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxTotal2");
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxTotal3");
		curData.AddColumns(ArbSQLClass.TypeField.String, "NumberFull");
		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "PriceFinalItems");
		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalDue");
		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TotalExcludingVAT");
		
		curData.AddColumns(ArbSQLClass.TypeField.Double, "TaxableAmountItems");
		
		curData.AddColumns(ArbSQLClass.TypeField.Integer, "OriginalInvoiceNumber");
		
		curData.AddColumns(ArbSQLClass.TypeField.String, "OriginalInvoiceName");
		
		curData.AddColumns(ArbSQLClass.TypeField.DateTime, "OriginalInvoiceDate");
		
		curData.AddColumns(ArbSQLClass.TypeField.DateTime, "OriginalInvoiceTime");
		
		curData.AddColumns(ArbSQLClass.TypeField.String, "OriginalInvoiceDescription");
		
		curData.AddColumns(ArbSQLClass.TypeField.String, "NumberDayText");
		
		curData.getGuid("ReferenceGUID");
		String firstPaymentDesc = translateForeign(R.string.first_payment1);		
		// Header values are read once, on the first row, and reused for every row after it.
		boolean firstRow = true;
		int numberBeforeBill = 0;
		int numberItem = 0;
		double discValue = 0;
		double extraValue = 0;
		double vatItemsTotal = 0;
		double taxValueBill = 0;
		double totalBill = 0;
		String guidCust  = "00000000-0000-0000-0000-000000000000";
		String latinNameBeforeBill = "";
		String numberDayText = "";
		String codeBill = "";
		double taxRateMax = 0;		
		double paidTotal = 0;
		double paidTotalE = 0;		
		int payTypeID = 0;
		String descriptionBill = "";
		double QtyTotal = 0;
		double totalAfterVatTotal = 0;
		String defaultGroup = "";
		String dateBeforeBill = "";
		String timeBeforeBill = "";
		double extraItemsTotal = 0;
		double discItemsTotal = 0;		
		double totalBeforeVATTotal = 0;
		curData.moveToFirst();
		while (!curData.isAfterLast()) {	
			if (firstRow == true){
				// Produces text such as "SI-42" from bill code and number; on MSSQL it is prefixed
				// further after the loop.
				codeBill = curData.getStr("BillCode") + "-" + curData.getStr("Number");
				guidCust  = curData.getGuid("CustomerGUID");
				
				discValue= curData.getDouble("DiscValue");
				extraValue = curData.getDouble("ExtraValue");
				totalBill  = curData.getDouble("TotalBill");
				taxValueBill = curData.getDouble("TaxValueBill");
				curData.getDouble("TotalNet");
				payTypeID = curData.getInt("PayTypeID");								
				// paidTotal adds every tender. RemainingAmount is that sum minus TotalFinal, so
				// overpaying 120 on a total of 100 gives 20.
				paidTotal = curData.getDouble("Paid") + curData.getDouble("Bank") + curData.getDouble("CreditCard") + curData.getDouble("GiftCard") + curData.getDouble("PayPal");
				paidTotalE = paidTotal - curData.getDouble("TotalFinal"); 
				
				// The first-payment label changes only when exactly one of cash or bank is
				// positive. If both are zero or both positive, the generic first-payment text
				// stays.
				if (curData.getDouble("PayCash") > 0 && curData.getDouble("PayBank") == 0)
					firstPaymentDesc = translateForeign(R.string.cash_payment);
				else if (curData.getDouble("PayCash") == 0 && curData.getDouble("PayBank") > 0)
					firstPaymentDesc = translateForeign(R.string.bank_payment);
				    
				String billName = curData.getStr("BillNameHold");
				String billLatinName = curData.getStr("BillLatinNameHold");
				String billPrintName = curData.getStr("PrintInfo");
					                                                
				// Generic sales-screen names, in English or Arabic, or an empty name, are replaced
				// by the translated "bill" label. A non-blank PrintInfo then overrides both names
				// whatever they were.
				if (billName.equals("") || billName.equals("Touch sales") || billName.equals("Barcode sales") || 
						billName.equals("Quick sales") || billName.equals("مبيعات لمس") || 
						billName.equals("مبيعات الباركود") || billName.equals("مبيعات سريعة")) {                    
						billName = translateForeign(R.string.bill);
				}
				
				if (!billPrintName.trim().equals("")){
					billName = billPrintName;
					billLatinName = billPrintName;
				}	
					
				curData.SetValue("BillName",billName);
				curData.SetValue("BillLatinName", billLatinName);
				// TotalDue is set only on the first row. It is TotalNet for PayTypeID 1 and 0
				// otherwise.
				curData.SetValue("TotalDue",
						curData.getInt("PayTypeID") == 1 ? curData.getDouble("TotalNet") : 0);
				
				if (curData.isFieldFound("NumberDay")){
					numberDayText = AppContext.formatNumberDay(curData.getInt("NumberDay"));
				}									
						
				// Details of the referenced invoice are copied onto every row later. The date
				// comes from the reference's code field and the time from its name field.
				if (!curData.getGuid("ReferenceGUID").equals("00000000-0000-0000-0000-000000000000")){
					ItemInfo reference = loadReference(curData.getGuid("ReferenceGUID"));
					numberBeforeBill = reference.number;
					latinNameBeforeBill = reference.latinName;
					dateBeforeBill = reference.code;
					timeBeforeBill = reference.name;
					descriptionBill = reference.description;
				}						
			firstRow  = false;
			}
											
			// GroupNameMain is set only when the group differs from the previous row's. For rows
			// sorted by group, this marks the first row of each run; unsorted rows repeat a group
			// header each time it reappears.
			String group = curData.getStr("GroupName");
			if (!defaultGroup.equals(group)){				               
				curData.SetValue("GroupNameMain", group);  
				defaultGroup = group;
			}
			
			//item prices
			double basisQuantityResult = curData.getDouble("FactItems");
			if(basisQuantityResult<=0) {
				basisQuantityResult = 1;
			}
			double vatValueHold = curData.getDouble("VATValueItemsHold");
			double priceItemsBeforeVat = curData.getDouble("PriceItems");
			double totalItemsBeforeVAT;
			double totalItemsAfterVAT;
			// Both branches give the amount before VAT as TotalFinalItems minus the absolute VAT.
			// For example, 115 with VAT 15 or -15 gives 100 before and 115 after. For negative
			// VAT, the price before VAT also gets computeVat added, and the VAT is flipped
			// positive for display and totals.
			if(vatValueHold>=0) {
				totalItemsBeforeVAT = curData.getDouble("TotalFinalItems") - vatValueHold;
				totalItemsAfterVAT = curData.getDouble("TotalFinalItems");
			}
			else {
				priceItemsBeforeVat = priceItemsBeforeVat + AppHelper.computeVat(curData.getDouble("PriceItems"), curData.getDouble("VATRateItemsHold"));
				totalItemsBeforeVAT = curData.getDouble("TotalFinalItems") + vatValueHold;
				totalItemsAfterVAT = curData.getDouble("TotalFinalItems");
				vatValueHold  = vatValueHold  * -1;				
			}			
			extraItemsTotal = extraItemsTotal + curData.getDouble("ExtraValueItems");
			discItemsTotal = discItemsTotal+ curData.getDouble("DiscValueItems");			
			vatItemsTotal = vatItemsTotal + vatValueHold;
			totalBeforeVATTotal = totalBeforeVATTotal + totalItemsBeforeVAT;
			totalAfterVatTotal = totalAfterVatTotal + totalItemsAfterVAT;
			QtyTotal  =QtyTotal + curData.getDouble("QtyItems");
			if (taxRateMax < curData.getDouble("TaxRate") ) taxRateMax = curData.getDouble("TaxRate");
			
			// With factor 12, qty 2 and price 24, the basis quantity is 24 units at a basis price
			// of 2.
			double basisQuantity = curData.getDouble("QtyItems") * basisQuantityResult;
			double basisPrice = curData.getDouble("PriceItems") / basisQuantityResult;
			// This is the final per-unit price including bonus units. For example, 100 over 4 sold
			// plus 1 bonus is 20. It is 0 when both quantities are zero.
			double totalAmos = curData.getDouble("QtyItems") + curData.getDouble("BonusQtyItems") != 0 
						? curData.getDouble("TotalFinalItems") / (curData.getDouble("QtyItems") + curData.getDouble("BonusQtyItems")) : 0;
			double taxRateItem = curData.getDouble("VATRateItemsHold");
			if (taxRateItem < 0) taxRateItem=taxRateItem*-1;						
			double taxSmart1 = curData.getDouble("QtyItems");
			numberItem  = numberItem+1;			
			curData.SetValue("NoItems", numberItem);
			curData.SetValue("VATRateItems",taxRateItem );
			curData.SetValue("VATValueItems",vatValueHold );
			curData.SetValue("TotalItemsBeforeVAT",totalItemsBeforeVAT );			
			curData.SetValue("TotalItemsAfterVAT",totalItemsAfterVAT);
			curData.SetValue("PriceItemsBeforeVAT",priceItemsBeforeVat);
			curData.SetValue("BasisQuantity",basisQuantity);
			curData.SetValue("BasisPrice",basisPrice);
			curData.SetValue("PriceFinalItems",totalAmos);
			// The taxable amount is quantity times the price before VAT, without item extras or
			// discounts.
			curData.SetValue("TaxableAmountItems",taxSmart1*priceItemsBeforeVat);						
			curData.SetValue("OriginalInvoiceNumber", numberBeforeBill);
			curData.SetValue("OriginalInvoiceName", latinNameBeforeBill);
			curData.SetValue("OriginalInvoiceDate", dateBeforeBill);
			curData.SetValue("OriginalInvoiceTime", timeBeforeBill);
			curData.SetValue("OriginalInvoiceDescription", descriptionBill);
			double taxValueV = curData.getDouble("VATValueItemsHold");
			// Only rows with nonzero VAT join a tax group. The group's net uses qty × price +
			// extra − discount, not the totals computed above.
			if (taxValueV != 0) {
				if (taxEntries == null) {
					taxEntries = new LocationRecord[10];
					for (int i = 0; i < taxEntries.length; i++)
						taxEntries[i]= null;
				}
				double qty = curData.getDouble("QtyItems");
				double price = curData.getDouble("PriceItems");
				double extra = curData.getDouble("ExtraValueItems");
				double discount = curData.getDouble("DiscValueItems");
				String taxName  = curData.getStr("TaxName");
				String taxGuid = curData.getGuid("TaxGUID");
				double vatRate = curData.getDouble("VATRateItemsHold");		
				double totalBeforeTax = qty * price + extra - discount;  			
				boolean isNewGroup = true;
				// Rows are grouped by the pair of VAT rate and tax GUID. For each group, vat
				// sums the VAT and net sums qty times price plus extra minus discount.
				for (int i = 0; i < taxEntries.length; i++) {
					if (taxEntries[i] != null) {					
						// Rates are compared exactly as doubles, so 15 and 15.0000001 form
						// separate groups.
						if ((taxEntries[i].vatRate == vatRate) && taxEntries[i].guid.equals(taxGuid)) {
							isNewGroup = false;
							taxEntries[i].vat=taxEntries[i].vat+taxValueV;
							taxEntries[i].net=taxEntries[i].net+totalBeforeTax;
						}
					}
				}
				// If all ten slots are already used, a new group finds no empty slot and is
				// dropped without notice.
				if (isNewGroup) {
					for (int i = 0; i < taxEntries.length; i++) {
						if (taxEntries[i]== null) {
							taxEntries[i]= new LocationRecord();
							taxEntries[i].guid =  taxGuid;
							taxEntries[i].name = taxName;
							taxEntries[i].vatRate =  vatRate;
							taxEntries[i].vat = taxValueV;
							taxEntries[i].net = totalBeforeTax;
							break;
						}
					}
				}
			}
			curData.moveToNext();
		}
		
		// codeBill and Strings.concat are passed "F" for MSSQL databases; this happens before
		// NumberFull is written.
		if (AppHelper.isMssql ) codeBill  = Strings.concat("F", codeBill);
		// Rewound so every bill-level SetValue and read below lands on the first row.
		curData.moveToFirst();		
		extraValue = extraValue + extraItemsTotal;
		discValue = discValue + discItemsTotal;				
		// If the items carry VAT but the bill shows no tax, the item VAT is moved out of the bill
		// total. For example, TotalBill 115 with item VAT 15 becomes TotalSmart 100 and TaxSmart
		// 15.
		if (vatItemsTotal != 0  && taxValueBill ==0) {			
				if (vatItemsTotal < 0) vatItemsTotal = vatItemsTotal * -1;						
				totalBill=totalBill - vatItemsTotal;
				taxValueBill = vatItemsTotal;				
		}		
		if (vatItemsTotal < 0) vatItemsTotal = vatItemsTotal * -1;		
		double amountPrimasry = 0;
		double amountSecondary = 0;
		// Same approach as getCustomerBalance, but starting from the customer GUID. The all-zero
		// GUID and one other fixed customer GUID give zero balances. For PayTypeID 1, the second
		// value takes off TotalNet when the bill has no entry, and otherwise the entry's
		// debit-minus-credit for the account.
		if (SettingsActivity.isPrintBalanceCust) {
			double totalDueAmount1 = 0;
			if (payTypeID == 1) totalDueAmount1 = curData.getDouble("TotalNet");
			String entryGuid1 = curData.getGuid("EntryGUID");
			double CurrencyVal1 = curData.getDouble("CurrencyVal");
			double[] retVal = {0, 0};
			try {
			    if (SettingsActivity.isPrintBalanceCust
			    		&& !guidCust.equals("00000000-0000-0000-0000-000000000000")
			    		&& !guidCust.equals("E7F21F09-86BA-4784-BE31-7E13BB6A9492")) {
				    String accGUID = AppHelper.getMainDb().getValueGuid("Customers", "AccountGUID","GUID = '" + guidCust  + "'");
				    retVal[0] = AccountTree.getBalance(accGUID, guidCust 
				            , AppHelper.isMssql && SettingsActivity.isPrintBalanceOffline) / CurrencyVal1;
			    	retVal[1] = retVal[0];
				    if (payTypeID == 1) {  
			    	   	if (entryGuid1.equals("00000000-0000-0000-0000-000000000000"))
			    	   		retVal[1] -= totalDueAmount1;
			    	   	else {
			    	   		String sqlBalanceBill = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as PreviousBalance from EntryBonds " +
									    " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
									    " where EntryBondsItems.AccountGUID = '" + accGUID + "' and EntryBonds.GUID = '" + entryGuid1 + "'";
						    double prevousBalance = AppHelper.getMemoryDb().getDoubleSQL(sqlBalanceBill, "PreviousBalance", 0) / CurrencyVal1;
						    retVal[1] -= prevousBalance;
					   	}				
				    }
			    }
		    } catch (Exception ex) {
		        ArbGlobal.addError("Acc048", ex);
		    }		
			amountPrimasry =retVal[0];
			amountSecondary =retVal[1];
		}			
		// For example, 100 before VAT, 10 item discount and 5 item extra give TotalExcludingVAT
		// 105: the item adjustments are reversed out.
		double priceTotalBill = totalBeforeVATTotal +discItemsTotal -extraItemsTotal;	
		//update values
		curData.SetValue("QtyTotal", QtyTotal);
		curData.SetValue("TotalSmart", totalBill);
		curData.SetValue("FirstPaymentText", firstPaymentDesc);
		curData.SetValue("DiscItemsTotal", discItemsTotal);
		curData.SetValue("ExtraItemsTotal", extraItemsTotal);
		curData.SetValue("DiscSmart", discValue);
		curData.SetValue("ExtraSmart", extraValue);
		curData.SetValue("TaxSmart", taxValueBill);
		curData.SetValue("TaxPriceMax", taxRateMax);
		curData.SetValue("TaxRateMax", taxRateMax);
		curData.SetValue("AmountPaid", paidTotal);
		curData.SetValue("RemainingAmount",  paidTotalE);
		curData.SetValue("BalanceAccount", amountPrimasry);					
		curData.SetValue("PreviousBalance",amountSecondary);
		curData.SetValue("VATValueItemsTotal",vatItemsTotal);
		curData.SetValue("TotalItemsBeforeVATTotal", totalBeforeVATTotal);
		curData.SetValue("TotalItemsAfterVATTotal",totalAfterVatTotal);
		curData.SetValue("NumberFull", codeBill);
		curData.SetValue("TotalExcludingVAT",priceTotalBill );	
		curData.SetValue("NumberDayText",  numberDayText);
		
		// Only slots 0 to 2 are written, to the TaxName1 to TaxTotal3 columns, and the same values
		// go on every row. For positive VAT, TaxNet stays as the net and TaxTotal adds the VAT:
		// net 100 and VAT 15 give 100 and 115. For negative VAT the VAT is made positive, TaxNet
		// becomes the net minus it, and TaxTotal stays as the net.
		if (taxEntries != null) {
			for (int i = 0; i < taxEntries.length; i++) {
				if (taxEntries[i] != null) {
					curData.moveToFirst();
					while (!curData.isAfterLast()) {						
						double taxv= taxEntries[i].vatRate;
						if (taxv < 0) taxv=taxv*-1;  
						String taxNamev=taxEntries[i].name;
						double taxVATV=taxEntries[i].vat;
						double taxTotalV=taxEntries[i].net;
						double taxItemsTotalV=taxEntries[i].net;						
						if (taxVATV < 0) {
							taxVATV=taxVATV*-1;
							taxTotalV=taxTotalV-taxVATV;
						} else {
							taxItemsTotalV=taxItemsTotalV+taxVATV;
						}						
						if (i == 0) {
							curData.SetValue("TaxName1", taxNamev);
							curData.SetValue("TaxRate1", taxv);
							curData.SetValue("TaxVat1", taxVATV);
							curData.SetValue("TaxNet1", taxTotalV);
							curData.SetValue("TaxTotal1", taxItemsTotalV);
						} else {
							if (i == 1) {
								curData.SetValue("TaxName2", taxNamev);   
								curData.SetValue("TaxRate2", taxv);
								curData.SetValue("TaxVat2", taxVATV);
								curData.SetValue("TaxNet2", taxTotalV);
								curData.SetValue("TaxTotal2", taxItemsTotalV);
							} else {
								if (i == 2) {  
									curData.SetValue("TaxName3", taxNamev);   
									curData.SetValue("TaxRate3", taxv);
									curData.SetValue("TaxVat3", taxVATV);
									curData.SetValue("TaxNet3", taxTotalV);
									curData.SetValue("TaxTotal3", taxItemsTotalV);
								}
							}
						}
						curData.moveToNext();
					}
				}
			}		
		// Inside the null check, because the cursor is already on its first row when there are no
		// tax groups.
		curData.moveToFirst();
		}		
	}
    
    /**
     * Three outputs are chosen by mode. General copies the cursor and hands a paged layout to the
     * Android print service. PDF writes pages through PdfReportWriter. Any other mode returns
     * printerTable.renderPages(). Only that last path returns bitmaps; the other two return null,
     * and their exceptions are logged as DB477.
     */
    public final Bitmap[] printDocument(ReportPrinter printerTable, Canvas2 mode, ArbDbCursor cursor) throws SQLException{         
       if (mode == Canvas2.General) {       	   
           BaseActivity context = this.context; 
           String jobName = this.jobName;
           // The copy happens outside the try, so a SQLException while copying reaches the caller.
           // The copy adds every column with its original type but sets each value from getStr.
           ArbDbCursor curData = AppHelper.getMemoryDb().memoryQuery(cursor.getCountRow());
           cursor.moveToFirst();
           int nColumns = cursor.getColumnCountAll();
           for (int i = 0; i < nColumns; i++) {
        	   String fName = cursor.getColumnName(i);
        	   ArbSQLClass.TypeField fType = cursor.getFieldType(fName); 
        	   curData.AddColumns(fType, fName);
           }
           cursor.moveToFirst();	
           curData.moveToFirst();
           // Source and copy are advanced together, so row i of the copy receives row i of the
           // source.
           while (!cursor.isAfterLast()) {
        	   for (int i = 0; i < nColumns; i++) {
        		   String fName = cursor.getColumnName(i);
        		   curData.SetValue(fName , cursor.getStr(i));
               }
               curData.moveToNext();  
               cursor.moveToNext();	
           }  
           try {
           // The printer table must be set up before the layout is prepared, since the header,
           // footer, currency and locale settings are read from it.
           printerTable.rate = 1;
           printerTable.prepareFile(1);
           ArbGlobal.addMes("printGeneral: " + jobName);
           PagedTableLayout layout = new PagedTableLayout();
           layout.headerFields = printerTable.previewPages;
           layout.footerFields = printerTable.pages;
           layout.imageFieldName = printerTable.currency;
           layout.numberFieldName = "CurrencyCode";
           layout.arabicMode = printerTable.useStoredLocale;
           layout.layoutMode = 2;
           layout.prepare(printerTable.items, curData);
           PageSize ps1 = new PageSize();
           // The layout's row capacity is used as the width, set against the available height.
           // When the width is the larger of the two, the page is treated as landscape.
           ps1.width = layout.maxRows;
           ps1.height = layout.getAvailableHeight(false);
           PrintManager printer1 = (PrintManager)context.getSystemService("print");
           PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
           if (ps1.width > ps1.height) {
               //landscape
               mediaSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
           }
           ArbGlobal.addMes("A4: W" + ps1.width + " _H" + ps1.height);
           ArbGlobal.addMes("Page: W" + mediaSize.getWidthMils() + " _H" + mediaSize.getHeightMils());
           PrintAttributes printAttrs1 = new PrintAttributes.Builder()
           .setMediaSize(mediaSize)
           .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
           // The print service drives PrintAdapter asynchronously, so printing goes on after this
           // method returns.
           printer1.print(jobName, new PrintAdapter(printerTable, jobName, layout, context, ps1, curData), 
		           printAttrs1);
           } catch (Exception ex) {
       	       ArbGlobal.addError("DB477", ex);
           	}
       }  
       else {
           if (mode == Canvas2.PDF) {
               BaseActivity context = this.context; 
               String jobName = this.jobName;
               boolean isDraft = this.isDraft;
               try {
               // PDF mode lays out printerTable.cursor, not the cursor argument, so that cursor
               // must already hold the data.
               PdfReportWriter report = new PdfReportWriter(
            		   context, AppPaths.getAppDir(), jobName, isDraft);
               if (printerTable.isA4) {
	               PagedTableLayout layout = new PagedTableLayout();
	               layout.headerFields = printerTable.previewPages;
	               layout.footerFields = printerTable.pages;
	               layout.imageFieldName = printerTable.currency;
	               layout.numberFieldName = "CurrencyCode";
	               layout.arabicMode = printerTable.useStoredLocale;
	               layout.layoutMode = 2;
	               layout.prepare(printerTable.items, printerTable.cursor);
               	   // Each step adds one page, starting from layout.currentRow + 1. The loop stops
               	   // at pageCount or at 10000 pages, whichever comes first.
               	   while ((layout.currentRow < layout.pageCount) 
               			   && (layout.currentRow < 10000)) {
               		layout.currentRow = layout.currentRow + 1;   
   		            report.addLayoutPage(layout);
        		   }
        	   }
               else {
    		       // Non-A4 output is a single continuous page built straight from the items and
    		       // cursor.
    		       ContinuousLayout layout1 = new ContinuousLayout();
		           layout1.headerFields = printerTable.previewPages;
                   layout1.footerFields = printerTable.pages;
                   layout1.imageFieldName = printerTable.currency;
                   layout1.numberFieldName = "CurrencyCode";
                   layout1.arabicMode = printerTable.useStoredLocale;
                   layout1.layoutMode = 2;		
            	   report.addCursorPage(layout1, printerTable.items, printerTable.cursor);
               	}	            	   
               // Writes the finished PDF only after all pages are added; a failure before this
               // leaves no saved file.
               report.save();
               } catch (Exception ex) {
           	       ArbGlobal.addError("DB477", ex);
               	}
           }
           else {
               return printerTable.renderPages();
           }
       }
       return null;
    }         
}

/*
 * Drives a JavaPOS POS printer through a configuration file of logical device entries. The
 * constructor creates the printer, registers this object as its status, error, output-complete and
 * direct-IO listener, and opens or creates the configuration file. openPrinter must run before
 * printing: it rewrites the entry for the given logical name, saves the file, and then opens,
 * claims and enables the printer by that name. closePrinter undoes those steps. Device events come
 * back through the listener methods, which log them and set the connected, statusReceived and
 * ready flags on the host object.
 */
package app.printer;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;

import com.fenvilia.config.editor.BXLConfigLoader;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.MSR;
import jpos.POSPrinter;
import jpos.SmartCardRW;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public final class JposPrinter implements ErrorListener, OutputCompleteListener, StatusUpdateListener,
        DirectIOListener, DataListener {

    /**
     * Printer object whose connected, statusReceived and ready flags the event callbacks set; this
     * class never reads it.
     */
    public BixolonPrinter host;
    public BXLConfigLoader configLoader = null;
    public Context context;
    /**
     * Created once in the constructor and reused by each openPrinter and closePrinter call.
     */
    public POSPrinter posPrinter = null;
    public CashDrawer cashDrawer = null;

    // ##################################################################################
    public JposPrinter(Context context, BixolonPrinter bixolonPrinter) {
        this.context = context;
        this.host = bixolonPrinter;

        posPrinter = new POSPrinter(context);
        // Registering here means status and output-complete events from any later open reach the
        // callbacks that update host.
        posPrinter.addStatusUpdateListener(this);
        posPrinter.addErrorListener(this);
        posPrinter.addOutputCompleteListener(this);
        posPrinter.addDirectIOListener(this);
        new MSR().addDataListener(this);
        new SmartCardRW();
        cashDrawer = new CashDrawer();
        configLoader = new BXLConfigLoader(this.context);
        // openFile can fail when no configuration file exists yet or it cannot be read; any
        // exception falls back to newFile, so openPrinter starts from either the saved entries or
        // a new file.
        try {
            configLoader.openFile();
        } catch (Exception e) {
            configLoader.newFile();
        }
    }

    // ##################################################################################
    public final String detectModel(String logicalName) {
        // Tests substrings in a fixed order and returns the first match, so a name containing
        // several of the literals gets the earliest branch; a name matching none reaches the final
        // else, which returns the same value as the first branch.
        String model = null;
        if (logicalName.indexOf("SPP-R200II") >= 0) {
            model = "SPP-R200II";
            // The first branch's literal is ten characters long, so when the logical name starts
            // with it, index 10 is the next character, and an extra "I" there gives the longer
            // variant; the length check keeps substring(10, 11) in range, so a name of exactly ten
            // characters skips the test.
            if ((logicalName.length() > 10) && logicalName.substring(10, 11).equals("I")) {
                model = "SPP-R200III";
            }
        } else if (logicalName.indexOf("SPP-R210") >= 0) {
            model = "SPP-R210";
        } else if (logicalName.indexOf("SPP-R215") >= 0) {
            model = "SPP-R215";
        } else if (logicalName.indexOf("SPP-R220") >= 0) {
            model = "SPP-R220";
        } else if (logicalName.indexOf("SPP-R300") >= 0) {
            model = "SPP-R300";
        } else if (logicalName.indexOf("SPP-R310") >= 0) {
            model = "SPP-R310";
        } else if (logicalName.indexOf("SPP-R318") >= 0) {
            model = "SPP-R318";
        } else if (logicalName.indexOf("SPP-R400") >= 0) {
            model = "SPP-R400";
        } else if (logicalName.indexOf("SPP-R410") >= 0) {
            model = "SPP-R410";
        } else if (logicalName.indexOf("SPP-R418") >= 0) {
            model = "SPP-R418";
        } else if (logicalName.indexOf("SRP-350III") >= 0) {
            model = "SRP-350III";
        } else if (logicalName.indexOf("SRP-352III") >= 0) {
            model = "SRP-352III";
        } else if (logicalName.indexOf("SRP-350plusIII") >= 0) {
            model = "SRP-350plusIII";
        } else if (logicalName.indexOf("SRP-352plusIII") >= 0) {
            model = "SRP-352plusIII";
        } else if (logicalName.indexOf("SRP-380") >= 0) {
            model = "SRP-380";
        } else if (logicalName.indexOf("SRP-382") >= 0) {
            model = "SRP-382";
        } else if (logicalName.indexOf("SRP-383") >= 0) {
            model = "SRP-383";
        } else if (logicalName.indexOf("SRP-340II") >= 0) {
            model = "SRP-340II";
        } else if (logicalName.indexOf("SRP-342II") >= 0) {
            model = "SRP-342II";
        } else if (logicalName.indexOf("SRP-Q300") >= 0) {
            model = "SRP-Q300";
        } else if (logicalName.indexOf("SRP-Q302") >= 0) {
            model = "SRP-Q302";
        } else if (logicalName.indexOf("SRP-QE300") >= 0) {
            model = "SRP-QE300";
        } else if (logicalName.indexOf("SRP-QE302") >= 0) {
            model = "SRP-QE302";
        } else if (logicalName.indexOf("SRP-E300") >= 0) {
            model = "SRP-E300";
        } else if (logicalName.indexOf("SRP-E302") >= 0) {
            model = "SRP-E302";
        } else if (logicalName.indexOf("SRP-330II") >= 0) {
            model = "SRP-330II";
        } else if (logicalName.indexOf("SRP-332II") >= 0) {
            model = "SRP-332II";
        } else if (logicalName.indexOf("SRP-S300") >= 0) {
            model = "SRP-S300";
        } else if (logicalName.indexOf("SRP-F310II") >= 0) {
            model = "SRP-F310II";
        } else if (logicalName.indexOf("SRP-F312II") >= 0) {
            model = "SRP-F312II";
        } else if (logicalName.indexOf("SRP-F313II") >= 0) {
            model = "SRP-F313II";
        } else if (logicalName.indexOf("SRP-275III") >= 0) {
            model = "SRP-275III";
        } else if (logicalName.indexOf("BK3-3") >= 0) {
            model = "BK3-3";
        } else if (logicalName.indexOf("MSR") >= 0) {
            model = "MSR";
        } else if (logicalName.indexOf("SmartCardRW") >= 0) {
            model = "SmartCardRW";
        } else if (logicalName.indexOf("CashDrawer") >= 0) {
            model = "CashDrawer";
        } else {
            model = "SPP-R200II";
        }
        return model;
    }

    // ##################################################################################

    public final void closePrinter() {
        try {
            // Only a claimed printer is disabled and closed; otherwise nothing happens. Disabling
            // comes before close, the reverse of the claim-then-enable order in openPrinter.
            if (posPrinter.getClaimed()) {
                posPrinter.setDeviceEnabled(false);
                posPrinter.close();
            }
        } catch (JposException e) {
            e.printStackTrace();
        }
    }

    // ##################################################################################
    public final boolean openPrinter(int connectionType, String model, String address) {
        // Stays false unless the configuration step below finishes without throwing; if it stays
        // false, the method returns before any device call.
        boolean value = false;
        ArbGlobal.addMes("printerOpen: " + model);
        try {
            // Any existing entry with this logical name is removed first, so the entry added below
            // replaces it instead of sitting beside one with the same name.
            for (JposEntry jeEntry : configLoader.getEntries()) {
                if (jeEntry.getLogicalName().equals(model)) {
                    configLoader.removeEntry(jeEntry.getLogicalName());
                }
            }

            // The model argument serves as the logical name, and detectModel derives the model
            // string from it; saveFile writes the entry out so posPrinter.open can look it up by
            // that name.
            configLoader.addEntry(model, 2, detectModel(model), connectionType, address);
            configLoader.saveFile();
            value = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!value) {
            ArbGlobal.addMes("printer Not Found : " + model + "_" + address);
            return false;
        }

        try {
            posPrinter.open(model);
            // claim waits up to 5000 milliseconds for exclusive access. Enabling follows the
            // claim. Async mode lets print calls return before output finishes, and completion is
            // then reported through outputCompleteOccurred.
            posPrinter.claim(5000);
            posPrinter.setDeviceEnabled(true);
            posPrinter.setAsyncMode(true);
            value = true;
        } catch (JposException ex) {
            ex.printStackTrace();
            value = false;

            // A failure in open, claim, enable or async mode closes the printer, so a partial open
            // is released before returning false; a failure of that close is only printed.
            try {
                posPrinter.close();
            } catch (JposException ex2) {
                ex2.printStackTrace();
            }
        }

        return value;
    }

    // ##################################################################################
    @Override
    public final void dataOccurred(DataEvent event) {
        // Data events from the reader registered in the constructor are only logged.
        ArbGlobal.addMes("dataOccurred");
    }

    @Override
    public final void directIOOccurred(DirectIOEvent event) {
        ArbGlobal.addMes("directIOOccurred");
    }

    @Override
    public final void errorOccurred(ErrorEvent event) {
        // Errors are only logged; no host flag changes, so host.ready keeps its previous value.
        try {
            ArbGlobal.addMes("errorOccurred");
            ArbGlobal.addMes("Error : " + event);
        } catch (Exception e) {
            ArbGlobal.addError("Printer003", e);
        }
    }

    @Override
    public final void outputCompleteOccurred(OutputCompleteEvent event) {
        try {
            ArbGlobal.addMes("outputCompleteOccurred");
            ArbGlobal.addMes("isPrint: OK");
            // Set on every output-complete event; with async mode on, this is how the host learns
            // that a print job finished.
            host.ready = true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer002", e);
        }
    }

    @Override
    public final void statusUpdateOccurred(StatusUpdateEvent event) {
        try {
            ArbGlobal.addMes("statusUpdateOccurred");
            ArbGlobal.addMes("isConnect: OK");
            // Any status update marks the host connected and sets statusReceived; the event's
            // status value is not examined.
            host.connected = true;
            host.statusReceived = true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer001", e);
        }
    }


}

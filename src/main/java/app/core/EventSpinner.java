/*
 * Extends a compat spinner over a ChoiceAdapter so callers can read and set the selected item by
 * index, label, value or subLabel, and can select an item without notifying the listener.
 * bindAdapter installs the adapter and one selection handler that forwards to the registered
 * listener unless eventEnabled has been cleared. setIndexNotEvent clears eventEnabled before
 * selecting, so the next callback's consumeEvent sets it back and skips the listener; setIndex and
 * the lookup setters let the callback through. Getters return 0, an empty string or -1 when there
 * is no adapter or selection.
 */
package app.core;

import acc.db.arbdatabase.BaseActivity;
import app.pos.SpinnerScreen;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import arb.mhm.arbstandard.ArbCompatSpinner;
import arb.mhm.arbstandard.ArbGlobal;

import java.util.Objects;

public class EventSpinner extends ArbCompatSpinner {

    /**
     * Marker type; the selection handler casts the registered listener to
     * SpinnerScreen.SetSpinnerListener before calling onSetSpinner, and any failure there is
     * logged as DB111.
     */
    public interface SelectionListener {
    }

    /**
     * When true, changes to eventEnabled are written to the log with addMes.
     */
    public boolean logEvents = false;
    /**
     * False means the next selection event is skipped; consumeEvent restores it to true.
     */
    public boolean eventEnabled = true;

    // Returns true when the current selection event is to be skipped, and enables events again
    public final boolean consumeEvent(int argSelect) {
        // While events are enabled nothing is skipped; the argument only appears in the log line.
        if (eventEnabled)
            return false;
        eventEnabled = true;
        if (logEvents)
            ArbGlobal.addMes("isEnableEventSpinner: True" + Integer.toString(argSelect));
        return true;
    }

    public ChoiceAdapter adapter;
    public SelectionListener  listener;

    public final void bindAdapter(BaseActivity activity, int[] values, String[] labels,
                             int[] codes, String[] helpText, String[] extraLabels) {
        try {
            // Any exception while binding is swallowed silently.
            this.adapter = new ChoiceAdapter(activity, values, labels, codes, helpText, extraLabels);
            this.setAdapter(this.adapter);
            this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (EventSpinner.this.consumeEvent(0)) {
                            return;
                        }
                        SelectionListener current = EventSpinner.this.listener;
                        if (current != null) {
                            ((SpinnerScreen.SetSpinnerListener) current).onSetSpinner();
                        }
                    } catch (Exception err) {
                        ArbGlobal.addError("DB111", err);
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception err) {
        }
    }

    public final void bindNames(BaseActivity activity, String[] names) {
        // names are passed as labels, helpText and extraLabels; values and codes are null.
        this.bindAdapter(activity, null, names, null, names, names);
    }

    public final void bindCodes(BaseActivity activity, String[] names, int[] codes) {
        // Only labels and codes are passed; values, helpText and extraLabels are null.
        this.bindAdapter(activity, null, names, codes, null, null);
    }

    public String getCode() {
        try {
            int idx = this.getSelectedItemPosition();
            Objects.requireNonNull(this.adapter.items[idx]);
        } catch (Exception err) {
        }
        return "";
    }

    public int getNumber() {
        try {
            int idx = this.getSelectedItemPosition();
            // An out-of-range position, including -1 when nothing is selected, or a missing
            // adapter falls to the catch and gives 0.
            return this.adapter.items[idx].value;
        } catch (Exception err) {
            return 0;
        }
    }

    public String getName() {
        try {
            int idx = this.getSelectedItemPosition();
            return this.adapter.items[idx].label;
        } catch (Exception err) {
            return "";
        }
    }

    public String getGUID() {
        try {
            int idx = this.getSelectedItemPosition();
            return this.adapter.items[idx].subLabel;
        } catch (Exception err) {
            return "";
        }
    }

    public String getHold() {
        try {
            int idx = this.getSelectedItemPosition();
            return this.adapter.items[idx].extraLabel;
        } catch (Exception err) {
            return "";
        }
    }

    public int getIndex() {
        try {
            // getSelectedItemPosition is -1 (INVALID_POSITION) when nothing is selected.
            return this.getSelectedItemPosition();
        } catch (Exception err) {
            return -1;
        }
    }

    public void setIndex(int index) {
        try {
            // Re-enables events first, so this selection reaches the listener even if a suppressed
            // selection was pending.
            this.consumeEvent(1);
            this.setSelection(index);
        } catch (Exception err) {
        }
    }

    public void setName(String name) {
        try {
            // The first item whose label matches is selected; no match leaves the selection
            // unchanged.
            for (int i = 0; i < this.adapter.items.length; i++) {
                if (this.adapter.items[i].label.equals(name)) {
                    this.setIndex(i);
                    return;
                }
            }
        } catch (Exception err) {
        }
    }

    public void setNumber(int number) {
        try {
            for (int i = 0; i < this.adapter.items.length; i++) {
                // The first item whose value matches is selected through setIndex, so the listener
                // is notified.
                if (this.adapter.items[i].value == number) {
                    this.setIndex(i);
                    return;
                }
            }
        } catch (Exception err) {
        }
    }

    public void setNumberNotEvent(int i) {
        try {
            for (int j = 0; j < this.adapter.items.length; j++) {
                // Same lookup as setNumber, but the match is selected without notifying the
                // listener.
                if (this.adapter.items[j].value == i) {
                    this.setIndexNotEvent(j);
                    return;
                }
            }
        } catch (Exception err) {
        }
    }

    public void setIndexNotEvent(int i) {
        try {
            // Only a call made while events are enabled clears the flag and schedules
            // RefreshRunnable 300 ms later; repeated calls before the flag is restored just change
            // the selection.
            if (this.eventEnabled) {
                this.eventEnabled = false;
                if (this.logEvents)
                    ArbGlobal.addMes("isEnableEventSpinner: False1");
                new Handler().postDelayed(new RefreshRunnable(this), 300);
            }
        } catch (Exception err) {
        }
        try {
            // The selection is applied even if the flag handling above failed.
            this.setSelection(i);
        } catch (Exception err) {
        }
    }

    /**
     * Returns true after selecting the first item whose subLabel equals guid; returns false when
     * none matches or the lookup throws.
     */
    public final boolean selectByGuid(String guid) {
        try {
            for (int i = 0; i < this.adapter.items.length; i++) {
                if (this.adapter.items[i].subLabel.equals(guid)) {
                    this.setIndex(i);
                    return true;
                }
            }
            return false;
        } catch (Exception err) {
            return false;
        }
    }

    public void setOnSetSpinner(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Two-argument constructor used when the spinner is inflated from a layout.
     */
    public EventSpinner(Context c, AttributeSet va) {
        super(c, va);
    }
}

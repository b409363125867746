/*
 * Imports the record at position index from the SmartMaterials import arrays. It clears the form,
 * copies each field into its edit box, looks up the group and part GUIDs by name, then saves. A
 * failed save appends the code to failedList on a new line and logs it, and an exception is logged
 * under Acc351. In every case isImporting is set back to false at the end.
 */
package app.pos;

import acc.app.accapp.SmartMaterials;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

public final class MaterialsFillTask implements Runnable {
    public final SmartMaterials materials;
    public final int index;

    public MaterialsFillTask(SmartMaterials materials, int index) {
        this.materials = materials;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            materials.clearFields();
            materials.codeEdit.setText(materials.importCodes[index]);
            materials.nameEdit.setText(materials.importNames[index]);
            materials.latinNameEdit.setText(materials.importLatinNames[index]);
            materials.barcodeEdit.setText(materials.importBarcodes[index]);
            materials.unitEdit.setText(materials.importUnits[index]);
            materials.priceEdit.setText(materials.importPrices[index]);
            materials.costEdit.setText(materials.importCosts[index]);
            materials.notesEdit.setText(materials.importNotes[index]);

            // Single quotes are doubled before the name goes into the SQL condition, so it's is
            // matched as Name='it''s'; String.valueOf turns a null entry into the text null.
            String GroupGUID = AppHelper.getDb().getValueGuid("Groups", "GUID", "Name='" + String.valueOf(materials.importGroups[index]).replace("'", "''") + "'");
            materials.groupPicker.setGUID(GroupGUID);

            String PartGUID = AppHelper.getDb().getValueGuid("Parts", "GUID", "Name='" + String.valueOf(materials.importParts[index]).replace("'", "''") + "'");
            materials.partPicker.setGUID(PartGUID);

            boolean isSuccess = materials.saveMaterial(true, true);

            if (!isSuccess) {
                materials.failedList = materials.failedList + "\n" + materials.importCodes[index];
                ArbGlobal.addMes(materials.importCodes[index]);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc351", ex);
        } finally {
            materials.isImporting = false;
        }
    }
}

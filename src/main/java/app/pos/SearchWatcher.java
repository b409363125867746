/*
 * Filters the materials list as the user types: after each edit, the trimmed text of the search
 * box goes to the adapter's findMaterial. The other two callbacks do nothing.
 */
package app.pos;

import acc.app.accapp.ListMaterials;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchWatcher implements TextWatcher {
    public final ListMaterials materials;

    public SearchWatcher(ListMaterials model) {
        this.materials = model;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable e) {
        ListMaterials m = this.materials;
        // Reads the search box itself rather than the Editable passed in.
        m.adapter.findMaterial(m.searchBox.getText().toString().trim());
    }
}

/*
 * Sets the shared AppHelper.acknowledged flag when any dialog button is clicked.
 */
package app.core;

public final class AcknowledgeClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        AppHelper.acknowledged = true;
    }
}

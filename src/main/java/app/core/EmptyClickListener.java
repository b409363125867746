/*
 * Dialog button listener whose onClick does nothing, whatever button is pressed.
 */
package app.core;

final public class EmptyClickListener implements android.content.DialogInterface.OnClickListener {

    @Override
    final public void onClick(android.content.DialogInterface dialog, int which) {
    }
}

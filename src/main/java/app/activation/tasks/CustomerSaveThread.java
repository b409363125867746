/*
 * Thread that hands one customer's GUID and name to the activation manager's updateLicense, so the
 * call runs off the thread that starts it.
 */
package app.activation.tasks;

import acc.app.acclva.ActivationManager;

public final class CustomerSaveThread extends Thread {
    public final ActivationManager owner;
    public final String guid;
    public final String name;

    public CustomerSaveThread(ActivationManager owner, String guid, String name) {
        this.owner = owner;
        this.guid = guid;
        this.name = name;
    }

    @Override
    public void run() {
        owner.updateLicense(guid, name);
    }
}

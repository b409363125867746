/*
 * Holds a label and five priority slots typed as Object, so each slot can hold either an
 * AccessLevel or a String. The constructor mode decides which kind fills them, and label always
 * starts empty.
 */
package app.core;

public final class StatusHolder {
    public String label = "";
    public Object priority;
    public Object priorityCopy;
    public Object priorityThird;
    public Object priorityFourth;
    public Object priorityFifth;

    // Mode 1 fills the slots with AccessLevel.Low, any other mode with empty strings
    public StatusHolder(int mode) {
        if (mode != 1) {
            this.label = "";
            this.priority = "";
            this.priorityCopy = "";
            this.priorityThird = "";
            this.priorityFourth = "";
            this.priorityFifth = "";
            return;
        }
        this.label = "";
        // All five slots share this same AccessLevel.Low value.
        AccessLevel low = AccessLevel.Low;
        this.priority = low;
        this.priorityCopy = low;
        this.priorityThird = low;
        this.priorityFourth = low;
        this.priorityFifth = low;
    }
}

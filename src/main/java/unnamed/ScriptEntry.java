/*
 * Plain mutable holder pairing a short id with a byte array.
 */
package unnamed;

public final class ScriptEntry {

    public short id;
    public byte[] data;

    /**
     * Sets id to zero and leaves data null until assigned.
     */
    public ScriptEntry() {
        this.id = 0;
    }

}

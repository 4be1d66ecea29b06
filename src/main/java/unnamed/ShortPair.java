/*
 * Holds two mutable short values, settable directly or through either constructor.
 */
package unnamed;

public final class ShortPair {
    public short first;
    public short second;

    public ShortPair() {
    }

    public ShortPair(int first, int second) {
        // Casting keeps only the low 16 bits, so 65536 stores 0.
        this.first = (short) first;
        this.second = (short) second;
    }
}

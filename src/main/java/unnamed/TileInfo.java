/*
 * Five public mutable fields with no methods or logic.
 */
package unnamed;

public final class TileInfo {
	public byte id;
	public byte animDelay;
	public short moveInterval;
	public boolean frozen;
	public byte pauseBase;
}

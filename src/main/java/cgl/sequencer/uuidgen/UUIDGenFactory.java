/*
 * Hands every caller the same UUIDGen, created once when the class loads.
 */
package cgl.sequencer.uuidgen;

public class UUIDGenFactory {

	private static UUIDGen uuidgen = new UUIDGen();

	public static UUIDGen getUUIDGen() {
		return uuidgen;
	}
}

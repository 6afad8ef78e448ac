package cgl.sequencer.uuidgen;

import org.apache.juddi.uuidgen.DefaultUUIDGen;

/**
 * Generates the keys of stored objects: upper-case, 36-character UUIDs, made
 * by jUDDI's DefaultUUIDGen.
 */
public class UUIDGen extends DefaultUUIDGen {
}

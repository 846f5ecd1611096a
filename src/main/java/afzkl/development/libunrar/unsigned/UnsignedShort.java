package afzkl.development.libunrar.unsigned;

/**
 * Represents an unsigned 2 byte short
 *
 */
public class UnsignedShort {
}

package afzkl.development.libunrar.unsigned;

/**
 * Represents an unsigned 8 byte integer
 *
 */
public class UnsignedLong {
}

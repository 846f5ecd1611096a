package afzkl.development.libunrar.unsigned;

/**
 * Represents an unsigned 4 byte integer
 *
 */
public class UnsignedInteger {
}

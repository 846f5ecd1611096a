/*
 * Holds a shared byte array and an offset into it, with assertion checks that run only when
 * assertions are enabled.
 */
package afzkl.development.libunrar.unpack.ppm;

public abstract class Pointer {
    protected byte mem[];
    protected int pos;

    public Pointer(byte mem[]) {
        this.mem = mem;
    }

    public int getAddress() {
        assert mem != null;
        return pos;
    }

    public void setAddress(int pos) {
        assert mem != null;
        assert pos >= 0 && pos < mem.length : pos;
        this.pos = pos;
    }
}

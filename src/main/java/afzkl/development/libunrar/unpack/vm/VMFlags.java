/*
 * Names three virtual-machine flag bits by their integer masks and maps a raw int back to one of
 * them.
 */
package afzkl.development.libunrar.unpack.vm;

/**
 * 
 * vm flags
 * 
 *
 */
public enum VMFlags {
    
    VM_FC(0x1), VM_FZ(0x2), VM_FS(0x80000000);
    
    private int flag;
    
    VMFlags(int flag) {
        this.flag = flag;
    }
    
    /**
     * Matches only one exact mask, so a combined value such as 0x3 returns null.
     */
    public static VMFlags findFlag(int flag) {
        if(VM_FC.equals(flag)) {
            return VM_FC;
        } else if(VM_FS.equals(flag)) {
            return VM_FS;
        } else if(VM_FZ.equals(flag)) {
            return VM_FZ;
        }
        return null;
    }

    public boolean equals(int flag){
        return this.flag == flag;
    }

    public int getFlag() {
        return flag;
    }
}

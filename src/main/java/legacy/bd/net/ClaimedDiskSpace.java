/*
 * Holds a fixed long size and a mutable byte flag that every new instance starts at 1.
 */
package legacy.bd.net;

public class ClaimedDiskSpace {
    private long size;
    private byte flag;

    public ClaimedDiskSpace(long size) {
        this.size = size;
        flag = 1;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public long getSize() {
        return size;
    }
}

/*
 * Holds up to two CAN filter groups, each an id paired with a mask, where -1 marks a field as
 * unset. SocketCan passes the whole object to its native filter call and clears a group by setting
 * both of its fields back to -1.
 */
package com.telvolia.socketcan;

import java.io.Serializable;

public class Mask implements Serializable {
    private static final long serialVersionUID = 2L;
    private int filterId1 = -1;
    private int mask1 = -1;
    private int filterId2 = -1;
    private int mask2 = -1;

    /**
     * A group counts as set when either field differs from -1, so an id whose mask is still -1
     * qualifies.
     */
    public boolean isGroup1Valid() {
        return filterId1 != -1 || mask1 != -1;
    }

    public boolean isGroup2Valid() {
        return filterId2 != -1 || mask2 != -1;
    }

    public int getFilterId1() {
        return filterId1;
    }

    public void setFilterId1(int filterId1) {
        this.filterId1 = filterId1;
    }

    public int getMask1() {
        return mask1;
    }

    public void setMask1(int mask1) {
        this.mask1 = mask1;
    }

    public int getFilterId2() {
        return filterId2;
    }

    public void setFilterId2(int filterId2) {
        this.filterId2 = filterId2;
    }

    public int getMask2() {
        return mask2;
    }

    public void setMask2(int mask2) {
        this.mask2 = mask2;
    }

    @Override
    public String toString() {
        return "Mask{" +
                "filterId1=" + filterId1 +
                ", mask1=" + mask1 +
                ", filterId2=" + filterId2 +
                ", mask2=" + mask2 +
                '}';
    }
}

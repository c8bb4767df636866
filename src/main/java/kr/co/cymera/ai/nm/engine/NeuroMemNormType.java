/*
 * Names the two norm types, L1 and Lsup, with their numeric codes.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description :  Norm type
 */

public enum NeuroMemNormType {
    L1(0x0),
    Lsup(0x1);

    private int value;

    NeuroMemNormType(int v) {
        value = v;
    }

    /**
     * The accessor is value(), not getValue() as in the other enums here.
     */
    public int value() {
        return value;
    }

    /**
     * Returns "Lsup" only for value 1; anything else gives "L1".
     */
    public String getTypeString() {
        String type = "L1";
        if (value == 1)
            type = "Lsup";

        return type;
    }
}

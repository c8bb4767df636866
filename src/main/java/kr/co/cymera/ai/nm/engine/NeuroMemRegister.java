/*
 * Maps register names to the numeric codes used by read and write.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : register micro code 정의
 */

public enum NeuroMemRegister {
	
	NM_NCR(0x0),
	NM_COMP(0x1),
	NM_LCOMP(0x2),
	/**
	 * NM_DIST and NM_INDEXCOMP share 0x3, just as NM_NCOUNT and NM_FORGET share 0xF, so getValue
	 * cannot tell the two members of either pair apart.
	 */
	NM_DIST(0x3),
	NM_INDEXCOMP(0x3),
	NM_CAT(0x4),
	NM_AIF(0x5),
	NM_MINIF(0x6),
	NM_MAXIF(0x7),
	NM_TESTCOMP(0x8),
	NM_TESTCAT(0x9),
	NM_NID(0xA),
	NM_GCR(0xB),
	NM_RESETCHAIN(0xC),
	NM_NSR(0xD),
	NM_POWERSAVE(0xE),
	NM_NCOUNT(0xF),
	NM_FORGET(0xF);
	
	private int value;
	
	NeuroMemRegister(int v) {
		value = v;
	}
	
	public int getValue() {
		return value;
	}


}

/*
 * Names the two network types, with the codes used when one is written to or read from a device.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : RBF or KNN
 */
public enum NeuroMemNetworkType {
	RBF(0x0),
	KNN(0x1);

	private int value;
	
	NeuroMemNetworkType(int v) {
		value = v;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Returns "KNN" only for value 1; any other value yields "RBF".
	 */
	public String getTypeString() {
        String type = "RBF";
        if (value == 1)
        	type = "KNN";
		
		return type;
	}
}

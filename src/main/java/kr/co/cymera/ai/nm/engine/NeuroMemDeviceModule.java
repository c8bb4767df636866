/*
 * Names the two device modules, with codes 1 and 2, for the module overloads of read and write.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : neuron memory module
 */

public enum NeuroMemDeviceModule {

	NM500(1),
	FPGA(2);
		
	private int value;
	
	NeuroMemDeviceModule(int v) {
		value = v;
	}
	
	public int getValue() {
		return value;
	}

}

/*
 * Carries one neuron's stored data for readNeuron, readNeurons and writeNeurons: id, context, norm
 * type, prototype bytes, aif, category, minIF, maxIF and a degenerated flag.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : 뉴런에 대한 정보를 갖고 있는 클래스  
 */

public class NeuroMemNeuron {
	
	public NeuroMemNeuron() {}

	private int id;
	private int context;
	private NeuroMemNormType normType;
	/**
	 * The setter keeps the caller's array reference without copying it, so later changes to that
	 * array show through getPrototype.
	 */
	private byte[] prototype;
	private int aif;
	private int category;
	private int minIF;
	/**
	 * It starts at 0xFFFF (65535) rather than 0, unlike minIF and aif, so a neuron built here
	 * without setMaxIF carries that value into writeNeurons.
	 */
	private int maxIF = 0xFFFF;
	/**
	 * Defaults to false; it changes only through setDegenerated.
	 */
	private boolean degenerated = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getContext() {
		return context;
	}

	public void setContext(int context) {
		this.context = context;
	}

	public NeuroMemNormType getNormType() {
		return normType;
	}

	public void setNormType(NeuroMemNormType normType) {
		this.normType = normType;
	}

	public byte[] getPrototype() {
		return prototype;
	}

	public void setPrototype(byte[] prototype) {
		this.prototype = prototype;
	}

	public int getAif() {
		return aif;
	}

	public void setAif(int aif) {
		this.aif = aif;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getMinIF() {
		return minIF;
	}

	public void setMinIF(int minIF) {
		this.minIF = minIF;
	}

	public int getMaxIF() {
		return maxIF;
	}

	public void setMaxIF(int maxIF) {
		this.maxIF = maxIF;
	}

	public boolean isDegenerated() {
		return degenerated;
	}

	public void setDegenerated(boolean degenerated) {
		this.degenerated = degenerated;
	}

}

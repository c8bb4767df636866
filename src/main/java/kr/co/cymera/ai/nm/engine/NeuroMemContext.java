/*
 * A serializable holder for the context setting passed to and returned from the services: a
 * context number, a norm type, and the minif and maxif values.
 */
package kr.co.cymera.ai.nm.engine;

import java.io.Serializable;

/**
 *   @description : 학습을 위한 context  
 */

public class NeuroMemContext implements Serializable {

	private int context;
	private NeuroMemNormType normType;
	private int minif;
	private int maxif;

	/**
	 * The no-argument form leaves every int at 0 and normType null, so callers must set each field
	 * themselves.
	 */
	public NeuroMemContext() {}

	public NeuroMemContext(int context, NeuroMemNormType normType, int minif, int maxif) {
		this.context = context;
		this.normType = normType;
		this.minif = minif;
		this.maxif = maxif;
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
	
	public int getMinif() {
		return minif;
	}

	public void setMinif(int minif) {
		this.minif = minif;
	}

	public int getMaxif() {
		return maxif;
	}

	public void setMaxif(int maxif) {
		this.maxif = maxif;
	}
}

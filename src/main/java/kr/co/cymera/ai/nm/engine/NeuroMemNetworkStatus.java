/*
 * A snapshot of device state returned by getNetworkStatus: network type, used-neuron count,
 * current context and norm type.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : 네트워크 상태  
 */

public class NeuroMemNetworkStatus {

	/**
	 * The two enum fields stay null and the ints stay 0 until set, so readers must handle a partly
	 * filled status.
	 */
	private NeuroMemNetworkType neuroMemNetworkType; // RBF or KNN
	private int networkUsed; // 학습에 사용된 뉴런 개수
	private int context; // 현재 context
	private NeuroMemNormType normType; // L1 or Lsup

	public NeuroMemNetworkType getNeuroMemNetworkType() {
		return neuroMemNetworkType;
	}

	public void setNeuroMemNetworkType(NeuroMemNetworkType neuroMemNetworkType) {
		this.neuroMemNetworkType = neuroMemNetworkType;
	}

	public int getNetworkUsed() { return networkUsed; }

	public void setNetworkUsed(int networkUsed) { this.networkUsed = networkUsed; }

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
}

/*
 * Acts as the single entry point for NeuroMem operations and forwards each NeuroMemService call to
 * the service that the factory returns for the device's type. getInstance stores the given Android
 * Context on the shared instance. The factory builds the OTG service from that context only on
 * first request and caches it, so a later context reaches new service creation but not the cached
 * service. Apart from getDevices, each call resolves the service through getService, which throws
 * when the device's type has no service.
 */
package kr.co.cymera.ai.nm.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 *   @description : NeuroMem을 사용하는 다른 응용에서 NeuroMemEngine 하나만 사용하도록 설계
 *   					각 method 는 parameter 로 device 정보를 포함하여 다른 NeuroMemService 객체로 redirection
 *   					현재 OTG 만 지원하나 다른 NeuroMemService 구현체를 추가하여 service factory 에 추가하면
 *   					제품에 상관없이 같은 NeuroMemEngine 객체만 이용해서 NeuroMem 기반 응용 프로그램을 작동할 수 있음
 */

public class NeuroMemEngine implements NeuroMemService {
		
	/**
	 * Replaced by every getInstance call, and read whenever the factory is asked for a service.
	 */
	private Context mContext;
	
	/**
	 * Owns the per-type service cache, so every call through this engine shares one service object
	 * per device type.
	 */
	private final NeuroMemServiceFactory mServiceFactory;

	// Singleton instance
	private static class NeuroMemEngineHolder {
    	/**
    	 * The JVM initializes this holder class only on first access, so the single instance is
    	 * created lazily and exactly once.
    	 */
    	private static final NeuroMemEngine instance = new NeuroMemEngine();
	}
	
	private NeuroMemEngine() {
		mServiceFactory = new NeuroMemServiceFactory();
	}
	
	// Singleton instance
	public static NeuroMemEngine getInstance(Context context) {
		// Each call overwrites the stored context, so the last caller's Context is the one used
		// for any service created afterwards.
		NeuroMemEngineHolder.instance.setContext(context);
		return NeuroMemEngineHolder.instance;
	}
		
	private void setContext(Context context) {
		mContext = context;
	}

	
	@Override
	public List<NeuroMemDevice> getDevices() {
		
		List<NeuroMemDevice> devices = new ArrayList<>();

		// Gathers devices from the service for every Type constant, in enum order, into one list.
		for (NeuroMemDevice.Type key : NeuroMemDevice.Type.values()) {
			devices.addAll(mServiceFactory.getService(key, mContext).getDevices());
		}
		
		return devices;
	}

	/**
	 * Chooses the service by the device's type; the factory yields null for any type other than
	 * OTG, and that null is turned into an IllegalStateException here.
	 */
	private NeuroMemService getService(NeuroMemDevice device) {
		NeuroMemService service = mServiceFactory.getService(device.getType(), mContext);

		if (service == null) throw new IllegalStateException("service is null");
		return service;
	}
	
	/**
	 * This and each override below add no logic of their own: they forward to the resolved
	 * service's method of the same shape and return its result unchanged.
	 */
	@Override
	public boolean connect(NeuroMemDevice device) {
		return getService(device).connect(device);
	}
	
	@Override
	public void forget(NeuroMemDevice device) {
		getService(device).forget(device);
	}

	@Override
	public void reset(NeuroMemDevice device) {
		getService(device).reset(device);
	}

	@Override
	public int getVersion(NeuroMemDevice device) {
		return getService(device).getVersion(device);
	}

	@Override
	public NeuroMemNetworkInfo getNetworkInfo(NeuroMemDevice device) {
		return getService(device).getNetworkInfo(device);
	}

	@Override
	public int getNeuronCount(NeuroMemDevice device) {
		return getService(device).getNeuronCount(device);
	}

	@Override
	public NeuroMemNetworkStatus getNetworkStatus(NeuroMemDevice device) {
		return getService(device).getNetworkStatus(device);
	}

	@Override
	public void setNetworkType(NeuroMemDevice device, NeuroMemNetworkType type) {
		getService(device).setNetworkType(device, type);
	}

	@Override
	public NeuroMemNetworkType getNetworkType(NeuroMemDevice device) {
		return getService(device).getNetworkType(device);
	}

	@Override
	public void setContext(NeuroMemDevice device, NeuroMemContext context) {
		getService(device).setContext(device, context);
	}

	@Override
	public NeuroMemContext getContext(NeuroMemDevice device) {
		return getService(device).getContext(device);
	}

	@Override
	public LearningResult learn(NeuroMemDevice device, byte[] vector, int category) {
		return getService(device).learn(device, vector, category);
	}
	/**
	 * Forwards notifyAffectedNeurons unchanged, so the service decides whether the result carries
	 * the affected neurons.
	 */
	@Override
	public LearningResult learn(NeuroMemDevice device, byte[] vector, int category, boolean notifyAffectedNeurons) {
		return getService(device).learn(device, vector, category, notifyAffectedNeurons);
	}

	@Override
	public ClassifyingResult classify(NeuroMemDevice device, byte[] vector) {
		return getService(device).classify(device, vector);
	}
	@Override
	public ClassifyingResult classify(NeuroMemDevice device, byte[] vector, int K) {
		return getService(device).classify(device, vector, K);
	}

	@Override
	public NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber) {
		return getService(device).readNeuron(device, recordNumber);
	}
	/**
	 * Passes neuronMemory through, so the service reads that many prototype bytes instead of its
	 * default.
	 */
	@Override
	public NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber, int neuronMemory) {
		return getService(device).readNeuron(device, recordNumber, neuronMemory);
	}

	@Override
	public List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber) {
		return getService(device).readNeurons(device, firstRecordNumber, lastRecordNumber);
	}
	@Override
	public List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber, int neuronMemory) {
		return getService(device).readNeurons(device, firstRecordNumber, lastRecordNumber, neuronMemory);
	}

	@Override
	public void writeNeurons(NeuroMemDevice device, List<NeuroMemNeuron> neurons) {
		getService(device).writeNeurons( device, neurons);
	}
	
	@Override
	public int read(NeuroMemDevice device, NeuroMemRegister reg) {
		return getService(device).read(device, reg);
	}
	/**
	 * The module overloads of read and write pass the NeuroMemDeviceModule through, letting the
	 * service address a specific module.
	 */
	@Override
	public int read(NeuroMemDevice device, NeuroMemDeviceModule module, NeuroMemRegister reg) {
		return getService(device).read(device, module,reg);
	}

	@Override
	public void write(NeuroMemDevice device, NeuroMemRegister reg, int data) {
		getService(device).write(device, reg, data);
	}
	@Override
	public void write(NeuroMemDevice device, NeuroMemDeviceModule module, NeuroMemRegister reg, int data) {
		getService(device).write(device, module, reg, data);
	}

	@Override
	public void powerSave(NeuroMemDevice device) {
		getService(device).powerSave(device);
	}

}

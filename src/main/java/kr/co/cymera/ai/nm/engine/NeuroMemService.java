package kr.co.cymera.ai.nm.engine;

import java.util.List;

/**
 *   @description : NeuroMemEngine 에 등록되어 다양한 디바이스에 감지되었을 때 사용되는 service 의 interface
 */

public interface NeuroMemService {

	/**
	 * Interface fields are implicitly public static final, so DEBUG and TIMEOUT are constants
	 * shared by every implementation.
	 */
	boolean DEBUG = false;

	// 1 Neuron 이 사용하는 메모리의 크기(byte)
	int NEURON_MEMORY = 256;

	int TIMEOUT = 1000;

	// 연결되어 있는 디바이스 리스트를 반환한다
	List<NeuroMemDevice> getDevices();

	/**
	 * NM500 연결
	 */
	boolean connect(NeuroMemDevice device);

	/**
	 * 초기화 - Input Buffer (IBF)
	 * 내부 메모리 초기화 후 IBF 비움
	 */
	void forget(NeuroMemDevice device);

	/**
	 * 리셋 - Chaining Register (CR)
	 * 내부 메모리(AIF) 유지, CR 비움
	 */
	void reset(NeuroMemDevice device);

	/**
	 * Get Product Version
	 * HW Revision 읽기
	 */
	int getVersion(NeuroMemDevice device);

	/**
	 * Get Product Info
	 * NM 의 정보를 가져온다.
	 */
	NeuroMemNetworkInfo getNetworkInfo(NeuroMemDevice device);

	/**
	 * Get Used Neuron Count
	 * register를 읽어서 사용 중인 네트워크의 뉴런을 가져온다.
	 */
	int getNeuronCount(NeuroMemDevice device);

	/**
	 * Get Network Status
	 * NM에 사용에 대한 상태 정보를 가져온다.
	 */
	NeuroMemNetworkStatus getNetworkStatus(NeuroMemDevice device);

	/**
	 * Set Network Type
	 * RBF or KNN 으로 설정한다.
	 */
	void setNetworkType(NeuroMemDevice device, NeuroMemNetworkType networkType);

	/**
	 * Get Network Type
	 * NM에 설정되어 있는 Network Type을 반환한다.
	 */
	NeuroMemNetworkType getNetworkType(NeuroMemDevice device);

	/**
	 * Set Context
	 * Context의 값, norm 설정
	 */
	void setContext(NeuroMemDevice device, NeuroMemContext context);

	/**
	 * Get Context
	 * Context의 값 얻기
	 */
	NeuroMemContext getContext(NeuroMemDevice device);

	/**
	 * Learn Vector data
	 * vector 와 category 값을 학습한다.
	 */
	LearningResult learn(NeuroMemDevice device, byte[] vector, int category);
	/**
	 * Overload that also returns the neurons the learning affected. NeuroMemEngine forwards each
	 * overload to the call of the same shape.
	 */
	LearningResult learn(NeuroMemDevice device, byte[] vector, int category, boolean notifyAffectedNeurons);

	/**
	 * Recognize (Classify) Vector Data
	 * 학습된 vecotr 데이터를 인식한다.
	 */
	ClassifyingResult classify(NeuroMemDevice device, byte[] vector);
	/**
	 * Variant that reads at most K responders.
	 */
	ClassifyingResult classify(NeuroMemDevice device, byte[] vector, int K);

	/**
	 * Read Neuron
	 * Neuron에 학습된 정보를 읽어온다.
	 */
	NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber);
	/**
	 * Variant that reads neuronMemory bytes of the prototype.
	 */
	NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber, int neuronMemory);

	/**
	 * Read Neurons
	 * 뉴런들에 학습된 정보를 읽어온다
	 */
	List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber);
	/**
	 * Variant that reads neuronMemory bytes of each prototype.
	 */
	List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber, int neuronMemory);

	/**
	 * Write Neuron
	 */
	void writeNeurons(NeuroMemDevice device, List<NeuroMemNeuron> neuron);

	/**
	 * Read from Register
	 */
	int read(NeuroMemDevice device, NeuroMemRegister reg);
	/**
	 * Variant addressed to a given NeuroMemDeviceModule.
	 */
	int read(NeuroMemDevice device, NeuroMemDeviceModule module, NeuroMemRegister reg);

	/**
	 * Wirte to Register
	 */
	void write(NeuroMemDevice device, NeuroMemRegister reg, int data);
	void write(NeuroMemDevice device, NeuroMemDeviceModule module, NeuroMemRegister reg, int data);

	/**
	 * Forwarded by NeuroMemEngine without any extra arguments.
	 */
	void powerSave(NeuroMemDevice device);
}

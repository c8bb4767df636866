/*
 * A plain holder for a device's version, its neuron memory size and its neuron size, as returned
 * by getNetworkInfo.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : 디바이스에 대한 정보  
 */

public class NeuroMemNetworkInfo {

    /**
     * Every field defaults to 0 until a setter is called, because the class declares no
     * constructor.
     */
    private int version;
    private int neuronMemorySize;
    private int neuronSize;

    public int getNeuronMemorySize() {
        return neuronMemorySize;
    }

    public void setNeuronMemorySize(int neuronMemorySize) {
        this.neuronMemorySize = neuronMemorySize;
    }

    public int getNeuronSize() {
        return neuronSize;
    }

    public void setNeuronSize(int neuronSize) {
        this.neuronSize = neuronSize;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

package kr.co.cymera.ai.nm.engine;

import java.util.List;

public class LearningResult {

    public enum Status {
        NM_LEARN_SUCCESS,
        NM_LEARN_ALEADY_KNOWN
    }

    /**
     * Both fields are null until set; affected neurons are set only when asked for.
     */
    private Status status;
    private List<NeuroMemNeuron> affectedNeurons;

    public LearningResult() {
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<NeuroMemNeuron> getAffectedNeurons() {
        return affectedNeurons;
    }

    public void setAffectedNeurons(List<NeuroMemNeuron> affectedNeurons) {
        this.affectedNeurons = affectedNeurons;
    }
}

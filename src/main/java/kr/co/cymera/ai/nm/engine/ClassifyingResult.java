/*
 * Holds the result of a classification: a status code plus the list of mapped entries.
 */
package kr.co.cymera.ai.nm.engine;

import java.util.List;

public class ClassifyingResult {

    /**
     * Status codes step by four (0x00, 0x04, 0x08); getValue exposes the raw number.
     */
    public enum Status {
        NM_CLASSIFY_UNKNOWN(0x00),
        NM_CLASSIFY_UNCERTAIN(0x04),
        NM_CLASSIFY_IDENTIFIED(0x08);
        private int value;

        Status(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

    }


    /**
     * Both fields stay null until their setters are called, because the constructor sets nothing.
     */
    private Status status;
    private List<MappedInfo> mappedInfos;

    public ClassifyingResult() {
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<MappedInfo> getMappedInfos() {
        return mappedInfos;
    }

    public void setMappedInfos(List<MappedInfo> mappedInfos) {
        this.mappedInfos = mappedInfos;
    }


}

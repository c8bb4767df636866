/*
 * Holds the values of one neuron that responded to a classify call: its id, category and distance,
 * plus a degenerated flag. The ints stay 0 and the flag stays false until their setters are
 * called.
 */
package kr.co.cymera.ai.nm.engine;

/**
 *   @description : classify 결과로 반응한 뉴런 하나의 정보
 */

public class MappedInfo {

    private int id;
    private int category;
    private int distance;
    private boolean degenerated = false;

    public MappedInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isDegenerated() {
        return degenerated;
    }

    public void setDegenerated(boolean degenerated) {
        this.degenerated = degenerated;
    }
}

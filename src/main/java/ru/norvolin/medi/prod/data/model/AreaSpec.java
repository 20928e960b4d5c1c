/*
 * Holds a mutable pair of integer ids, an area id and a spec id, which the constructor sets and
 * the setters can change.
 */
package ru.norvolin.medi.prod.data.model;

public class AreaSpec {

    private int areaId;
    private int specId;

    public AreaSpec(int areaId, int specId) {
        this.areaId = areaId;
        this.specId = specId;
    }

    /**
     * region id
     */
    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int id) {
        this.areaId = id;
    }

    /**
     * specialization id
     */
    public int getSpecId() {
        return specId;
    }

    public void setSpecId(int id) {
        this.specId = id;
    }

}

/*
 * Collects service nodes under one area's id and name, and keeps a Boolean open flag that setOpen
 * changes.
 */
package ru.norvolin.medi.prod.data.model;

import java.util.ArrayList;

/**
 * An area with the service nodes grouped under it. open starts false.
 */
public class AreaNode {

    private int id;
    private String name;
    private ArrayList<Node> nodes = new ArrayList<>();
    /**
     * A boxed Boolean, so setOpen(null) is accepted and getOpen then returns null.
     */
    private Boolean open = false;

    public AreaNode(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so the caller's changes affect this AreaNode.
     */
    public ArrayList<Node> getNodes() {
        return nodes;
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }
}

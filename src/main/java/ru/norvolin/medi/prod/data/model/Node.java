/*
 * Represents one entry in a tree: each node keeps an id, a name, type fields, its parent's id, a
 * mutable list of children and an open flag that starts false. Children are linked only through
 * addChild, removeChild or setChilds, and the class does not check parentId against any child
 * list.
 */
package ru.norvolin.medi.prod.data.model;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private int id;
    private String name;
    private int consult;
    private int visittype;
    private String nd_desc;
    private int area;
    private int parentId;
    /**
     * Starts empty, so hasChildren is false until addChild runs; getChilds returns this same list,
     * so changes made through it change the node.
     */
    private List<Node> childs = new ArrayList<>();
    private Boolean open = false;
    private int is_remote = 0;

    public Node(int id, String name, int consult, int visittype, String nd_desc, int area, int parentId, int is_remote) {
        this.id = id;
        this.name = name;
        this.consult = consult;
        this.visittype = visittype;
        this.nd_desc = nd_desc;
        this.area = area;
        this.parentId = parentId;
        this.is_remote = is_remote;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getConsult() {
        return consult;
    }

    public int getVisitType() {
        return visittype;
    }

    public String getDesc() {
        return nd_desc;
    }

    public List<Node> getChilds() {
        return childs;
    }

    public void setChilds(List<Node> childs) {
        this.childs = childs;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public int getParentId() {
        return parentId;
    }

    public void addChild(Node child) {
        childs.add(child);
    }

    public void removeChild(Node child) {
        // Removes the first element equal to child, and because Node does not override equals this
        // compares identity.
        childs.remove(child);
    }

    public boolean hasChildren() {
        return !childs.isEmpty();
    }

    public int getIsRemote() {
        return is_remote;
    }

    public void setIsRemote(int is_remote) {
        this.is_remote = is_remote;
    }
}

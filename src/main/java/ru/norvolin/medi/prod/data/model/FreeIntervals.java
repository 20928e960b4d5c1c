package ru.norvolin.medi.prod.data.model;

/**
 * A free slot as shown in the list ("HH:mm-HH:mm") and its index in the intervals list.
 */
public class FreeIntervals {

    private String time;
    private int num;

    public FreeIntervals(String time, int num) {
        this.time = time;
        this.num = num;
    }

    public String getTime() {
        return time;
    }

    public int getNum() {
        return num;
    }
}

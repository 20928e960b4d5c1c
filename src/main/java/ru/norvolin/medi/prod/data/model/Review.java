package ru.norvolin.medi.prod.data.model;

/**
 * A patient's review, or the clinic's answer to one (isAnswer). created_at is in seconds.
 */
public class Review {

    private int id;
    private String text;
    private long created_at;
    private boolean isAnswer;

    public Review(int id, String text, long created_at, boolean isAnswer) {
        this.id = id;
        this.text = text;
        this.created_at = created_at;
        this.isAnswer = isAnswer;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getCreated_at() {
        return created_at;
    }

    public boolean getIsAnswer() {
        return isAnswer;
    }
}

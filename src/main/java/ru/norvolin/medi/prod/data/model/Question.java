/*
 * Holds one question or answer message: an id, text, creation time, an answer flag and a read
 * flag, all set by the constructor. Two extra fields can link an answer: answerObject holds
 * another Question and question_for_answer holds an int id. The constructor sets neither, so they
 * start as null and 0 until their setters run.
 */
package ru.norvolin.medi.prod.data.model;

public class Question {

    private Question answerObject;
    private int question_for_answer;
    private int id;
    private String text;
    private long created_at;
    private Boolean answer;
    /**
     * isRead is exposed as getRead and setRead, and as a boxed Boolean it may be null.
     */
    private Boolean isRead;

    public Question(int id, String text, long created_at, Boolean answer, Boolean isRead) {
        this.id = id;
        this.text = text;
        this.created_at = created_at;
        this.answer = answer;
        this.isRead = isRead;
    }

    public Question getAnswerObject() {
        return answerObject;
    }

    public void setAnswerObject(Question answerObject) {
        this.answerObject = answerObject;
    }

    public int getQuestion_for_answer() {
        return question_for_answer;
    }

    public void setQuestion_for_answer(int question_for_answer) {
        this.question_for_answer = question_for_answer;
    }

    public Boolean getRead() {
        return isRead;
    }

    public void setRead(Boolean read) {
        isRead = read;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public Boolean getAnswer() {
        return answer;
    }

    public void setAnswer(Boolean answer) {
        this.answer = answer;
    }
}

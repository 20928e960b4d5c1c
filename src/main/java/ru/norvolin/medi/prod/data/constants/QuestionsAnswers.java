package ru.norvolin.medi.prod.data.constants;

import android.util.SparseArray;

import ru.norvolin.medi.prod.data.model.Question;

/**
 * The patient's questions and answers, each keyed by its _id. An answer refers to its question
 * through question_for_answer.
 */
public class QuestionsAnswers {

    private final SparseArray<Question> questions;
    private final SparseArray<Question> answers;

    public QuestionsAnswers(SparseArray<Question> questions, SparseArray<Question> answers) {
        this.questions = questions;
        this.answers = answers;
    }

    public SparseArray<Question> getQuestions() {
        return questions;
    }

    public SparseArray<Question> getAnswers() {
        return answers;
    }
}

/*
 * Keeps a chat-like list of the current patient's questions and the answers to them, read from the
 * local database and shown in a RecyclerView that stacks from the bottom. When sending, a local
 * question row is always written first. Online, the text is also posted to the server, and only a
 * failure queues it as an Offline entry; offline, it is queued at once and an alert is shown.
 * didChangedUser re-reads the patient, redraws from the database and, when connected, fetches new
 * questions and marks them read. The patient field and the questions list are shared by all these
 * paths, and the list is the same object the adapter was given.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBHelper;
import ru.norvolin.medi.prod.data.constants.QuestionsAnswers;
import ru.norvolin.medi.prod.data.model.Offline;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.data.model.Question;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Adapters.QuestionAdapter;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class QuestionFragmentOldVersion extends ParentFragment implements UpdatedFragment  {

    ImageView imageSend;
    QuestionAdapter questionAdapter;
    RecyclerView recyclerView;
    EditText editQuestion;
    LinearLayout linOffLine;


    ArrayList<Question> questions = new ArrayList<>();
    private Patient patient;

    public static QuestionFragmentOldVersion newInstance() {
        return new QuestionFragmentOldVersion();
    }

    /**
     * Uses the window token of the focused view, so it does nothing when no view has focus or the
     * input service is missing.
     */
    private void hideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // проверяем, открыта ли клавиатура
        if (activity.getCurrentFocus()!=null && activity.getCurrentFocus().getWindowToken()!=null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dbMethods.closeDB();
        jsonMethods.closeDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questions, container, false);

        // Read here and again on each user change. Every send and fetch below uses this field and
        // assumes it is not null.
        patient = SingletoneData.getInstance().getCurrentPatient();
        linOffLine = view.findViewById(R.id.linOffLine);
        // The adapter gets the same list that updateSortedQuestionsFromDB clears and refills.
        questionAdapter = new QuestionAdapter(mContext, questions);
        recyclerView = view.findViewById(R.id.rvList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        // Rows fill from the bottom, so the newest entries sit next to the input field.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(questionAdapter);

        editQuestion = view.findViewById(R.id.editQuestion);
        imageSend = view.findViewById(R.id.imageSend);
        imageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored; otherwise the field is cleared after either send path.
                if (editQuestion.getText().length() > 0) {
                    String textQuest = editQuestion.getText().toString();

                    if (BaseMethods.hasConnection(mContext)) {
                        sendQuestion(textQuest);
                    } else {
                        // Offline, true adds the Offline queue entry together with the local row,
                        // and the alert tells the user.
                        sendQuestionBD(textQuest, true);
                        showAlertOffline();
                    }

                    editQuestion.setText("");
                }
            }
        });

        didChangedUser();
        return view;
    }

    /* Начало ЗАКЛАДОК "Задать вопрос" - Запрос к серверу на добавление*/
    public void sendQuestion(final String text) {

        // The local row is written first, so the question shows at once whatever the server
        // returns. Server success needs no further action; a failure queues the question as an
        // Offline entry, so it is sent again later.
        final Patient asker = patient;
        sendQuestionBD(text, false);
        jsonMethods.addQuestions(patient.getId(), patient.getRegionId(), text, new JSONMethods.OnCompleteVoid() {
            @Override
            public void onSuccess() { }

            @Override
            public void onFail(int error) {
                dbMethods.addOfflineDB(new Offline(0, ResultCodes.CODE_TYPE_OFFLINE_QUESTION, asker.getId(), asker.getRegionId(), 0, text,
                        0, 0, "", "", "", 0));
                // Errors go through this fragment's onFail, which hands them to the parent.
                QuestionFragmentOldVersion.this.onFail(error);
            }
        });
    }
    /* Конец ЗАКЛАДОК "Задать вопрос" - Запрос к серверу на добавление*/

    public void sendQuestionBD(String text, boolean offline) {

        // created_at is stored in seconds, for example 1700000000123 ms becomes 1700000000.
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();

        // Only the offline path queues here; sendQuestion passes false and queues only when the
        // server call fails.
        if(offline) {
            dbMethods.addOfflineDB(new Offline(0, ResultCodes.CODE_TYPE_OFFLINE_QUESTION, patient.getId(), patient.getRegionId(), 0, text,
                    0, 0, "", "", "", 0));
        }

        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.clear();
        int id = 0;
        // The next id is the highest id in the list plus one, answers included, so it repeats no
        // stored row. For example, ids 41 and 57 give 58, and an empty list gives 0.
        for (Question question : questions) {
            id = Math.max(id, question.getId() + 1);
        }
        contentValues.put("_id", id);
        contentValues.put("patient_id", patient.getId());
        contentValues.put("text", text);
        contentValues.put("created_at", date.getTime() / 1000);
        // question_for_answer is the field updateSortedQuestionsFromDB uses to attach an answer to
        // its question; a new question stores 0 in it and 0 in answer.
        contentValues.put("answer", 0);
        contentValues.put("question_for_answer", 0);

        db.insert("question", null, contentValues);
        dbHelper.close();
        // Reloading from the database makes the new row appear in the list at once.
        updateSortedQuestionsFromDB();
    }

    @Override
    public void didChangedUser() {
        // The patient is read again so that later sends and fetches use the new user.
        patient = SingletoneData.getInstance().getCurrentPatient();
        // Local data is drawn first, so the list shows at once even when offline.
        updateSortedQuestionsFromDB();
        if (BaseMethods.hasConnection(mContext)) {
            // The context is cast to MainActivity, so the fragment must be hosted by it. After the
            // fetch, the list is read again from the database and the menu badge is refreshed.
            jsonMethods.getQuestionsFor(patient.getId(), new JSONMethods.OnCompleteInt() {
                @Override
                public void onSuccess(int resultCount) {
                    updateSortedQuestionsFromDB();
                    ((MainActivity)mContext).setBadgeMenu(((MainActivity)mContext).mNavigationView);
                }

                @Override
                public void onFail(int error) {
                    QuestionFragmentOldVersion.this.onFail(error);
                }
            });
        }

        // Runs on every user change; the method checks the connection itself.
        updateReadQuestionStatus();
    }

    private void updateReadQuestionStatus() {
        // With no connection nothing is marked; didConnectedToInternet calls this again later.
        if (!BaseMethods.hasConnection(mContext)) { return; }

        jsonMethods.setQuestionsRead(patient.getId(), new JSONMethods.OnCompleteVoid() {
            @Override
            public void onSuccess() {
                ((MainActivity)mContext).setBadgeMenu(((MainActivity)mContext).mNavigationView);
            }

            @Override
            public void onFail(int error) {
                QuestionFragmentOldVersion.this.onFail(error);
            }
        });
    }

    /* Начало ЗАКЛАДОК "Задать вопрос" - Алерт оффлайн*/
    public void showAlertOffline() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.fragment_questions_alet_text_offline));
        builder.setCancelable(false);

        builder.setPositiveButton(
                getResources().getString(R.string.main_alert_text_exit_okk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(alert.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDarkishBlue));
    }

    /* Конец ЗАКЛАДОК "Задать вопрос" - Алерт оффлайн*/

    private void updateSortedQuestionsFromDB() {
        QuestionsAnswers questionsAnswers = dbMethods.getDBQuestion();

        // Each answer is attached to the question whose key equals its question_for_answer. This
        // assumes that question exists in the same result.
        for (int i = 0; i < questionsAnswers.getAnswers().size(); i++) {
            Question question = questionsAnswers.getAnswers().valueAt(i);
            Question questionObject = questionsAnswers.getQuestions().get(question.getQuestion_for_answer());
            questionObject.setAnswerObject(question);
        }

        questions.clear();
        // The list is flattened with each answer right after its question. For example, questions
        // 3 and 5 plus one answer for 3 give the order question 3, its answer, question 5.
        for (int i = 0; i < questionsAnswers.getQuestions().size(); i++) {
            Question question = questionsAnswers.getQuestions().valueAt(i);
            questions.add(question);
            if (question.getAnswerObject() != null) {
                questions.add(question.getAnswerObject());
            }
        }
        questionAdapter.setItems(questions);
        // Scrolls to the last entry so the newest item is visible.
        recyclerView.scrollToPosition(questions.size() - 1);
    }

    @Override
    public void didConnectedToInternet() {
        updateReadQuestionStatus();
    }

    @Override
    public void didDisconnectedFromInternet() {

    }

    /**
     * Only passes the code to the parent's handler; the anonymous callbacks above reach it through
     * QuestionFragmentOldVersion.this.
     */
    @Override
    public void onFail(int codeError) {
        super.onFail(codeError);
    }
}

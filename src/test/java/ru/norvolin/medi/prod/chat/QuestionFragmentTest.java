/*
 * Exercises the support chat screen under Robolectric: sending text, attaching a file through the
 * system picker, reloading history into an empty list, asking for an older page, and the drawer's
 * unread counter. Text goes in through the question field and send button, and the operator side
 * is driven by the chat SDK's answerAsOperator. chat() lays the message list out at a chosen
 * height and returns every text on it. The single test runs in order, and later steps count on the
 * messages and file added by earlier ones.
 */
package ru.norvolin.medi.prod.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.norvolin.medi.prod.AppDriver;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Visitor;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.WebimManager;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.menu.QuestionFragment;
import ru.webim.android.sdk.Webim;

/** Job 12: the support chat, reached from the drawer as a user reaches it, over the Webim stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentTest {

    /** The file picker's answer: one temp file under a content Uri with its display name. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Static and shared between the test and the provider instance Robolectric builds. It must
         * be set before query or openFile is reached.
         */
        static File file;

        @Override public boolean onCreate() { return true; }

        /**
         * Returns one row holding only the display name, whatever uri, projection or selection is
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{file.getName()});
            return c;
        }

        /**
         * Opens the temp file read-only for any uri; the requested mode is not consulted.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Write operations change nothing and report no rows affected.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Lays the message list out on a screen of that height; returns the texts on it. */
    private static String chat(MainActivity main, int height) {
        RecyclerView rv = main.findViewById(R.id.rvList);
        // An exact 480-wide, given-height layout makes the RecyclerView bind the rows that fit. A
        // tall height shows every message, a short one only some.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, height);
        return AppDriver.texts(rv);
    }

    private static String chat(MainActivity main) {
        // 20000 px is tall enough for all 23 messages in this test to be bound at once.
        return chat(main, 20000);
    }

    private static QuestionFragment openChat(MainActivity main) {
        // Opens the chat through the drawer menu item, as a tap would.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_myques, 0);
        AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuestionFragment);
        return (QuestionFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The operator answers in the current patient's chat. */
    private static void answer(String text) {
        // The visitor is built from the currently selected patient, so the answer lands in that
        // patient's chat.
        Webim.answerAsOperator("https://chat-account.example", "app_android",
                new Gson().toJson(Visitor.Companion.fromPatient(SingletoneData.getInstance().getCurrentPatient())), text);
        AppDriver.waitUntil(() -> true);
    }

    private static void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editQuestion)).setText(text);
        main.findViewById(R.id.imageSend).performClick();
        AppDriver.waitUntil(() -> true);
    }

    @Test
    public void chatHistorySendAttachOlderPagesAndUnreadBadge() throws Exception {
        AppDriver.server();
        AppDriver d = new AppDriver();
        MainActivity main = d.signInAndPick(false, "Андрей");
        openChat(main);

        // An empty message is not sent, so the list stays empty.
        send(main, "");
        assertEquals("", chat(main));
        send(main, "Здравствуйте");
        send(main, "Когда готовы анализы?");
        // The field is cleared after each send.
        assertEquals("", ((EditText) main.findViewById(R.id.editQuestion)).getText().toString());
        assertTrue(chat(main), chat(main).contains("Здравствуйте") && chat(main).contains("Когда готовы анализы?"));

        // The picker answers with a temp file behind a content Uri, as a document provider would.
        PickerProvider.file = File.createTempFile("pick", ".pdf");
        try (FileOutputStream out = new FileOutputStream(PickerProvider.file)) {
            out.write("%PDF-1.4 анализы".getBytes(StandardCharsets.UTF_8));
        }
        // Registers the provider under the picker.test authority so the content uri given below
        // resolves to it.
        Robolectric.buildContentProvider(PickerProvider.class).create("picker.test");
        main.findViewById(R.id.imageAttach).performClick();
        // The attach button must start an ACTION_GET_CONTENT activity for result. The test answers
        // it directly with the provider's uri.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker.test/doc/1")));
        // The loader is hidden once the upload finishes, and only then is the file name looked for
        // in the list.
        AppDriver.waitUntil(() -> main.findViewById(R.id.pbLoader).getVisibility() == View.GONE);
        assertTrue(chat(main), chat(main).contains(PickerProvider.file.getName()));

        // Twenty more sends make 23 messages in all: two texts, one file and twenty numbered ones.
        for (int i = 1; i <= 20; i++) send(main, "Сообщение " + i);

        // Back to the chat later: a new tracker pages the whole history in again, once, into the empty list's first row.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        AppDriver.waitUntil(() -> true);
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_myques, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView rv = main.findViewById(R.id.rvList);
        List<String> inserted = new ArrayList<>();
        // Records each insertion as start+count, so one batch of 23 at position 0 reads "[0+23]".
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { inserted.add(start + "+" + count); }
        });
        AppDriver.waitUntil(() -> chat(main).contains(PickerProvider.file.getName()));
        String history = chat(main);
        assertTrue(history, history.contains("Здравствуйте") && history.contains("Сообщение 20"));
        assertEquals(23, rv.getAdapter().getItemCount());
        // A single insert of 23 at 0 means the history came in once and no row was added twice.
        assertEquals("[0+23]", inserted.toString());
        // On a small screen the user scrolls up to the oldest row and lets go: the app asks for the next
        // older page, which is empty, and adds nothing twice.
        chat(main, 120);
        assertTrue(rv.canScrollVertically(1) || rv.canScrollVertically(-1));
        // Position 22 is the last of 23 rows; the first message sent is visible once it is
        // scrolled to.
        rv.scrollToPosition(22);
        assertTrue(chat(main, 120).contains("Здравствуйте"));
        // A small scroll in whichever direction can still move triggers the app's scroll handling,
        // which asks for an older page.
        rv.smoothScrollBy(0, rv.canScrollVertically(1) ? 10 : -10);
        AppDriver.waitUntil(() -> true);
        assertEquals(history, chat(main));
        assertEquals(23, rv.getAdapter().getItemCount());
        // gotAllMessages is private and is read by reflection. True means the empty older page was
        // requested and marked as the end of history.
        java.lang.reflect.Field all = WebimManager.class.getDeclaredField("gotAllMessages");
        all.setAccessible(true);
        assertTrue("no older page was asked for", (Boolean) all.get(main.webimManager));

        // The operator answers while another screen is open: the drawer counts the unread answers.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        AppDriver.waitUntil(() -> true);
        answer("Анализы готовы.");
        answer("Результаты пришлём на почту.");
        // The counter lives inside the chat menu item's action view, so it can be checked without
        // opening the chat.
        View counter = main.mNavigationView.getMenu().findItem(R.id.nav_myques).getActionView().findViewById(R.id.counterView);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("2", ((TextView) counter).getText().toString());

        // The open chat shows the answers and one given while it is open; read, the count is gone.
        openChat(main);
        AppDriver.waitUntil(() -> chat(main).contains("Результаты пришлём на почту."));
        answer("Ждём вас в понедельник.");
        assertTrue(chat(main), chat(main).contains("Ждём вас в понедельник."));
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_record, 0);
        AppDriver.waitUntil(() -> true);
        assertEquals(View.GONE, counter.getVisibility());
    }
}

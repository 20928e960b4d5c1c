/*
 * Runs the main screen for the signed-in patient: a navigation drawer whose entries open content
 * fragments, a header that switches the current patient, an offline banner, unread badges for chat
 * messages and reviews, and a chat session bound to that patient. onCreate first resolves the
 * patient, then builds the toolbar and drawer, and finally picks a starting fragment from the
 * static push-notification fields or from the patient's journal count. Fragments are either opened
 * as a new root, which empties the back stack, or pushed on top of it. The lists mTitleFragment
 * and mFragmentsTags mirror the back stack so that the title and the current fragment can be
 * restored whenever the stack changes. Connectivity broadcasts switch the offline UI and send the
 * queued offline questions and reviews.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.data.model.Offline;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.network.apiBody.ReviewBody;
import ru.norvolin.medi.prod.pushnotification.fcm.MediFirebaseMessagingService;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.RateappManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.WebimManager;
import ru.norvolin.medi.prod.service.tools.BadgeDrawerArrowDrawable;
import ru.norvolin.medi.prod.service.tools.CircleTextView2;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.menu.AboutFragment;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.HistoryFragment;
import ru.norvolin.medi.prod.view.fragments.menu.JournalFragment;
import ru.norvolin.medi.prod.view.fragments.menu.NoteFragment;
import ru.norvolin.medi.prod.view.fragments.menu.QuestionFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ScheduleFragment;
import ru.norvolin.medi.prod.view.fragments.menu.SettingFragment;
import ru.norvolin.medi.prod.view.fragments.menu.UpdatedFragment;
import ru.norvolin.medi.prod.view.fragments.menu.UpdatedOnBackFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VoxCallVisitFragment;
import ru.webim.android.sdk.FatalErrorHandler;
import ru.webim.android.sdk.WebimError;

public class MainActivity extends ParentActivity implements NavigationView.OnNavigationItemSelectedListener, NavigationManager.onSomeOpenListener, FatalErrorHandler {

    /**
     * Screen codes compared with the push payload's open-screen field in
     * attachDefaultFragmentToActivity. Code "4" (RateApp) opens the visit-history detail with its
     * rate screen, not a separate rating flow.
     */
    public final class OpenScreenType {
        public static final String Journal = "1";
        public static final String Question = "2";
        public static final String Feedback = "3";
        public static final String RateApp = "4";
        public static final String DetailsJournal = "5";
    }

    private Toolbar mToolbar;
    private ActionBar mActionBar;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Arrow icon of the drawer toggle, which carries the total unread badge. setBadgeMenu enables
     * it and sets its text.
     */
    private BadgeDrawerArrowDrawable mBadgeDrawable;
    DrawerLayout mDrawerLayout;
    public NavigationView mNavigationView;
    LinearLayout linNavHeader, linOffLine;
    /**
     * True while the loading overlay relDownload is shown. While it is set, a back press only
     * hides the overlay.
     */
    public Boolean isUpdating = false;
    /**
     * True when the drawer shows the main menu groups, false when it shows the patient list. A
     * header tap toggles between the two.
     */
    public Boolean isSelectUser = true;
    /**
     * Titles aligned with the back stack. Index 0 is the root title and index n is the title after
     * n pushed entries.
     */
    ArrayList<String> mTitleFragment = new ArrayList<>();
    TextView textNameUser;
    ImageView imageArrow;
    private boolean doubleBackToExitPressedOnce = false;
    private BroadcastReceiver networkChangeReceiver;
    public WebimManager webimManager;
    /**
     * Last unread chat count reported by the chat manager's listener. setBadgeMenu reads it.
     */
    private int numMessages = 0;

    /**
     * Fragment that receives connectivity and user-change callbacks. It is re-derived from the top
     * tag after each back-stack change.
     */
    private UpdatedFragment currentFragment = null;
    /**
     * A null argument clears the reference but leaves currentFragmentName at its previous value.
     */
    public void setCurrentFragment(UpdatedFragment updatedFragment) {
        if (updatedFragment != null) {
            MainActivity.currentFragmentName = updatedFragment.getClass().getName();
        }
        currentFragment = updatedFragment;
    }

    /**
     * Top fragment if it implements UpdatedOnBackFragment, otherwise null. onBackPressed notifies
     * it before popping.
     */
    UpdatedOnBackFragment updatedOnBackFragment = null;

    /**
     * State rows for the drawer ColorStateLists. A ColorStateList uses the first row that matches
     * an item's state, so disabled items take the first colour and enabled items the second.
     */
    int[][] state = new int[][]{
            new int[]{-android.R.attr.state_enabled}, //disabled
            new int[]{android.R.attr.state_enabled}, //enabled
            new int[]{-android.R.attr.state_checked}, // unchecked
            new int[]{android.R.attr.state_pressed}  // pressed
    };

    /**
     * Static, so other classes can read it. setBadgeMenu uses it to zero the question counter
     * while QuestionFragment is the current screen.
     */
    public static String currentFragmentName = "";
    /**
     * Set true in onResume and false in onPause.
     */
    public static Boolean isInForeground = false;

    //Save fragments tags
    ArrayList<String> mFragmentsTags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dbMethods.getDBPacient();
        // getPatient() returns null after starting the auth screen; the activity then goes no further.
        Patient patient = this.getPatient();
        if (patient == null) return;
        // webimManager must exist before onResume, which calls webimManager.resume() without a
        // null check.
        updateWebimManager(patient);
        this.onCreateView();


        // Registered only between onResume and onPause. Each broadcast re-checks connectivity.
        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateOfflineUI();
            }
        };

        // After each push or pop, the toolbar mode and title and the current fragment are rebuilt
        // from the mirror lists.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                setupFragmentActionBar();
                setFragmentByTag();
            }
        });


        // Runs last because opening a fragment uses mActionBar, mNavigationView and the lists that
        // were set up above.
        this.attachDefaultFragmentToActivity();
    }

    /**
     * Prefers the patient already in SingletoneData. Otherwise it restores the index saved under
     * "user" in the "preferences" file and asks again. If there is still no patient, it starts the
     * auth screen and returns null.
     */
    public Patient getPatient() {
        Patient patient = SingletoneData.getInstance().getCurrentPatient();

        if (patient == null) {
            // Проверяем SharedPreferences
            SharedPreferences prefs = mContext.getSharedPreferences("preferences", MODE_PRIVATE);
            if (prefs.contains("user")) {
                // The default 0 is never used, because the key was checked just above.
                int user_ID = prefs.getInt("user", 0);
                SingletoneData.getInstance().updateCurrentPatientIndex(user_ID);
            }

            patient = SingletoneData.getInstance().getCurrentPatient();

            if (patient == null) {
                navigationManager.showAuthActivity();
                patient = null;
            }
        }
        return patient;
    }

    /**
     * Order matters here. The toolbar must be the support action bar before getSupportActionBar
     * works. The badge drawable needs the action bar's themed context. The drawer toggle needs
     * both the toolbar and the badge drawable.
     */
    private void onCreateView() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        linOffLine = (LinearLayout) findViewById(R.id.linOffLine);
        relDownload = (RelativeLayout) findViewById(R.id.relDownload);

        mActionBar = getSupportActionBar();
        setupActionBar(mActionBar);

        mBadgeDrawable = new BadgeDrawerArrowDrawable(mActionBar.getThemedContext());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupMenu(mDrawerLayout, mBadgeDrawable);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        setItemTextColor(mNavigationView);
        setItemIconTintList(mNavigationView);
        addPacientsToMenu(mNavigationView);
        setNameUserToHeader(mNavigationView);
        // The journal entry is checked by default. attachDefaultFragmentToActivity and openAsRoot
        // later check the entry that matches the opened screen.
        mNavigationView.setCheckedItem(R.id.nav_record);

        Boolean isScheduled = SingletoneData.getInstance().isSchedule();
        // group2 is shown only when SingletoneData reports a schedule.
        mNavigationView.getMenu().setGroupVisible(R.id.group2, isScheduled);
        setBadgeMenu(mNavigationView);

        // Both views come from header 0. textNameUser is looked up from the same header in
        // setNameUserToHeader.
        imageArrow = (ImageView) mNavigationView.getHeaderView(0).findViewById(R.id.imageArrow);
        linNavHeader = (LinearLayout) mNavigationView.getHeaderView(0).findViewById(R.id.linNavHeader);

        linNavHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectUser) {
                    showUserListMenu();
                } else {
                    showMainListMenu();
                }

            }
        });
    }

    /**
     * Restores the main groups and the down arrow. group2 again follows the schedule flag, so a
     * hidden schedule group stays hidden.
     */
    private void showMainListMenu() {
        isSelectUser = true;
        imageArrow.setImageResource(R.drawable.ic_arrow_down);
        mNavigationView.getMenu().setGroupVisible(R.id.group1, true);
        Boolean isScheduled = SingletoneData.getInstance().isSchedule();
        mNavigationView.getMenu().setGroupVisible(R.id.group2, isScheduled);
        mNavigationView.getMenu().setGroupVisible(R.id.group3, true);
        mNavigationView.getMenu().setGroupVisible(R.id.group4, true);
        mNavigationView.getMenu().setGroupVisible(R.id.usersGroup, false);

    }

    /**
     * Hides every main group and shows only the patient rows added by addPacientsToMenu, with the
     * up arrow.
     */
    private void showUserListMenu() {
        isSelectUser = false;
        imageArrow.setImageResource(R.drawable.ic_arrow_up);
        mNavigationView.getMenu().setGroupVisible(R.id.group1, false);
        mNavigationView.getMenu().setGroupVisible(R.id.group2, false);
        mNavigationView.getMenu().setGroupVisible(R.id.group3, false);
        mNavigationView.getMenu().setGroupVisible(R.id.group4, false);
        mNavigationView.getMenu().setGroupVisible(R.id.usersGroup, true);

    }

    /**
     * getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns the
     * value unchanged, so the elevation equals the dimen in pixels.
     */
    private void setupActionBar(ActionBar actionBar) {
        float elevation = getResources().getDimension(R.dimen.base_padding_margin_4dp);
        elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, elevation, getResources().getDisplayMetrics());
        actionBar.setElevation(elevation);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * The toggle uses the badge drawable as its icon. The badge starts disabled until setBadgeMenu
     * finds a count above zero.
     */
    private void setupMenu(DrawerLayout drawerLayout, BadgeDrawerArrowDrawable badgeDrawable) {
        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                mToolbar, // nav menu toggle icon
                R.string.navigation_drawer_open, // nav drawer open - description
                R.string.navigation_drawer_close // nav drawer close - description
        ) {

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
            // Refreshes the header name on every open, so it shows the patient that is current
            // when the drawer opens.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Patient patient = SingletoneData.getInstance().getCurrentPatient();
                if (patient != null) {
                    textNameUser.setText(patient.getFullName());
                }

            }
        };
        badgeDrawable.setEnabled(false);
        mActionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawable);
        drawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
        // When the drawer indicator is off (back-arrow mode), a tap on the toolbar navigation icon
        // goes through onBackPressed.
        mActionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Each patient becomes a row in usersGroup whose item id is the patient id, so
     * onNavigationItemSelected can look the patient up with getItemId. With no patients, nothing
     * is added. The rows stay hidden until the header is tapped.
     */
    private void addPacientsToMenu(NavigationView mNavigationView) {

        ArrayList<Patient> usersList = SingletoneData.getInstance().getAllUserses();
        if (usersList.size() > 0) {
            Menu menu = mNavigationView.getMenu();
            for (int i = 0; i < usersList.size(); i++) {
                Patient patient = usersList.get(i);
                // Checkable, so that NavigationView refreshes its list after the tapped row is handled.
                menu.add(R.id.usersGroup, patient.getId(), 0, patient.getFullName()).setCheckable(true);
            }
            mNavigationView.getMenu().setGroupVisible(R.id.usersGroup, false);
        }

    }

    /**
     * Assumes a current patient exists. onCreate returns before building views when getPatient
     * yields null.
     */
    private void setNameUserToHeader(NavigationView mNavigationView) {
        textNameUser = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.textNameUser);
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        textNameUser.setText(patient.getFullName());
    }

    /**
     * Enabled icons get the second colour through the state table, and disabled icons (note and
     * schedule while offline) get the first.
     */
    private void setItemIconTintList(NavigationView mNavigationView) {
        int[] colors = new int[]{
                Color.parseColor("#b3b3b3"),
                Color.parseColor("#0a59a6"),
                Color.parseColor("#0a59a6"),
                Color.parseColor("#0a59a6")
        };
        ColorStateList myList = new ColorStateList(state, colors);
        mNavigationView.setItemIconTintList(myList);
    }

    /**
     * Same state table as the icon tint, applied to the item text colours.
     */
    private void setItemTextColor(NavigationView mNavigationView) {
        int[] colors = new int[]{
                Color.parseColor("#b3b3b3"),
                Color.parseColor("#000000"),
                Color.parseColor("#000000"),
                Color.parseColor("#000000")
        };
        ColorStateList myList = new ColorStateList(state, colors);
        mNavigationView.setItemTextColor(myList);
    }

    /**
     * Reads the live connection state rather than the intent extras. CONNECTIVITY_ACTION is a
     * sticky broadcast, so registering in onResume delivers it at once and this method also runs
     * on every resume.
     */
    private void updateOfflineUI(){

        Boolean isOnline = BaseMethods.hasConnection(this);

        if (isOnline) {
            linOffLine.setVisibility(View.GONE);
            mNavigationView.getMenu().findItem(R.id.nav_note).setEnabled(true);
            mNavigationView.getMenu().findItem(R.id.nav_schedule).setEnabled(true);

            if (currentFragment != null) {
                currentFragment.didConnectedToInternet();
            }
            // While online, each call tries to send the whole offline queue again. Rows are
            // removed only on success.
            sendOfflineMessages();
        } else {
            linOffLine.setVisibility(View.VISIBLE);
            // Notes and schedule are disabled offline, and they take the disabled colour from the
            // state table.
            mNavigationView.getMenu().findItem(R.id.nav_note).setEnabled(false);
            mNavigationView.getMenu().findItem(R.id.nav_schedule).setEnabled(false);
            if (currentFragment != null) {
                currentFragment.didDisconnectedFromInternet();
            }
        }
    }

    /**
     * Recomputes both drawer counters and the toggle badge. For example, with 3 unread chat
     * messages and 2 unread reviews, the counters show 3 and 2 and the badge shows "5". On the
     * question screen the question count is taken as 0, so the badge shows "2". A total of 0 hides
     * the badge.
     */
    public void setBadgeMenu(NavigationView mNavigationView) {

        int patient_id = SingletoneData.getInstance().getCurrentPatientId();

        int countQuestions;
        if (currentFragmentName.equals(QuestionFragment.class.getName())) {
            countQuestions = 0;
        } else {
            countQuestions = numMessages;
        }

        int countReview = dbMethods.getUnreadReviewsCount(patient_id);

        setMenuCounter(R.id.nav_myques, countQuestions, mNavigationView);
        setMenuCounter(R.id.nav_review, countReview, mNavigationView);

        int total = countQuestions + countReview;

        if (total > 0) {
            mBadgeDrawable.setEnabled(true);
            mBadgeDrawable.setText(String.valueOf(total));
        } else {
            mBadgeDrawable.setEnabled(false);
        }
    }

    /**
     * The menu item's action view must contain a CircleTextView2 with id counterView. A count of 0
     * or less hides it.
     */
    private void setMenuCounter(int itemId, int count, NavigationView mNavigationView) {
        CircleTextView2 counterView =
                (CircleTextView2) MenuItemCompat.getActionView(mNavigationView.getMenu().
                        findItem(itemId)).findViewById(R.id.counterView);

        if (count > 0) {
            counterView.setVisibility(View.VISIBLE);
            counterView.setText(String.valueOf(count));
        } else {
            counterView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the first screen. The push branch first switches to the patient named in the
     * payload, then opens the screen for the code, after any GET the code needs. Otherwise it
     * opens the journal if the patient has entries, or the notes screen if not.
     */
    private void attachDefaultFragmentToActivity() {

        String screenTo = MediFirebaseMessagingService.messageBodyOpenScreen;

        if (screenTo != "") {

            // Cleared so that no back callback from an earlier fragment runs for the screen opened
            // from the push.
            updatedOnBackFragment = null;

            if (screenTo.isEmpty()) {
                openJournalFragment();
            }

            //Если push с сервера,то нужно поменять текущего пользователя

            String pacient_id_str = MediFirebaseMessagingService.messageBodyPacientId;

            // Integer.parseInt throws NumberFormatException if the payload id is not a decimal
            // integer. An id with no matching patient leaves the current patient unchanged.
            int patient_id = Integer.parseInt(pacient_id_str);
            Patient patient = SingletoneData.getInstance().getPatientById(patient_id);
            if (patient != null) {
                // Switched before any fragment is opened, so the target screen loads this
                // patient's data.
                SingletoneData.getInstance().setCurrentPatient(patient,mContext);
            }

            if (screenTo.equals(OpenScreenType.Journal)) {
                // The callback value from the push gets a trailing "/" and is requested with GET
                // before the journal opens. The response is not used here.
                String urlStr = MediFirebaseMessagingService.messageBodyNotifyCallbackAppointment;
                String url = urlStr + "/";

                jsonMethods.sendVolleyGETRequest(url, Request.Method.GET);

                openJournalFragment();
            }
            if (screenTo.equals(OpenScreenType.Question)) {
                openQuestionsFragment();
            }
            if (screenTo.equals(OpenScreenType.Feedback)) {
                openFeedbackFragment();
            }
            // The RateApp code leads to the history detail with isShowRateScreen set, not to a
            // separate screen.
            if (screenTo.equals(OpenScreenType.RateApp)) {
                openHistoryDetailsFragment();
            }
            if (screenTo.equals(OpenScreenType.DetailsJournal)) {
                //уведомление push
                openJournalDetailsFragment();
            }
        } else {

            //переходим в журнал
            if (journalCountForCurrentPatient() > 0) {
                openJournalFragment();
            } else {
                openNoteFragment();
            }
        }

    }

    /**
     * Uses the last stored tag as the new top. onBackPressed trims the lists right after the
     * asynchronous popBackStack call, so when this listener runs they already describe the new
     * stack.
     */
    private void setFragmentByTag() {

        if (!mFragmentsTags.isEmpty()) {
            String tag = mFragmentsTags.get(mFragmentsTags.size() - 1);
            Fragment fragment = fragmentByTag(tag);
            setCurrentUpdatedFragment(fragment);
            setUpdatedOnBackFragmentByTag(fragment);
        }

    }
    /**
     * Stack depth 0 means drawer mode, and anything deeper means back-arrow mode. The title is
     * taken at index count. For example, a root plus two pushed screens gives count 2 and the
     * titles [root, A, B], so B is shown. A shorter list leaves the title unchanged.
     */
    private void setupFragmentActionBar() {
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            setActionBarWithoutBack();
        } else {
            setActionBarWithBack();
        }

        if (mTitleFragment.size() > count) {
            String title = mTitleFragment.get(count);
            mActionBar.setTitle(title);
        }
    }
    /**
     * Unlocks the drawer and brings back the menu icon. The listener is re-set and synced so the
     * icon matches the drawer state.
     */
    private void setActionBarWithoutBack() {
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
    }
    /**
     * Locks the drawer closed so a swipe cannot open it while a pushed screen is shown. The up
     * arrow replaces the menu icon.
     */
    private void setActionBarWithBack() {
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        mActionBarDrawerToggle.syncState();

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    /**
     * Returns null when no added fragment has this tag. Tags are the fragments' toString() values
     * stored by openAsRoot and open.
     */
    private Fragment fragmentByTag(String tag) {
        FragmentManager fg = getSupportFragmentManager();
        return fg.findFragmentByTag(tag);
    }
    /**
     * Any other fragment, or null, clears the back callback.
     */
    private void setUpdatedOnBackFragmentByTag(Fragment fragment) {
        if (fragment != null && fragment instanceof UpdatedOnBackFragment) {
            updatedOnBackFragment = (UpdatedOnBackFragment) fragment;
        } else {
            updatedOnBackFragment = null;
        }
    }

    /**
     * Delegates to the inherited exit confirmation. The nav_exit entry uses it.
     */
    public void showAlert() {
        showExitAuthAlert();
    }

    /**
     * Counts the current patient's journal rows in the local database. The result picks journal or
     * notes as the starting screen.
     */
    private Integer journalCountForCurrentPatient() {

        int currentPatientId = SingletoneData.getInstance().getCurrentPatientId();
        return dbMethods.getJournalCountFor(currentPatientId);
    }

    /**
     * The up arrow in the action bar follows the same path as the system back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Patient rows switch the patient and return to the main menu. Other ids open their screens.
     * In both cases the code after the branch refreshes the badges and closes the drawer.
     * Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if (item.getGroupId() == R.id.usersGroup) {

            Patient patient = SingletoneData.getInstance().getPatientById(item.getItemId());
            if (patient == null) {
                // An id with no patient returns false before the drawer is closed or any badge is
                // refreshed.
                return false;
            }
            textNameUser.setText(patient.getFullName());
            SingletoneData.getInstance().setCurrentPatient(patient,MainActivity.this);
            isSelectUser = true;
            mNavigationView.getMenu().setGroupVisible(R.id.group1, isSelectUser);
            Boolean isScheduled = SingletoneData.getInstance().isSchedule();
            // When there is no schedule, group2 stays hidden from showUserListMenu.
            if (isScheduled) {
                mNavigationView.getMenu().setGroupVisible(R.id.group2, isSelectUser);
            }
            mNavigationView.getMenu().setGroupVisible(R.id.group3, isSelectUser);
            mNavigationView.getMenu().setGroupVisible(R.id.group4, isSelectUser);
            mNavigationView.getMenu().setGroupVisible(R.id.usersGroup, false);
            imageArrow.setImageResource(R.drawable.ic_arrow_down);

            // The chat session is rebuilt for the new patient, and the fragment is told about the
            // switch, only at the root screen and only when a current fragment is tracked.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count == 0 && currentFragment != null) {
                updateWebimManager(patient);
                currentFragment.didChangedUser();
            }

            //переходим в журнал
            if (journalCountForCurrentPatient() > 0) {
                openJournalFragment();
            } else {
                openNoteFragment();
            }

        } else {
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            // Each entry opens its fragment as a new root and checks its own drawer item. Ids not
            // listed here fall through to the shared tail.
            switch (id) {
                case R.id.nav_record:
                    openAsRoot(new JournalFragment(),
                            getResources().getString(R.string.main_nav_bar_record),
                            R.id.nav_record);
                    break;
                case R.id.nav_myques:
                    openAsRoot(QuestionFragment.Companion.newInstance(),
                            getResources().getString(R.string.fragment_questions_info),
                            R.id.nav_myques);
                    break;
                case R.id.nav_note:
                    openAsRoot(NoteFragment.newInstance(),
                            getResources().getString(R.string.main_nav_bar_note),
                            R.id.nav_note);
                    break;
                case R.id.nav_schedule:
                    openAsRoot(ScheduleFragment.newInstance(),
                            getResources().getString(R.string.fragment_schedule),
                            R.id.nav_schedule);
                    break;
                case R.id.nav_review:

                    // The review and settings instances are also stored in SingletoneData before
                    // they open, so other code can reach them.
                    ReviewFragment reviewFragment = ReviewFragment.newInstance();
                    SingletoneData.getInstance().setReviewFragment(reviewFragment);
                    openAsRoot(reviewFragment,
                            getResources().getString(R.string.fragment_review),
                            R.id.nav_review);
                    break;
                case R.id.nav_history:
                    openAsRoot(HistoryFragment.newInstance(),
                            getResources().getString(R.string.fragment_history_visit_info),
                            R.id.nav_history);
                    break;
                case R.id.nav_setting:

                    SettingFragment settingFragment = SettingFragment.newInstance();
                    SingletoneData.getInstance().setSettingFragment(settingFragment);
                    openAsRoot(settingFragment,
                            getResources().getString(R.string.main_nav_bar_setting),
                            R.id.nav_setting);
                    break;
                case R.id.nav_about:
                    openAsRoot(AboutFragment.newInstance(),
                            getResources().getString(R.string.main_nav_bar_about),
                            R.id.nav_about);
                    break;
                case R.id.nav_phone:
                    // Opens the dialer with the URI text from the string resource. No fragment
                    // changes.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(getResources().getString(R.string.main_nav_bar_phone)));
                    startActivity(intent);
                    break;
                case R.id.nav_exit:
                    showAlert();
                    break;
            }
        }

        // Runs for every handled item: recompute the badges, drop the message tracker, close the
        // drawer and restore the menu icon.
        setBadgeMenu(mNavigationView);
        webimManager.removeMessageTracker();
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();
        return true;
    }

    /**
     * Removes the old session's tracker and destroys the session before creating a new one, so
     * only one session reports counts. The new session is resumed at once.
     */
    public void updateWebimManager(Patient patient) {
        if (webimManager != null) {
            webimManager.removeMessageTracker();
            webimManager.destroy();
        }
        webimManager = new WebimManager(this, patient, this);
        webimManager.resume();

        // Each count report is stored and the drawer badges are redrawn.
        webimManager.setUnreadMessagesCountListener(count -> {
            numMessages = count;
            setBadgeMenu(mNavigationView);
        });
    }

    public WebimManager getWebimManager() {
        return webimManager;
    }

    /**
     * Maps fatal chat errors to alert headers. A blocked account and a banned visitor have their
     * own text, and every other type gets the generic one.
     */
    @Override
    public void onError(WebimError<FatalErrorType> error) {
        switch (error.getErrorType()) {
            case ACCOUNT_BLOCKED:
                showErrorMessage(getString(R.string.error_account_blocked_header));
                break;
            case VISITOR_BANNED:
                showErrorMessage(getString(R.string.error_user_banned_header));
                break;
            default:
                showErrorMessage(getString(R.string.error_unknown_header));
                break;
        }
    }

    /**
     * Alert with only an OK button and no callbacks.
     */
    private void showErrorMessage(String message) {
        showAlert(message, null, getString(R.string.common_text_ok),  null);
    }


    /**
     * These helpers open a root screen and then set the current fragment directly. openAsRoot has
     * already done this for fragments that implement UpdatedFragment.
     */
    private void openJournalFragment() {
        JournalFragment journalFragment = new JournalFragment();
        String title = getResources().getString(R.string.main_nav_bar_record);
        openAsRoot(journalFragment, title, R.id.nav_record);
        setCurrentFragment(journalFragment);
    }

    private void openNoteFragment() {
        NoteFragment noteFragment = new NoteFragment();
        String title = getResources().getString(R.string.main_nav_bar_note);
        openAsRoot(noteFragment, title, R.id.nav_note);
        setCurrentFragment(noteFragment);
    }

    private void openHistoryFragment() {
        HistoryFragment historyFragment = new HistoryFragment();
        String title = getResources().getString(R.string.main_nav_bar_history);
        openAsRoot(historyFragment,title, R.id.nav_history);
        setCurrentFragment(historyFragment);
    }

    /**
     * Opens history as the root, then pushes the visit detail on top so back returns to the list.
     * Both ids come from the push fields. If no record matches, only the history list stays open.
     */
    private void openHistoryDetailsFragment() {
        //Открыть истотию
        openHistoryFragment();

        String idStr = MediFirebaseMessagingService.messageBodyHistoryId;
        int history_id = Integer.parseInt(idStr);

        String idPatientStr = MediFirebaseMessagingService.messageBodyPacientId;
        int patient_id = Integer.parseInt(idPatientStr);

        Journal historyVisit = dbMethods.getDBHistoryById(history_id,patient_id);

        if (historyVisit != null) {
            Bundle args = new Bundle();
            args.putSerializable("key_journal", historyVisit);
            args.putBoolean("history", true);

            AfterVisitFragment afterVisitFragment = AfterVisitFragment.newInstance();
            // Makes the pushed detail show its rating screen, which the RateApp push code relies
            // on.
            afterVisitFragment.isShowRateScreen = true;

            SingletoneData.getInstance().setAfterVisitFragment(afterVisitFragment);
            String title = getResources().getString(R.string.fragment_history_visit_info);
            open(afterVisitFragment, title, args);

        }

    }

    /**
     * Looks up the pushed journal entry for the pushed patient. It opens the journal as the root
     * and pushes the visit screen, so back lands in the journal. If the entry is missing, it opens
     * only the journal.
     */
    private void openJournalDetailsFragment() {

        String idStr = MediFirebaseMessagingService.messageBodyJournalId;
        int journal_id = Integer.parseInt(idStr);

        String idPatientStr = MediFirebaseMessagingService.messageBodyPacientId;
        int patient_id = Integer.parseInt(idPatientStr);

        Journal journal = dbMethods.getDBJournalById(journal_id,patient_id);

        if (journal != null) {
            Bundle args = new Bundle();
            args.putSerializable("key_journal", journal);
            args.putBoolean("journal", true);
            VisitFragment visitFragment;
            // An isRemote value of 1 selects the call-based visit screen. Any other value selects
            // the standard one.
            if (journal.getIsRemote() == 1) {
                visitFragment = VoxCallVisitFragment.Companion.newInstance();
            } else {
                visitFragment = VisitFragment.newInstance();
            }
            SingletoneData.getInstance().setVisitFragment(visitFragment);
            String title = getResources().getString(R.string.fragment_visit);

            //Если сделать open, нажатие назад - Заходить в журнал
            this.openJournalFragment();

            open(visitFragment, title, args);
        } else {

            this.openJournalFragment();
        }


    }

    private void openQuestionsFragment() {
        QuestionFragment questionFragment = new QuestionFragment();
        String title = getResources().getString(R.string.fragment_questions_info);
        openAsRoot(questionFragment, title, R.id.nav_myques);
        setCurrentFragment(questionFragment);
    }

    private void openFeedbackFragment() {
        ReviewFragment reviewFragment = new ReviewFragment();
        String title = getResources().getString(R.string.fragment_review);
        openAsRoot(reviewFragment, title, R.id.nav_review);
        setCurrentFragment(reviewFragment);
    }


    /**
     * A fragment that is not an UpdatedFragment, or null, leaves currentFragment unchanged.
     */
    private void setCurrentUpdatedFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof UpdatedFragment) {
            UpdatedFragment updatedFragment = (UpdatedFragment) fragment;
            setCurrentFragment(updatedFragment);
        }
    }

    /**
     * Replaces the content with a new root. For example, with two pushed entries the loop pops
     * twice at once, the lists shrink to one title and one tag, and the fragment is added without
     * a back-stack entry. It also checks the matching drawer item and asks RateappManager whether
     * to prompt for a rating.
     */
    @Override
    public void openAsRoot(Fragment fragment, String title, Integer id) {

        hideSoftKeyboard(this);

        setCurrentUpdatedFragment(fragment);

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                // Immediate pops finish before the lists below are reset. The back-stack listener
                // runs for each pop while the lists still hold the old entries.
                fm.popBackStackImmediate();
            }
        }
        mTitleFragment.clear();
        mActionBar.setTitle(title);
        mTitleFragment.add(title);

        mFragmentsTags.clear();
        // The same string is saved in mFragmentsTags and passed to the transaction, so
        // fragmentByTag can find this instance later.
        String tag = fragment.toString();
        mFragmentsTags.add(tag);

        fm.beginTransaction().
                replace(R.id.content_frame, fragment, tag).
                commit();

        mNavigationView.setCheckedItem(id);

        RateappManager rateappManager = new RateappManager(this);
        rateappManager.showRateApp();
    }

    /**
     * Pushes a screen with slide animations and a back-stack entry named by its tag. The title and
     * tag are appended first, so after the commit each list holds one more item than the stack
     * depth. The badges are refreshed, the message tracker is removed and the loading overlay is
     * hidden.
     */
    @Override
    public void open(Fragment fragment, String title, Bundle args) {

        setBadgeMenu(mNavigationView);
        setCurrentUpdatedFragment(fragment);

        webimManager.removeMessageTracker();
        hideSoftKeyboard(this);
        stopUpdating();
        if (args != null) {
            // Arguments must be set before the transaction commits. A null args value keeps
            // whatever the fragment already had.
            fragment.setArguments(args);
        }
        mActionBar.setTitle(title);
        mTitleFragment.add(title);

        String tag = fragment.toString();
        mFragmentsTags.add(tag);

        getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).
                replace(R.id.content_frame, fragment, tag).
                addToBackStack(tag).commit();

    }

    /**
     * Loading overlay toggled by startUpdating and stopUpdating and hidden by onBackPressed.
     */
    RelativeLayout relDownload;

    /**
     * The flag is set on the calling thread and the view changes on the UI thread, so network
     * callbacks may call this from a background thread.
     */
    public void startUpdating() {
        isUpdating = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relDownload.setVisibility(View.VISIBLE);
            }
        });
    }
    public void stopUpdating() {
        isUpdating = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relDownload.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends every queued offline row without waiting for replies. Each send finishes on its own
     * callback. Failures go to onFail, which hides the overlay and hands over to the parent
     * handler.
     */
    private void sendOfflineMessages() {

        ArrayList<Offline> listOffline = dbMethods.getOfflineDB();

        // A null or empty queue sends nothing.
        if (listOffline != null && listOffline.size() > 0) {
            for (int i = 0; i < listOffline.size(); i++) {
                // Final so that the callbacks can delete this exact row after a successful send.
                final Offline off = listOffline.get(i);
                switch (off.getType()) {
                    // Type 1 rows are questions, type 2 rows reviews; each is deleted only after the
                    // server reports success, so a failed send stays queued. Other types are
                    // skipped.
                    case ResultCodes.CODE_TYPE_OFFLINE_QUESTION:
                        jsonMethods.addQuestions(
                                off.getPacient_id(),
                                off.getCity_id(),
                                off.getMessage(),
                                new JSONMethods.OnCompleteVoid() {
                                    @Override
                                    public void onSuccess() {
                                        //удаляем из Offline
                                        dbMethods.deleteOfflineDB(off.getId());
                                    }

                                    @Override
                                    public void onFail(int statusCode) {
                                        MainActivity.this.onFail(statusCode);
                                    }
                                }
                        );
                        break;
                    case ResultCodes.CODE_TYPE_OFFLINE_REVIEW:
                        jsonMethods.addReviews(
                                new ReviewBody(
                                    off.getPacient_id(),
                                    off.getCity_id(),
                                    off.getNotify(),
                                    off.getMessage()
                                ),
                                new JSONMethods.OnCompleteVoid() {
                                    @Override
                                    public void onSuccess() {
                                        dbMethods.deleteOfflineDB(off.getId());
                                    }

                                    @Override
                                    public void onFail(int statusCode) {
                                        MainActivity.this.onFail(statusCode);
                                    }
                                }
                        );
                        break;
                }
            }
        }
    }

    /**
     * Hides the loading overlay before the inherited failure handling runs.
     */
    @Override
    public void onFail(int statusCode) {
        stopUpdating();
        super.onFail(statusCode);
    }

    /**
     * The receiver is registered on every resume and unregistered in onPause, so the two calls
     * stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);


        webimManager.resume();

        // Read by other classes through the static field.
        isInForeground = true;

    }

    /**
     * Closes both database helpers and pauses the chat session while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        dbMethods.closeDB();
        jsonMethods.closeDB();

        webimManager.pause();
        unregisterReceiver(networkChangeReceiver);

        isInForeground = false;
    }

    /**
     * The chat session may be null because onCreate returns early when there is no patient.
     */
    @Override
    protected void onDestroy() {
        if (webimManager != null) {
            webimManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Handles a back press in this order: hide the loading overlay if it is showing, otherwise
     * close an open drawer, otherwise pop a pushed screen, otherwise require a second press to
     * exit.
     */
    @Override
    public void onBackPressed() {

        //скрываем клавиатуру при событии выход назад
        hideSoftKeyboard(this);

        if (!isUpdating) {
            //закрываем левое меню
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {

                //Пользователь нажимает возврат назад, если  > 0, то переходим к предыдущему фрагменту
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count > 0) {

                    // Called before the pop, so the fragment is still on top when it reacts.
                    if (updatedOnBackFragment != null) {
                        updatedOnBackFragment.onGoingBack();
                    }

                    try {
                        // FragmentManager throws IllegalStateException for this call after the
                        // state is saved. Returning here leaves both lists untouched, so they
                        // still match the stack.
                        getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        return;
                    }
                    //Состояние заголовка меняется при изменении backstack
                    if (!mTitleFragment.isEmpty()) {
                        // Trimmed after the asynchronous pop is queued, so the back-stack listener
                        // sees the lists for the new top.
                        mTitleFragment.remove(mTitleFragment.size() - 1);
                    }

                    if (!mFragmentsTags.isEmpty()) {
                        mFragmentsTags.remove(mFragmentsTags.size() - 1);
                    }

                } else {
                    // A second press within 2000 ms of the first passes to the default handling
                    // and leaves the activity.
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed();
                        return;
                    }

                    this.doubleBackToExitPressedOnce = true;

                    // The hint toast uses a custom layout, inflated with linToast as its root when
                    // that view is present.
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.cust_toast_layout,
                            (ViewGroup) findViewById(R.id.linToast));

                    Toast toast = new Toast(this);
                    toast.setView(layout);
                    toast.show();

                    // Clears the flag 2000 ms later, so a later press shows the hint again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        } else {
            // While loading, back only hides the overlay and clears the flag. It does not
            // navigate.
            relDownload.setVisibility(View.GONE);
            isUpdating = false;
        }
    }

}

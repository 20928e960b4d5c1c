/*
 * Each test starts from a fresh activity registered with SingletoneData, with its patient list
 * emptied and no patient selected, then writes rows through one DBMethods and reads them back.
 * Journal tests first store the site-to-clinic mapping and the site list, because a stored visit
 * carries the site id and site name mapped from the server's clinic id. Upcoming visits and
 * history are both read through getDBJournal, chosen by its boolean flag, and filtered by patient
 * id.
 */
package ru.norvolin.medi.prod.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.apiBody.ConfirmBody;
import ru.norvolin.medi.prod.network.apiResponse.GetAuthResponse;
import ru.norvolin.medi.prod.network.apiResponse.GetClinicsResponse;
import ru.norvolin.medi.prod.network.apiResponse.GetHistoryResponse;
import ru.norvolin.medi.prod.network.apiResponse.GetJournalResponse;
import ru.norvolin.medi.prod.network.apiResponse.GetMSiteClinicResponse;
import ru.norvolin.medi.prod.network.apiResponse.TtlData;
import ru.norvolin.medi.prod.service.SingletoneData;

/**
 * The rows the sign-in, journal and booking jobs rest on, written and read back through DBMethods on
 * Robolectric's SQLite. Server replies are parsed with Gson from JSON, as the app parses them. A plain
 * Application stands in for the app's own, whose start-up (push services) these rows do not need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBMethodsTest {

    /**
     * Patient id the journal and history rows are written for. PATIENT + 1 is used to show rows
     * stay with their own patient.
     */
    private static final int PATIENT = 501;

    private final Gson gson = new Gson();
    private FragmentActivity activity;
    private DBMethods db;

    @Before
    public void setUp() {
        // DBMethods is built on this activity and SingletoneData points at it. Clearing the
        // patients and setting the index to -1 undoes anything an earlier test left in the
        // singleton.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SingletoneData.getInstance().setCurrentActivity(activity);
        SingletoneData.getInstance().removePatients();
        SingletoneData.getInstance().setCurrentPatientIndex(-1);
        db = new DBMethods(activity);
    }

    @Test
    public void fillAuthStoresThePatientsAndTheirFlags() {
        // The two patients come back with id 502 first. Their notify_* fields are 0 or 1 integers
        // that are read back as booleans.
        GetAuthResponse auth = gson.fromJson("{\"error\":[0],\"session\":\"s\",\"PHPSESSID\":\"p\",\"data\":["
                + "{\"id\":502,\"pn_id\":2,\"first_name\":\"Olga\",\"middle_name\":\"Ivanovna\",\"active\":false,\"discount\":5,"
                + "\"age\":9,\"region_id\":1,\"notify_question\":0,\"notify_review\":1,\"notify_appointment\":0},"
                + "{\"id\":501,\"pn_id\":1,\"first_name\":\"Anna\",\"middle_name\":\"Petrovna\",\"active\":true,\"discount\":0,"
                + "\"age\":34,\"region_id\":1,\"notify_question\":1,\"notify_review\":0,\"notify_appointment\":1}]}",
                GetAuthResponse.class);

        db.fillAuth(auth.getData(), "79161234567");

        List<Patient> patients = db.getDBPacient();
        assertEquals(2, patients.size());
        // 501 is read back first although it is second in the reply, so the read order is not the
        // insert order.
        Patient anna = patients.get(0);
        assertEquals(501, anna.getId());
        assertEquals(1, anna.getPnId());
        assertEquals("Anna", anna.getFirstName());
        assertTrue(anna.getActive());
        // getQuestion, getReview and getAppointment follow notify_question, notify_review and
        // notify_appointment, with 1 giving true.
        assertTrue(anna.getQuestion());
        assertFalse(anna.getReview());
        assertTrue(anna.getAppointment());
        Patient olga = patients.get(1);
        assertEquals(502, olga.getId());
        assertFalse(olga.getActive());
        assertTrue(olga.getReview());
        // fillAuth also fills the singleton's user list, with both patients.
        assertEquals(2, SingletoneData.getInstance().getAllUserses().size());

        // A second sign-in replaces the rows rather than adding to them.
        db.fillAuth(auth.getData().subList(0, 1), "79161234567");
        assertEquals(1, db.getDBPacient().size());
    }

    @Test
    public void fillJournalOfStoresTheUpcomingVisitsWithTheirClinic() {
        fillClinic();
        // is_cancelable, is_request, is_remote and is_active are 0 or 1 integers and come back
        // unchanged.
        List<GetJournalResponse.Data> visits = gson.fromJson("{\"error\":[0],\"ttl\":600,\"data\":["
                + "{\"id\":9001,\"area_id\":4,\"begin\":\"01.02.2030 12:00:00\",\"is_cancelable\":1,\"clinic_id\":12,"
                + "\"doctor_id\":7,\"interval\":30,\"is_active\":1,\"is_invite\":0,\"is_remote\":1,\"is_request\":0,"
                + "\"msite_id\":3,\"node_id\":20}]}", GetJournalResponse.class).getData();

        // The ttl passed in TtlData is stored on each row and read back by getTtl.
        db.fillJournalOf(new TtlData(1900000000L, visits), PATIENT);

        // false selects upcoming visits rather than history.
        ArrayList<Journal> journal = db.getDBJournal(false, PATIENT);
        assertEquals(1, journal.size());
        Journal visit = journal.get(0);
        assertEquals(9001, visit.getId());
        assertEquals(30, visit.getInterval());
        // 12:00 in GMT+3 is 09:00 UTC, stored in seconds.
        assertEquals(LocalDateTime.of(2030, 2, 1, 9, 0).toEpochSecond(ZoneOffset.UTC), visit.getBegin());
        // Clinic 12 is stored as the site 3 that site_clinic maps it to.
        assertEquals(3, visit.getClinicId());
        // The clinic name is the site name wrapped in guillemets.
        assertEquals("«Central»", visit.getClinic());
        assertEquals(7, visit.getDoctorId());
        assertEquals(20, visit.getNodeId());
        assertEquals(4, visit.getAreaId());
        assertEquals(3, visit.getMsiteId());
        assertEquals(1, visit.getCancel());
        assertEquals(0, visit.getIsRequest());
        assertEquals(1, visit.getIsRemote());
        assertEquals(1, visit.getIsActive());
        assertEquals(1900000000L, visit.getTtl());
        // Another patient's journal stays empty.
        assertEquals(0, db.getDBJournal(false, PATIENT + 1).size());
    }

    @Test
    public void addJournalKeepsABookingUntilTheNextFill() {
        fillClinic();
        long time = LocalDateTime.of(2030, 3, 4, 7, 30).toEpochSecond(ZoneOffset.UTC);
        // The booking runs from time to time + 1800. It is stored with an interval in minutes:
        // 1800 / 60 = 30.
        ConfirmBody booking = new ConfirmBody(PATIENT, 4, 20, "3", "7", "2030-03-04", time, time + 1800, "");

        // 777 is given as the booking's id and becomes the row id.
        db.addJournal(booking, 777);

        ArrayList<Journal> journal = db.getDBJournal(false, PATIENT);
        assertEquals(1, journal.size());
        Journal visit = journal.get(0);
        assertEquals(777, visit.getId());
        assertEquals(30, visit.getInterval());
        assertEquals(time, visit.getBegin());
        assertEquals(3, visit.getClinicId());
        assertEquals("«Central»", visit.getClinic());
        assertEquals(7, visit.getDoctorId());
        // A local booking is stored as a request, not active, with ttl 0.
        assertEquals(1, visit.getIsRequest());
        assertEquals(0, visit.getIsActive());
        assertEquals(0L, visit.getTtl());

        // The next fill of upcoming visits replaces the local booking.
        db.fillJournalOf(new TtlData(0L, new ArrayList<GetJournalResponse.Data>()), PATIENT);
        assertEquals(0, db.getDBJournal(false, PATIENT).size());
    }

    @Test
    public void historyRowsReadTheirOwnIsActive() {
        List<GetHistoryResponse.Data> past = gson.fromJson("{\"error\":[0],\"ttl\":0,\"data\":["
                + "{\"id\":8001,\"area_id\":4,\"assessed\":1,\"clinic_id\":12,\"doctor_id\":7,\"interval\":20,"
                + "\"is_remote\":0,\"node_id\":20,\"recommend\":\"rest\",\"begin\":\"05.01.2020 10:00:00\"}]}",
                GetHistoryResponse.class).getData();

        // Past visits for the patient are written here and read back with the true flag.
        db.fillHistoryFor(new TtlData(0L, past), PATIENT);

        ArrayList<Journal> history = db.getDBJournal(true, PATIENT);
        assertEquals(1, history.size());
        assertEquals(8001, history.get(0).getId());
        assertEquals("rest", history.get(0).getRecommend());
        assertEquals(1, history.get(0).getAssessed());
        // History rows are stored with is_active 0, not read from another column.
        assertEquals(0, history.get(0).getIsActive());
        // Upcoming visits are a separate list.
        assertEquals(0, db.getDBJournal(false, PATIENT).size());
    }

    /**
     * Maps clinic 12 to site 3 and names site 3. The journal tests expect these values from
     * getClinicId and getClinic.
     */
    private void fillClinic() {
        db.fillSiteClinicConnections(gson.fromJson("{\"error\":[0],\"data\":[{\"msite_id\":3,\"clinic_id\":[12]}]}",
                GetMSiteClinicResponse.class).getData());
        db.fillAllSites(gson.fromJson("{\"error\":[0],\"data\":[{\"id\":3,\"name\":\"Central\",\"site_adr\":\"Main st. 1\","
                + "\"site_latitude\":55.75,\"site_longitude\":37.61}]}", GetClinicsResponse.class).getData());
    }
}

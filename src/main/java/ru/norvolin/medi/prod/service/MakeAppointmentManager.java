/*
 * Runs the step-by-step booking of a visit for the current patient. Depending on the
 * AppointmentMode, it asks the server in a fixed order for doctors, areas, clinics and nodes, then
 * for free intervals, and last opens the confirmation screen. The chosen ids live on the shared
 * UserData object, and stepInt records how far the flow has got. When a lookup through JSONMethods
 * returns one id, that id is taken at once and the flow moves on; when it returns several, a
 * selection screen opens through NavigationManager, and a select method brings the choice back by
 * setting stepInt to the step just finished and calling goToNextStep. startMaking or
 * selectFromInfo must run first, because they set the mode and the network and navigation helpers.
 */
package ru.norvolin.medi.prod.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.data.model.Appointment;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.data.model.Node;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.AppointmentBody;
import ru.norvolin.medi.prod.network.apiBody.DataBody;
import ru.norvolin.medi.prod.network.apiResponse.GetAppointmentResponse;
import ru.norvolin.medi.prod.network.apiResponse.GetDataResponse;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.BaseMethods;

/**
 * One instance, normally reached through m(), holds the state of a single booking flow; as
 * OnCompleteBase it passes failures on to the hosting activity.
 */
public class MakeAppointmentManager implements JSONMethods.OnCompleteBase
{
    /**
     * Positions in the flow, where each id equals the constant's ordinal, 0 to 8. first to fours
     * are the four selection steps, whose meaning depends on the mode. The flow reaches consult
     * and def only when stepInt is set to 7 or beyond, as selectConsult does.
     */
    enum AppointSteps { first(0), second(1), third(2), fours(3), date(4), time(5), confirm(6), consult(7), def(8);

        private int id;

        AppointSteps(int id) { this.id = id; }

        public int getID() { return id; }
    }

    /**
     * Current position, derived from stepInt by stepManager; goToNextStep dispatches on it.
     */
    private AppointSteps step;

    /**
     * The request methods cast this to MainActivity to show and hide progress and to report
     * failures, so it must be that activity.
     */
    private Context mContext;
    /**
     * Shared instance, created lazily by m().
     */
    private static MakeAppointmentManager mInstance;
    private NavigationManager navigationManager;
    private JSONMethods jsonMethods;
    /**
     * Taken once from SingletoneData in the constructor. It holds the doctor, clinic, area and
     * node ids, with -1 meaning not chosen, plus the last extension saved from a server reply.
     */
    private UserData mUserData;
    /**
     * Index of the last finished step; goToNextStep adds one before dispatching, so -1 means no
     * step has been done yet.
     */
    private Integer stepInt;
    private Appointment data;
    private NavigationManager.onSomeOpenListener someOpenListener;
    /**
     * Picks which of the five step orders goToNextStep follows and how the request bodies are
     * trimmed.
     */
    private UserData.AppointmentMode appointmentMode;


    /**
     * stepInt starts at 0 here, but startMaking sets it to -1 before any flow begins.
     */
    public MakeAppointmentManager()
    {
        mUserData = SingletoneData.getInstance().getUserData();
        stepInt = 0;
    }


    /**
     * Creates the instance on the first call and returns that same object afterwards, so its state
     * carries over between flows until startMaking resets it.
     */
    public static MakeAppointmentManager m()
    {
        if (mInstance == null) mInstance = new MakeAppointmentManager();
        return mInstance;
    }

    /**
     * Values 0 to 7 pick the matching constant and anything above 7 gives def. A negative value
     * matches no test, so step keeps its previous value.
     */
    private void stepManager(int stepInt)
    {
        if (stepInt == 0) step = AppointSteps.first;
        if (stepInt == 1) step = AppointSteps.second;
        if (stepInt == 2) step = AppointSteps.third;
        if (stepInt == 3) step = AppointSteps.fours;
        if (stepInt == 4) step = AppointSteps.date;
        if (stepInt == 5) step = AppointSteps.time;
        if (stepInt == 6) step = AppointSteps.confirm;
        if (stepInt == 7) step = AppointSteps.consult;
        if (stepInt > 7)  step = AppointSteps.def;

    }

    /**
     * These entry points pass -1 for every id they don't take; startMaking treats -1 and 0 as not
     * given, so only the id passed in moves the starting step.
     */
    public void startMakingDoctorId(Context context, UserData.AppointmentMode mode, Integer doctor_id)
    {

        Integer notGiven = -1;

        startMaking(context, mode, doctor_id, notGiven, notGiven, notGiven, false);

    }

    public void startMakingDoctorClinicId(Context context, UserData.AppointmentMode mode, Integer doctor_id, Integer clinic_id)
    {

        Integer notGiven = -1;

        startMaking(context, mode, doctor_id, clinic_id, notGiven, notGiven, false);

    }

    public void startMakingClinicId(Context context, UserData.AppointmentMode mode, Integer clinic_id)
    {

        Integer notGiven = -1;

        startMaking(context, mode, notGiven, clinic_id, notGiven, notGiven, false);

    }

    public void startMakingAreaId(Context context, UserData.AppointmentMode mode, Integer area_id)
    {

        Integer notGiven = -1;

        startMaking(context, mode, notGiven, notGiven, area_id, notGiven, false);

    }

    public void startMakingNodeId(Context context, UserData.AppointmentMode mode, Integer id)
    {

        Integer notGiven = -1;

        startMaking(context, mode, notGiven, notGiven, notGiven, id, false);

    }

     /**
      * Passes all four ids; each one that is neither -1 nor 0 moves the starting point one step
      * further.
      */
     public void startMakingInvite(Context context, UserData.AppointmentMode mode, Integer doctor_id, Integer clinic_id, Integer area_id, Integer id)
    {

        startMaking(context, mode, doctor_id, clinic_id, area_id, id, false);

    }

    /**
     * Starts a fresh flow: it clears all four ids, stores the mode and context, and builds new
     * network and navigation helpers for that context. The ids are unboxed, so none may be null,
     * and ignoreIds set to true makes every id count as not given.
     */
    public void startMaking(Context context, UserData.AppointmentMode mode, Integer doctor_id, Integer clinic_id, Integer area_id, Integer node_id, Boolean ignoreIds)
    {
        mUserData.setDoctor_id(-1);
        mUserData.setClinic_id(-1);
        mUserData.setNode_id(-1);
        mUserData.setArea_id(-1);

        appointmentMode = mode;
        mContext = context;
        navigationManager = new NavigationManager(mContext);
        jsonMethods = new JSONMethods(mContext);

        // Set to -1 so that goToNextStep, which adds one, lands on step first when no id is known.
        stepInt = -1;

        // every already known id skips one selection step
        if (doctor_id != -1 && !ignoreIds && doctor_id != 0)
        {
            stepInt = stepInt + 1;
            mUserData.setDoctor_id(doctor_id);
        }

        if (clinic_id != -1 && !ignoreIds && clinic_id != 0)
        {
            stepInt = stepInt + 1;
            mUserData.setClinic_id(clinic_id);
        }

        if (area_id != -1 && !ignoreIds && area_id != 0)
        {
            stepInt = stepInt + 1;
            mUserData.setArea_id(area_id);
        }

        if (node_id != -1 && !ignoreIds && node_id != 0)
        {
            stepInt = stepInt + 1;
            mUserData.setNode_id(node_id);
        }


        // Example: doctor_id 15 and clinic_id 3 with the rest -1 leave stepInt at 1, so
        // goToNextStep moves to 2, the third step. Only how many ids were given counts here, not
        // which ones.
        goToNextStep();
    }

    /**
     * Advances one step and runs that step's action. The date, time and confirm steps, which
     * directly follow the fourth selection step, act the same in every mode; for the selection
     * steps, consult and def, the mode picks the lookup. Each lookup either calls back into this
     * method after taking a single result or stops at a selection screen.
     */
    public void goToNextStep()
    {
        stepInt = stepInt + 1;
        stepManager(stepInt);

        if (step == AppointSteps.date)
        {
            getDate();
        }
        else if (step == AppointSteps.time)
        {
            // The time step ends here: only a log line is written, and no request or screen
            // follows.
            Log.i("Test", "time");
        }
        else if (step == AppointSteps.confirm)
        {
            goToConfirm();
        }
        else
        {
            // Selection orders by mode: INVITE is doctor, area, clinic, node; CLINIC is clinic,
            // area, node, doctor; DOCTOR is doctor, area, node, clinic; AREA is area, node,
            // clinic, doctor; INFO is doctor, clinic, area, node. After the fourth selection comes
            // the date step, which requests free intervals.
            switch (appointmentMode)
            {
               case WAY_INVITE:
                   switch (step)
                   {
                       case first:
                           getDoctor();
                           break;
                       case second:
                           getArea();
                           break;
                       case third:
                           getClinic();
                           break;
                       case fours:
                           getNode();
                           break;
                       case consult:
                           goNextNode();
                           break;
                       case def:
                           getDate();
                           break;
                   }
                   break;
                case WAY_CLINIC:
                    switch (step)
                    {
                        case first:
                            getClinic();
                            break;
                        case second:
                            getArea();
                            break;
                        case third:
                            getNode();
                            break;
                        case fours:
                            getDoctor();
                            break;
                        case consult:
                            goNextNode();
                            break;
                        case def:
                            getDate();
                            break;
                    }
                    break;

                case WAY_DOCTOR:
                    switch (step)
                    {
                        case first:
                            getDoctor();
                            break;
                        case second:
                            getArea();
                            break;
                        case third:
                            getNode();
                            break;
                        case fours:
                            getClinic();
                            break;
                        case consult:
                            goNextNode();
                            break;
                        case def:
                            getDate();
                            break;
                    }
                    break;

                case WAY_AREA:
                    switch (step)
                    {
                        case first:
                            getArea();
                            break;
                        case second:
                            getNode();
                            break;
                        case third:
                            getClinic();
                            break;
                        case fours:
                            getDoctor();
                            break;
                        case consult:
                            goNextNode();
                            break;
                        case def:
                            getDate();
                            break;
                    }
                    break;

                // WAY_INFO has no def branch, so a step past consult runs nothing in this mode.
                case WAY_INFO:
                    switch (step)
                    {
                        case first:
                            getDoctor();
                            break;
                        case second:
                            getClinic();
                            break;
                        case third:
                            getArea();
                            break;
                        case fours:
                            getNode();
                            break;
                        case consult:
                            // Asks for nodes with onlyConsult true and no selected id, so
                            // selectedID is -1.
                            getNodesOnlyConsult(true);
                    }
                    break;
            }
        }
    }
    
    /**
     * Looks up areas for the ids chosen so far, through the body from getDataBodyArea.
     */
    private void getArea()
    {

        // With no connection it returns at once, before progress is shown, and the flow stops at
        // this step.
        if (!BaseMethods.hasConnection(mContext )) return;

        ((MainActivity) mContext).startUpdating();
        // Captured before the request, so the callback reports the ids that were sent even if
        // UserData changes before the reply.
        final Integer doctor_id = mUserData.getDoctor_id();
        final Integer clinic_id = mUserData.getClinic_id();
        jsonMethods.getArea(getDataBodyArea(), new JSONMethods.OnCompleteListIntExt()
        {
            @Override
            public void onSuccess(ArrayList<Integer> list, GetDataResponse.Extension extension)
            {
                ((MainActivity) mContext).stopUpdating();

                // A null list means the reply carries an extension instead. Its first area is
                // taken, and the extension is saved on UserData so that getNode can later read its
                // nodes without another request.
                if (list == null)
                {
                    if (extension != null)
                    {
                        if (extension.getAreas().size() > 0)
                        {
                            Integer area_id = extension.getAreas().get(0);
                            mUserData.setArea_id(area_id);
                            mUserData.setExtension(extension);
                            goToNextStep();
                        } else
                        {
                            // When no area comes back, the error path runs only if a doctor is set
                            // (id > 0); otherwise progress is hidden and nothing else happens.
                            if (doctor_id > 0)
                                doctorHasNotTime(doctor_id, clinic_id);
                        }
                    }
                    else
                    {
                        if (doctor_id > 0)
                            doctorHasNotTime(doctor_id, clinic_id);
                    }
                }
                else
                {
                    // An empty list opens the error-visit screen with the code from getReason and
                    // the captured doctor.
                    if (list.size() == 0)
                    {
                        Integer reason = getReason();
                        navigationManager.startErrorVisit(reason, doctor_id);
                    }
                    else if (list.size() == 1)
                    {
                        Integer area_id = list.get(0);
                        mUserData.setArea_id(area_id);
                        goToNextStep();
                    }
                    else
                    {
                        // With several areas the area screen opens; selectAreaId is the entry that
                        // resumes the flow with the chosen area.
                        goToArea(list);
                    }
                }
            }

            // Request failures go to the activity with the type code unchanged.
            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }

    /**
     * Asks the server for the current patient's appointment data for this doctor and opens the
     * error-visit screen with it. This runs when a lookup finds no area or node to offer.
     */
    private void doctorHasNotTime(final Integer doctor_id, final Integer clinic_id)
    {

        jsonMethods.getAppointment(getBodyAppointment(), new JSONMethods.OnCompleteData()
        {
            @Override
            public void onSuccess(GetAppointmentResponse.Data data)
            {
                navigationManager.startErrorVisit(doctor_id, clinic_id, data);

            }

            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }

    /**
     * Chooses the node from the extension saved by an earlier lookup, without a request of its
     * own. With no saved nodes it falls back to asking the server, one node is taken at once, and
     * several open the node screen. The connection check still stops the flow when offline.
     */
    private void getNode()
    {
        if (!BaseMethods.hasConnection(mContext )) return;

        ArrayList<Integer> list = new ArrayList<>();
        if (mUserData.getExtension() != null)
        {
            // Copied into a fresh list, so a missing extension simply yields an empty list.
            list.addAll(mUserData.getExtension().getNodes());
        }
        if (list.size() == 0)
        {
             getNodesOnlyConsult(false);
        }
        else if (list.size() == 1)
        {
            Integer node_id = list.get(0);
            mUserData.setNode_id(node_id);
            goToNextStep();
        }
        else
        {
            goToNode(list);
        }

    }

    /**
     * Continues from the node already stored on UserData, turning its id into the string key the
     * database query takes.
     */
    private void goNextNode()
    {
        String node_id = String.valueOf(mUserData.getNode_id());
        goNextNodeWithId(node_id);
    }

    /**
     * Decides from the node's visit type, read from the local database, whether booking goes on.
     * The node must exist there, because the first row is used without a check.
     */
    private void goNextNodeWithId(String node_id)
    {
        DBMethods dbMethods = new DBMethods(mContext);
        List<Node> nodes = dbMethods.getDBNodeByField("_id", node_id);
        Node node = nodes.get(0);
        String name;
        int result;
        name = node.getName();
        Bundle bundle = new Bundle();
        switch (node.getVisitType())
        {
            // Type 1, like any type not listed, resumes the flow through selectNodeId on the
            // shared instance, which moves to the step after the node step for the current mode.
            case 1:

                m().selectNodeId(mUserData.getNode_id());

                break;

            // Types 2 and 5 both open the error screen with KEY_RESULT 2 and the node's name, and
            // the flow goes no further.
            case 2:

                result = 2;

                bundle.putInt("KEY_RESULT", result);
                bundle.putString("NODE_NAME", name);
                navigationManager.startErrorAppointmentMaking(bundle);

                break;

            // Every case ends in break, so the position of default among the cases changes
            // nothing; it catches only types other than 1, 2, 4 and 5.
            default:

                m().selectNodeId(mUserData.getNode_id());

                break;

            // Type 4 shows the node's name and its consult value instead of continuing.
            case 4:

                int sum = node.getConsult();

                navigationManager.startNotChangeServices(name, sum);

                break;

            case 5:

                result = 2;

                bundle.putInt("KEY_RESULT", result);
                bundle.putString("NODE_NAME", name);
                navigationManager.startErrorAppointmentMaking(bundle);

                break;
        }
    }

    /**
     * Same as the two-argument form with selectedID -1.
     */
    private void getNodesOnlyConsult( final Boolean onlyConsult )
    {
        getNodesOnlyConsult(onlyConsult, -1);
    }

    /**
     * Asks the server for nodes matching getDataBodyNodes. A single result is stored and the flow
     * moves on. Several results open the node screen, narrowed with listChildNodes around
     * selectedID when onlyConsult is true. When called from selectConsult, stepInt is 7, so a
     * single result leads to def and, outside WAY_INFO, to the free-interval request.
     */
    private void getNodesOnlyConsult( final Boolean onlyConsult, final int selectedID )
    {

        if (!BaseMethods.hasConnection(mContext )) return;

        ((MainActivity) mContext).startUpdating();
        jsonMethods.getNode(getDataBodyNodes(), new JSONMethods.OnCompleteListIntExt()
        {
            @Override
            public void onSuccess(ArrayList<Integer> list, GetDataResponse.Extension extension)
            {
                ((MainActivity) mContext).stopUpdating();

                if (list == null)
                {
                    if (extension != null)
                    {
                        // An extension with no nodes is reported to the activity as failure type
                        // 2, the same as an empty list below.
                        if (extension.getNodes().size() > 0)
                        {
                            Integer node_id = extension.getNodes().get(0);
                            mUserData.setNode_id(node_id);
                            goToNextStep();
                        } else
                        {
                            ((MainActivity) mContext).onFail(2);
                        }
                    }
                    else
                    {
                        // With neither a list nor an extension, the doctor path runs using the ids
                        // on UserData at reply time, not ids captured at request time.
                        Integer doctor_id = mUserData.getDoctor_id();
                        Integer clinic_id = mUserData.getClinic_id();
                        doctorHasNotTime(doctor_id, clinic_id);
                    }
                }
                else
                {
                    if (list.size() == 0)
                    {
                        ((MainActivity) mContext).onFail(2);
                    }
                    else if (list.size() == 1)
                    {
                        Integer node_id = list.get(0);
                        mUserData.setNode_id(node_id);
                        goToNextStep();
                    }
                    else if ( onlyConsult )
                    {
                        // The node screen gets the list built from selectedID and the local
                        // database, not the list from the server.
                        goToNode( listChildNodes(list, selectedID) );
                    }
                    else goToNode(list);
                }
            }

            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }

    // the selected node plus its parent, or its children when it has no parent
    private ArrayList listChildNodes(ArrayList<Integer> list, int id)
    {

        // The result always starts with the selected id itself.
        ArrayList<Integer> formatedList = new ArrayList();

        formatedList.add(id);

        DBMethods dbMethods = new DBMethods(this.mContext);

            // Looks up by primary id; if no row matches, the result holds only the id.
            List<Node> nodes = dbMethods.getDBNodeByField("_id", String.valueOf(id));

            for (Node node : nodes)
            {
                // A parent id of 0 marks a top-level node. Example: id 12 whose parent is 5 gives
                // [12, 5]; id 5 at top level with children 12 and 13 gives [5, 12, 13].
                if (node.getParentId() != 0)
                {
                    formatedList.add(node.getParentId());
                } else
                {
                    // Children are the rows whose "up" column equals the selected id.
                    List<Node> children = dbMethods.getDBNodeByField("up", String.valueOf(id));

                    for (Node child : children)
                    {
                        formatedList.add(child.getId());
                    }
                }
            }

        return formatedList;
    }

    /**
     * Looks up clinics for the current ids and takes a single result at once. With several
     * results, startClinicResponse is used only when the clinic is the first step; otherwise
     * startClinicWIthAnyResponse is used.
     */
    private void getClinic()
    {
        if (!BaseMethods.hasConnection(mContext )) return;

        ((MainActivity) mContext).startUpdating();
        // Captured for the error screen, as in getArea.
        final Integer doctor_id = mUserData.getDoctor_id();
        jsonMethods.getClinic(getDataBodyClinics(), new JSONMethods.OnCompleteListIntExt()
        {
            @Override
            public void onSuccess(ArrayList<Integer> list, GetDataResponse.Extension extension)
            {
                ((MainActivity) mContext).stopUpdating();

                if (list == null)
                {
                    if (extension != null)
                    {
                        if (extension.getClinics().size() > 0)
                        {
                            Integer clinic_id = extension.getClinics().get(0);
                            mUserData.setClinic_id(clinic_id);
                            mUserData.setExtension(extension);
                            goToNextStep();
                        } else
                        {
                            // Unlike getArea, every empty outcome here opens the error-visit
                            // screen, whether or not a doctor is set.
                            Integer reason = getReason();
                            navigationManager.startErrorVisit(reason, doctor_id);
                        }
                    }
                    else
                    {
                        Integer reason = getReason();
                        navigationManager.startErrorVisit(reason, doctor_id);
                    }
                }
                else
                {
                    if (list.size() == 0)
                    {

                        Integer reason = getReason();
                        navigationManager.startErrorVisit(reason, doctor_id);
                    }
                    else if (list.size() == 1)
                    {
                        Integer clinic_id = list.get(0);
                        mUserData.setClinic_id(clinic_id);
                        goToNextStep();
                    }
                    else if (stepInt == 0)
                    {
                        goToClinic(list);
                    }
                    else
                    {
                        goToClinicWithAny(list);
                    }
                }
            }

            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }


    /**
     * Looks up doctors and handles the reply like the other lookups, except that an empty outcome
     * calls responseFailed instead of opening an error-visit screen.
     */
    private void getDoctor()
    {
        if (!BaseMethods.hasConnection(mContext )) return;

        // Clearing the doctor first makes getDataBody send "auto" for it. That value reaches the
        // request only in WAY_INVITE, because every other mode blanks the doctor field in
        // getDataBodyDoctors.
        mUserData.setDoctor_id(-1);

        ((MainActivity) mContext).startUpdating();
        jsonMethods.getDoctor(getDataBodyDoctors(), new JSONMethods.OnCompleteListIntExt()
        {
            @Override
            public void onSuccess(ArrayList<Integer> list, GetDataResponse.Extension extension)
            {
                ((MainActivity) mContext).stopUpdating();

                if (list == null)
                {
                    // With neither a list nor an extension, the callback only hides progress a
                    // second time and the flow stops.
                    if (extension != null)
                    {
                        if (extension.getDoctors().size() > 0)
                        {
                            Integer doctor_id = extension.getDoctors().get(0);
                            mUserData.setDoctor_id(doctor_id);
                            mUserData.setExtension(extension);
                            goToNextStep();
                        } else
                        {
                            navigationManager.responseFailed();
                        }
                    }
                    else
                    {
                        ((MainActivity) mContext).stopUpdating();
                    }
                }
                else
                {
                    if (list.size() == 0)
                    {
                        navigationManager.responseFailed();
                    }
                    else if (list.size() == 1)
                    {
                        Integer doctor_id = list.get(0);
                        mUserData.setDoctor_id(doctor_id);
                        goToNextStep();
                    }
                    else
                    {
                        goToDoctor(list);
                    }
                }
            }

            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }

    /**
     * Requests free intervals for the full set of chosen ids and opens the calendar with whatever
     * list arrives, since the list is passed on without a check.
     */
    private void getDate()
    {

        if (!BaseMethods.hasConnection(mContext )) return;

        ((MainActivity) mContext).startUpdating();
        jsonMethods.getFreeInterval(getDataBody(), new JSONMethods.OnCompleteListIntervals()
        {
            @Override
            public void onSuccess(ArrayList<Intervals> list)
            {
                ((MainActivity) mContext).stopUpdating();

                navigationManager.startCalendarResponse(list);

            }

            @Override
            public void onFail(int type)
            {
                ((MainActivity) mContext).onFail(type);
            }
        });
    }

    /**
     * Takes the clinic picked on a screen: sets stepInt to the clinic's position in the current
     * mode, stores the id and moves on. Example: in WAY_DOCTOR the clinic is step fours (3), so
     * goToNextStep reaches 4, the date step, and free intervals are requested.
     */
    public void selectClinicId(int clinic_id)
    {
        switch (appointmentMode)
        {
            case WAY_INVITE:
                stepInt = AppointSteps.third.getID();
                break;
            case WAY_CLINIC:
                stepInt = AppointSteps.first.getID();
                break;
            case WAY_DOCTOR:
                stepInt = AppointSteps.fours.getID();
                break;
            case WAY_AREA:
                stepInt = AppointSteps.third.getID();
                break;
            case WAY_INFO:
                stepInt = AppointSteps.second.getID();
                break;
        }

        mUserData.setClinic_id(clinic_id);
        goToNextStep();
    }

    /**
     * Same pattern for a picked doctor: first in INVITE, DOCTOR and INFO, fours in CLINIC.
     */
    public void selectDoctorId(int doctor_id)
    {
        switch (appointmentMode)
        {
            case WAY_INVITE:
                stepInt = AppointSteps.first.getID();
                break;
            case WAY_CLINIC:
                stepInt = AppointSteps.fours.getID();
                break;
            case WAY_DOCTOR:
                stepInt = AppointSteps.first.getID();
                break;
            case WAY_AREA:
                // In WAY_AREA the doctor is normally step fours. When no node is chosen yet,
                // stepInt goes to first (0), so the next step, second, runs the node lookup. With
                // a node chosen, fours leads on to the date step.
                if (mUserData.getNode_id() == -1) stepInt = AppointSteps.first.getID();
                else stepInt = AppointSteps.fours.getID();
                break;
            case WAY_INFO:
                stepInt = AppointSteps.first.getID();
                break;
        }

        mUserData.setDoctor_id(doctor_id);
        goToNextStep();
    }

    /**
     * Sets stepInt to the area's position: second in INVITE, CLINIC and DOCTOR, first in AREA,
     * third in INFO.
     */
    public void selectAreaId(int area_id)
    {
        switch (appointmentMode)
        {
            case WAY_INVITE:
                stepInt = AppointSteps.second.getID();
                break;
            case WAY_CLINIC:
                stepInt = AppointSteps.second.getID();
                break;
            case WAY_DOCTOR:
                stepInt = AppointSteps.second.getID();
                break;
            case WAY_AREA:
                stepInt = AppointSteps.first.getID();
                break;
            case WAY_INFO:
                stepInt = AppointSteps.third.getID();
                break;
        }
        mUserData.setArea_id(area_id);
        goToNextStep();
    }

    /**
     * Sets stepInt to the node's position: fours in INVITE and INFO, third in CLINIC and DOCTOR,
     * second in AREA.
     */
    public void selectNodeId(int node_id)
    {
        switch (appointmentMode)
        {
            case WAY_INVITE:
                stepInt = AppointSteps.fours.getID();
                break;
            case WAY_CLINIC:
                stepInt = AppointSteps.third.getID();
                break;
            case WAY_DOCTOR:
                stepInt = AppointSteps.third.getID();
                break;
            case WAY_AREA:
                stepInt = AppointSteps.second.getID();
                break;
            case WAY_INFO:
                stepInt = AppointSteps.fours.getID();
                break;
        }
        mUserData.setNode_id(node_id);
        goToNextStep();
    }

    /**
     * Jumps to the consult position and asks for nodes around id. Unlike the other select methods,
     * it does not store the id itself and leaves the pick to the node request.
     */
    public void selectConsult(int id)
    {
        stepInt = AppointSteps.consult.getID();
        getNodesOnlyConsult(true, id);
    }

    /**
     * Prepares a WAY_INFO flow from known ids without starting it: the helpers get the given
     * context, the ids are stored as passed, and the node is cleared. mContext and stepInt keep
     * their earlier values, and the request methods still use mContext.
     */
    public void selectFromInfo( Context context, Integer doctor_id, Integer clinic_id, Integer area_id, Integer node_id)
    {
        jsonMethods = new JSONMethods(context);
        navigationManager = new NavigationManager(context);

        appointmentMode = UserData.AppointmentMode.WAY_INFO;

        mUserData.setDoctor_id(doctor_id);
        mUserData.setClinic_id(clinic_id);
        mUserData.setNode_id(-1);
        mUserData.setArea_id(area_id);
    }

    /**
     * Each goTo method clears the saved extension before opening a list screen. A later getNode
     * then finds no saved nodes and asks the server, instead of reading nodes from an earlier
     * single-pick reply.
     */
    private void goToClinic(ArrayList<Integer> list)
    {
        mUserData.setExtension(null);
        navigationManager.startClinicResponse(list);
    }

    private void goToClinicWithAny(ArrayList<Integer> list)
    {
        mUserData.setExtension(null);
        navigationManager.startClinicWIthAnyResponse(list);
    }

    private void goToNode(ArrayList<Integer> list)
    {
        mUserData.setExtension(null);
        navigationManager.startNodeResponse(list);
    }

    private void goToArea(ArrayList<Integer> list)
    {
        mUserData.setExtension(null);
        navigationManager.startAreaResponse(list);
    }

    private void goToDoctor(ArrayList<Integer> list)
    {
        mUserData.setExtension(null);
        // The doctor screen also receives the current mode.
        navigationManager.startDoctorResponse(list, appointmentMode);
    }

    private void goToDate(ArrayList<Integer> list)
    {
    }

    private void goToConfirm( )
    {
        navigationManager.startRequestConfirm();
    }

    /**
     * Part of OnCompleteBase; passes the failure type on to the activity.
     */
    @Override
    public void onFail(int type)
    {
         ((MainActivity) mContext).onFail(type);
    }


    /**
     * Body for doctorHasNotTime: the current patient's id and the doctor id stored on UserData.
     */
    private AppointmentBody getBodyAppointment( )
    {
        Integer patientId = SingletoneData.getInstance().getCurrentPatientId();

        return new AppointmentBody(patientId, mUserData.getDoctor_id());
    }

    /**
     * Builds the full request body from the ids on UserData together with the current patient's
     * data.
     */
    private DataBody getDataBody( )
    {
        String doctor_id;

        // For doctor and clinic, -1 becomes "auto", a positive id becomes its digits, and 0 or any
        // other negative value becomes an empty string.
        if (mUserData.getDoctor_id() == -1)
        {
            doctor_id = "auto";
        }
        else if (mUserData.getDoctor_id() > 0)
        {
            doctor_id = String.valueOf(mUserData.getDoctor_id());
        }
        else
        {
            doctor_id = "";
        }

        String clinic_id;

        if (mUserData.getClinic_id() == -1)
        {
            clinic_id = "auto";
        }
        else if (mUserData.getClinic_id() > 0)
        {
            clinic_id = String.valueOf(mUserData.getClinic_id());
        }
        else
        {
            clinic_id = "";
        }

        // Area and node map only -1 to an empty string; any other value, 0 included, is sent as
        // its digits.
        String area_id = String.valueOf(mUserData.getArea_id());

        if (mUserData.getArea_id() == -1)
        {
            area_id = "";
        }

        String node_id = String.valueOf(mUserData.getNode_id());

        if (mUserData.getNode_id() == -1)
        {
            node_id = "";
        }

        // Needs a current patient on SingletoneData, because its id, region and age go into every
        // body.
        Patient patient = SingletoneData.getInstance().getCurrentPatient();

        // Example: doctor 42, clinic -1, area -1 and node 7 give doctor "42", clinic "auto", area
        // "" and node "7".
        return new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, doctor_id );
    }

    /**
     * Body for node lookups: starts from the strings of getDataBody and blanks fields by mode.
     * WAY_CLINIC drops the doctor, WAY_DOCTOR drops the clinic, WAY_AREA keeps only the area, and
     * WAY_INVITE and WAY_INFO send everything.
     */
    private DataBody getDataBodyNodes( )
    {
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        DataBody body = getDataBody();
        String doctor_id = body.getDoctor_id();
        String clinic_id = body.getClinic_id();
        String area_id   = body.getArea_id();
        String node_id   = body.getNode_id();

        // Holds the same fields as the getDataBody result and is used unchanged by modes that need
        // no trimming.
        DataBody bodyDefault = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, doctor_id);

        DataBody bodyResult = bodyDefault;

        switch (appointmentMode)
        {
            case WAY_INVITE:
                break;
            case WAY_CLINIC:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, "");
                break;
            case WAY_DOCTOR:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, "", doctor_id);
                break;
            case WAY_AREA:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id,"", "", "");
                break;
            case WAY_INFO:
                break;
        }

        return bodyResult;
    }
    /**
     * Body for clinic lookups: WAY_CLINIC sends none of the four ids, WAY_DOCTOR drops the clinic,
     * WAY_AREA drops clinic and doctor, and INVITE and INFO send everything.
     */
    private DataBody getDataBodyClinics( )
    {
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        DataBody body = getDataBody();
        String doctor_id = body.getDoctor_id();
        String clinic_id = body.getClinic_id();
        String area_id   = body.getArea_id();
        String node_id   = body.getNode_id();

        DataBody bodyDefault = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, doctor_id);

        DataBody bodyResult = bodyDefault;

        switch (appointmentMode)
        {
            case WAY_INVITE:
                break;
            case WAY_CLINIC:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), "", "", "", "");
                break;
            case WAY_DOCTOR:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, "", doctor_id);
                break;
            case WAY_AREA:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, "", "");
                break;
            case WAY_INFO:
                break;
        }

        return bodyResult;
    }
    /**
     * Body for doctor lookups: WAY_DOCTOR keeps only the area, CLINIC, AREA and INFO drop the
     * doctor, and INVITE sends everything.
     */
    private DataBody getDataBodyDoctors( )
    {
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        DataBody body = getDataBody();
        String doctor_id = body.getDoctor_id();
        String clinic_id = body.getClinic_id();
        String area_id   = body.getArea_id();
        String node_id   = body.getNode_id();

        DataBody bodyDefault = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, doctor_id);

        DataBody bodyResult = bodyDefault;

        switch (appointmentMode)
        {
            case WAY_INVITE:
                break;
            case WAY_CLINIC:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, "");
                break;
            case WAY_DOCTOR:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, "", "", "");
                break;
            case WAY_AREA:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, "");
                break;
            case WAY_INFO:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, "");
                break;
        }

        return bodyResult;
    }

    /**
     * Body for area lookups: WAY_AREA sends no ids, WAY_INFO only clinic and doctor, WAY_DOCTOR
     * area and doctor, WAY_CLINIC all but the doctor, and INVITE sends everything.
     */
    private DataBody getDataBodyArea( )
    {
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        DataBody body = getDataBody();
        String doctor_id = body.getDoctor_id();
        String clinic_id = body.getClinic_id();
        String area_id   = body.getArea_id();
        String node_id   = body.getNode_id();

        DataBody bodyDefault = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, doctor_id);

        DataBody bodyResult = bodyDefault;

        switch (appointmentMode)
        {
            case WAY_INVITE:
                break;
            case WAY_CLINIC:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, node_id, clinic_id, "");
                break;
            case WAY_DOCTOR:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), area_id, "", "", doctor_id);
                break;
            case WAY_AREA:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), "", "", "", "");
                break;
            case WAY_INFO:
                bodyResult = new DataBody( patient.getId(), patient.getRegionId(), patient.getAge(), "", "", clinic_id, doctor_id);
                break;
        }

        return bodyResult;
    }

    /**
     * Code passed to startErrorVisit: any doctor id other than 0, including -1 for an unset
     * doctor, gives 18; only 0 gives 2.
     */
    private Integer getReason( )
    {

        return ( mUserData.getDoctor_id() != 0) ? 18 : 2;

    }

    /**
     * Marks the doctor as not chosen, so the next getDataBody sends "auto" for it.
     */
    public void clearDoctorId()
    {
        mUserData.setDoctor_id(-1);
    }
}

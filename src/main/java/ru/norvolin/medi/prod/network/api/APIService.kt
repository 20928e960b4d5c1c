/*
 * Declares the app's HTTP API as a Retrofit interface. Every method maps to a POST on a path
 * relative to the Retrofit base URL, and the argument, when there is one, becomes the request body
 * through the converter the Retrofit instance was built with. Each method returns an unstarted
 * Call, so nothing reaches the network until the caller runs execute or enqueue. One Call object
 * runs only once, so a retry needs clone. Several endpoints share one body or response class, so
 * changing such a class affects every endpoint that uses it.
 */
package ru.norvolin.medi.prod.network.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

import ru.norvolin.medi.prod.network.apiBody.AppointmentBody
import ru.norvolin.medi.prod.network.apiBody.AssessQualityBody
import ru.norvolin.medi.prod.network.apiBody.AuthBody
import ru.norvolin.medi.prod.network.apiBody.CallBody
import ru.norvolin.medi.prod.network.apiBody.CancelAppointmentBody
import ru.norvolin.medi.prod.network.apiBody.ChatsBody
import ru.norvolin.medi.prod.network.apiBody.CityBody
import ru.norvolin.medi.prod.network.apiBody.ConfirmBody
import ru.norvolin.medi.prod.network.apiBody.DataBody
import ru.norvolin.medi.prod.network.apiBody.DoctorInfoBody
import ru.norvolin.medi.prod.network.apiBody.JournalBody
import ru.norvolin.medi.prod.network.apiBody.LogoutBody
import ru.norvolin.medi.prod.network.apiBody.PassBody
import ru.norvolin.medi.prod.network.apiBody.QuestionBody
import ru.norvolin.medi.prod.network.apiBody.QuickBody
import ru.norvolin.medi.prod.network.apiBody.RegPushBody
import ru.norvolin.medi.prod.network.apiBody.RestoreBody
import ru.norvolin.medi.prod.network.apiBody.RestoreCodeBody
import ru.norvolin.medi.prod.network.apiBody.ReviewBody
import ru.norvolin.medi.prod.network.apiBody.ScheduleBody
import ru.norvolin.medi.prod.network.apiBody.SessionBody
import ru.norvolin.medi.prod.network.apiBody.SetQuestionsReadBody
import ru.norvolin.medi.prod.network.apiBody.SettingsBody
import ru.norvolin.medi.prod.network.apiBody.SignupBody
import ru.norvolin.medi.prod.network.apiBody.VoxCallOnlineBody
import ru.norvolin.medi.prod.network.apiResponse.AddQuestionResponse
import ru.norvolin.medi.prod.network.apiResponse.AddReviewResponse
import ru.norvolin.medi.prod.network.apiResponse.AgreementResponse
import ru.norvolin.medi.prod.network.apiResponse.DeregisterResponse
import ru.norvolin.medi.prod.network.apiResponse.GetAppointmentResponse
import ru.norvolin.medi.prod.network.apiResponse.GetAreasResponse
import ru.norvolin.medi.prod.network.apiResponse.GetAssessQualityResponse
import ru.norvolin.medi.prod.network.apiResponse.GetAuthResponse
import ru.norvolin.medi.prod.network.apiResponse.GetClinicsResponse
import ru.norvolin.medi.prod.network.apiResponse.GetConfirmResponse
import ru.norvolin.medi.prod.network.apiResponse.GetDataResponse
import ru.norvolin.medi.prod.network.apiResponse.GetDoctorInfo
import ru.norvolin.medi.prod.network.apiResponse.GetDoctorsResponse
import ru.norvolin.medi.prod.network.apiResponse.GetFreeIntervals
import ru.norvolin.medi.prod.network.apiResponse.GetHistoryResponse
import ru.norvolin.medi.prod.network.apiResponse.GetJournalResponse
import ru.norvolin.medi.prod.network.apiResponse.GetMSiteClinicResponse
import ru.norvolin.medi.prod.network.apiResponse.GetNodesResponse
import ru.norvolin.medi.prod.network.apiResponse.GetQuestionResponse
import ru.norvolin.medi.prod.network.apiResponse.GetQuickResponse
import ru.norvolin.medi.prod.network.apiResponse.GetRestoreCodeResponse
import ru.norvolin.medi.prod.network.apiResponse.GetRestoreResponse
import ru.norvolin.medi.prod.network.apiResponse.GetReviewResponse
import ru.norvolin.medi.prod.network.apiResponse.GetScheduleResponse
import ru.norvolin.medi.prod.network.apiResponse.GetSignupResponse
import ru.norvolin.medi.prod.network.apiResponse.GetUserRegResponse
import ru.norvolin.medi.prod.network.apiResponse.GetVoxCallOnlineResponse
import ru.norvolin.medi.prod.network.apiResponse.LogoutResponse
import ru.norvolin.medi.prod.network.apiResponse.SetCallResponse
import ru.norvolin.medi.prod.network.apiResponse.SetCancelAppointmentResponse
import ru.norvolin.medi.prod.network.apiResponse.SetCityResponse
import ru.norvolin.medi.prod.network.apiResponse.SetConfirmResponse
import ru.norvolin.medi.prod.network.apiResponse.SetPassResponse
import ru.norvolin.medi.prod.network.apiResponse.SetQuestionsReadResponse
import ru.norvolin.medi.prod.network.apiResponse.SettingsResponse

interface APIService {

    @POST("set_password")
    fun setPassword(@Body passBody: PassBody?): Call<SetPassResponse>

    @POST("get_agreement")
    fun getAgreement(): Call<AgreementResponse>

    @POST("signup")
    fun signup(@Body signupBody: SignupBody?): Call<GetSignupResponse>

    @POST("set_confirm")
    fun setConfirm(@Body confirmBody: ConfirmBody?): Call<SetConfirmResponse>

    @POST("get_confirm")
    fun getConfirm(@Body confirmBody: ConfirmBody?): Call<GetConfirmResponse>

    /**
     * Unlike most bodies here, AuthBody does not extend SessionBody, and it reads the push token
     * from SingletoneData when it is constructed, not when this call runs.
     */
    @POST("login")
    fun login(@Body authBody: AuthBody): Call<GetAuthResponse>

    @POST("set_settings")
    fun setSettings(@Body settingsBody: SettingsBody?): Call<SettingsResponse>

    @POST("set_city")
    fun setCity(@Body cityBody: CityBody): Call<SetCityResponse>

    /**
     * getAreas, getClinics, getNodes and getDoctors all take a DataBody and decode into the same
     * GetDataResponse, so only the path tells them apart.
     */
    @POST("get_areas")
    fun getAreas(@Body dataBody: DataBody?): Call<GetDataResponse>

    @POST("get_clinics")
    fun getClinics(@Body dataBody: DataBody?): Call<GetDataResponse>

    @POST("get_nodes")
    fun getNodes(@Body dataBody: DataBody?): Call<GetDataResponse>

    @POST("get_doctors")
    fun getDoctors(@Body dataBody: DataBody?): Call<GetDataResponse>

    @POST("get_free_intervals")
    fun getFreeIntervals(@Body dataBody: DataBody?): Call<GetFreeIntervals>

    @POST("call")
    fun call(@Body callBody: CallBody?): Call<SetCallResponse>

    @POST("get_doctor_info")
    fun getDoctorInfo(@Body doctorInfoBody: DoctorInfoBody?): Call<GetDoctorInfo>

    /**
     * getJournal and getHistory send the same JournalBody to different paths and decode into
     * different response classes.
     */
    @POST("get_journal")
    fun getJournal(@Body journalBody: JournalBody): Call<GetJournalResponse>

    @POST("get_history")
    fun getHistory(@Body journalBody: JournalBody): Call<GetHistoryResponse>

    @POST("assess_quality")
    fun assessQuality(@Body assessQualityBody: AssessQualityBody?): Call<GetAssessQualityResponse>

    @POST("logout")
    fun logout(@Body logoutBody: LogoutBody): Call<LogoutResponse>

    /**
     * Takes the SessionBody base type, so the compiler accepts any of its subclasses here; the
     * parameter name scheduleBody does not restrict it to ScheduleBody.
     */
    @POST("deregister")
    fun deregister(@Body scheduleBody: SessionBody): Call<DeregisterResponse>

    @POST("get_questions")
    fun getQuestions(@Body chatsBody: ChatsBody): Call<GetQuestionResponse>

    @POST("get_reviews")
    fun getReviews(@Body chatsBody: ChatsBody): Call<GetReviewResponse>

    @POST("get_schedule")
    fun getSchedule(@Body scheduleBody: ScheduleBody): Call<GetScheduleResponse>

    @POST("add_question")
    fun addQuestion(@Body questionBody: QuestionBody): Call<AddQuestionResponse>

    @POST("add_review")
    fun addReview(@Body reviewBody: ReviewBody?): Call<AddReviewResponse>

    /**
     * setQuestionsRead and setReviewsRead share both the body and the response class, so the
     * method the caller picks is the only thing that changes the path.
     */
    @POST("set_questions_read")
    fun setQuestionsRead(@Body setReadBody: SetQuestionsReadBody): Call<SetQuestionsReadResponse>

    @POST("set_reviews_read")
    fun setReviewsRead(@Body setReadBody: SetQuestionsReadBody): Call<SetQuestionsReadResponse>

    @POST("cancel_appoint")
    fun cancelAppoint(@Body cancelAppointmentBody: CancelAppointmentBody): Call<SetCancelAppointmentResponse>

    @POST("call_online")
    fun callOnline(@Body voxCallOnlineBody: VoxCallOnlineBody?): Call<GetVoxCallOnlineResponse>

    @POST("user_reg")
    fun userReg(@Body regPushBody: RegPushBody?): Call<GetUserRegResponse>

    /**
     * The path is getquick with no underscore, and Retrofit sends it verbatim, so renaming the
     * method leaves the route alone but editing the string changes it.
     */
    @POST("getquick")
    fun getquick(@Body quickBody: QuickBody): Call<GetQuickResponse>

    @POST("restore")
    fun restore(@Body restoreBody: RestoreBody?): Call<GetRestoreResponse>

    @POST("restore_code")
    fun restoreCode(@Body restoreCodeBody: RestoreCodeBody): Call<GetRestoreCodeResponse>

    @POST("check_appointment")
    fun checkAppointment(@Body appointmentBody: AppointmentBody?): Call<GetAppointmentResponse>

    /**
     * getAllAreas, getAllDoctors, getAllNodes and getAllSites need no input, and each decodes into
     * its own response class, unlike the shared GetDataResponse of the DataBody calls above.
     */
    @POST("get_all_areas")
    fun getAllAreas(): Call<GetAreasResponse>

    @POST("get_all_doctors")
    fun getAllDoctors(): Call<GetDoctorsResponse>

    @POST("get_all_nodes")
    fun getAllNodes(): Call<GetNodesResponse>

    @POST("get_all_sites")
    fun getAllSites(): Call<GetClinicsResponse>

    @POST("get_site_clinics")
    fun getSiteClinics(): Call<GetMSiteClinicResponse>
}

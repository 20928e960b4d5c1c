/*
 * Wraps the app's HTTP API in callback-style methods. Each public method builds a request body,
 * enqueues it asynchronously through Retrofit and checks the response. It then writes the results
 * to the local database through DBMethods, to an in-memory cache through BaseMethods, or to
 * screens held by SingletoneData, and reports to an OnComplete listener or to NavigationManager.
 * Two Retrofit instances share one base URL and one lenient Gson converter: the main one adds JSON
 * headers and the session cookie from SingletoneData to every request, while the login one leaves
 * the cookie out and serves sign-in, recovery, sign-up and agreement calls. getAuth stores the
 * session that the later main-client calls send. Per-patient loads are run for every patient in
 * SingletoneData.allUserses and joined by counting successes.
 */
package ru.norvolin.medi.prod.network

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.GsonBuilder
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.DBHelper
import ru.norvolin.medi.prod.data.DBMethods
import ru.norvolin.medi.prod.data.model.Doctor
import ru.norvolin.medi.prod.data.model.Intervals
import ru.norvolin.medi.prod.data.model.Patient
import ru.norvolin.medi.prod.network.api.APIService
import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.api.UserAgentInterceptor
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
import ru.norvolin.medi.prod.network.apiResponse.TtlData
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.service.tools.CheckDeviceServicesHelper
import ru.norvolin.medi.prod.view.Activity.RulesActivity
import ru.norvolin.medi.prod.view.BaseMethods
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * mContext may be null. In that case dbMethods stays null, so every database write after a
 * response is skipped, and the preference helpers do nothing. The User-Agent also loses its
 * account suffix, and getQuick finds no cached doctors. DBHelper is still built in init with
 * whatever context was passed.
 */
class JSONMethods(private val mContext: Context?) {

    /**
     * Shared constants. Each instance builds its own Retrofit clients, so creating many
     * JSONMethods objects creates many HTTP clients.
     */
    companion object {
        /**
         * Every Log call in this class uses this tag, so filtering logcat by it shows the whole
         * request trace.
         */
        private const val LOG_TAG = "TEST"

        /*
     * Значение в секундах, которое вычитается из времени интервала с сервера
     * для приведения его в соответствие со временем на клиенте.
     */
        const val SERVER_INTERVAL_DIFF = 0L
        /**
         * Cache key for the quick doctor list in BaseMethods. getQuick reads with this constant
         * but writes with the literal "quick". The two are equal today, so they must be changed
         * together or reads will always miss.
         */
        private const val HASH_KEY_QUICK_DOCS = "quick"
    }

    /**
     * Failures of calls that do not report through a listener (cancel, mark-read, city, password,
     * reviews) go through this object instead.
     */
    private val navigationManager: NavigationManager = NavigationManager(mContext)

    /**
     * Opened once in init and held for the life of the object. closeDB does not close it; only the
     * DBMethods helper is closed there.
     */
    private val db: SQLiteDatabase
    /**
     * Non-null only when a context was given. Every write after a response uses a safe call on it,
     * so with no context the responses are parsed but nothing is stored.
     */
    private var dbMethods: DBMethods? = null
    /**
     * Main client. Its interceptor chain attaches the session cookie, so the calls made through it
     * depend on a prior successful getAuth.
     */
    private val retrofit: Retrofit
    /**
     * Same base URL and converter as retrofit, but without the cookie interceptor. Login, restore,
     * restore-code, sign-up and agreement calls go through it.
     */
    private val retrofitLogin: Retrofit
    /**
     * Nullable and only read by setRegPush. While it is null, that method sends nothing.
     */
    private var retrofitPush: Retrofit? = null

    init {
        // The database is opened before the clients are built. Building the User-Agent in
        // makeClientBuilder creates its own DBMethods and does not rely on this field.
        db = DBHelper(mContext).readableDatabase
        // Only the null check guards DBMethods creation. All later uses go through a safe call, so
        // no path dereferences it directly.
        if (mContext != null) dbMethods = DBMethods(mContext)

        // Lenient parsing lets Gson accept loosely formed JSON from the server instead of
        // throwing, so malformed bodies more often reach hasIncorrectResponse checks than
        // onFailure.
        val gson = GsonBuilder().setLenient().create()
        // The builder is created here, and build() is called inside the Retrofit builder, so the
        // cookie interceptor is already in the chain before the client is frozen.
        val client = makeClientBuilderWithCookie()
        // The base URL can be overridden through the JVM system property medi.api.url. Otherwise
        // the built-in default is used. Retrofit requires it to end with a slash.
        retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("medi.api.url", "https://cabinet.clinic.example/api/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client.build())
                .build()
        // A separate builder is needed because makeClientBuilderWithCookie adds its interceptor to
        // the builder itself, and reusing that builder would give the login client the cookie too.
        val clientLogin = makeClientBuilder()
        retrofitLogin = Retrofit.Builder()
                .baseUrl(System.getProperty("medi.api.url", "https://cabinet.clinic.example/api/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientLogin.build())
                .build()

    }

    /**
     * Returns an OkHttp Authenticator that answers a server authentication challenge by repeating
     * the failed request with a Basic Authorization header built from the two strings. Because it
     * returns a request on every challenge, rejected credentials are retried until OkHttp's own
     * follow-up limit stops them.
     */
    private fun getBasicAuthenticator(userName: String, password: String): Authenticator {
        return object : Authenticator {
            override fun authenticate(route: Route?, response: okhttp3.Response): Request? {
                val credential = Credentials.basic(userName, password)
                return response.request.newBuilder()
                    .header("Authorization", credential)
                    .build()
            }
        }
    }

    /**
     * Closes only the DBMethods helper. With a null context it does nothing, and db stays open.
     */
    fun closeDB() {
        dbMethods?.closeDB()
    }


    /**
     * Builds the base client shared by both Retrofit instances: User-Agent header, a logging
     * interceptor and 30-second connect, read and write timeouts. Each call builds a new builder,
     * so the two clients do not share interceptor lists.
     */
    private fun makeClientBuilder(): OkHttpClient.Builder {
        val interceptor = HttpLoggingInterceptor()
        // Level NONE makes the logging interceptor pass requests through without writing anything.
        // Raising it to BODY or HEADERS would log request and response content, including the
        // Cookie header on the main client.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        // The userAgentString getter runs here, once per client, while the object is being built.
        // A later change to the aid or the patient list does not change the User-Agent of an
        // existing instance.
        return OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(userAgentString))
            .addInterceptor(interceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
    }

    /**
     * Appends the cookie interceptor after the User-Agent and logging ones. The logging
     * interceptor therefore sees the request before the JSON and Cookie headers are added.
     */
    private fun makeClientBuilderWithCookie(): OkHttpClient.Builder {
        val clientBuilder = makeClientBuilder()
        // interceptors() returns the builder's mutable list, so adding to it changes the builder
        // that is returned.
        clientBuilder.interceptors().add(HeaderWithCookeInterceptor())
        return clientBuilder
    }

    /**
     * Inner class, so it can reach the enclosing instance. It reads SingletoneData at request
     * time, which means a session stored by setAuthSession after construction is still sent on
     * later calls.
     */
    inner class HeaderWithCookeInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val builder = request.newBuilder()
            // addHeader appends rather than replaces. A header already set by Retrofit for the
            // same name can appear twice in the request.
            builder.addHeader("Content-Type", "application/json")
            builder.addHeader("Accept", "application/json")
            // Asks for an uncompressed body. Because an explicit Accept-Encoding is set, OkHttp
            // does not add gzip itself and so does not decompress transparently.
            builder.addHeader("Accept-Encoding", "identity")

            // Read on every request rather than cached, so clearAuthSession and setAuthSession
            // take effect on the next call.
            val singletoneData = SingletoneData.getInstance()

            // The stored value already holds the full "name=value" pair built by setAuthSession,
            // so it is sent as is.
            val PHPSESSID = singletoneData.phpsessid
            // Only null skips the header. An empty string, as written by clearAuthSession, passes
            // this check if SingletoneData returns it unchanged.
            if (PHPSESSID != null) {
                builder.addHeader("Cookie", PHPSESSID)
                Log.v("OkHttp", "Adding Header: Cookie")
            }

            // Sent on every request of the main client, next to the JSON and cookie headers.
            builder.addHeader("Connection", "keep-alive")

            val newRequest = builder.build()
            return chain.proceed(newRequest)
        }
    }

    /**
     * Computed on each access. It is read only in makeClientBuilder, so it runs twice per
     * constructed instance, and each run creates a new CheckDeviceServicesHelper and a new
     * DBMethods.
     */
    private val userAgentString: String
        get() {
            val checkDeviceServicesHelper = CheckDeviceServicesHelper(mContext)

            val deviceOS = checkDeviceServicesHelper.currentDeviceOs
            val instance = SingletoneData.getInstance()
            val versionString = instance.buildWithVersion

            // Example result with made-up values: OS "Android", build "1.2 (34)", SDK 30 and
            // device "Acme X1" give "Medi/Android, Version 1.2 (34), API 30; Acme X1", followed by
            // "; K" and the aid when patients exist.
            var userAgent = "Medi/$deviceOS, Version $versionString"

            // Build.VERSION.SDK is a string. Integer.valueOf parses it and throws
            // NumberFormatException if it is not numeric.
            userAgent = "$userAgent, API ${Integer.valueOf(Build.VERSION.SDK)}; ${Build.MANUFACTURER} ${Build.MODEL}"

            // A local DBMethods separate from the field, created even when the field already
            // exists. It is not closed here.
            val dbMethods: DBMethods? =
                if (mContext != null)
                    DBMethods(mContext)
                else
                    null
            val listPac = dbMethods?.dBPacient
            // The account suffix is added only when the local patient table has at least one row.
            // With no context or no patients, the suffix is left out.
            if ((listPac?.size ?: 0) > 0) {
                userAgent = userAgent + "; K" + accountNumber()
            }

            return userAgent
        }


    /**
     * Returns the stored aid only when login, password and aid are all present and the aid is
     * neither empty nor "0". Otherwise it writes "0" back and returns "0", so a logged-out device
     * sends "K0".
     */
    private fun accountNumber(): String {
        val sharedPreferences = mContext?.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val aid = if (sharedPreferences != null && sharedPreferences.contains("medi_aid"))
            sharedPreferences.getString("medi_aid", "")
        else
            ""
        val login = if (sharedPreferences != null && sharedPreferences.contains("login"))
            sharedPreferences.getString("login", "")
        else
            ""
        val pass = if (sharedPreferences != null && sharedPreferences.contains("pass"))
            sharedPreferences.getString("pass", "")
        else
            ""
        // Example: login "u", pass "p", aid "15" gives "15". If pass is missing, the result is "0"
        // even when the aid is stored.
        if (!login.isNullOrEmpty() && !pass.isNullOrEmpty() && aid != null && aid != "0" && aid.isNotEmpty()) {
            return aid
        }
        // Overwrites any stored aid whenever the credentials are incomplete. A later read
        // therefore gets "0" until getAuth stores a new one.
        setAid("0")
        return "0"
    }

    /**
     * Fire-and-forget Volley request to any URL with the HTTP method given by methodInt, one of
     * Volley's Request.Method constants. The result is only logged, and no listener is told about
     * success or failure.
     */
    fun sendVolleyGETRequest(anyUrl: String, methodInt: Int) {
        val singletoneData = SingletoneData.getInstance()
        // This User-Agent is shorter than the OkHttp one: it always says Android and has no device
        // model or account suffix.
        val USER_AGENT = "Medi/Android" + ", Version " + singletoneData.buildWithVersion + ", API " + Integer.valueOf(Build.VERSION.SDK)
        val stringRequest = object : StringRequest(
            methodInt,
            anyUrl,
            com.android.volley.Response.Listener<String> { response ->
                Log.e("‚", "Volley response: " + response.javaClass.name)
            },
            com.android.volley.Response.ErrorListener { error ->
                Log.e("‚", "ErrorListener volley response: ")
                error.printStackTrace()
            }
        ) {
            // Replaces all default headers with only the User-Agent, so no cookie or session is
            // sent on this path.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["User-Agent"] = USER_AGENT
                return headers
            }
        }
        // A new RequestQueue is created for every call. A null mContext is passed straight to
        // Volley.
        Volley.newRequestQueue(mContext).add(stringRequest)
    }

    //GETAUTH

    fun getAuth(phone: String?, pass: String?, onComplete: OnCompleteVoid) {
        // Clears any previous session first, both in preferences and in SingletoneData, so a
        // failed login leaves the user logged out. The request goes through the cookie-free
        // client.
        clearAuthSession()
        val Sphone = phone ?: ""
        val Spass = pass ?: ""
        val singletoneData = SingletoneData.getInstance()
        // appLink from SingletoneData is sent as the registration id in the login body.
        val registrationId = singletoneData.appLink

        val body = AuthBody(Sphone, Spass, registrationId)
        // Only retrofitLogin is used, so the just-cleared cookie is not attached to the login
        // request.
        val authService = retrofitLogin.create(APIService::class.java)
        val call = authService.login(body)

        if (call != null) {
            call.enqueue(object : Callback<GetAuthResponse> {
                override fun onResponse(
                    call: Call<GetAuthResponse>,
                    response: Response<GetAuthResponse>
                ) {
                    val bodyResponse = response.body()
                    // A null body covers HTTP errors and empty responses as well as unparsed ones.
                    // All of them are reported as CODE_ERROR_REQUEST, not as the server's code.
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }
                    // Any non-zero server error is also mapped to CODE_ERROR_REQUEST instead of
                    // being forwarded as errorHandling would do.
                    if (bodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    val userSession = bodyResponse.session
                    // A null version becomes an empty string. A non-empty value triggers
                    // CODE_ERROR_VERSION further down.
                    val versionTest =
                        if (bodyResponse.version == null) ""
                        else bodyResponse.version
                    // A missing session is CODE_ERROR_ANY_FAULT, which differs from the other
                    // request errors here.
                    if (userSession == null || userSession.isEmpty()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    val bPHPSESSID = bodyResponse.PHPSESSID
                    // The session, calendar link and aid are persisted before the data and version
                    // checks. A later failure in this method still leaves them stored and active
                    // for the cookie interceptor.
                    setAuthSession(userSession, bPHPSESSID)

                    val calendarLink = bodyResponse.ics
                    setCalendarLink(calendarLink)

                    val aid = bodyResponse.aid
                    setAid(aid)

                    val data = bodyResponse.data
                    // Empty account data fails the login even though the session was already saved
                    // above.
                    if (data == null || data.isEmpty()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    // Any non-empty version string from the server blocks login with
                    // CODE_ERROR_VERSION, whatever its value. Patient data is then not written.
                    if (!(versionTest == null || versionTest.isEmpty())) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_VERSION)
                        return
                    }

                    // Writes the account data together with the phone as passed, which may be
                    // null; the null-to-empty conversion above applies only to the request body.
                    dbMethods?.fillAuth(data, phone)
                    onComplete.onSuccess()

                }

                // Network and parse exceptions reach here. They are logged and reported as
                // CODE_ERROR_ANY_FAULT, and the cleared session stays cleared.
                override fun onFailure(call: Call<GetAuthResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!getAuth!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Downloads all areas and stores them locally. It uses the cookie client, so it needs a
     * session.
     */
    fun getAllAreas(onComplete: OnCompleteVoid) {
        val areaService = retrofit.create(APIService::class.java)
        val call = areaService.getAllAreas()
        if (call != null) {
            call.enqueue(object : Callback<GetAreasResponse> {
                override fun onResponse(
                    call: Call<GetAreasResponse>,
                    response: Response<GetAreasResponse>
                ) {
                    Log.i(LOG_TAG, "#getAllAreas#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    // A server error is forwarded as its own code through errorHandling, and the
                    // DB is left untouched.
                    if (errorHandling(onComplete, bodyResponse.error)) return
                    // onSuccess fires before fillAllAreas runs. Code in the listener that reads
                    // the areas table synchronously runs before the new rows are written.
                    onComplete.onSuccess()

                    bodyResponse.data?.let { listRegions ->
                        dbMethods?.fillAllAreas(listRegions)
                    }

                }

                // Unlike the other reference loaders, this one does not log the throwable.
                override fun onFailure(call: Call<GetAreasResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Same flow as getAllAreas for sites: validate, forward any server error, call onSuccess, then
     * write to the DB through fillAllSites.
     */
    fun getAllSites(onComplete: OnCompleteVoid) {
        val sitesService = retrofit.create(APIService::class.java)
        val call = sitesService.getAllSites()

        if (call != null) {
            call.enqueue(object : Callback<GetClinicsResponse> {
                override fun onResponse(
                    call: Call<GetClinicsResponse>,
                    response: Response<GetClinicsResponse>
                ) {
                    Log.i(LOG_TAG, "#getAllSites#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return
                    // Listener first, DB write second, as in getAllAreas; a listener reading sites
                    // right away sees the previous rows.
                    onComplete.onSuccess()

                    bodyResponse.data?.let { dbMethods?.fillAllSites(it) }

                }

                override fun onFailure(call: Call<GetClinicsResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getAllSites!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Same flow for nodes. A null data field still counts as success and leaves the stored nodes
     * as they were.
     */
    fun getAllNodes(onComplete: OnCompleteVoid) {

        val nodeService = retrofit.create(APIService::class.java)
        val call = nodeService.getAllNodes()

        if (call != null) {

            call.enqueue(object : Callback<GetNodesResponse> {
                override fun onResponse(
                    call: Call<GetNodesResponse>,
                    response: Response<GetNodesResponse>
                ) {

                    Log.i(LOG_TAG, "#getAllNodes#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return
                    onComplete.onSuccess()

                    bodyResponse.data?.let { listNodes -> dbMethods?.fillAllNodes(listNodes) }

                }

                override fun onFailure(call: Call<GetNodesResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getAllNodes!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Same flow for the full doctor list. getQuick and other lookups of single doctors read from
     * the table this fills.
     */
    fun getAllDoctor(onComplete: OnCompleteVoid) {
        val doctorService =
            retrofit.create(APIService::class.java)
        val call = doctorService.getAllDoctors()

        if (call != null) {
            call.enqueue(object : Callback<GetDoctorsResponse> {
                override fun onResponse(
                    call: Call<GetDoctorsResponse>,
                    response: Response<GetDoctorsResponse>
                ) {
                    Log.i(LOG_TAG, "#getAllDoctor#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return
                    // Listener runs before fillAllDoctor, so chaining getQuick from onSuccess can
                    // resolve ids against the old doctor table.
                    onComplete.onSuccess()

                    bodyResponse.data?.let { listDoctor -> dbMethods?.fillAllDoctor(listDoctor) }

                }

                override fun onFailure(call: Call<GetDoctorsResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getAllDoctor!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Same flow for links between sites and clinics; onSuccess again precedes
     * fillSiteClinicConnections.
     */
    fun getSiteClinicConnections(onComplete: OnCompleteVoid) {
        val siteClinicsService =
            retrofit.create(APIService::class.java)
        val call = siteClinicsService.getSiteClinics()

        if (call != null) {
            call.enqueue(object : Callback<GetMSiteClinicResponse> {
                override fun onResponse(
                    call: Call<GetMSiteClinicResponse>,
                    response: Response<GetMSiteClinicResponse>
                ) {
                    Log.i(LOG_TAG, "#getSiteClinicConnections#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return
                    onComplete.onSuccess()

                    bodyResponse.data?.let { listSiteClinic ->
                        dbMethods?.fillSiteClinicConnections(
                            listSiteClinic
                        )
                    }
                }

                override fun onFailure(call: Call<GetMSiteClinicResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getSiteClinicConnections!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Loads the journal of every patient in parallel and calls onSuccess once every patient has
     * succeeded. With an empty patient list neither callback fires, and a null list throws on the
     * !! below.
     */
    fun getJournal(forceUpdate: Boolean, onComplete: OnCompleteVoid) {
        val singletoneData = SingletoneData.getInstance()
        val listPatient = singletoneData.allUserses
        Log.i(LOG_TAG, "#journal#")
        val list = ArrayList<Any>()
        // The count is taken once. The loop casts each entry to Patient, so any other element type
        // throws ClassCastException.
        val count = listPatient!!.size
        for (i in 0 until count) {
            val patient = listPatient[i] as Patient
            getJournalOf(
                patient.id,
                forceUpdate,
                object : OnCompleteInt {
                    // Successes are counted by list size, not by distinct ids. Example with three
                    // patients: the third success makes the size 3 and triggers onSuccess.
                    override fun onSuccess(id: Int) {
                        list.add(id)
                        // all patients are loaded
                        if (list.size == listPatient.size) {
                            onComplete.onSuccess()
                        }
                    }

                    // Each failing patient forwards its own code. With several failures onFail is
                    // called several times, and onSuccess never is because the count stays short.
                    override fun onFail(code: Int) {
                        onComplete.onFail(code)
                    }
                }
            )
        }
    }

    /**
     * Returns the patient's journal from cache or network and reports the patient id back. A fresh
     * cached copy short-circuits before enqueue, even though the call object is already created.
     */
    fun getJournalOf(patientId: Int, forceUpdate: Boolean, onComplete: OnCompleteInt) {
        val body = JournalBody(patientId)
        val journalService = retrofit.create(APIService::class.java)
        // The call is created before the cache check and is simply dropped when the cache is
        // fresh.
        val call = journalService.getJournal(body)

        //====================================CACHE==================
        val cachedJournal = dbMethods?.getDBJournal(false, patientId)
        // The expiry is in Unix seconds and taken from the first cached row. No cached rows give
        // 0, which always counts as expired.
        val ttl: Long = cachedJournal?.firstOrNull()?.ttl ?: 0L
        // Example: the stored expiry is 5000, the time now is 4000 seconds and forceUpdate is
        // false, so onSuccess is called without a request. If forceUpdate is true, the journal is
        // fetched whatever the expiry.
        if (ttl > System.currentTimeMillis() / 1000 && !forceUpdate) {
            onComplete.onSuccess(patientId)
            return
        }

        if (call != null) {
            call.enqueue(object : Callback<GetJournalResponse> {
                override fun onResponse(
                    call: Call<GetJournalResponse>,
                    response: Response<GetJournalResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return
                    val listjData = bodyResponse.data
                    // The default lifetime is one hour from now, in seconds.
                    var ttlTemp = System.currentTimeMillis() / 1000 + 3600
                    // A server ttl is used only if it lies in 1..3600. Example: at 1000 s, a ttl
                    // of 600 gives an expiry of 1600, while a ttl of 0 or 7200 falls back to 4600.
                    if (1 <= bodyResponse.ttl && 3600 >= bodyResponse.ttl) {
                        ttlTemp = System.currentTimeMillis() / 1000 + bodyResponse.ttl
                    }
                    // The expiry is stored with the data, and the next getJournalOf compares
                    // against it. The list may be null here and is passed on as is.
                    dbMethods?.fillJournalOf(
                        TtlData(ttlTemp, listjData),
                        patientId
                    )
                    onComplete.onSuccess(patientId)

                }

                override fun onFailure(call: Call<GetJournalResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getJournal! Throwable$t")
                    Log.w(LOG_TAG, "!getJournal! call$call")
                    onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                }
            })
        }
    }

    /**
     * Same fan-out and success counting as getJournal, applied to history. It has the same
     * empty-list and repeated-onFail behaviour.
     */
    fun getHistory(forceUpdate: Boolean, onComplete: OnCompleteVoid) {
        val singletoneData = SingletoneData.getInstance()
        val listPatient = singletoneData.allUserses
        Log.i(LOG_TAG, "#history#")
        val list = ArrayList<Any>()
        val count = listPatient!!.size
        for (i in 0 until count) {
            val patient = listPatient[i] as Patient
            val patientId = patient.id
            getHistoryFor(
                patientId,
                forceUpdate,
                object : OnCompleteInt {
                    override fun onSuccess(id: Int) {
                        // Adds the outer patientId, not the id from the callback. Only the size
                        // matters for completion.
                        list.add(patientId)
                        // all patients are loaded
                        if (list.size == listPatient.size) {
                            onComplete.onSuccess()
                        }
                    }

                    override fun onFail(code: Int) {
                        onComplete.onFail(code)
                    }
                }
            )
        }
    }

    /**
     * History counterpart of getJournalOf. It reads the cache with the history flag set and checks
     * it before creating the call.
     */
    fun getHistoryFor(patientId: Int, forceUpdate: Boolean, onComplete: OnCompleteInt) {
        val cachedHistory = dbMethods?.getDBJournal(true, patientId)
        val ttl: Long = cachedHistory?.firstOrNull()?.ttl ?: 0L
        // Fresh history that is not forced is reported at once with no network traffic.
        if (ttl > System.currentTimeMillis() / 1000 && !forceUpdate) {
            onComplete.onSuccess(patientId)
            return
        }

        val pacientBody = JournalBody(patientId)
        val historyService = retrofit.create(APIService::class.java)
        val call = historyService.getHistory(pacientBody)

        if (call != null) {
            call.enqueue(object : Callback<GetHistoryResponse> {
                override fun onResponse(
                    call: Call<GetHistoryResponse>,
                    response: Response<GetHistoryResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val listhData = bodyResponse.data
                    // Same rule as the journal: ttl 1..3600 seconds is honoured, and anything else
                    // becomes one hour.
                    var ttlTemp = System.currentTimeMillis() / 1000 + 3600
                    if (1 <= bodyResponse.ttl && 3600 >= bodyResponse.ttl) {
                        ttlTemp = System.currentTimeMillis() / 1000 + bodyResponse.ttl
                    }
                    dbMethods?.fillHistoryFor(
                        TtlData(ttlTemp, listhData),
                        patientId
                    )

                    // Reported only after fillHistoryFor has run, so the listener can read the new
                    // rows.
                    onComplete.onSuccess(patientId)

                }

                // A network failure here is CODE_ERROR_ANY_FAULT, while getJournalOf reports
                // CODE_ERROR_REQUEST for the same case.
                override fun onFailure(call: Call<GetHistoryResponse>, t: Throwable) {
                    Log.w(LOG_TAG, "!getHistory!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }


    /**
     * Resolves the area ids for a filter. A non-empty list cached in BaseMethods under "area" for
     * this body is returned synchronously, before the method returns; otherwise the server is
     * asked and a non-empty result is cached.
     */
    fun getArea(dataBody: DataBody?, onComplete: OnCompleteListIntExt) {
        // The cache is keyed by the key string and the body. An empty cached list counts as a
        // miss, so empty results are always requested again.
        val listRegionId = BaseMethods.readHashMap("area", dataBody)
        // A cache hit always passes a null extension, because extensions are never cached.
        if (listRegionId != null && listRegionId.size > 0) {
            Log.d(LOG_TAG, "#getArea#hash#")
            onComplete.onSuccess(listRegionId, null)
        } else {
            val listArea = ArrayList<Int>()
            val areaService = retrofit.create(APIService::class.java)
            val call = areaService.getAreas(dataBody)

            if (call != null) {
                call.enqueue(object : Callback<GetDataResponse> {
                    override fun onResponse(
                        call: Call<GetDataResponse>,
                        response: Response<GetDataResponse>
                    ) {
                        val bodyResponse = response.body()
                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        // An empty or missing list is reported as success with a null list and the
                        // server's extension. Nothing is cached, so the next call goes to the
                        // network again.
                        if (bodyResponse.data.isNullOrEmpty()) {
                            onComplete.onSuccess(null, bodyResponse.extension)
                            return
                        }

                        Log.d(LOG_TAG, "#getArea#")
                        // Safe after the isNullOrEmpty check above, since the same response object
                        // is read.
                        listArea.addAll(bodyResponse.data!!)

                        // Only non-empty results are cached, which keeps the empty-means-miss rule
                        // above consistent.
                        BaseMethods.writeHashMap("area", dataBody, listArea)
                        onComplete.onSuccess(listArea, null)
                    }

                    // Transport errors are CODE_ERROR_ANY_FAULT. Server errors were already
                    // forwarded with their own code by errorHandling.
                    override fun onFailure(call: Call<GetDataResponse>, t: Throwable) {
                        Log.d(LOG_TAG, "!getArea!$t")
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }
        }
    }

    /**
     * Node counterpart of getArea with cache key "node": a non-empty cache hit is returned at
     * once, and an empty reply gives null plus extension with no caching.
     */
    fun getNode(dataBody: DataBody?, onComplete: OnCompleteListIntExt) {
        val listNodeId = BaseMethods.readHashMap("node", dataBody)
        if (listNodeId != null && listNodeId.size > 0) {
            Log.d(LOG_TAG, "#getNode#hash#")
            onComplete.onSuccess(listNodeId, null)
        } else {
            val listNode = ArrayList<Int>()
            val nodeService = retrofit.create(APIService::class.java)
            val call = nodeService.getNodes(dataBody)

            if (call != null) {
                call.enqueue(object : Callback<GetDataResponse> {
                    override fun onResponse(
                        call: Call<GetDataResponse>,
                        response: Response<GetDataResponse>
                    ) {
                        val bodyResponse = response.body()
                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        if (bodyResponse.data.isNullOrEmpty()) {
                            onComplete.onSuccess(null, bodyResponse.extension)
                            return
                        }

                        Log.d(LOG_TAG, "#getNode#")
                        bodyResponse.data?.let { listNode.addAll(it) }
                        BaseMethods.writeHashMap("node", dataBody, listNode)
                        onComplete.onSuccess(listNode, null)

                    }


                    override fun onFailure(call: Call<GetDataResponse>, t: Throwable) {
                        Log.d(LOG_TAG, "!getNode!$t")
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }
        }
    }

    /**
     * Clinic counterpart of getArea with key "clinic". The local list is named listArea but holds
     * clinic ids.
     */
    fun getClinic(dataBody: DataBody?, onComplete: OnCompleteListIntExt) {
        val listClinicId = BaseMethods.readHashMap("clinic", dataBody)

        if (listClinicId != null && listClinicId.size > 0) {
            Log.d(LOG_TAG, "#getClinic#hash#")
            onComplete.onSuccess(listClinicId, null)
        } else {
            val listArea = ArrayList<Int>()
            val clinicService = retrofit.create(APIService::class.java)
            val call = clinicService.getClinics(dataBody)

            if (call != null) {
                call.enqueue(object : Callback<GetDataResponse> {
                    override fun onResponse(
                        call: Call<GetDataResponse>,
                        response: Response<GetDataResponse>
                    ) {
                        val bodyResponse = response.body()
                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        if (bodyResponse.data.isNullOrEmpty()) {
                            onComplete.onSuccess(null, bodyResponse.extension)
                            return
                        }

                        Log.d(LOG_TAG, "#getClinic#")
                        listArea.addAll(bodyResponse.data!!)
                        BaseMethods.writeHashMap("clinic", dataBody, listArea)
                        onComplete.onSuccess(listArea, null)

                    }

                    override fun onFailure(call: Call<GetDataResponse>, t: Throwable ) {
                        Log.d(LOG_TAG, "!getClinic!$t")
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }
        }
    }

    /**
     * Doctor counterpart of getArea with key "doctor"; the same empty and cache rules apply.
     */
    fun getDoctor(dataBody: DataBody?, onComplete: OnCompleteListIntExt) {
        val listDoctorId = BaseMethods.readHashMap("doctor", dataBody)
        if (listDoctorId != null && listDoctorId.size > 0) {
            Log.d(LOG_TAG, "#getDoctor#hash#")
            onComplete.onSuccess(listDoctorId, null)
        } else {
            val listDoctor = ArrayList<Int>()
            val doctorService = retrofit.create(APIService::class.java)
            val call = doctorService.getDoctors(dataBody)

            if (call != null) {
                call.enqueue(object : Callback<GetDataResponse> {
                    override fun onResponse(
                        call: Call<GetDataResponse>,
                        response: Response<GetDataResponse>
                    ) {
                        val bodyResponse = response.body()
                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        if (bodyResponse.data.isNullOrEmpty()) {
                            onComplete.onSuccess(null, bodyResponse.extension)
                            return
                        }

                        Log.d(LOG_TAG, "#getDoctor#")
                        bodyResponse.data?.let { listDoctor.addAll(it) }
                        BaseMethods.writeHashMap("doctor", dataBody, listDoctor)
                        onComplete.onSuccess(listDoctor, null)

                    }

                    override fun onFailure(call: Call<GetDataResponse>, t: Throwable) {
                        Log.d(LOG_TAG, "!getDoctor!$t")
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }

        }
    }

    /**
     * Requests free time slots and converts each begin/end pair of seconds into Dates. The
     * returned list is the same instance later filled in the callback, so it is empty when the
     * method returns.
     */
    fun getFreeInterval(
        dataBody: DataBody?,
        onComplete: OnCompleteListIntervals
    ): ArrayList<Intervals> {

        // Shared between the return value and the callback. Callers that keep the return value see
        // it filled only after onSuccess.
        val intervalList = ArrayList<Intervals>()
        val freeIntervalService = retrofit.create(APIService::class.java)
        val call = freeIntervalService.getFreeIntervals(dataBody)

        if (call != null) {
            call.enqueue(object : Callback<GetFreeIntervals> {
                override fun onResponse(
                    call: Call<GetFreeIntervals>,
                    response: Response<GetFreeIntervals>
                ) {
                    val intervalsResponse = response.body()

                    if (intervalsResponse == null || intervalsResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, intervalsResponse.error)) return

                    val data = intervalsResponse.data
                    // No slots gives onSuccess(null), not an empty list.
                    if (data.isNullOrEmpty()) {
                        onComplete.onSuccess(null)
                        return
                    }
                    for (i in data.indices) {
                        // A missing begin or end becomes 0 seconds, which turns into Date(0).
                        val startSeconds = data[i].begin?.toLong() ?: 0L
                        val endSeconds = data[i].end?.toLong() ?: 0L
                        // Example: begin 3600 with SERVER_INTERVAL_DIFF 0 gives Date(3600000), one
                        // hour after the epoch. A DIFF of 60 would move it to Date(3540000).
                        val startDate = Date((startSeconds - SERVER_INTERVAL_DIFF) * 1000)
                        val endDate = Date((endSeconds - SERVER_INTERVAL_DIFF) * 1000)
                        intervalList.add(Intervals(startDate, endDate))
                    }
                    onComplete.onSuccess(intervalList)

                }

                override fun onFailure(call: Call<GetFreeIntervals>, t: Throwable) {
                    Log.d(LOG_TAG, "!getFreeInterval!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }

        // The returned list is the same object passed to onSuccess later.
        return intervalList
    }

    /**
     * Returns a doctor's clinics, nodes, child flags, resume and degree. They come from five
     * BaseMethods cache entries keyed by the body, or from the server, which then fills all five
     * entries.
     */
    fun getDoctorInfo(doctorInfoBody: DoctorInfoBody?, onComplete: OnCompleteDoctorInfo) {
        val idDoctorNode = BaseMethods.readHashMap("doctorNode", doctorInfoBody)
        val idDoctorClinic = BaseMethods.readHashMap("doctorClinic", doctorInfoBody)
        val idHasChilds = BaseMethods.readHashMap("hasChilds", doctorInfoBody)
        val doctorResume =
            BaseMethods.readHashMapResume("doctorResume", doctorInfoBody)
        val doctorDegree =
            BaseMethods.readHashMapResume("doctorDegree", doctorInfoBody)

        // Only the node and clinic lists decide a hit. Both must be non-empty, and the other three
        // values are passed through even if null. A doctor with no nodes or clinics is requested
        // every time.
        if (idDoctorNode != null
            && idDoctorNode.size > 0
            && idDoctorClinic != null
            && idDoctorClinic.size > 0
        ) {
            onComplete.onSuccess(idDoctorClinic, idDoctorNode, doctorResume, idHasChilds, doctorDegree)
        } else {
            val listDoctorNode = ArrayList<Int>()
            val listDoctorHasChilds = ArrayList<Int>()
            val listDoctorClinic = ArrayList<Int>()
            // Declared outside the callback and reassigned inside it. It shadows the resume read
            // from the cache above.
            var doctorResume: String? = ""

            val doctorService = retrofit.create(APIService::class.java)
            val call = doctorService.getDoctorInfo(doctorInfoBody)

            if (call != null) {
                call.enqueue(object : Callback<GetDoctorInfo> {
                    override fun onResponse(
                        call: Call<GetDoctorInfo>,
                        response: Response<GetDoctorInfo>
                    ) {
                        val bodyResponse = response.body()

                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        val data = bodyResponse.data

                        var doctorDegree: String? = ""
                        // Uses non-short-circuit and. Null or empty degree stays "", so an empty
                        // string is cached and reported rather than null.
                        if ((data?.degree != null) and (data?.degree != "")) {
                            doctorDegree = data?.degree
                        }
                        BaseMethods.writeHashMapResume("doctorDegree", doctorInfoBody, doctorDegree)
                        if (data != null) {
                            data.clinicsId?.let { listDoctorClinic.addAll(it) }
                        }
                        // Each list is written even when empty. On the next call an empty clinic
                        // or node list makes the cache check fail.
                        BaseMethods.writeHashMap("doctorClinic", doctorInfoBody, listDoctorClinic)

                        if (data != null) {
                            data.nodes?.let { listDoctorNode.addAll(it) }
                        }
                        BaseMethods.writeHashMap("doctorNode", doctorInfoBody, listDoctorNode)

                        if (data != null) {
                            data.has_childs?.let { listDoctorHasChilds.addAll(it) }
                        }
                        BaseMethods.writeHashMap("hasChilds", doctorInfoBody, listDoctorHasChilds)

                        // Same rule as the degree: a null or empty resume is stored and reported
                        // as "".
                        if ((data?.resume != null) and (data?.resume != "")) {
                            doctorResume = (data?.resume ?: "")
                        }
                        BaseMethods.writeHashMapResume("doctorResume", doctorInfoBody, doctorResume)
                        // Reports the freshly built lists, the same instances just written to the
                        // cache.
                        onComplete.onSuccess(listDoctorClinic, listDoctorNode, doctorResume, listDoctorHasChilds, doctorDegree)

                    }

                    override fun onFailure(call: Call<GetDoctorInfo>, t: Throwable) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }

        }
    }

    /**
     * Asks the server to confirm a booking. When both the clinic and doctor ids come back, the
     * result is pushed to the confirm fragment held in SingletoneData before onSuccess.
     */
    fun getConfirm(confirmBody: ConfirmBody?, onComplete: OnCompleteVoid) {
        val confirmService = retrofit.create(APIService::class.java)
        val call = confirmService.getConfirm(confirmBody)

        if (call != null) {
            call.enqueue(object : Callback<GetConfirmResponse> {
                override fun onResponse(
                    call: Call<GetConfirmResponse>,
                    response: Response<GetConfirmResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    // errorHandling has already returned on any error, so the value passed on here
                    // is always CODE_ERROR_NO_ERROR.
                    val error = bodyResponse.error
                    val clinic_id = bodyResponse.data?.clinic_id
                    val doctor_id = bodyResponse.data?.doctor_id

                    // If either id is missing the fragment is not told, but onSuccess still fires.
                    if (clinic_id != null && doctor_id != null) {
                        val singletoneData = SingletoneData.getInstance()
                        singletoneData.requestConfirmFragment.resultGetConfirm(error, clinic_id, doctor_id)
                    }
                    onComplete.onSuccess()
                }

                override fun onFailure(call: Call<GetConfirmResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!getConfirm!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Submits the booking. On success it adds a journal entry locally with the id the server
     * returned, so the journal shows it before the next getJournalOf.
     */
    fun setConfirm(confirmBody: ConfirmBody?, onComplete: OnCompleteVoid) {
        val confirmService = retrofit.create(APIService::class.java)
        val call = confirmService.setConfirm(confirmBody)

        if (call != null) {
            call.enqueue(object : Callback<SetConfirmResponse> {
                override fun onResponse(
                    call: Call<SetConfirmResponse>,
                    response: Response<SetConfirmResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val dataId = bodyResponse.data?.id
                    // With no returned id, or a null body passed in, nothing is added locally but
                    // onSuccess still runs.
                    if (confirmBody != null && dataId != null) {
                        dbMethods?.addJournal(confirmBody, dataId)
                    }
                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<SetConfirmResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Finds quick-booking doctors for a patient and region. Cached ids are resolved through a new
     * local DBMethods; otherwise the server's ids are resolved the same way and the found ones are
     * cached.
     */
    fun getQuick(patientId: Int, patientRegionId: Int, onComplete: onCompleteDoctors) {
        val quickBody = QuickBody(patientId, patientRegionId)
        // Separate from the field. A null context makes every lookup below return null, so the
        // result is an empty list.
        val dbMethods: DBMethods? =
            if (mContext != null)
                DBMethods(mContext)
            else
                null

        val listDoctorsId =
            BaseMethods.readHashMap(HASH_KEY_QUICK_DOCS, quickBody)
        // Ids missing from the local doctor table are silently dropped. Example: cached [3, 7]
        // with only 3 stored gives one doctor.
        if (listDoctorsId != null && listDoctorsId.size > 0) {
            val listDoctorsjo = ArrayList<Doctor>()
            for (i in listDoctorsId.indices) {
                val doctor = dbMethods?.getDBDoctorOne(listDoctorsId[i])
                if (doctor != null) {
                    listDoctorsjo.add(doctor)
                }
            }

            onComplete.onSuccess(listDoctorsjo)
        } else {
            val doctorService = retrofit.create(APIService::class.java)
            val call = doctorService.getquick(quickBody)
            if (call != null) {
                call.enqueue(object : Callback<GetQuickResponse> {
                    override fun onResponse(
                        call: Call<GetQuickResponse>,
                        response: Response<GetQuickResponse>
                    ) {
                        val bodyResponse = response.body()
                        // A bad body is reported as onSuccess(null), not onFail, so callers must
                        // handle a null list.
                        if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                            onComplete.onSuccess(null)
                            return
                        }

                        if (errorHandling(onComplete, bodyResponse.error)) return

                        val doctorsjo = ArrayList<Doctor>()
                        val doctorsId = ArrayList<Int>()
                        val data = bodyResponse.data
                        if (data != null) {
                            for (i in data.indices) {
                                // Only doctors already in the local table are returned.
                                // getAllDoctor has to run first for results to appear.
                                val doctorJo = dbMethods?.getDBDoctorOne(data[i])
                                if (doctorJo != null) {
                                    doctorsjo.add(doctorJo)
                                    doctorsId.add(doctorJo.id)
                                }
                            }
                        }
                        // The ids written are those resolved locally. If none resolved, an empty
                        // list is cached, which counts as a miss next time.
                        BaseMethods.writeHashMap("quick", quickBody, doctorsId)
                        onComplete.onSuccess(doctorsjo)

                    }

                    override fun onFailure(call: Call<GetQuickResponse>, t: Throwable) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                    }
                })
            }
        }
    }

    /***************
     * ПРОВЕРКА ВОЗМОЖНОСТИ ЗАПИСИ
     */
    fun getAppointment(appointmentBody: AppointmentBody?, onComplete: OnCompleteData) {
        // Asks the server whether the booking in the body can be made, and hands the response
        // data, possibly null, to the listener.
        val appointService = retrofit.create(APIService::class.java)
        val call = appointService.checkAppointment( appointmentBody )

        if (call != null) {
            call.enqueue(object : Callback<GetAppointmentResponse> {
                override fun onResponse(
                    call: Call<GetAppointmentResponse>,
                    response: Response<GetAppointmentResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }
                    if (errorHandling(onComplete, bodyResponse.error)) return
                    val data = bodyResponse.data
                    // Reached only when the error is CODE_ERROR_NO_ERROR.
                    onComplete.onSuccess(data)
                }

                override fun onFailure(call: Call<GetAppointmentResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }


    /***************
     * отмена записи
     */
    fun setCancelAppointment(cancelAppointment: CancelAppointmentBody, onComplete: OnCompleteVoid) {
        // Cancels a booking on the server. Both outcomes go through navigationManager, and
        // onComplete is not called on either path.
        val cancelAppointService = retrofit.create(APIService::class.java)
        val call = cancelAppointService.cancelAppoint(cancelAppointment)

        if (call != null) {
            call.enqueue(object : Callback<SetCancelAppointmentResponse> {
                override fun onResponse(
                    call: Call<SetCancelAppointmentResponse>,
                    response: Response<SetCancelAppointmentResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }
                    if (errorHandling(onComplete, bodyResponse.error)) return
                    // The local journal entry is removed only after the server confirms, using the
                    // same appoint_id sent in the request.
                    dbMethods?.delDBJournal(cancelAppointment.appoint_id)

                    // Navigation follows the DB change, so the main screen opens with the entry
                    // already gone.
                    navigationManager.startMain()
                }

                // Server errors leave through errorHandling to onComplete.onFail, while transport
                // failures use responseFailed instead.
                override fun onFailure(call: Call<SetCancelAppointmentResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setCancelAppointment!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Marks a patient's questions as read. Any response, including HTTP errors or a null body, is
     * treated as success.
     */
    fun setQuestionsRead(patient_id: Int, onComplete: OnCompleteVoid) {
        val body = SetQuestionsReadBody(patient_id)
        val questionsReadService = retrofit.create(APIService::class.java)
        val call = questionsReadService.setQuestionsRead(body)

        if (call != null) {
            call.enqueue(object : Callback<SetQuestionsReadResponse> {
                override fun onResponse(
                    call: Call<SetQuestionsReadResponse>,
                    response: Response<SetQuestionsReadResponse>
                ) {
                    // The local read flag is set whatever the server answered.
                    dbMethods?.setQuestionsRead(patient_id)
                    onComplete.onSuccess()
                }

                override fun onFailure(call: Call<SetQuestionsReadResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setQuestionsRead!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Same as setQuestionsRead for reviews, with no listener. A response of any kind marks the
     * reviews read locally.
     */
    fun setReviewsRead(patient_id: Int) {
        val body = SetQuestionsReadBody(patient_id)
        val reviewsReadService = retrofit.create(APIService::class.java)
        val call = reviewsReadService.setReviewsRead(body)

        if (call != null) {
            call.enqueue(object : Callback<SetQuestionsReadResponse> {
                override fun onResponse(
                    call: Call<SetQuestionsReadResponse>,
                    response: Response<SetQuestionsReadResponse>
                ) {
                    dbMethods?.setReviewsRead(patient_id)
                }

                override fun onFailure(call: Call<SetQuestionsReadResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setQuestionsRead!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Requests a call back. A repeat-call code is reported with its own code, other server errors
     * are forwarded as they are, and transport failures notify both navigation and the listener.
     */
    fun setCall(callBody: CallBody?, onComplete: OnCompleteVoid) {

        val callService = retrofit.create(APIService::class.java)
        val call = callService.call( callBody )

        if (call != null) {
            call.enqueue(object : Callback<SetCallResponse> {
                override fun onResponse(
                    call: Call<SetCallResponse>,
                    response: Response<SetCallResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    // Checked before errorHandling, although errorHandling would forward the same
                    // code.
                    if (bodyResponse.error == ResultCodes.CODE_ERROR_REPEAT_CALL) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REPEAT_CALL)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    if (bodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    onComplete.onSuccess()

                }

                // Two reactions: navigationManager.responseFailedCall shows the failure, and
                // onFail lets the caller reset its own state.
                override fun onFailure(call: Call<SetCallResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setCall!$t")
                    navigationManager.responseFailedCall()
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Empties the stored session and cookie in preferences and in SingletoneData, so the cookie
     * interceptor stops sending the old value on the next request.
     */
    fun clearAuthSession() {
        val sharedPreferences = mContext?.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString("session", "")
        editor?.putString("PHPSESSID", "")
        editor?.apply()

        val singletoneData = SingletoneData.getInstance()
        // Preferences are written asynchronously by apply(), but the in-memory values used by the
        // interceptor change at once.
        singletoneData.updateSession("")
        singletoneData.updatePHPSESSID("")
    }

    /**
     * Stores the session, the cookie pair and the current build version in preferences, and
     * mirrors the session and cookie into SingletoneData for the interceptor.
     */
    fun setAuthSession(userSession: String?, bPHPSESSID: String?) {

        val sharedPreferences = mContext?.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()

        editor?.putString("session", userSession)

        // The cookie is "name=value", with the name taken from the R.string.PHPSESSID resource. A
        // null bPHPSESSID becomes the text "null", and a null context makes the name part "null"
        // too.
        val PHPSESSID = "${mContext?.resources?.getString( R.string.PHPSESSID )}=$bPHPSESSID"
        editor?.putString("PHPSESSID", PHPSESSID)
        // The build version stored here is saved next to the session.
        editor?.putString("version", SingletoneData.getInstance().buildWithVersion)
        editor?.apply()

        val singletoneData = SingletoneData.getInstance()
        // These updates make the next main-client request carry the new cookie; no restart is
        // needed.
        singletoneData.updateSession(userSession)
        singletoneData.updatePHPSESSID(PHPSESSID)
    }

    /**
     * Saves the calendar link in preferences and SingletoneData. A null link is stored as null.
     */
    fun setCalendarLink(calendarLink: String?) {
        val sharedPreferences = mContext?.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.putString("medi_calendar_link", calendarLink)
        editor?.apply()

        SingletoneData.getInstance().updateCalendarLink(calendarLink)
    }

    /**
     * Writes the aid that accountNumber later reads. It does nothing without a context.
     */
    fun setAid(aid: String?) {
        if (mContext == null) return
        val sharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("medi_aid", aid)
        editor.apply()
    }

    /**
     * Saves the chosen city on the server and, only on success, tells the settings fragment in
     * SingletoneData which id was chosen. Bad bodies and server errors are dropped silently.
     */
    fun setCity(cityBody: CityBody) {
        val cityService = retrofit.create(APIService::class.java)
        val call = cityService.setCity(cityBody)

        if (call != null) {
            call.enqueue(object : Callback<SetCityResponse> {
                override fun onResponse(
                    call: Call<SetCityResponse>,
                    response: Response<SetCityResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        return
                    }

                    // Unlike most methods, a server error is not reported anywhere.
                    if(bodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        return
                    }

                    val singletoneData = SingletoneData.getInstance()
                    val settingFragment = singletoneData.settingFragment
                    // The id passed on is the one from the request, not from the response.
                    settingFragment.rezCity(cityBody.city_id)
                }

                override fun onFailure(call: Call<SetCityResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setCity!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Starts password recovery for a phone through the cookie-free client. A null phone sends a
     * null body.
     */
    fun getRestore(phone: String?, onComplete: OnCompleteVoid) {
        val restoreBody = phone?.let { RestoreBody(
            phone
        ) }

        // A recovery attempt needs no session, so the login client is used.
        val authService = retrofitLogin.create(APIService::class.java)
        val call = authService.restore( restoreBody )

        if (call != null) {
            call.enqueue(object : Callback<GetRestoreResponse> {
                override fun onResponse(
                    call: Call<GetRestoreResponse>,
                    response: Response<GetRestoreResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    } else if (bodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        // Any server error is reduced to CODE_ERROR_REQUEST; the server's own code
                        // is not passed on.
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    onComplete.onSuccess()
                }

                override fun onFailure(call: Call<GetRestoreResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    //restoreCode

    fun getRestoreCode(phone: String?, code: String?, onComplete: OnCompleteVoid) {
        // Second recovery step, which checks the received code for the phone. The error mapping is
        // the same as in getRestore: a bad body gives ANY_FAULT and any server error gives
        // REQUEST.
        val restoreCodeBody = RestoreCodeBody(
            phone,
            code
        )

        val authService = retrofitLogin.create(APIService::class.java)
        val call = authService.restoreCode( restoreCodeBody )

        if (call != null) {
            call.enqueue(object : Callback<GetRestoreCodeResponse> {
                override fun onResponse(
                    call: Call<GetRestoreCodeResponse>,
                    response: Response<GetRestoreCodeResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    } else if (bodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_REQUEST)
                        return
                    }

                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<GetRestoreCodeResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Registers an account through the cookie-free client.
     */
    fun getSignup(signupBody: SignupBody?, onComplete: OnCompleteVoid) {
        val authService = retrofitLogin.create(APIService::class.java)
        val call = authService.signup( signupBody )

        if (call != null) {
            call.enqueue(object : Callback<GetSignupResponse> {
                override fun onResponse(
                    call: Call<GetSignupResponse>,
                    response: Response<GetSignupResponse>
                ) {
                    val signupbodyResponse = response.body()
                    if (signupbodyResponse == null || signupbodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    // Every server error becomes CODE_ERROR_INVALID_COMINATION_OF_SOURCE_DATA, so
                    // the caller cannot tell the server's reasons apart.
                    if (signupbodyResponse.error != ResultCodes.CODE_ERROR_NO_ERROR) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_INVALID_COMINATION_OF_SOURCE_DATA)
                        return
                    }

                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<GetSignupResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!getSignup!$t")
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Sends a quality rating. Server errors are forwarded with their own code, and success carries
     * no data.
     */
    fun setAssessQuality(assessQuality: AssessQualityBody?, onComplete: OnCompleteVoid) {
        val assessQualityService = retrofit.create(APIService::class.java)
        val call = assessQualityService.assessQuality(assessQuality)

        if (call != null) {
            call.enqueue(object : Callback<GetAssessQualityResponse> {
                override fun onResponse(
                    call: Call<GetAssessQualityResponse>,
                    response: Response<GetAssessQualityResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<GetAssessQualityResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    //######################QUESTIONS#################

    fun getQuestions(onComplete: OnCompleteVoid) {
        // Same fan-out as getJournal for question chats: onSuccess fires after every patient has
        // succeeded, and never with an empty list.
        val singletoneData = SingletoneData.getInstance()
        val listPatient = singletoneData.allUserses
        Log.i(LOG_TAG, "#questions#")
        val list = ArrayList<Any>()
        // A null patient list throws here before any request is made.
        val count = listPatient!!.size
        for (i in 0 until count) {
            val patient = listPatient[i] as Patient
            val patientId = patient.id
            getQuestionsFor(
                patientId,
                object : OnCompleteInt {
                    override fun onSuccess(id: Int) {
                        list.add(patientId)
                        // all patients are loaded
                        if (list.size == listPatient.size) {
                            onComplete.onSuccess()
                        }
                    }

                    override fun onFail(code: Int) {
                        onComplete.onFail(code)
                    }
                }
            )
        }
    }

    /**
     * Loads one patient's question chat and stores it locally before reporting the patient id.
     */
    fun getQuestionsFor(patientId: Int, onComplete: OnCompleteInt) {

        val chatsBody =
            ChatsBody(patientId)

        val questionService = retrofit.create(APIService::class.java)
        val call = questionService.getQuestions(chatsBody)

        if (call != null) {
            call.enqueue(object : Callback<GetQuestionResponse> {
                override fun onResponse(
                    call: Call<GetQuestionResponse>,
                    response: Response<GetQuestionResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val data = bodyResponse.data

                    // A null data list skips the write but still reports success.
                    data?.let { listQuestions ->
                    dbMethods?.fillQuestions(listQuestions, patientId) }

                    onComplete.onSuccess(patientId)
                }

                override fun onFailure(call: Call<GetQuestionResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Posts a new question. The third body value is fixed at 0 by this method.
     */
    fun addQuestions(patientId: Int, region: Int, message: String?, onComplete: OnCompleteVoid) {
        // message may be null and is sent as is.
        val questionBody = QuestionBody( patientId, region, 0, message )
        val addQuestionService = retrofit.create(APIService::class.java)
        val call = addQuestionService.addQuestion(questionBody)

        if (call != null) {
            call.enqueue(object : Callback<AddQuestionResponse> {
                override fun onResponse(
                    call: Call<AddQuestionResponse>,
                    response: Response<AddQuestionResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<AddQuestionResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    //######################REVIEWS#################

    fun getReviews(onComplete: OnCompleteVoid) {
        // Same fan-out for reviews. Failures inside getReviewsFor that come from the network reach
        // navigation only, so onFail here sees only server-side errors.
        val singletoneData = SingletoneData.getInstance()
        val listPatient = singletoneData.allUserses
        Log.i(LOG_TAG, "#reviews#")
        val list = ArrayList<Any>()
        val count = listPatient!!.size
        for (i in 0 until count) {
            val patient = listPatient[i] as Patient
            val patientId = patient.id
            getReviewsFor(
                patientId,
                object : OnCompleteInt {
                    override fun onSuccess(id: Int) {
                        list.add(patientId)
                        // all patients are loaded
                        if (list.size == listPatient.size) {
                            onComplete.onSuccess()
                        }
                    }

                    override fun onFail(code: Int) {
                        onComplete.onFail(code)
                    }
                }
            )
        }
    }

    /**
     * Loads one patient's reviews into the local DB and reports the id.
     */
    fun getReviewsFor(patientId: Int, onComplete: OnCompleteInt) {

        val chatsBody =
            ChatsBody(patientId)
        val reviewService = retrofit.create(APIService::class.java)
        val call = reviewService.getReviews(chatsBody)


        if (call != null) {
            call.enqueue(object : Callback<GetReviewResponse> {
                override fun onResponse(
                    call: Call<GetReviewResponse>,
                    response: Response<GetReviewResponse>
                ) {
                    Log.d(LOG_TAG, "#getReviews#")
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val data = bodyResponse.data

                    data?.let { listReviews -> dbMethods?.fillReviews(listReviews, patientId) }

                    onComplete.onSuccess(patientId)


                }

                // onComplete is not called on a transport failure, so a getReviews waiting for
                // this patient never completes.
                override fun onFailure(call: Call<GetReviewResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!getReviews!$t")
                    navigationManager.responseReviewFailed()
                }
            })
        }
    }

    /**
     * Posts a review and, on success, tells the review fragment to reload before calling
     * onSuccess.
     */
    fun addReviews(
        reviewBody: ReviewBody?,
        onComplete: OnCompleteVoid
    ) {
        val reviewService = retrofit.create(APIService::class.java)
        val call = reviewService.addReview(reviewBody)

        if (call != null) {
            call.enqueue(object : Callback<AddReviewResponse> {
                override fun onResponse(
                    call: Call<AddReviewResponse>,
                    response: Response<AddReviewResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        // A missing or malformed body returns without any callback. Success
                        // refreshes reviewFragment when one is registered, then calls onSuccess.
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    if (SingletoneData.getInstance().reviewFragment != null) {
                        val singletoneData = SingletoneData.getInstance()
                        singletoneData.reviewFragment.didChangedUser()
                    }
                    onComplete.onSuccess()
                }

                // Transport failures go to navigation only; the listener gets nothing.
                override fun onFailure(call: Call<AddReviewResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!addReviews!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Changes the password and sends the raw server error, including the success code, to the
     * change-password dialog held in SingletoneData.
     */
    fun setPass(passBody: PassBody?) {
        val setPassService = retrofit.create(APIService::class.java)
        val call = setPassService.setPassword(passBody)

        if (call != null) {
            call.enqueue(object : Callback<SetPassResponse> {
                override fun onResponse(
                    call: Call<SetPassResponse>,
                    response: Response<SetPassResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        return
                    }

                    val error = bodyResponse.error

                    val singletoneData = SingletoneData.getInstance()
                    // The dialog decides success or failure from the code. A missing or bad body
                    // never reaches it.
                    singletoneData.dialogChangePass.rezPass(error)
                }

                override fun onFailure(call: Call<SetPassResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setPass!$t")
                    navigationManager.responseFailed()
                }
            })
        }
    }

    /**
     * Registers for push through retrofitPush. The response is ignored, and failures are only
     * logged.
     */
    fun setRegPush( regPush: RegPushBody? ) {

            // While retrofitPush is null, both safe calls give null and no request is sent.
            val registerService = retrofitPush?.create(APIService::class.java)
            val call = registerService?.userReg( regPush )

            if (call != null) {
                call.enqueue(object : Callback<GetUserRegResponse> {
                    override fun onResponse(
                        call: Call<GetUserRegResponse>,
                        response: Response<GetUserRegResponse>
                    ) {
                    }

                    override fun onFailure(call: Call<GetUserRegResponse>, t: Throwable) {
                        Log.d(LOG_TAG, "!setRegPush!$t")
                    }
                })
            }
    }

    /**
     * Loads the user agreement and pushes its text into the RulesActivity. It returns null when no
     * call was created and Unit otherwise, both before the response arrives.
     */
    fun getAgreement(): Unit? {
        val agreementService = retrofitLogin.create(APIService::class.java)
        val call = agreementService.getAgreement()

        return call?.enqueue(object : Callback<AgreementResponse> {
                override fun onResponse(call: Call<AgreementResponse>,
                                        response: Response<AgreementResponse>) {

                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        return
                    }
                    val error = bodyResponse.error
                    if(error != ResultCodes.CODE_ERROR_NO_ERROR) return

                    if (bodyResponse.data != null) {
                        // The cast requires mContext to be a RulesActivity or null. Any other
                        // non-null context throws ClassCastException inside the callback.
                        val activity = mContext as RulesActivity?
                        activity?.updateData(false, bodyResponse.data?.agreement)
                    }
                }

                override fun onFailure(call: Call<AgreementResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!getAgreement!$t")
                }
            })
    }

    /**
     * Saves notification settings on the server and updates the local flag through editNotif on
     * success. onComplete hears only about server errors.
     */
    fun setSettings(settingsBody: SettingsBody?, onComplete: OnCompleteVoid) {
        val settingsService = retrofit.create(APIService::class.java)
        val call = settingsService.setSettings(settingsBody)

        if (call != null) {
            call.enqueue(object : Callback<SettingsResponse> {
                override fun onResponse(
                    call: Call<SettingsResponse>,
                    response: Response<SettingsResponse>
                ) {
                    val bodyResponse = response.body()
                    // A bad body ends here with no callback or log.
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    // Success changes only local state; onComplete.onSuccess is not called.
                    dbMethods?.editNotif()

                }

                override fun onFailure(call: Call<SettingsResponse>, t: Throwable) {
                    Log.d(LOG_TAG, "!setSettings!$t")
                }
            })
        }
    }

    /**
     * Schedule fan-out using OnCompleteVoid per patient. The completion counting is the same as in
     * getJournal.
     */
    fun getSchedule(onComplete: OnCompleteVoid) {
        val singletoneData = SingletoneData.getInstance()
        val listPatient = singletoneData.allUserses
        Log.i(LOG_TAG, "#getSchedule#")
        val list = ArrayList<Any>()
        val count = listPatient!!.size
        for (i in 0 until count) {
            val patient = listPatient[i] as Patient
            val patientId = patient.id
            getScheduleFor(
                patientId,
                object : OnCompleteVoid {
                    // The listener is OnCompleteVoid, so no id comes back and the outer patientId
                    // is counted.
                    override fun onSuccess() {
                        list.add(patientId)
                        // all patients are loaded
                        if (list.size == listPatient.size) {
                            onComplete.onSuccess()
                        }
                    }

                    override fun onFail(code: Int) {
                        onComplete.onFail(code)
                    }
                }
            )
        }
    }

    /**
     * Loads one patient's schedule and stores it with the request body, so the stored rows can be
     * tied to the parameters that produced them.
     */
    fun getScheduleFor(pacientId: Int, onComplete: OnCompleteVoid) {

        val scheduleBody = ScheduleBody(pacientId)
        val scheduleService = retrofit.create(APIService::class.java)
        val call = scheduleService.getSchedule(scheduleBody)

        if (call != null) {
            call.enqueue(object : Callback<GetScheduleResponse> {
                override fun onResponse(
                    call: Call<GetScheduleResponse>,
                    response: Response<GetScheduleResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val data = bodyResponse.data
                    // A null data list leaves the stored schedule as it was and still reports
                    // success.
                    data?.let { dbMethods?.fillSchedule(it, pacientId, scheduleBody) }

                    onComplete.onSuccess()

                }

                override fun onFailure(call: Call<GetScheduleResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Starts an online call and passes the response data, possibly null, to the listener.
     */
    fun setVoxCallOnline(voxCallOnlineBody: VoxCallOnlineBody?, onComplete: OnCompleteVoxCallOnlineData) {
        val service = retrofit.create(APIService::class.java)
        val call = service.callOnline( voxCallOnlineBody )

        if (call != null) {
            call.enqueue(object : Callback<GetVoxCallOnlineResponse> {
                override fun onResponse(
                    call: Call<GetVoxCallOnlineResponse>,
                    response: Response<GetVoxCallOnlineResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null || bodyResponse.hasIncorrectResponse()) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }

                    if (errorHandling(onComplete, bodyResponse.error)) return

                    val data = bodyResponse.data
                    onComplete.onSuccess(data)
                }

                override fun onFailure(call: Call<GetVoxCallOnlineResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Asks the server to deregister the current session. Only a null body counts as malformed
     * here; hasIncorrectResponse is not checked.
     */
    fun deregister(onComplete: OnCompleteVoid) {
        val deregisterService = retrofit.create(APIService::class.java)
        val call = deregisterService.deregister(SessionBody())

        if (call != null) {
            call.enqueue(object : Callback<DeregisterResponse> {
                override fun onResponse(
                    call: Call<DeregisterResponse>,
                    response: Response<DeregisterResponse>
                ) {
                    val bodyResponse = response.body()
                    // HTTP errors give a null body and are reported as CODE_ERROR_ANY_FAULT.
                    if (bodyResponse == null) {
                        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                        return
                    }
                    if (errorHandling(onComplete, bodyResponse.error)) return
                    onComplete.onSuccess()
                }

                override fun onFailure(call: Call<DeregisterResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    /**
     * Logs the user out on the server and hands the whole response to the listener.
     */
    fun logout(onComplete: OnCompleteLogout) {
        val logoutService = retrofit.create(APIService::class.java)
        val call = logoutService.logout(LogoutBody())

        if (call != null) {
            call.enqueue(object : Callback<LogoutResponse> {
                override fun onResponse(
                    call: Call<LogoutResponse>,
                    response: Response<LogoutResponse>
                ) {
                    val bodyResponse = response.body()
                    if (bodyResponse == null) {
                        return
                    } else {
                        // The local database is cleared only when a body arrives. A network
                        // failure reports 2 and keeps the local data.
                        dbMethods?.clearDB()
                        onComplete.onSuccess(bodyResponse)
                    }
                }

                override fun onFailure(call: Call<LogoutResponse>, t: Throwable) {
                    onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
                }
            })
        }
    }

    //*******************COMPLETION HANDLERS************************$

    interface OnCompleteBase {
        /**
         * Shared failure callback. The code is either a ResultCodes constant chosen here or the
         * server's error value passed on unchanged by errorHandling.
         */
        fun onFail(code: Int)
    }

    interface OnCompleteVoid : OnCompleteBase {
        /**
         * For requests whose result is stored locally or needs no payload.
         */
        fun onSuccess()
    }

    interface OnCompleteInt : OnCompleteBase {
        /**
         * The id is the patient id the request was for, which lets fan-out methods count
         * completions.
         */
        fun onSuccess(id: Int)
    }

    interface OnCompleteListIntExt : OnCompleteBase {
        /**
         * Either listInt is non-null and extension null (cache hit or data), or listInt is null
         * and extension carries the server's extension for an empty result.
         */
        fun onSuccess(listInt: ArrayList<Int>?, extension: GetDataResponse.Extension?)
    }

    interface OnCompleteListIntervals : OnCompleteBase {
        /**
         * null means the server returned no slots.
         */
        fun onSuccess(listIntervals: ArrayList<Intervals>?)
    }

    interface onCompleteDoctors : OnCompleteBase {
        /**
         * The list holds only doctors found in the local table; null means a malformed response.
         */
        fun onSuccess(doctors: ArrayList<Doctor>?)
    }

    interface OnCompleteDoctorInfo : OnCompleteBase {
        /**
         * The clinic, node and child lists and the two strings come either all from the cache or
         * all from one response.
         */
        fun onSuccess(
            idDoctorClinic: ArrayList<Int>?,
            idDoctorNode: ArrayList<Int>?,
            resume: String?,
            hasChildsNodes: ArrayList<Int>?,
            degree: String?)
    }

    interface OnCompleteData : OnCompleteBase {
        /**
         * Data from the check-appointment response, possibly null.
         */
        fun onSuccess(data: GetAppointmentResponse.Data?)
    }

    interface OnCompleteVoxCallOnlineData : OnCompleteBase {
        /**
         * Data from the online call response, possibly null.
         */
        fun onSuccess(data: GetVoxCallOnlineResponse.Data?)
    }

    interface OnCompleteLogout : OnCompleteBase {
        /**
         * Receives the whole parsed logout response, not only a flag.
         */
        fun onSuccess(logoutResponse: LogoutResponse)
    }

    /******************DO ON COMPLETE METHODS********************/

    private fun errorHandling(onComplete: OnCompleteBase, error: Int): Boolean {
        // Returns true and calls onFail with the server's own code when error is not
        // CODE_ERROR_NO_ERROR. Callers return right away, so no DB write or onSuccess follows a
        // server error.
        if (error != ResultCodes.CODE_ERROR_NO_ERROR) {
            onComplete.onFail(error)
            return true
        }
        return false
    }

}

/*
 * Models a clinics-list reply for Gson as a list of Data records, each holding clinic details,
 * nested area data and a ReviewServ block of per-service review entries. Gson writes the fields by
 * reflection, so private setters and private fields still get filled. Callers check
 * hasIncorrectResponse before reading data, and it fails when the list is missing or the inherited
 * check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetClinicsResponse: ParentApiResponse() {
    var data: List<Data>? = null
    private set

    /**
     * The check short-circuits, so the inherited check is skipped when data is null; a parsed
     * empty list still counts as present.
     */
    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    /**
     * Outside the class only id, name, siteAdr, siteLatitude and siteLongitude can be read; every
     * other field is private with no accessor.
     */
    inner class Data {
        var id = 0
        private set
        var name: String? = null
        private set
        @SerializedName("publicmap")
        private var publicMap: String? = null
        @SerializedName("reviewserv")
        private var reviewServ: ReviewServ? = null
        @SerializedName("site_adr")
        var siteAdr: String? = null
        private set
        @SerializedName("site_adrfull")
        private var siteAdrfull: String? = null
        @SerializedName("site_area")
        private var siteArea: String? = null
        @SerializedName("site_areadata")
        private var siteAreadata: SiteAreadata? = null
        @SerializedName("site_city")
        private var siteCity = 0
        @SerializedName("site_cityphone")
        private var siteCityphone: String? = null
        @SerializedName("site_desc")
        private var siteDesc: String? = null
        @SerializedName("site_hours")
        private var siteHours: String? = null
        @SerializedName("site_latitude")
        var siteLatitude = 0f
        private set
        @SerializedName("site_longitude")
        var siteLongitude = 0f
        private set
        @SerializedName("site_mgr")
        private var siteMgr: String? = null
        @SerializedName("site_mgremail")
        private var siteMgremail: String? = null
        @SerializedName("site_note")
        private var siteNote: String? = null
        @SerializedName("site_person")
        private var sitePerson: Long? = null
        @SerializedName("site_phone")
        private var sitePhone: String? = null
        @SerializedName("site_pic")
        private var sitePic: String? = null
        @SerializedName("site_props")
        private var siteProps: List<String>? = null
        /**
         * Gson fills this only from the key spelled site_rul, so changing that string changes
         * which JSON value lands here.
         */
        @SerializedName("site_rul")
        private var siteUrl: String? = null
    }
    /**
     * Nullable fields such as maindoc and mgr stay null when absent, unlike the primitive Int
     * fields in Data, which default to 0.
     */
    inner class SiteAreadata {
        var desc: String? = null
        private set
        var hours: String? = null
        private set
        var id: String? = null
        private set
        var maindoc: Int? = null
        private set
        var mgr: Int? = null
        private set
        var mgremail: String? = null
        private set
        var num: String? = null
        private set
        var phone: String? = null
        private set
        var url: String? = null
        private set
    }
    /**
     * Every property has a default, so Kotlin gives these data classes a no-argument constructor,
     * and any service missing from the JSON stays null.
     */
    data class ReviewServ(
            val docdoc: Docdoc? = null,
            val google: Google? = null,
            val yandex: Yandex? = null
    )
    data class Docdoc(
            val button: String? = null,
            val desc: String? = null,
            val label: String? = null,
            val link: String? = null,
            val name: String? = null
    )
    data class Google(
            val button: String? = null,
            val desc: String? = null,
            val label: String? = null,
            val link: String? = null,
            val name: String? = null
    )
    data class Yandex(
            val button: String? = null,
            val desc: String? = null,
            val label: String? = null,
            val link: String? = null,
            val name: String? = null
    )

}

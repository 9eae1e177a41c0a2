/*
 * A Retrofit interface: each method returns a Call<JsonObject> that is not sent until it is
 * executed or enqueued. Headers are method parameters, so the caller supplies the Authorization
 * token and content types on each call. Calls without an Authorization parameter carry no token.
 * @FormUrlEncoded methods send their @Field values as a form body, while postPlaybackProgress
 * sends a JSON body.
 */
package au.com.eldezo.eldezo.apis

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The portal API, relative to the base URL set in RequestManager. getKpiStats and loadAlbum take a
 * full URL. Null form fields are left out of the request.
 */
interface ApiEndpoints {

    /**
     * Both fields are required: the track and the source of the play.
     */
    @FormUrlEncoded
    @POST("api/v3/tracks/plays")
    fun countTrackPlays(@Header("Authorization") authorization: String,
                        @Header("Content-Type") contentType: String,
                        @Header("Accept") accept: String,
                        @Field("track_id") trackId: String,
                        @Field("source") source: String): Call<JsonObject>

    /**
     * No Authorization parameter: blueprint login runs before the user holds a token.
     */
    @FormUrlEncoded
    @POST("api/v3/blueprint/users")
    fun currentBPUser(@Header("Content-Type") contentType: String,
                      @Header("Accept") accept: String,
                      @Field("email") email: String,
                      @Field("access_code") accessCode: String): Call<JsonObject>

    @GET
    fun getKpiStats(@Header("Authorization") authorization: String,
                    @Header("Content-Type") contentType: String,
                    @Header("Accept") accept: String,
                    @Url url: String): Call<JsonObject>

    /**
     * Carries only an Accept header and no token.
     */
    @GET("api/v3/settings")
    fun getSettings(@Header("Accept") accept: String): Call<JsonObject>

    /**
     * The token is the only header sent; there is no Accept or Content-Type parameter.
     */
    @GET("api/v3/users/me")
    fun getUser(@Header("Authorization") authorization: String): Call<JsonObject>

    @GET
    fun loadAlbum(@Header("Authorization") authorization: String,
                  @Header("Content-Type") contentType: String,
                  @Header("Accept") accept: String,
                  @Url url: String): Call<JsonObject>

    /**
     * Shares its path with loadNewestAlbums; only the category_id query tells them apart, and
     * every query value is passed as a string.
     */
    @GET("api/v3/albums")
    fun loadAlbumsInCategory(@Header("Content-Type") contentType: String,
                             @Header("Accept") accept: String,
                             @Query("page") page: String,
                             @Query("size") size: String,
                             @Query("sort") sort: String,
                             @Query("order") order: String,
                             @Query("category_id") categoryId: String): Call<JsonObject>

    /**
     * Paging is by page number and page size, both passed as strings.
     */
    @GET("api/v3/categories")
    fun loadCategories(@Header("Content-Type") contentType: String,
                       @Header("Accept") accept: String,
                       @Query("page") page: String,
                       @Query("size") size: String): Call<JsonObject>

    @GET("api/v3/albums")
    fun loadNewestAlbums(@Header("Content-Type") contentType: String,
                         @Header("Accept") accept: String,
                         @Query("page") page: String,
                         @Query("size") size: String,
                         @Query("sort") sort: String,
                         @Query("order") order: String): Call<JsonObject>

    @GET("api/v3/playlists")
    fun loadPlaylists(@Header("Content-Type") contentType: String,
                      @Header("Accept") accept: String,
                      @Query("page") page: String,
                      @Query("size") size: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("api/v3/auth/login")
    fun login(@Field("username") username: String,
              @Field("password") password: String): Call<JsonObject>

    /**
     * Only email, password and terms_accepted must be given; terms_accepted is sent as "true" or
     * "false".
     */
    @FormUrlEncoded
    @POST("api/v3/users/register")
    fun register(@Header("Content-Type") contentType: String,
                 @Header("Accept") accept: String,
                 @Field("first_name") firstName: String?,
                 @Field("last_name") lastName: String?,
                 @Field("company") company: String?,
                 @Field("mobile_number") mobileNumber: String?,
                 @Field("email") email: String,
                 @Field("email_confirmation") emailConfirmation: String?,
                 @Field("password") password: String,
                 @Field("password_confirmation") passwordConfirmation: String?,
                 @Field("billing_address") billingAddress: String?,
                 @Field("billing_country") billingCountry: String?,
                 @Field("billing_postal_code") billingPostalCode: String?,
                 @Field("billing_city") billingCity: String?,
                 @Field("billing_state") billingState: String?,
                 @Field("terms_accepted") termsAccepted: Boolean): Call<JsonObject>

    /**
     * The counts are Int and the duration is a Long; each one is optional.
     */
    @FormUrlEncoded
    @POST("api/v3/sessions")
    fun saveSession(@Header("Authorization") authorization: String,
                    @Header("Content-Type") contentType: String,
                    @Header("Accept") accept: String,
                    @Field("calls") calls: Int?,
                    @Field("connects") connects: Int?,
                    @Field("bap") bap: Int?,
                    @Field("map") map: Int?,
                    @Field("lap") lap: Int?,
                    @Field("duration") duration: Long?): Call<JsonObject>

    /**
     * Authorization comes third here, after the content headers, unlike the other calls.
     */
    @FormUrlEncoded
    @POST("api/v3/purchases/google/validate")
    fun validateStoreReceipt(@Header("Content-Type") contentType: String,
                             @Header("Accept") accept: String,
                             @Header("Authorization") authorization: String,
                             @Field("product_id") productId: String?,
                             @Field("purchase_token") purchaseToken: String?): Call<JsonObject>

    /**
     * Not form encoded: the JsonObject is written as the request body by Retrofit's converter.
     */
    @POST("api/v3/progress")
    fun postPlaybackProgress(@Header("Authorization") authorization: String,
                             @Header("Content-Type") contentType: String,
                             @Body body: JsonObject): Call<JsonObject>
}

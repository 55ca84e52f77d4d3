/*
 * Declares the server's HTTP endpoints as Retrofit methods, each returning a Call that the caller
 * runs with execute or enqueue. RestClient builds the implementation, and each relative path here
 * is resolved against its base URL. Gson turns each reply body into the declared type, such as
 * UserData, SpecialityData, PercerptionData, ApiResponse or a list of MemberModel. FormUrlEncoded
 * methods send their fields as one urlencoded form. Multipart methods send text parts and file
 * parts together. Most methods take the Authorization header value as an argument on every call,
 * and Retrofit sends that string exactly as the caller gives it.
 */
package com.elrivia.service.apisupport;

import com.elrivia.service.modal.MandatoryVisitsResponse;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.modal.login.SpecialityData;
import com.elrivia.service.modal.login.UserData;
import com.elrivia.service.modal.perscreption.PercerptionData;
import com.google.gson.JsonObject;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/** Retrofit service of RestClient; the token goes in the Authorization header. */
public interface ApiService {

    // region Account
    @FormUrlEncoded
    @POST("api/v1/register")
    Call<UserData> register(@Field("phone") String phone,
                            @Field("user_type") String userType,
                            @Field("device_type") String deviceType,
                            @Field("device_token") String deviceToken,
                            @Field("password") String password,
                            @Field("country_code") String country,
                            @Field("email") String email,
                            @Field("name") String name);

    /**
     * Form POST that sends the new password together with the otp and user_type. The reply comes
     * back as UserData, the same shape as the other account calls.
     */
    @FormUrlEncoded
    @POST("api/v1/reset_password")
    Call<UserData> reseatPassword(@Header("Authorization") String auth,
                                  @Field("password") String password,
                                  @Field("otp") String otp,
                                  @Field("user_type") String userType);

    /**
     * Takes no query or body, only the header. The reply is the full speciality list wrapped in
     * SpecialityData.
     */
    @GET("api/v1/specialities")
    Call<SpecialityData> getspecialities(@Header("Authorization") String auth);

    /**
     * Uses a POST with form fields rather than a GET, because phone, device type and device token
     * go in the body alongside the header.
     */
    @FormUrlEncoded
    @POST("api/v1/profile")
    Call<UserData> getProfile(@Header("Authorization") String auth,
                              @Field("phone") String phone,
                              @Field("device_type") String deviceType,
                              @Field("device_token") String deviceToken);

    @Multipart
    @POST("api/v1/profile/complete")
    Call<UserData> completeProfile(@Header("Authorization") String auth,
                                   @Part MultipartBody.Part profileImage,
                                   @Part MultipartBody.Part degreeImage,
                                   @Part MultipartBody.Part idProofImage,
                                   @Part MultipartBody.Part signatureImage,
                                   @Part MultipartBody.Part regCertificateImage,
                                   @Part("email") RequestBody email,
                                   @Part("designation") RequestBody designation,
                                   @Part("name") RequestBody name,
                                   @Part("experience") RequestBody experience,
                                   @Part("phone") RequestBody phone,
                                   @Part("qualification") RequestBody qualification,
                                   @Part("hospital_details") RequestBody hospitalDetails,
                                   @Part("medical_reg_id") RequestBody medicalRegId,
                                   @Part("specialist_id") RequestBody specialistId,
                                   @Part("city") RequestBody city,
                                   @Part("gender") RequestBody gender);
    // endregion

    // region Prescriptions
    @GET("api/v1/prescriptions")
    Call<PercerptionData> getPerscerption(@Header("Authorization") String auth,
                                          @QueryMap HashMap<String, Object> param);

    /**
     * The medicine and lab_test JSONArrays have no Gson string converter, so Retrofit sends each
     * one as its toString() text. Each array therefore arrives as a single form field holding
     * JSON.
     */
    @FormUrlEncoded
    @POST("api/v1/prescriptions/add")
    Call<ApiResponse> addPerscreption(@Header("Authorization") String auth,
                                      @Field("doctor_id") String doctorId,
                                      @Field("pat_serial_number") String serialNo,
                                      @Field("is_drug_allergies") String isDrugAllergies,
                                      @Field("drug_allergies") String drugAllergies,
                                      @Field("diagnosis") String diagnosis,
                                      @Field("description") String description,
                                      @Field("medicine") JSONArray medicine,
                                      @Field("lab_test") JSONArray labTest,
                                      @Field("special_instruction") String specialInstruction,
                                      @Field("follow_up") String followUp);

    /**
     * Takes the same fields as addPerscreption plus id, which names the saved prescription to
     * overwrite. The arrays are sent the same way.
     */
    @FormUrlEncoded
    @POST("api/v1/prescriptions/edit")
    Call<ApiResponse> editPerscreption(@Header("Authorization") String auth,
                                       @Field("id") String id,
                                       @Field("doctor_id") String doctorId,
                                       @Field("pat_serial_number") String serialNo,
                                       @Field("is_drug_allergies") String isDrugAllergies,
                                       @Field("drug_allergies") String drugAllergies,
                                       @Field("diagnosis") String diagnosis,
                                       @Field("description") String description,
                                       @Field("medicine") JSONArray medicine,
                                       @Field("lab_test") JSONArray labTest,
                                       @Field("special_instruction") String specialInstruction,
                                       @Field("follow_up") String followUp);
    // endregion

    // region Household contacts
    @GET("api/v1/household/options")
    Call<JsonObject> getOptions(@Header("Authorization") String token);

    /**
     * Both values travel as URL query parameters. Retrofit omits a parameter whose value is null.
     */
    @GET("api/v1/household/members")
    Call<List<MemberModel>> getHouseholdMembers(@Header("Authorization") String token,
                                                @Query("ref_nikshay_id") String refNikshayId,
                                                @Query("appointment_time") String appointmentTime);

    /**
     * risk_factor_codes and symptoms_codes are each sent as one string, so the caller must join
     * multiple codes before the call.
     */
    @FormUrlEncoded
    @POST("api/v1/household/member")
    Call<ApiResponse> addHouseholdMember(@Header("Authorization") String token,
                                         @Field("pid") String pid,
                                         @Field("ref_nikshay_id") String refNikshayId,
                                         @Field("name") String name,
                                         @Field("lname") String lastName,
                                         @Field("age") String age,
                                         @Field("gender") String gender,
                                         @Field("marital_status") String maritalStatus,
                                         @Field("risk_factor_codes") String riskCodes,
                                         @Field("symptoms_codes") String symptomCodes);

    /**
     * Every test result is a RequestBody text part. The prescription file is the only file part,
     * and it carries its own name.
     */
    @Multipart
    @POST("api/v1/household/member/test")
    Call<ApiResponse> saveMemberTest(@Header("Authorization") String token,
                                     @Part("pid") RequestBody pid,
                                     @Part("ref_nikshay_id") RequestBody refNikshayId,
                                     @Part("doctor_id") RequestBody doctorId,
                                     @Part("visit_no") RequestBody visitNo,
                                     @Part("appointment_id") RequestBody appointmentId,
                                     @Part("appointment_time") RequestBody appointmentTime,
                                     @Part("chest_xray") RequestBody chestXray,
                                     @Part("cytb") RequestBody cytb,
                                     @Part("igra") RequestBody igra,
                                     @Part("tst") RequestBody tst,
                                     @Part("lft") RequestBody lft,
                                     @Part("kft") RequestBody kft,
                                     @Part("blood_sugar") RequestBody bloodSugar,
                                     @Part("cbc") RequestBody cbc,
                                     @Part("other_test") RequestBody otherTest,
                                     @Part MultipartBody.Part prescription);

    /**
     * The only method here with no Authorization argument, so it sends no token header.
     */
    @GET("api/v1/household/mandatory_visits")
    Call<MandatoryVisitsResponse> getMandatoryVisits();

    /**
     * Returns MemberModel items, the same type as getHouseholdMembers. The list is selected by
     * appointment_id instead of appointment_time.
     */
    @GET("api/v1/household/final_review")
    Call<List<MemberModel>> getFinalReviewData(@Header("Authorization") String token,
                                               @Query("ref_nikshay_id") String refNikshayId,
                                               @Query("appointment_id") String appointmentId);

    /**
     * Form POST that closes the household visit for the appointment. The outcome comes back in a
     * plain ApiResponse.
     */
    @FormUrlEncoded
    @POST("api/v1/household/final_submit")
    Call<ApiResponse> finalSubmit(@Header("Authorization") String token,
                                  @Field("ref_nikshay_id") String refNikshayId,
                                  @Field("doctor_id") String doctorId,
                                  @Field("appointment_id") String appointmentId,
                                  @Field("appointment_time") String appointmentTime,
                                  @Field("visit_no") String visitNo);
    // endregion
}

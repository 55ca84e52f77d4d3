/*
 * Runs a doctor's profile form as an Android fragment. It fills the form from the saved user
 * details and, on page 4, refreshes them from the server. The user picks a speciality on another
 * screen and five images through the camera or gallery. The form is checked field by field and
 * then sent as one multipart upload. Taps on the image views set imageType and open the picker.
 * onActivityResult sends the result to showPickedImage, which keeps a path and a multipart part
 * per image. submitForm then reads those parts, together with specialistId and gender, and passes
 * them to serviceREgister. getProfile and serviceREgister both expect mProgressDialog to have been
 * created just before they are called.
 */
package com.elrivia.service.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.elrivia.service.R;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.login.SpecialityModal;
import com.elrivia.service.modal.login.UserData;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.support.SupportFragment;
import com.elrivia.service.ui.login.SelectSpecilityActivity;
import com.elrivia.service.ui.login.ThankuActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.ImagePicker;
import com.elrivia.service.utils.Utility;
import com.elrivia.service.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public  class DoctorProfileFragment extends SupportFragment {

    private LinearLayout llContainer,llProfile;
    private CircleImageView civProfile;
    private EditText etName, etEmail, etPhone, etExp, etQualification, etDesignation, etAddress, etCity,
            etMedicalRegId;
    private TextView tvSelectSpecilist,tvMale,tvFemale;
    private RelativeLayout rlSubmit;
    private ImageView ivDegree, ivIdProof, ivReg_cir,ivSignature;
    /**
     * Copies of the text fields, taken in submitForm before validation. They are not trimmed, so a
     * field holding only spaces passes the empty checks.
     */
    private String name, emailAdd, phone, expYear, qualification, designation, address, city, medicalRegId;
    private Dialog mProgressDialog, dialogProfilePicture;
    private File mSelectedFile;
    AppSettings appSettings;
    UserModal userModal;
    String regid = "";
    /**
     * Each path stays empty until showPickedImage saves that image. submitForm only tests whether
     * a path is empty, and only on page 3.
     */
    private String imgSignaturePath = "",imgDegreePath = "", imgIdProofPath = "", imgRegCerPath = "",imgProfilePath = "";
    /**
     * gender is "0" for the male button and "1" for the female one, so the default matches a male
     * selection. specialistId comes from the speciality screen or from getProfile.
     */
    private String gender="0",specialistId = "";
    private long mLastClickTime = 0;
    /**
     * These parts are passed to completeProfile as they stand. showPickedImage sets each one when
     * its image is picked; an image not picked goes out as null.
     */
    MultipartBody.Part imgProfilePathPart=null,imgDegreePathPart=null,imgIdProofPathPart=null,imgRegCerPathPart=null,imgSignaturePathPart=null;
    /**
     * Read from the fragment arguments. Page 3 requires all five images and ends on the thank-you
     * screen. Page 4 loads the server profile first and shows a toast after saving.
     */
    int pageNo=0;
    /**
     * Holds which image view was tapped last, 1 to 5. It is used as the request code for the
     * picker, so onActivityResult can tell which view the result belongs to.
     */
    private int imageType = 0;
    /**
     * Stores the "token" extra of any broadcast it gets in regid. getProfile sends whatever regid
     * holds at the moment it is called, which is an empty string until a broadcast arrives.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regid = intent.getStringExtra("token");
        }
    };

    public static DoctorProfileFragment newInstance() {
        return new DoctorProfileFragment();
    }

    public DoctorProfileFragment() {
    }

    /**
     * Runs the SupportFragment hooks in a fixed order: preEffort before inflating, clickListener
     * after every view is looked up, and postEffort last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_doctorprofile, container, false);
        llContainer = view.findViewById(R.id.activity_register_llContainer);
        llProfile = view.findViewById(R.id.fragment_profile_ll_profileImage);
        civProfile = view.findViewById(R.id.fragment_profile_iv_profileImage);
        etName = view.findViewById(R.id.activity_register_etName);
        etEmail = view.findViewById(R.id.activity_register_etEmail);
        etPhone = view.findViewById(R.id.activity_register_etPhone);
        etExp = view.findViewById(R.id.activity_register_etExpYear);
        etQualification = view.findViewById(R.id.activity_register_etQualification);
        etDesignation = view.findViewById(R.id.activity_register_etDesignation);
        etAddress = view.findViewById(R.id.activity_register_etAdd);
        etCity = view.findViewById(R.id.activity_register_etCity);
        etMedicalRegId = view.findViewById(R.id.activity_register_etMedicinRegistratiionId);
        rlSubmit = view.findViewById(R.id.activity_register_rlSubmit);
        tvSelectSpecilist = view.findViewById(R.id.fragment_patient_tvSelectSpecialList);
        tvMale = view.findViewById(R.id.tvMale);
        tvFemale = view.findViewById(R.id.tvFeMale);
        ivSignature = view.findViewById(R.id.activity_register_iv_signature);
        ivDegree = view.findViewById(R.id.activity_register_iv_degree);
        ivIdProof = view.findViewById(R.id.activity_register_iv_id_proof);
        ivReg_cir = view.findViewById(R.id.activity_register_iv_registration_certificate);
        // Must follow all the findViewById calls, because clickListener writes to these views and
        // attaches listeners to them at once.
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void preEffort() {
    }

    @Override
    public void postEffort() {
    }

    @Override
    public void clickListener() {
        // The fragment must be created with an arguments bundle. If the "pageNo" key is missing,
        // Bundle.getInt returns 0, which turns on neither the page-3 nor the page-4 behaviour.
        pageNo = getArguments().getInt("pageNo");
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        // Drops every "Dr." from the saved name before showing it, because serviceREgister adds
        // "Dr." again on submit. For example, a stored "Dr.Alex" shows as "Alex" and is sent back
        // as "Dr.Alex".
        etName.setText(Utils.remove_dr(isNullSet(userModal.getName().contains("Dr.") ? userModal.getName().replace("Dr.", "") : userModal.getName())));
        etPhone.setText(userModal.getPhone());
        etEmail.setText(userModal.getEmail());
        // The phone field is locked, so the phone that is validated and sent is always the one
        // from the saved details or from getProfile.
        etPhone.setEnabled(false);
        if (pageNo==4){
            // The dialog is created before the request because both getProfile callbacks dismiss
            // it.
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            getProfile();
        }
        tvSelectSpecilist.setOnClickListener(v -> {
            Intent intent1 = new Intent(getActivity(), SelectSpecilityActivity.class);
            // The current specialistId is passed along. Request code 96 is the one
            // onActivityResult checks to read the chosen speciality back.
            intent1.putExtra("specialistId", specialistId);
            startActivityForResult(intent1, 96);
        });
        ivSignature.setOnClickListener(v -> {
            imageType = 4;
            chekPermition();
        });
        ivDegree.setOnClickListener(v -> {
            imageType = 1;
            chekPermition();
        });
        ivReg_cir.setOnClickListener(v -> {
            imageType = 3;
            chekPermition();
        });
        ivIdProof.setOnClickListener(v -> {
            imageType = 2;
            chekPermition();
        });
        civProfile.setOnClickListener(v -> {
            imageType = 5;
            chekPermition();
        });
        rlSubmit.setOnClickListener(v -> submitForm());
        // The two gender buttons form a pair: the selected one gets white text and a green
        // background, the other gets primary-colour text and a white background. getProfile
        // applies the same styling when it restores a gender.
        tvMale.setOnClickListener(v -> {
            gender="0";
            tvMale.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvFemale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            tvMale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_green_start));
            tvFemale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_white_end));
        });
        tvFemale.setOnClickListener(v -> {
            gender="1";
            tvMale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            tvFemale.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            tvMale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_white_start));
            tvFemale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_green_end));
        });
    }

    private void submitForm() {
        name = etName.getText().toString();
        emailAdd = etEmail.getText().toString();
        phone = etPhone.getText().toString();
        expYear = etExp.getText().toString();
        qualification = etQualification.getText().toString();
        designation = etDesignation.getText().toString();
        address = etAddress.getText().toString();
        city = etCity.getText().toString();
        medicalRegId = etMedicalRegId.getText().toString();
        // The checks run in order and only the first failure is shown as a snackbar. If the name
        // and email are both empty, only the name message appears.
        if (name.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_name), true, getActivity());
        } else if (emailAdd.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_email), true, getActivity());
        } else if (!Utils.isValidEmail(emailAdd)) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_valid_email), true, getActivity());
        } else if (phone.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_phone), true, getActivity());
        } else if (expYear.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_exp), true, getActivity());
        } else if (qualification.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_qualification), true, getActivity());
        } else if (designation.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_designation), true, getActivity());
        } else if (address.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_clinic_name_address), true, getActivity());
        } else if (city.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_city), true,  getActivity()  );
        } else if (medicalRegId.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_medicle_registration_id), true, getActivity());
        } else if (specialistId.isEmpty()) {
            Utils.snackbar(llContainer, getString(R.string.val_enter_speciality), true,getActivity());
        }else if (imgSignaturePath.isEmpty() && pageNo==3) {
            Utils.snackbar(llContainer, getString(R.string.val_select_signature_img), true, getActivity());
        }else if(imgDegreePath.isEmpty() && pageNo==3) {
            Utils.snackbar(llContainer, getString(R.string.val_select_degree_img),true,getActivity());
        } else if (imgIdProofPath.isEmpty() && pageNo==3) {
            Utils.snackbar(llContainer, getString(R.string.val_select_id_proof_img),true,getActivity());
        }else if (imgRegCerPath.isEmpty() && pageNo==3) {
            Utils.snackbar(llContainer, getString(R.string.val_select_reg_Cir_img),true,getActivity());
        }else if (imgProfilePath.isEmpty() && pageNo==3) {
            Utils.snackbar(llContainer, getString(R.string.val_select_profile_img),true,getActivity());
        } else {
            // A new dialog is created for each submit, and serviceREgister's callbacks dismiss it.
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            serviceREgister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void getProfile() {
        HashMap<String, Object> param = new HashMap<>();

        param.put("phone", userModal.getPhone());
        param.put("device_type", "1");
        param.put("device_token", regid);


        // The phone, the device type "1" and regid are passed directly as call arguments, next to
        // the auth value from getUserAuth.
        Call<UserData> responseCall = RestClient.getService().getProfile(getUserAuth(), userModal.getPhone(), "1", regid);
        responseCall.enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                // A reply that comes after the user has left the screen is dropped; the dialog
                // went with the screen.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    // The dialog is dismissed on every 2xx reply before the body is read, whatever
                    // the message turns out to be.
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    UserData apiResponse = response.body();
                    // Success is decided by the body's messages text, compared without regard to
                    // case. Any other message is shown to the user as a toast.
                    if (apiResponse.messages.equalsIgnoreCase("success")) {
                        // The doctor record is saved first and then read back, so userModal
                        // matches the stored copy. The auth token from the reply is saved as well.
                        appSettings.savePersonDetail(apiResponse.getData().getDoctor());
                        userModal = appSettings.getPersonDetail();
                        appSettings.saveString("CONDOCTOC_ACCESS_TOKEN", apiResponse.getData().getAuthToken());
                        // Each server image loads only if its URL is non-null and non-empty;
                        // otherwise the view keeps what it already shows. Loading a URL does not
                        // set the matching path or part, so resubmitting without picking sends a
                        // null part for that image.
                        if (userModal.getDegreeUrl()!=null && !userModal.getDegreeUrl().isEmpty()) {
                            Glide.with(getActivity()).load(userModal.getDegreeUrl()).into(ivDegree);
                        }
                        if (userModal.getIdProofUrl()!=null && !userModal.getIdProofUrl().isEmpty()) {
                            Glide.with(getActivity()).load(userModal.getIdProofUrl()).into(ivIdProof);
                        }
                        if (userModal.getProfileImageUrl()!=null && !userModal.getProfileImageUrl().isEmpty()) {
                            Glide.with(getActivity()).load(userModal.getProfileImageUrl()).into(civProfile);
                        }
                        if (userModal.getSignatureUrl()!=null && !userModal.getSignatureUrl().isEmpty()) {
                            Glide.with(getActivity()).load(userModal.getSignatureUrl()).into(ivSignature);
                        }
                        if (userModal.getRegistrationCertificateUrl()!=null && !userModal.getRegistrationCertificateUrl().isEmpty()) {
                            Glide.with(getActivity()).load(userModal.getRegistrationCertificateUrl()).into(ivReg_cir);
                        }
                        assert userModal.getName() != null;
                        etName.setText(Utils.remove_dr(isNullSet(userModal.getName().contains("Dr.")?userModal.getName().replace("Dr.",""):userModal.getName())));
                        assert userModal.getPhone() != null;
                        etPhone.setText(isNullSet(userModal.getPhone()));
                        assert userModal.getEmail() != null;
                        etEmail.setText(isNullSet(userModal.getEmail()));
                        assert userModal.getExperience() != null;
                        etExp.setText(isNullSet(userModal.getExperience()));
                        assert userModal.getMedicalRegistrationId() != null;
                        etMedicalRegId.setText(isNullSet(userModal.getMedicalRegistrationId()));
                        assert userModal.getQualification() != null;
                        etQualification.setText(isNullSet(userModal.getQualification()));
                        assert userModal.getDesignation() != null;
                        etDesignation.setText(isNullSet(userModal.getDesignation()));
                        assert userModal.getHospitalDetails() != null;
                        etAddress.setText(isNullSet(userModal.getHospitalDetails()));
                        assert userModal.getGender() != null;
                        // A non-empty gender is restored and styled: "0" selects male, and any
                        // other value selects female. An empty or "null" gender falls back to "0".
                        if (Utils.isNotEmpaty(isNullSet(userModal.getGender()))) {
                            gender=userModal.getGender();
                            if (gender.equalsIgnoreCase("0")){
                                tvMale.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                tvFemale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                tvMale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_green_start));
                                tvFemale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_white_end));
                            }else {
                                tvMale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                tvFemale.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                                tvMale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_white_start));
                                tvFemale.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_green_end));
                            }
                        }else {
                            gender = "0";
                        }
                        assert userModal.getCity() != null;
                        etCity.setText(isNullSet(userModal.getCity()));
                        // Each title is put in front of what came before, so the list comes out
                        // reversed. With titles A then B, the text goes "A," and then "B,A,". The
                        // substring then drops the trailing comma, giving "B,A".
                        String specialityNames = "";
                        for (int i = 0; i < userModal.getSpeciality().size(); i++) {
                            specialityNames = userModal.getSpeciality().get(i).getTitle() + "," + specialityNames;
                        }
                        if (specialityNames != null && specialityNames.length() > 0) {
                            specialityNames = specialityNames.substring(0, specialityNames.length() - 1);
                        }
                        tvSelectSpecilist.setText(isNullSet(specialityNames));
                        assert userModal.getSpecialityId() != null;
                        // Restoring the id lets submitForm's speciality check pass without the
                        // user choosing a speciality again.
                        specialistId = isNullSet(userModal.getSpecialityId());
                    } else {
                        Utils.showToast(getActivity(), apiResponse.messages);
                    }
                } else {
                    // Any reply outside the 2xx range gets the generic server-error dialog; the
                    // body is not read.
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showMessageDialog(getActivity(), "", ApiError.SERVER_ERROR);
                }

            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // Errors from cancelled calls are not reported. Every other failure is logged and
                // passed to ApiError with the activity.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(getActivity(), t);
                }
            }
        });
    }

    /**
     * Turns an empty string, or the text "null" in any letter case, into "". For example, "NULL"
     * and "" both give "", while "Pune" comes back unchanged. The argument must not be null, since
     * length() is called on it first.
     */
    private String isNullSet(String value) {
        if (value.length() > 0) {
            if (value.equalsIgnoreCase("null")) {
                value = "";
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Sends each text field as its own form-data body. The name gets "Dr." put in front, because
     * the name field was shown without it.
     */
    private void serviceREgister() {
        RequestBody reqemail = RequestBody.create(MediaType.parse("multipart/form-data"), emailAdd);
        RequestBody reqdesignation = RequestBody.create(MediaType.parse("multipart/form-data"), designation);
        RequestBody reqname = RequestBody.create(MediaType.parse("multipart/form-data"), "Dr."+name);
        RequestBody reqexperience = RequestBody.create(MediaType.parse("multipart/form-data"), expYear);
        RequestBody reqephone = RequestBody.create(MediaType.parse("multipart/form-data"), phone);
        RequestBody reqqualification = RequestBody.create(MediaType.parse("multipart/form-data"), qualification);
        RequestBody reqhospital_details = RequestBody.create(MediaType.parse("multipart/form-data"), address);
        RequestBody reqmedicalRegId = RequestBody.create(MediaType.parse("multipart/form-data"), medicalRegId);
        RequestBody reqspecialistId = RequestBody.create(MediaType.parse("multipart/form-data"), specialistId);
        RequestBody reqcity = RequestBody.create(MediaType.parse("multipart/form-data"), city);
        RequestBody reqgender = RequestBody.create(MediaType.parse("multipart/form-data"), gender);


        // The image parts are passed as they stand, so an image not picked goes out as null next
        // to the text bodies.
        Call<UserData> responseCall = RestClient.getService().completeProfile(getUserAuth(), imgProfilePathPart, imgDegreePathPart, imgIdProofPathPart,imgSignaturePathPart,
                imgRegCerPathPart, reqemail, reqdesignation, reqname, reqexperience, reqephone,
                reqqualification, reqhospital_details, reqmedicalRegId, reqspecialistId, reqcity, reqgender);
        responseCall.enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                // As in getProfile, a reply after the user has left the screen is dropped.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    UserData apiResponse = response.body();
                    // Only a "success" message saves the returned doctor record. Any other message
                    // is shown raw in a short toast.
                    if (apiResponse.messages.equalsIgnoreCase("success")) {
                        appSettings.savePersonDetail(apiResponse.getData().getDoctor());
                       // On page 3 the thank-you screen starts with the task cleared, so Back
                       // cannot return to this form. Other pages stay here and show a toast.
                       if (pageNo==3) {
                           Intent intent=new Intent(getActivity(), ThankuActivity.class);
                           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           startActivity(intent);
                       }else{
                           Utils.showToast(getActivity(),"Profile Successfully updated");
                       }
                    } else {
                     Toast.makeText(getActivity(), ""+apiResponse.messages, Toast.LENGTH_SHORT).show();

                    }
                } else {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showMessageDialog(getActivity(), "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(getActivity(), t);
                }
            }
        });
    }



    /**
     * Opened by each image-view tap, after imageType has been set.
     */
    private void chekPermition(){
        // Permission is requested only when at least one of camera, read storage or write storage
        // is missing. When all three are granted, the image picker opens, with imageType as the
        // request code.
        if (getActivity() != null &&
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED)) {
            // Permission is asked for here, but the picker does not open after it is granted. The
            // user has to tap the image again.
            Utils.checkPermitionCameraGaller(getActivity());
        } else if (getActivity() != null) {
            // A new temp file is made for each pick and replaces the previous one in
            // mSelectedFile. showPickedImage later writes the compressed bitmap into it.
            mSelectedFile = Utility.createTempImageFile(getActivity());
            startActivityForResult(ImagePicker.getPickImageIntent(getActivity(), mSelectedFile), imageType);
        }
    }

    /** Saves the picked image to mSelectedFile, shows it in the tapped view and keeps it as that view's part. */
    private void showPickedImage(int type, Bitmap bitmap) {
        // A cancelled pick, a missing bitmap or a missing temp file leaves the previous image,
        // path and part unchanged.
        if (bitmap == null || mSelectedFile == null) {
            return;
        }
        // The bitmap is written as a JPEG at quality 90, overwriting the temp file. If the write
        // fails, nothing is stored and the view is not updated.
        try (FileOutputStream out = new FileOutputStream(mSelectedFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return;
        }
        String path = mSelectedFile.getAbsolutePath();
        // The array is indexed by request code, 1 to 5. Index 0 is never used because no image
        // view sets imageType to 0. For example, type 3 sends the file under
        // "registration_certificate_image".
        String[] partNames = {"", "degree_image", "id_proof_image", "registration_certificate_image", "signature_image", "profile_image"};
        // The part reads its bytes from the file just written, and is sent as image/jpeg under the
        // file's own name.
        MultipartBody.Part part = MultipartBody.Part.createFormData(partNames[type], mSelectedFile.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), mSelectedFile));
        switch (type) {
            case 1:
                ivDegree.setImageBitmap(bitmap);
                imgDegreePath = path;
                imgDegreePathPart = part;
                break;
            case 2:
                ivIdProof.setImageBitmap(bitmap);
                imgIdProofPath = path;
                imgIdProofPathPart = part;
                break;
            case 3:
                ivReg_cir.setImageBitmap(bitmap);
                imgRegCerPath = path;
                imgRegCerPathPart = part;
                break;
            case 4:
                ivSignature.setImageBitmap(bitmap);
                imgSignaturePath = path;
                imgSignaturePathPart = part;
                break;
            // Only type 5, the profile image, reaches this branch, because onActivityResult passes
            // codes 1 to 5 only.
            default:
                civProfile.setImageBitmap(bitmap);
                imgProfilePath = path;
                imgProfilePathPart = part;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The speciality result is read only with RESULT_OK. A cancelled speciality screen changes
        // nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 96) {
            SpecialityModal modal =(SpecialityModal) data.getSerializableExtra(getString(R.string.bdl_model_all));
            specialistId = data.getStringExtra("specialityId");
            tvSelectSpecilist.setText(String.format("%s", data.getStringExtra("specialityName")));
        } else if (requestCode >= 1 && requestCode <= 5) {
            showPickedImage(requestCode, ImagePicker.getImageFromResult(getActivity(), resultCode, data));
        }
    }

}

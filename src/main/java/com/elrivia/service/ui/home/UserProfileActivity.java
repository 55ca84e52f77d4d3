/*
 * Displays the patient from a Consultation passed as the data extra: the name as both title and
 * heading, the age with gender, and a profile photo when a URL is present.
 */
package com.elrivia.service.ui.home;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrivia.service.R;
import com.elrivia.service.modal.order.Consultation;
import com.elrivia.service.support.PermissionActivity;

public class UserProfileActivity extends PermissionActivity  {

    private ImageView  ivProfile;
    private TextView txt_hometitle;
  Consultation consultation;
    private TextView tvTitle, tvAge;
    private RatingBar rating;


    int pageNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);


        txt_hometitle = findViewById(R.id.txt_hometitle);
        ivProfile = findViewById(R.id.fragment_user_profile_iv_profileImage);
        tvTitle = findViewById(R.id.fragment_user_profile_tv_userName);
        tvAge = findViewById(R.id.fragment_user_profile_tv_age);
        rating = findViewById(R.id.fragment_user_profile_rating);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());


        ClickTabListener();
    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {


    }

    @Override
    public void ClickTabListener() {

              // The data extra must hold a Consultation, since its fields are read without a
              // check; pageNo falls back to 0 when absent.
              consultation=(Consultation) getIntent().getSerializableExtra("data");

            pageNo = getIntent().getIntExtra("pageNo",0);
            txt_hometitle.setText(consultation.getPatientName());
            tvTitle.setText(consultation.getPatientName());


            // Gender code 0 means Male and any other value means Female, so age 34 with code 0
            // reads 34/ Male.
            if(consultation.getGender().equalsIgnoreCase("0")){
                tvAge.setText(String.format("%s/ %s",consultation.getPatientAge(),"Male"));
            }else {
                tvAge.setText(String.format("%s/ %s",consultation.getPatientAge(),"Female"));
            }


            // The rating bar only displays a value; the user cannot focus it or change it.
            rating.setFocusable(false);
            rating.setIsIndicator(true);


            // The photo is loaded with Glide and center-cropped only for a non-null, non-empty
            // URL; otherwise the layout's image stays.
            if (consultation.getPatient().getProfileImageUrl() != null && !consultation.getPatient().getProfileImageUrl().isEmpty())
                Glide.with(this).load(consultation.getPatient().getProfileImageUrl()).centerCrop().into(ivProfile);

    }
}

/*
 * Runs a per-contact test form. It loads the household members for one reference ID and
 * appointment time, shows one member at a time at currentIndex, and posts the ticked tests plus an
 * optional prescription file as a multipart request. A prescription can come from the camera, the
 * gallery or a PDF picker: images go through a cropper into capturedImages and are merged into one
 * PDF at save time, while a picked PDF is copied and kept in photoFile. memberList, currentIndex,
 * capturedImages and photoFile are shared state, and updateUIForCurrentMember resets the
 * per-member parts on every move. The member list must arrive before saving or navigating, because
 * those steps read memberList.get(currentIndex).
 */
package com.elrivia.service;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.elrivia.service.apisupport.ApiResponse;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the extras appointment_id, ref_nikshay_id, appointment_time and visit_no, and also
 * start_index, from_summary, from_selection, index_name and index_info. With from_summary or
 * from_selection set, the screen saves one member and returns instead of stepping through the
 * whole list.
 */
public class ContactTestActivity extends AppCompatActivity {

    /**
     * Request code used only for the batch permission request in checkCameraPermission; voice
     * input asks for its permission with its own code.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 200;

    /**
     * tvRemovePhoto both clears newly captured or picked files and shows their count, so its text
     * and visibility are rewritten in several places.
     */
    private TextView tvContactName, tvContactRisk, tvContactSymptoms, tvNikshayId, tvRemovePhoto;

    /**
     * Each checkbox maps to one fixed test label that is sent on save and written back into the
     * member model on success.
     */
    private CheckBox cbChestXray, cbCyTB, cbIGRA, cbTST, cbLFT, cbKFT, cbBloodSugar, cbCBC;
    /**
     * Free-text tests; it is also the target of voice input, which appends recognised text to it.
     */
    private EditText etOtherTest;
    private ImageView ivPrescriptionPreview;
    private Button btnSaveNext, btnFinish, btnViewAllReports, btnPrevious, btnUploadPrescription;

    /**
     * Read once from the intent in onCreate; visitNo is only a fallback when a member has no visit
     * number of its own.
     */
    private String refNikshayId, appointmentId, appointmentTime, visitNo;
    /**
     * Empty until fetchMembersList gets a successful reply; every handler that indexes it depends
     * on that reply.
     */
    private List<MemberModel> memberList = new ArrayList<>();
    /**
     * Position in memberList of the member on screen. Save & Next raises it by one and Previous
     * lowers it by one, and the visibility of each button keeps it inside the list.
     */
    private int currentIndex = 0;
    /**
     * Reassigned for every request; the callbacks dismiss whichever dialog the field holds at that
     * moment.
     */
    private Dialog mProgressDialog;

    // Image Handling
    private File photoFile;
    /**
     * Set in openCamera just before the camera starts and read when it returns, so it has to stay
     * in place between launch and result.
     */
    private Uri cameraImageUri;
    /**
     * Cropped pages for the current member, in capture order. They are merged into one PDF on save
     * and cleared when a PDF is picked, when files are removed, or when the member changes.
     */
    private List<File> capturedImages = new ArrayList<>();
    /**
     * Null-checked at every use, so the form still works when the layout has no such card.
     */
    private View cardPreview;

    // 1. Camera Launcher
    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The camera writes into the file behind cameraImageUri, so only the result code
                // is checked and the saved file goes straight to the cropper.
                if (result.getResultCode() == RESULT_OK) {
                    startCropActivity(cameraImageUri);
                }
            }
    );

    // 2. Gallery/PDF Launcher
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The gallery and the PDF picker both report here, so the MIME type is what tells
                // them apart.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri selectedFileUri = result.getData().getData();
                    if (selectedFileUri != null) {
                        try {
                            // The content resolver reports the type of the chosen item; a null
                            // type falls through to the cropper like an image.
                            String mimeType = getContentResolver().getType(selectedFileUri);
                            if (mimeType != null && mimeType.equals("application/pdf")) {
                                // Copy the PDF locally so it can be uploaded later
                                photoFile = createPermanentFileFromUri(selectedFileUri, "pdf");
                                // Clearing the pages makes saveDataToServer take the photoFile
                                // branch and upload this PDF unchanged rather than building a new
                                // one.
                                capturedImages.clear();
                                ivPrescriptionPreview.setVisibility(View.VISIBLE);
                                if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                                // A fixed icon stands in for the preview because the PDF itself is
                                // not rendered.
                                ivPrescriptionPreview.setImageResource(R.drawable.ic_baseline_download_24);
                                btnUploadPrescription.setText("PDF Selected (Replace?)");
                                tvRemovePhoto.setVisibility(View.VISIBLE);
                                tvRemovePhoto.setText("❌ Remove selected PDF");
                                // Hides the link to the server copy because this new file replaces
                                // it when saved.
                                findViewById(R.id.tvViewPrescription).setVisibility(View.GONE);
                            } else {
                                // Gallery images are cropped first; the cropped result comes back
                                // through cropLauncher.
                                startCropActivity(selectedFileUri);
                            }
                        } catch (Exception e) {
                            Log.e("ContactTest", "File selection failed", e);
                            Toast.makeText(this, "Failed to load file", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
    );

    private final ActivityResultLauncher<Intent> speechLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    ArrayList<String> speechResult = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (speechResult != null && !speechResult.isEmpty()) {
                        String existingText = etOtherTest.getText().toString();
                        String newText = speechResult.get(0);
                        etOtherTest.setText(existingText.isEmpty() ? newText : existingText + " " + newText);
                        etOtherTest.setSelection(etOtherTest.getText().length());
                    }
                }
            }
    );

    private final ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(
            new CropImageContract(),
            result -> {
                // A cancelled or failed crop is ignored, so pages captured earlier stay as they
                // were.
                if (result.isSuccessful() && result.getUriContent() != null) {
                    Uri resultUri = result.getUriContent();
                    try {
                        // createImageFile gives each page a new file, so adding another page never
                        // overwrites an earlier one.
                        File uniqueFile = createImageFile();
                        // Copy result to new file
                        InputStream in = getContentResolver().openInputStream(resultUri);
                        OutputStream out = new FileOutputStream(uniqueFile);
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at the end of the stream, which ends the copy; each pass
                        // writes only the len bytes actually read.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();

                        // Pages accumulate across "Add Another Page" loops. photoFile is also set,
                        // but on save a non-empty page list takes precedence over it.
                        capturedImages.add(uniqueFile);
                        photoFile = uniqueFile; // Set for upload

                        ivPrescriptionPreview.setVisibility(View.VISIBLE);
                        if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                        ivPrescriptionPreview.setImageURI(Uri.fromFile(uniqueFile));
                        // Refreshes the button and remove-link texts with the new page count.
                        updateUploadButtonText();

                        tvRemovePhoto.setVisibility(View.VISIBLE);
                        findViewById(R.id.tvViewPrescription).setVisibility(View.GONE);

                        // Ask if they want to add another page
                        showAddMoreDialog();

                    } catch (IOException e) {
                        Log.e("ContactTest", "Error saving unique cropped file", e);
                        Toast.makeText(this, "Error saving image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    );
    /**
     * Copies the content behind the uri into the app's own documents directory under a DOC_ name
     * stamped with the current milliseconds, so later uploads do not depend on access to the
     * original uri. An IOException goes to the caller, whose catch shows a toast.
     */
    private File createPermanentFileFromUri(Uri uri, String extension) throws IOException {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "DOC_" + System.currentTimeMillis() + "." + extension);
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        in.close();
        return file;
    }

    /**
     * Shown after every successful crop and not cancelable, so the user has to choose. "Add
     * Another Page" reopens the camera, whose photo goes through the cropper and back here, adding
     * one page per loop.
     */
    private void showAddMoreDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Page Captured Successfully");
        builder.setMessage("Do you want to add another page to this prescription?");
        builder.setPositiveButton("Add Another Page", (dialog, which) -> {
            openCamera();
        });
        builder.setNegativeButton("Finish & Continue", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the cropper with guidelines and multi-touch on and a "Done" action; the result is
     * delivered to cropLauncher.
     */
    private void startCropActivity(Uri sourceUri) {
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.guidelines = CropImageView.Guidelines.ON;
        cropImageOptions.multiTouchEnabled = true;
        cropImageOptions.cropMenuCropButtonTitle = "Done";
        cropImageOptions.cropMenuCropButtonIcon = android.R.drawable.checkbox_on_background;

        cropLauncher.launch(new CropImageContractOptions(sourceUri, cropImageOptions));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initUI, because initUI looks up every view by id.
        setContentView(R.layout.activity_contact_test);

        // Get Extras
        appointmentId = getIntent().getStringExtra("appointment_id");
        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        // Trimmed because the ID goes into request bodies and PDF file names.
        if (refNikshayId != null) refNikshayId = refNikshayId.trim();
        appointmentTime = getIntent().getStringExtra("appointment_time");
        visitNo = getIntent().getStringExtra("visit_no");

        initUI();
        // Shown as soon as the screen opens; updateUIForCurrentMember sets it again for each
        // member.
        tvNikshayId.setText(String.format("Nikshay ID: %s", refNikshayId));
        setupToolbar();
        // Asks up front for any missing permissions; loading continues without waiting for the
        // answer.
        checkCameraPermission();

        // Fetch data
        fetchMembersList();
    }

    /**
     * Binds every view field and wires the listeners. It must run before the fetch callbacks,
     * which write to these views.
     */
    private void initUI() {
        tvNikshayId = findViewById(R.id.tvNikshayId);
        tvContactName = findViewById(R.id.tvContactName);
        tvContactRisk = findViewById(R.id.tvContactRisk);
        tvContactSymptoms = findViewById(R.id.tvContactSymptoms);
        tvRemovePhoto = findViewById(R.id.tvRemovePhoto);

        cbChestXray = findViewById(R.id.cbChestXray);
        cbCyTB = findViewById(R.id.cbCyTB);
        cbIGRA = findViewById(R.id.cbIGRA);
        cbTST = findViewById(R.id.cbTST);
        cbLFT = findViewById(R.id.cbLFT);
        cbKFT = findViewById(R.id.cbKFT);
        cbBloodSugar = findViewById(R.id.cbBloodSugar);
        cbCBC = findViewById(R.id.cbCBC);
        etOtherTest = findViewById(R.id.etOtherTest);
        ivPrescriptionPreview = findViewById(R.id.ivPrescriptionPreview);
        cardPreview = findViewById(R.id.cardPreview);

        btnUploadPrescription = findViewById(R.id.btnUploadPrescription);
        btnViewAllReports = findViewById(R.id.btnViewAllReports);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnSaveNext = findViewById(R.id.btnSaveNext);
        btnFinish = findViewById(R.id.btnFinish);
        TextInputLayout tilOtherTest = findViewById(R.id.tilOtherTest);
        // The microphone is the end icon of the text layout, so voice input is wired only when
        // that layout exists.
        if (tilOtherTest != null) {
            tilOtherTest.setEndIconOnClickListener(v -> {
                Log.d("SPEECH", "Microphone icon clicked");
                startVoiceInput();
            });
        }

        btnUploadPrescription.setOnClickListener(v -> showImageSourceDialog());

        btnViewAllReports.setOnClickListener(v -> {
            // Does nothing until the member list has loaded.
            if (memberList.isEmpty()) return;
            MemberModel current = memberList.get(currentIndex);
            Intent intent = new Intent(this, ReportHistoryActivity.class);
            intent.putExtra("ref_nikshay_id", refNikshayId);
            intent.putExtra("appointment_id", appointmentId);
            intent.putExtra("appointment_time", appointmentTime);
            // Passes the on-screen member's pid as focus_pid together with the appointment extras.
            intent.putExtra("focus_pid", current.pid);
            startActivity(intent);
        });
        tvRemovePhoto.setOnClickListener(v -> {
            capturedImages.clear();
            // Clearing both means the next save sends no file, so the prescription already on the
            // server is left as it is.
            photoFile = null;
            tvRemovePhoto.setVisibility(View.GONE);
            updateUploadButtonText();
            
            // Revert to original server image if it exists
            MemberModel current = memberList.get(currentIndex);
            // Goes back to showing the server copy when the member has one; otherwise the preview
            // is hidden.
            if (current.prescriptionFile != null && !current.prescriptionFile.isEmpty()) {
                findViewById(R.id.tvViewPrescription).setVisibility(View.VISIBLE);
                String fullImageUrl = "https://records.clinic-portal.example/" + current.prescriptionFile;
                Picasso.with(this).load(fullImageUrl).into(ivPrescriptionPreview);
            } else {
                ivPrescriptionPreview.setVisibility(View.GONE);
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
            }
        });

        btnSaveNext.setOnClickListener(v -> handleSaveAndNext());
        btnPrevious.setOnClickListener(v -> handlePrevious());
        btnFinish.setOnClickListener(v -> handleFinish());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Contact Test Form");
        }
    }

    /**
     * Sends the stored token, reference ID and appointment time. The progress dialog stays up
     * until one of the two callbacks dismisses it.
     */
    private void fetchMembersList() {
        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();

        RestClient.getService().getHouseholdMembers(token, refNikshayId, appointmentTime)
                .enqueue(new Callback<List<MemberModel>>() {
                    @Override
                    public void onResponse(Call<List<MemberModel>> call, Response<List<MemberModel>> response) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        if (response.isSuccessful() && response.body() != null) {
                            // A successful reply replaces the whole list, so a repeat fetch does
                            // not add duplicates.
                            memberList.clear();
                            memberList.addAll(response.body());

                            if (memberList.isEmpty()) {
                                Toast.makeText(ContactTestActivity.this, "No contacts found for ID: " + refNikshayId, Toast.LENGTH_LONG).show();
                            }

                            // start_index lets the caller open on a given member, and a value past
                            // the end falls back to the first one. For example, with three members
                            // and start_index 5, the form opens on member 0.
                            currentIndex = getIntent().getIntExtra("start_index", 0);
                            if (currentIndex >= memberList.size()) {
                                currentIndex = 0;
                            }

                            // Called even for an empty list, so the empty-state message is shown
                            // there too.
                            updateUIForCurrentMember();
                        } else {
                            // A non-2xx reply leaves the list and the form as they were.
                            Toast.makeText(ContactTestActivity.this, "Server Error: " + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<MemberModel>> call, Throwable t) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        Toast.makeText(ContactTestActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * For example, two captured pages give "Captured 2 Images (Add More?)" and "Clear 2 captured
     * images"; no pages hide the remove link.
     */
    private void updateUploadButtonText() {
        if (capturedImages.isEmpty()) {
            btnUploadPrescription.setText("Capture Prescription");
            tvRemovePhoto.setVisibility(View.GONE);
        } else {
            btnUploadPrescription.setText("Captured " + capturedImages.size() + " Images (Add More?)");
            tvRemovePhoto.setVisibility(View.VISIBLE);
            tvRemovePhoto.setText("❌ Clear " + capturedImages.size() + " captured images");
        }
    }

    /**
     * Draws each decodable image onto its own page and writes the document to the app's documents
     * directory. It returns null for an empty list or on any failure, and the caller then sends no
     * file.
     */
    private File generatePdfFromImages(List<File> images) {
        if (images.isEmpty()) return null;
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < images.size(); i++) {
                // Optimize bitmap decoding using inSampleSize
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves both dimensions while decoding, so each bitmap uses a
                // quarter of the memory of a full decode.
                options.inSampleSize = 2; // Load at half-scale first
                Bitmap bitmap = BitmapFactory.decodeFile(images.get(i).getAbsolutePath(), options);
                
                // Files that cannot be decoded get no page.
                if (bitmap == null) continue;

                int pageWidth = bitmap.getWidth();
                int pageHeight = bitmap.getHeight();
                
                // Cap at 1200px
                if (pageWidth > 1200 || pageHeight > 1200) {
                    float ratio = Math.min((float) 1200 / pageWidth, (float) 1200 / pageHeight);
                    pageWidth = (int) (pageWidth * ratio);
                    pageHeight = (int) (pageHeight * ratio);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, pageWidth, pageHeight, true);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }

                // Page size equals the bitmap size, so the image drawn at the origin fills the
                // page exactly. Page numbers count up from 1.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                page.getCanvas().drawBitmap(bitmap, 0f, 0f, null);
                document.finishPage(page);
                bitmap.recycle();
            }

            // The reference ID and the current milliseconds in the name keep successive uploads
            // apart.
            File pdfFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Prescription_" + refNikshayId + "_" + System.currentTimeMillis() + ".pdf");
            FileOutputStream fos = new FileOutputStream(pdfFile);
            // The document is written out before it is closed, because a closed document can no
            // longer be written.
            document.writeTo(fos);
            document.close();
            fos.close();
            return pdfFile;
        } catch (Exception e) {
            Log.e("ContactTest", "PDF Generation failed", e);
            // Closes the document on failure to release its pages; any error from that close is
            // ignored.
            try {
                document.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }


    /**
     * Rebuilds the whole form from memberList.get(currentIndex), so callers must keep the index
     * inside the list before calling. Pages and photoFile from the previous member are dropped
     * here.
     */
    private void updateUIForCurrentMember() {
        if (memberList.isEmpty()) {
            Toast.makeText(this, "No household contacts found", Toast.LENGTH_LONG).show();
            return;
        }

        // Drops pages taken for the previous member so they cannot be saved against this one.
        capturedImages.clear();
        updateUploadButtonText();

        MemberModel current = memberList.get(currentIndex);

        TextView tvIndexPersonName = findViewById(R.id.tvIndexPersonName);
        if (current.indexFullInfo != null) {
            tvIndexPersonName.setText(String.format("Index Person: %s", current.indexFullInfo));
        }

        tvNikshayId.setText(String.format("Nikshay ID: %s", refNikshayId));

        // A member without a pid counts as "no contacts registered". Only Finish is left, and
        // handleFinish then moves on to the summary without saving.
        if (current.pid == null) {
            tvContactName.setText("No household contacts registered.");
            tvContactRisk.setText("");
            tvContactSymptoms.setText("");

            btnSaveNext.setVisibility(View.GONE);
            btnViewAllReports.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
            return;
        } else {
            btnViewAllReports.setVisibility(View.VISIBLE);
        }

        // Missing name parts become empty strings; trim removes the stray space when only one part
        // is present.
        String fullName = (current.patientName != null ? current.patientName : "") + " " + (current.lastName != null ? current.lastName : "");
        String gender = (current.genderName != null ? current.genderName : "");
        // A missing age is shown as "0" here and also counts as 0 for the age checks below.
        tvContactName.setText(String.format("Name: %s (%s Yrs / %s) [PID: %s]", fullName.trim(), current.age != null ? current.age : "0", gender, current.pid));

        tvContactRisk.setText(String.format("Risk Factor: %s", (current.riskFactor != null ? current.riskFactor : "None")));
        tvContactSymptoms.setText(String.format("Symptoms: %s", (current.symptoms != null ? current.symptoms : "None")));

        // Clear previous selections
        cbChestXray.setChecked(false);
        cbCyTB.setChecked(false);
        cbIGRA.setChecked(false);
        cbTST.setChecked(false);
        cbLFT.setChecked(false);
        cbKFT.setChecked(false);
        cbBloodSugar.setChecked(false);
        cbCBC.setChecked(false);
        etOtherTest.setText("");
        ivPrescriptionPreview.setVisibility(View.GONE);
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        findViewById(R.id.tvViewPrescription).setVisibility(View.GONE);
        // Cleared so a PDF picked for one member is not uploaded with the next.
        photoFile = null;

        // Age-based Restriction Logic
        int ageYears = 0;
        try {
            // A non-numeric age only logs and leaves ageYears at 0, which disables both IGRA and
            // CyTB.
            ageYears = Integer.parseInt(current.age != null ? current.age.trim() : "0");
        } catch (NumberFormatException e) {
            Log.e("ContactTest", "Invalid age format: " + current.age);
        }

        // IGRA needs Age 14+
        if (ageYears < 14) {
            // Below 14, IGRA is disabled and dimmed; at 14 and above it is enabled again, because
            // views are reused across members.
            cbIGRA.setEnabled(false);
            cbIGRA.setAlpha(0.5f);
        } else {
            cbIGRA.setEnabled(true);
            cbIGRA.setAlpha(1.0f);
        }
        cbIGRA.setText("IGRA");

        // CyTB requires Age 18+
        if (ageYears < 18) {
            // Below 18, CyTB is disabled and dimmed. An age of 15, for example, allows IGRA but
            // not CyTB.
            cbCyTB.setEnabled(false);
            cbCyTB.setAlpha(0.5f);
        } else {
            cbCyTB.setEnabled(true);
            cbCyTB.setAlpha(1.0f);
        }
        cbCyTB.setText("CyTB");

        // Load saved data from model
        if (current.chestXray != null && !current.chestXray.isEmpty())
            cbChestXray.setChecked(true);
        // Saved values are applied after the age checks, so a disabled box can still appear
        // checked when the member's saved data says so.
        if (current.cytb != null && !current.cytb.isEmpty())
            cbCyTB.setChecked(true);
        if (current.igra != null && !current.igra.isEmpty())
            cbIGRA.setChecked(true);
        if (current.tst != null && !current.tst.isEmpty())
            cbTST.setChecked(true);
        if (current.lft != null && !current.lft.isEmpty())
            cbLFT.setChecked(true);
        if (current.kft != null && !current.kft.isEmpty())
            cbKFT.setChecked(true);
        if (current.bloodSugar != null && !current.bloodSugar.isEmpty())
            cbBloodSugar.setChecked(true);
        if (current.cbc != null && !current.cbc.isEmpty())
            cbCBC.setChecked(true);
        // Any non-empty stored test string counts as selected; only the free-text field uses the
        // stored value itself.
        if (current.otherTest != null)
            etOtherTest.setText(current.otherTest);

        // Handle existing prescription file
        if (current.prescriptionFile != null && !current.prescriptionFile.isEmpty()) {
            // The stored server path is appended to a fixed base to get the address that is loaded
            // and passed on to the viewer.
            String fullImageUrl = "https://records.clinic-portal.example/" + current.prescriptionFile;
            // Replaces the text that updateUploadButtonText set earlier in this method.
            btnUploadPrescription.setText("Replace Prescription");
            ivPrescriptionPreview.setVisibility(View.VISIBLE);
            if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);

            Picasso.with(this).load(fullImageUrl).into(ivPrescriptionPreview);

            // Add helper text or clickable link to view
            TextView tvViewPrescription = findViewById(R.id.tvViewPrescription);
            tvViewPrescription.setVisibility(View.VISIBLE);
            // The listener is rebuilt for each member and captures that member, so the viewer
            // always gets the labels of the member shown.
            tvViewPrescription.setOnClickListener(v -> {
                Intent intent = new Intent(this, ReportViewerActivity.class);
                intent.putExtra("url", fullImageUrl);
                String cName = (current.patientName != null ? current.patientName : "") + " " + (current.lastName != null ? current.lastName : "");
                String cAgeGender = " (" + (current.age != null ? current.age : "0") + " Yrs / " + (current.genderName != null ? current.genderName : "") + ")";
                intent.putExtra("contact_info", "Contact: " + cName.trim() + cAgeGender + " [PID: " + current.pid + "]");

                String iName = getIntent().getStringExtra("index_name");
                String iInfo = getIntent().getStringExtra("index_info");
                if (iName != null) {
                    String ageGender = "";
                    if (iInfo != null) {
                        // Takes everything from "Patient Age" onward and rewrites its labels. For
                        // example, "Patient Age : 45 Gender : Male" becomes " (45 / Male)".
                        int ageIdx = iInfo.indexOf("Patient Age");
                        if (ageIdx != -1) {
                            ageGender = " (" + iInfo.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim() + ")";
                        }
                    }
                    intent.putExtra("index_info", "Index Case: " + iName + ageGender);
                }
                intent.putExtra("test_info", "Test Name: Physical Prescription");
                // "NA" is shown when the server gave no upload date.
                intent.putExtra("upload_info", "Uploaded on: " + (current.prescriptionUploadDate != null ? current.prescriptionUploadDate : "NA"));
                startActivity(intent);
            });
        } else {
            btnUploadPrescription.setText("Take Photo / Choose File");
            findViewById(R.id.tvViewPrescription).setVisibility(View.GONE);
        }
        // Always hidden after a reset, because no new local file exists yet for this member.
        tvRemovePhoto.setVisibility(View.GONE);

        // Update button visibility
        btnPrevious.setVisibility(currentIndex > 0 ? View.VISIBLE : View.GONE);

        // Save & Next shows only before the last member and only in the normal flow. For example,
        // with three members, index 1 shows Save & Next and index 2 shows Finish. From a summary
        // or selection screen, Finish always shows and reads "Save & Return".
        if (currentIndex != memberList.size() - 1 && !getIntent().getBooleanExtra("from_summary", false) && !getIntent().getBooleanExtra("from_selection", false)) {
            btnSaveNext.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
            btnFinish.setText("Finish");
        } else {
            btnSaveNext.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
            if (getIntent().getBooleanExtra("from_summary", false) || getIntent().getBooleanExtra("from_selection", false)) {
                btnFinish.setText("Save & Return");
            }
        }
    }

    private void clearForm() {
        cbChestXray.setChecked(false);
        cbCyTB.setChecked(false);
        cbIGRA.setChecked(false);
        cbTST.setChecked(false);
        cbLFT.setChecked(false);
        cbKFT.setChecked(false);
        cbBloodSugar.setChecked(false);
        cbCBC.setChecked(false);
        etOtherTest.setText("");
        ivPrescriptionPreview.setVisibility(View.GONE);
        photoFile = null;
    }

    private void handleSaveAndNext() {
        saveDataToServer(false);
    }

    private void handlePrevious() {
        // The reset that follows discards anything unsaved on the member being left.
        currentIndex--;
        updateUIForCurrentMember();
    }

    private void handleFinish() {
        // With no members or a placeholder member there is nothing to save, so the visit and index
        // extras go straight to the summary screen and this screen closes.
        if (memberList.isEmpty() || memberList.get(currentIndex).pid == null) {
            Intent intent = new Intent(this, MemberSummaryActivity.class);
            intent.putExtra("ref_nikshay_id", refNikshayId);
            intent.putExtra("appointment_id", appointmentId);
            intent.putExtra("appointment_time", appointmentTime);
            intent.putExtra("visit_no", visitNo);
            intent.putExtra("index_name", getIntent().getStringExtra("index_name"));
            intent.putExtra("index_info", getIntent().getStringExtra("index_info"));
            startActivity(intent);
            finish();
        } else {
            // Otherwise the member is saved, and the success callback chooses where to go next.
            saveDataToServer(true);
        }
    }

    /**
     * Builds one text part per field from the current form state and sends it with an optional
     * prescription part. isFinish decides only what happens after a successful normal-flow save.
     */
    private void saveDataToServer(boolean isFinish) {
        // Guards the list lookup below.
        if (memberList.isEmpty()) return;

        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();
        String userId = AppSettings.getInstance(this).getString("user_id");
        MemberModel current = memberList.get(currentIndex);

        RequestBody rbPid = RequestBody.create(MediaType.parse("text/plain"), current.pid);
        RequestBody rbRefId = RequestBody.create(MediaType.parse("text/plain"), refNikshayId);
        // Set DoctorID to current UserID
        RequestBody rbDoctorId = RequestBody.create(MediaType.parse("text/plain"), userId != null ? userId : "");

        // Use the participant's own visit number if available, fallback to intent visitNo
        String vNo = (current.visitNo != null && !current.visitNo.isEmpty()) ? current.visitNo : (visitNo != null ? visitNo : "");
        // The member's own visit number wins; the intent value comes next, then an empty string.
        RequestBody rbVisitNo = RequestBody.create(MediaType.parse("text/plain"), vNo);
        RequestBody rbAppId = RequestBody.create(MediaType.parse("text/plain"), appointmentId != null ? appointmentId : "");
        RequestBody rbAppTime = RequestBody.create(MediaType.parse("text/plain"), appointmentTime != null ? appointmentTime : "");
        // An unchecked test is sent as an empty string, and the server gets the same label that
        // the model stores.
        RequestBody rbXray = RequestBody.create(MediaType.parse("text/plain"), cbChestXray.isChecked() ? "Chest X-ray" : "");
        RequestBody rbCyTB = RequestBody.create(MediaType.parse("text/plain"), cbCyTB.isChecked() ? "CyTB" : "");
        RequestBody rbIGRA = RequestBody.create(MediaType.parse("text/plain"), cbIGRA.isChecked() ? "IGRA" : "");
        RequestBody rbTST = RequestBody.create(MediaType.parse("text/plain"), cbTST.isChecked() ? "TST" : "");
        RequestBody rbLFT = RequestBody.create(MediaType.parse("text/plain"), cbLFT.isChecked() ? "LFT" : "");
        RequestBody rbKFT = RequestBody.create(MediaType.parse("text/plain"), cbKFT.isChecked() ? "KFT" : "");
        RequestBody rbSugar = RequestBody.create(MediaType.parse("text/plain"), cbBloodSugar.isChecked() ? "Blood Sugar" : "");
        RequestBody rbCBC = RequestBody.create(MediaType.parse("text/plain"), cbCBC.isChecked() ? "CBC" : "");
        RequestBody rbOther = RequestBody.create(MediaType.parse("text/plain"), etOtherTest.getText().toString());

        okhttp3.MultipartBody.Part bodyPrescription = null;
        // The file part is chosen in this order: captured pages merged into one PDF, then a single
        // picked or set file, then no file at all.
        if (!capturedImages.isEmpty()) {
            File pdfFile = generatePdfFromImages(capturedImages);
            // If building the PDF fails, the save still goes ahead without a file.
            if (pdfFile != null) {
                RequestBody requestFile = RequestBody.create(MediaType.parse("application/pdf"), pdfFile);
                bodyPrescription = MultipartBody.Part.createFormData("prescription", pdfFile.getName(), requestFile);
            }
        } else if (photoFile != null) {
            String mimeType = "image/jpeg";
            // The extension decides the type; files made by createPermanentFileFromUri end in
            // .pdf, and anything else is sent as JPEG.
            if (photoFile.getName().toLowerCase().endsWith(".pdf")) {
                mimeType = "application/pdf";
            }
            RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), photoFile);
            bodyPrescription = MultipartBody.Part.createFormData("prescription", photoFile.getName(), requestFile);
        }

        RestClient.getService().saveMemberTest(
                token, rbPid, rbRefId, rbDoctorId, rbVisitNo, rbAppId, rbAppTime,
                rbXray, rbCyTB, rbIGRA, rbTST, rbLFT, rbKFT, rbSugar, rbCBC, rbOther,
                bodyPrescription
        ).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // The model is updated only after the server accepts, with the same strings that
                // were sent, so going back to this member shows the saved values without a new
                // fetch.
                if (response.isSuccessful() && response.body() != null) {
                    // Update in-memory list so data shows immediately if revisited
                    current.chestXray = cbChestXray.isChecked() ? "Chest X-ray" : "";
                    current.cytb = cbCyTB.isChecked() ? "CyTB" : "";
                    current.igra = cbIGRA.isChecked() ? "IGRA" : "";
                    current.tst = cbTST.isChecked() ? "TST" : "";
                    current.lft = cbLFT.isChecked() ? "LFT" : "";
                    current.kft = cbKFT.isChecked() ? "KFT" : "";
                    current.bloodSugar = cbBloodSugar.isChecked() ? "Blood Sugar" : "";
                    current.cbc = cbCBC.isChecked() ? "CBC" : "";
                    current.otherTest = etOtherTest.getText().toString();
                    // The prescription path changes only when the server returns a non-empty url,
                    // so saving without a file keeps the old one.
                    if (response.body().url != null && !response.body().url.isEmpty()) {
                        current.prescriptionFile = response.body().url;
                    }

                    Toast.makeText(ContactTestActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();

                    // When opened from a summary or selection screen, one save returns to the
                    // caller.
                    if (getIntent().getBooleanExtra("from_summary", false) || getIntent().getBooleanExtra("from_selection", false)) {
                        finish();
                    } else {
                        if (isFinish) {
                            // Finish in the normal flow moves on to the final submission screen
                            // with the same visit and index extras.
                            Intent intent = new Intent(ContactTestActivity.this, FinalSubmitActivity.class);
                            intent.putExtra("ref_nikshay_id", refNikshayId);
                            intent.putExtra("appointment_id", appointmentId);
                            intent.putExtra("appointment_time", appointmentTime);
                            intent.putExtra("visit_no", visitNo);
                            intent.putExtra("index_name", getIntent().getStringExtra("index_name"));
                            intent.putExtra("index_info", getIntent().getStringExtra("index_info"));
                            startActivity(intent);
                            finish();
                        } else {
                            // Save & Next is shown only below the last index, so the increment
                            // stays inside the list; the reset then clears the pages and the form.
                            currentIndex++;
                            updateUIForCurrentMember();
                        }
                    }
                } else {
                    // On failure, the index, form and captured pages stay as they were, so the
                    // user can retry.
                    Toast.makeText(ContactTestActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // Network or conversion errors leave the state unchanged in the same way.
                Toast.makeText(ContactTestActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private File getCompressedFile(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            int reqWidth = 1024;
            int reqHeight = 1024;
            int inSampleSize = 1;

            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
                final int halfHeight = options.outHeight / 2;
                final int halfWidth = options.outWidth / 2;
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            File compressedFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compressed_" + file.getName());
            FileOutputStream fos = new FileOutputStream(compressedFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            return compressedFile;
        } catch (Exception e) {
            Log.e("ContactTest", "Compression failed", e);
            return file;
        }
    }

    /**
     * Called from the source dialog and from "Add Another Page" after each crop.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the file cannot be created, the camera is not launched. The camera writes into this
        // file only for the cropper; photoFile is set when a crop comes back.
        File cameraFile = null;
        try {
            cameraFile = createImageFile();
        } catch (IOException ex) {
            Log.e("ContactTest", "Error creating file", ex);
        }
        if (cameraFile != null) {
            // The authority must match a file provider declared for this app; the content uri lets
            // the camera app write into the private file.
            cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraLauncher.launch(takePictureIntent);
        }
    }

    private void openGallery() {
        // Gallery picks share filePickerLauncher with the PDF picker, which tells them apart by
        // MIME type.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        filePickerLauncher.launch(intent);
    }

    private void openPdfPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        filePickerLauncher.launch(intent);
    }

    private void showImageSourceDialog() {
        // Items are matched by position: 0 camera, 1 gallery, 2 PDF, and anything else just
        // dismisses.
        String[] options = {"Take Photo", "Choose from Gallery", "Upload PDF File", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Prescription Source");
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) openCamera();
            else if (which == 1) openGallery();
            else if (which == 2) openPdfPicker();
            else dialog.dismiss();
        });
        builder.show();
    }

    private File createImageFile() throws IOException {
        // createTempFile adds digits between the prefix and the suffix, so two pages taken within
        // the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Gathers every missing permission and asks for them in one request; nothing is asked when all
     * are granted.
     */
    private void checkCameraPermission() {
        java.util.List<String> permissions = new java.util.ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // The image-read permission depends on the SDK level: READ_MEDIA_IMAGES from TIRAMISU on,
        // READ_EXTERNAL_STORAGE before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), CAMERA_PERMISSION_REQUEST);
        }
    }

    private void startVoiceInput() {
        // Without microphone permission, it asks with code 201 and returns; the user taps the icon
        // again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 201);
            return;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognises speech in the device's default locale.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault()); // device language
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now to add medical notes...");

        try {
            // Request code 202 is what onActivityResult matches to insert the text.
            startActivityForResult(intent, 202);
        } catch (Exception e) {
            // Shown when starting the recognizer throws, for example when no app can handle the
            // speech intent.
            Toast.makeText(this, "Speech recognition is not available or Google App is disabled", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

// Voice input (speech-to-text)
        if (requestCode == 202 && resultCode == RESULT_OK && data != null) {
            // Only the first, highest-ranked result is used.
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty()) {
                String spokenText = result.get(0);
                // Existing text is trimmed before appending, so only one space separates the
                // parts. For example, "CBC " plus "repeat" gives "CBC repeat".
                String currentText = etOtherTest.getText().toString().trim();
                if (currentText.isEmpty()) {
                    etOtherTest.setText(spokenText);
                } else {
                    etOtherTest.setText(currentText + " " + spokenText);
                }
                // Moves the cursor to the end so more typing continues after the inserted words.
                etOtherTest.setSelection(etOtherTest.getText().length());
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen without saving the current member.
        finish();
        return true;
    }
}

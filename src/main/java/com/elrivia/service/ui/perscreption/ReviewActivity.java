/*
 * Shows a read-only review of a prescription passed in through the launching Intent and, once the
 * user confirms, sends it to the server as a new or an edited prescription. onCreate binds the
 * views, then ClickTabListener reads the prescription and the "from_chat" flag. Only in the chat
 * flow does it also read a ReviewData with doctor and patient details; otherwise those sections
 * are hidden and an empty ReviewData stands in. The done button picks the edit or add request from
 * the prescription's M_ID, and both requests turn the lab tests and medicines into JSON arrays. On
 * a "success" reply in the chat flow, the li_image section is drawn into a one-page PDF whose path
 * goes into static fields and Intent extras before PrescriptionActivity is started.
 */
package com.elrivia.service.ui.perscreption;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivia.service.R;
import com.elrivia.service.adapter.LabTestlistAdapter;
import com.elrivia.service.adapter.MedicineReviewlistAdapter;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.ApiResponse;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.perscreption.FinalClass;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.ui.home.PrescriptionActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReviewActivity extends PermissionActivity {

    private TextView txt_hometitle;
    private Button btn_done;
    private RecyclerView list_medicine, list_lab;
    private View view_medicine, view_lab_test, view_special_instruct;
    /**
     * Read from the Intent in ClickTabListener and used again by both submit methods, so it must
     * be set before the done button can do anything.
     */
    private MainPrescription prescription;
    private LinearLayout li_doctor, li_patient, li_image;

    private AppCompatTextView txt_doctor_name, txt_drugs, txt_address, txt_doctor_degree, txt_mci_number, txt_name, txt_age, txt_sex, txt_date, txt_serial_no, txt_diagnosis, txt_description, txt_medicines, txt_lab_test;

    private AppCompatTextView str_special_instruction, txt_follow_up;
    private AppCompatTextView str_special_instruction_title, txt_follow_up_title;
    private ImageView img_signature_photo;
    /**
     * Compared with "true" by exact, case-sensitive equals, so "True" or any other value takes the
     * non-chat path; the launching Intent must supply it because equals is called on it directly.
     */
    private String from_chat;
    /**
     * Holds doctor and patient details in the chat flow; otherwise it is a fresh ReviewData, kept
     * so the submit methods can still read pat_serial_number.
     */
    private ReviewData reviewData;
    private AppSettings appSettings;
    private UserModal userModal;
    /**
     * Assigned anew on every done click and dismissed in every callback branch of whichever
     * request that click started.
     */
    private Dialog mProgressDialog;
    /**
     * Rebuilt from empty at the start of each submit, so a second click sends the current lists
     * rather than appending to the old ones.
     */
    private JSONArray labArray, medicalArray;
    private LinearLayout llPdf;
    private NestedScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews must run before ClickTabListener, which writes into the views it binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        findViews();
        ClickTabListener();
    }

    private void findViews() {
        txt_hometitle = findViewById(R.id.txt_hometitle);
        btn_done = findViewById(R.id.btn_done);

        list_medicine = findViewById(R.id.list_medicine);
        list_lab = findViewById(R.id.list_lab);

        view_medicine = findViewById(R.id.view_medicine);
        view_lab_test = findViewById(R.id.view_lab_test);

        view_special_instruct = findViewById(R.id.view_special_instruct);

        li_doctor = findViewById(R.id.li_doctor);
        li_patient = findViewById(R.id.li_patient);

        li_image = findViewById(R.id.li_image);

        llPdf = findViewById(R.id.llPdf);
        scroll = findViewById(R.id.scroll);

        txt_doctor_name = findViewById(R.id.txt_doctor_name);
        txt_drugs = findViewById(R.id.txt_drugs);
        txt_address = findViewById(R.id.txt_address);
        txt_doctor_degree = findViewById(R.id.txt_doctor_degree);
        txt_mci_number = findViewById(R.id.txt_mci_number);

        txt_name = findViewById(R.id.txt_name);
        txt_age = findViewById(R.id.txt_age);
        txt_sex = findViewById(R.id.txt_sex);
        txt_date = findViewById(R.id.txt_date);
        txt_serial_no = findViewById(R.id.txt_serial_no);

        txt_diagnosis = findViewById(R.id.txt_diagnosis);
        txt_description = findViewById(R.id.txt_description);
        txt_medicines = findViewById(R.id.txt_medicines);
        txt_lab_test = findViewById(R.id.txt_lab_test);

        str_special_instruction_title = findViewById(R.id.str_special_instruction_title);
        str_special_instruction = findViewById(R.id.str_special_instruction);

        txt_follow_up = findViewById(R.id.txt_follow_up);
        txt_follow_up_title = findViewById(R.id.txt_follow_up_title);

        img_signature_photo = findViewById(R.id.img_signature_photo);

        // Back closes the screen without sending anything.
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Review Screen");

        appSettings = new AppSettings(this);
        userModal = appSettings.getPersonDetail();

        // The prescription arrives as a Serializable under the key "MyClass"; almost every later
        // step dereferences it, so this extra is required.
        prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
        from_chat = getIntent().getStringExtra("from_chat");
        if (from_chat.equals("true")) {
            reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");

            txt_doctor_name.setText(reviewData.doctor_name);
            // drugs_Type "1" in any case shows "Yes (" + description + ")", and any other value
            // shows "No". The text goes through HtmlCompat, so markup in the description is
            // rendered rather than shown literally.
            if (prescription.drugs_Type.equalsIgnoreCase("1"))
                txt_drugs.setText(HtmlCompat.fromHtml("Yes (" + prescription.drugs_description + ")", HtmlCompat.FROM_HTML_MODE_LEGACY));
            else
                txt_drugs.setText(HtmlCompat.fromHtml("No", HtmlCompat.FROM_HTML_MODE_LEGACY));
            txt_doctor_degree.setText(reviewData.degree);
            txt_mci_number.setText(reviewData.mci_number);

            txt_name.setText(reviewData.pat_name);
            txt_age.setText(reviewData.pat_age);
            // A pat_sex of "1" in any case is shown as Female; every other value is shown as Male.
            txt_sex.setText(reviewData.pat_sex.equalsIgnoreCase("1") ? "Female" : "Male");
            txt_serial_no.setText(reviewData.pat_serial_number);

            // Hospital details go on the first line and the address on the second.
            txt_address.setText(String.format("%s\n%s", reviewData.hospital_details, reviewData.address));

            // The date shown is the device's current date at review time, as two-digit day and
            // month and a four-digit year joined by hyphens, formatted with the default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String date = df.format(Calendar.getInstance().getTime());
            txt_date.setText(date);

            // The signature is loaded only for a non-null, non-empty string. Glide shows the
            // placeholder while loading, and any exception from parsing or starting the load is
            // swallowed, leaving the image view as it was.
            if (reviewData.doc_signature != null) {
                if (!reviewData.doc_signature.equals("")) {
                    try {
                        Glide.with(ReviewActivity.this).load(Uri.parse(reviewData.doc_signature)).placeholder(R.drawable.thumb_personel).into(img_signature_photo);
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            reviewData = new ReviewData();

            // There is no review data in this flow, so the doctor and patient blocks are hidden
            // instead of left blank.
            li_doctor.setVisibility(View.GONE);
            li_patient.setVisibility(View.GONE);

            if (prescription.drugs_Type.equalsIgnoreCase("1"))
                txt_drugs.setText(HtmlCompat.fromHtml("Yes (" + prescription.drugs_description + ")", HtmlCompat.FROM_HTML_MODE_LEGACY));
            else
                txt_drugs.setText(HtmlCompat.fromHtml("No", HtmlCompat.FROM_HTML_MODE_LEGACY));

        }

        btn_done.setOnClickListener(v -> {
            // A non-null M_ID that is neither empty nor "0" names an existing prescription, so it
            // is edited; null, "" or "0" add a new one. The null test must come first because the
            // other two calls dereference M_ID.
            if (prescription.M_ID != null && !prescription.M_ID.equalsIgnoreCase("0") && !prescription.M_ID.isEmpty()) {
                // The dialog is created before the request is queued so it already exists when a
                // callback dismisses it.
                mProgressDialog = Utils.callTransparentDialog(this);
                serviceeditPerscreption();
            } else {
                mProgressDialog = Utils.callTransparentDialog(this);
                serviceaddPerscreption();
            }
        });

        txt_diagnosis.setText(prescription.str_diagnosis);
        txt_description.setText(HtmlCompat.fromHtml(prescription.str_description, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The heading and divider for medicines appear only when there is at least one entry. The
        // list itself is set up either way, and an empty list simply shows no rows.
        if (prescription.array_medicine.size() > 0) {
            txt_medicines.setVisibility(View.VISIBLE);
            view_medicine.setVisibility(View.VISIBLE);
        } else {
            txt_medicines.setVisibility(View.GONE);
            view_medicine.setVisibility(View.GONE);
        }
        if (prescription.array_lab_test.size() > 0) {
            txt_lab_test.setVisibility(View.VISIBLE);
            view_lab_test.setVisibility(View.VISIBLE);
        } else {
            txt_lab_test.setVisibility(View.GONE);
            view_lab_test.setVisibility(View.GONE);
        }

        MedicineReviewlistAdapter medicineAdapter = new MedicineReviewlistAdapter(prescription.array_medicine);
        list_medicine.setLayoutManager(new LinearLayoutManager(this));
        list_medicine.setAdapter(medicineAdapter);

        LabTestlistAdapter labTestAdapter = new LabTestlistAdapter(prescription.array_lab_test, this, 1);
        list_lab.setLayoutManager(new LinearLayoutManager(this));
        list_lab.setAdapter(labTestAdapter);

        // Nested scrolling is turned off so both lists move with the enclosing scroll view instead
        // of scrolling on their own.
        list_medicine.setNestedScrollingEnabled(false);
        list_lab.setNestedScrollingEnabled(false);

        // The title, divider and text are hidden or shown together; equals is called directly, so
        // the field must be non-null, and only an exact empty string hides them.
        if (prescription.str_special_instruction.equals("")) {
            str_special_instruction_title.setVisibility(View.GONE);
            view_special_instruct.setVisibility(View.GONE);
            str_special_instruction.setVisibility(View.GONE);
        } else {
            str_special_instruction_title.setVisibility(View.VISIBLE);
            view_special_instruct.setVisibility(View.VISIBLE);
            str_special_instruction.setVisibility(View.VISIBLE);
        }
        str_special_instruction.setText(prescription.str_special_instruction);

        // Follow-up has a title and text but no divider; both are hidden only for an exact empty
        // string.
        if (prescription.str_follow_up.equals("")) {
            txt_follow_up_title.setVisibility(View.GONE);
            txt_follow_up.setVisibility(View.GONE);
        } else {
            txt_follow_up_title.setVisibility(View.VISIBLE);
            txt_follow_up.setVisibility(View.VISIBLE);
        }
        txt_follow_up.setText(prescription.str_follow_up);


    }

    /**
     * Required by the supertype; this screen gives it no behaviour.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

    /**
     * Draws drawView to a bitmap and writes it to a file named by the current millisecond time in
     * a subfolder of the public Pictures directory, then asks the media scanner to index it. It
     * returns null only when the folder cannot be created; a write error is logged and the File is
     * still returned and scanned.
     */
    private File saveBitMap(Context context, View drawView) {
        File pictureFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CBD Dr");
        if (!pictureFileDir.exists()) {
            boolean isDirectoryCreated = pictureFileDir.mkdirs();
            if (!isDirectoryCreated) {
                Utils.Log("TAG", "Can't create directory to save the image");
                return null;
            }
        }

        String filename = pictureFileDir.getPath() + File.separator + System.currentTimeMillis() + ".jpg";
        File pictureFile = new File(filename);

        Bitmap bitmap = getBitmapFromView(drawView);
        try {
            // The createNewFile result is only logged; the FileOutputStream below creates or
            // truncates the file either way.
            boolean newFile = pictureFile.createNewFile();
            Utils.Log("err", "" + newFile);
            FileOutputStream oStream = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
            oStream.flush();
            oStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.Log("TAG", "There was an issue saving the image.");
        }

        // Runs after the write whether or not it succeeded.
        scanGallery(context, pictureFile.getAbsolutePath());
        return pictureFile;
    }

    /**
     * Create bitmap from view and returns it
     */
    private Bitmap getBitmapFromView(View view) {
        // The bitmap takes the view's current laid-out width and height, so the view must already
        // be measured; createBitmap throws for a width or height of zero.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The background is painted first, with white as the fallback, so areas the view leaves
        // transparent come out white in the image.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // draw paints the view and its children over the background at the bitmap's full size.
        view.draw(canvas);
        return returnedBitmap;
    }

    // Used to scan the media file after saving to the gallery.
    private void scanGallery(Context cntx, String path) {
        try {
            // A null MIME type lets the scanner infer the type from the file extension. The
            // completion callback is empty, so the scan's result is never used.
            MediaScannerConnection.scanFile(cntx, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Utils.Log("TAG", "There was an issue scanning gallery.");
        }
    }

    /**
     * Builds a one-page PDF whose width is the screen width in pixels and whose height is
     * li_image's current height, and draws the bitmap scaled to fill it. The PDF goes, named by
     * the current millisecond time, into a folder at the root of external storage. It returns null
     * if that folder cannot be made or the write throws.
     */
    private File createPdf(Bitmap bitmap) {
        Utils.showProgressDialogMatireal(this);

        File pictureFileDir = new File(Environment.getExternalStorageDirectory() + "/CBD Dr");
        if (!pictureFileDir.exists()) {
            boolean isDirectoryCreated = pictureFileDir.mkdirs();
            if (!isDirectoryCreated) {
                Utils.Log("TAG", "Can't create directory to save the image");
                return null;
            }
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Only widthPixels feeds the page size. For example, a 1080-pixel-wide screen and an
        // li_image 2400 tall give a 1080 by 2400 page, and a bitmap captured at 1040 wide is
        // stretched by 1080/1040 to fit.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float hight = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;

        int convertHighet = (int) hight, convertWidth = (int) width;

        PdfDocument document = new PdfDocument();
        // PdfDocument page sizes are in PostScript points of 1/72 inch, so the pixel counts are
        // used directly as point counts.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, li_image.getHeight(), 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        // Fills the page with the default paint colour; the scaled bitmap drawn next covers the
        // same whole area.
        canvas.drawPaint(paint);

        // Filtering smooths the image when the scale differs from the captured size.
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, li_image.getHeight(), true);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The page must be finished before writeTo, or the document has no completed page to
        // write.
        document.finishPage(page);

        // write the document content
        String targetPdf = pictureFileDir.getPath() + File.separator + System.currentTimeMillis() + ".pdf";
        File filePath = new File(targetPdf);
        // try-with-resources closes the stream on both paths. On IOException the returned path
        // becomes null and the error text is shown in a toast.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            filePath = null;
            Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // close the document
        document.close();
        // close releases the document after writing, whether or not the write succeeded.
        Toast.makeText(this, "PDF of Scroll is created!!!", Toast.LENGTH_SHORT).show();
        Utils.hideProgressDialog();
        return filePath;
    }

    /**
     * Sends a new prescription. Each lab test becomes an object with "test_name", and each
     * medicine an object with eight fields; Android's JSONObject.put drops the key when the value
     * is null.
     */
    private void serviceaddPerscreption() {

        labArray = new JSONArray();
        medicalArray = new JSONArray();

        for (int i = 0; i < prescription.array_lab_test.size(); i++) {
            try {
                JSONObject jsonUserobject = new JSONObject();
                jsonUserobject.put("test_name", prescription.array_lab_test.get(i).test_name);
                labArray.put(jsonUserobject);
            } catch (Exception ignored) {

            }
        }

        for (int i = 0; i < prescription.array_medicine.size(); i++) {
            try {
                JSONObject jsonUserobject = new JSONObject();
                jsonUserobject.put("med_name", prescription.array_medicine.get(i).med_name);
                jsonUserobject.put("med_detail", prescription.array_medicine.get(i).med_detail);
                jsonUserobject.put("med_dos", prescription.array_medicine.get(i).med_dos);
                jsonUserobject.put("med_instruction", prescription.array_medicine.get(i).med_instruction);
                jsonUserobject.put("med_daytype", prescription.array_medicine.get(i).med_daytype);
                jsonUserobject.put("med_noofdays", prescription.array_medicine.get(i).med_noofdays);
                jsonUserobject.put("med_issyrup", prescription.array_medicine.get(i).med_issyrup);
                jsonUserobject.put("med_syrpvalue", prescription.array_medicine.get(i).med_syrpvalue);
                medicalArray.put(jsonUserobject);
            } catch (Exception ignored) {
            }
        }

        // The serial number falls back to "0" when it is null, for example when ReviewData holds
        // no serial number.
        String serialNo;
        if (reviewData.pat_serial_number == null) {
            serialNo = "0";
        } else {
            serialNo = reviewData.pat_serial_number;
        }

        // The request carries the auth from getUserAuth, the stored user's id, the serial, the
        // drug fields, the diagnosis and description, both arrays, the special instruction and the
        // follow-up.
        Call<ApiResponse> responseCall = RestClient.getService().addPerscreption(getUserAuth(), userModal.getId(), serialNo,
                prescription.drugs_Type,
                prescription.drugs_description,
                prescription.str_diagnosis, prescription.str_description,
                medicalArray, labArray,
                prescription.str_special_instruction,
                prescription.str_follow_up);

        // Retrofit runs the call off the main thread and on Android delivers these callbacks on
        // the main thread, which the view and Toast calls below need.
        responseCall.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    // The dialog is dismissed before any branching so it never stays up, whatever
                    // the outcome.
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    ApiResponse apiResponse = response.body();

                    Toast.makeText(ReviewActivity.this, "" + apiResponse.messages, Toast.LENGTH_SHORT).show();
                    // Only a message equal to "success", ignoring case, moves on; any other
                    // message is shown and the user stays on this screen.
                    if (apiResponse.messages.equalsIgnoreCase("success")) {
                        Intent intent = new Intent(getApplicationContext(), PrescriptionActivity.class);
                        // CLEAR_TOP removes any activities above an existing PrescriptionActivity
                        // in the task, this one included, instead of stacking a new copy on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (from_chat.equals("true")) {
                            FinalClass.is_close_prescription = true;
                            // Capturing li_image depends on it already being laid out on this
                            // screen; its bitmap becomes the PDF page.
                            Bitmap bitmap = getBitmapFromView(li_image);
                            File pdfFile = createPdf(bitmap);
                            if (pdfFile != null) {
                                Utils.Log("TAG", "Drawing saved to the gallery!");
                            } else {
                                Utils.Log("TAG", "Oops! Image could not be saved.");
                            }

                            // When the PDF exists, its path goes into the "filepath" and
                            // "filepath2" extras and into Utils.file_name and
                            // FinalClass.file_name2. Otherwise all three file keys, including
                            // "filepath1" and file_name1, are set to empty so no path from an
                            // earlier run is passed on.
                            if (pdfFile != null) {
                                intent.putExtra("filepath", pdfFile.getPath());
                                Utils.file_name = pdfFile.getPath();

                                intent.putExtra("filepath2", pdfFile.getPath());
                                FinalClass.file_name2 = pdfFile.getPath();

                            } else {
                                Utils.file_name = "";
                                intent.putExtra("filepath", "");
                                FinalClass.file_name1 = "";
                                intent.putExtra("filepath1", "");
                                FinalClass.file_name2 = "";
                                intent.putExtra("filepath2", "");
                            }
                        }
                        // The flag is forwarded in every case so PrescriptionActivity can tell
                        // which flow started it.
                        intent.putExtra("from_chat", from_chat);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ReviewActivity.this, "" + apiResponse.messages, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A non-2xx reply shows the generic server error dialog instead of the body's
                    // message.
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showMessageDialog(ReviewActivity.this, "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // A cancelled call ends quietly; any other failure is printed and passed to
                // ApiError with this activity.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(ReviewActivity.this, t);
                }
            }
        });
    }

    /**
     * Mirrors serviceaddPerscreption except that it calls editPerscreption with M_ID first, naming
     * the record to update. Payload building and reply handling are copied, so a change to either
     * must be made in both methods.
     */
    private void serviceeditPerscreption() {

        labArray = new JSONArray();
        medicalArray = new JSONArray();

        for (int i = 0; i < prescription.array_lab_test.size(); i++) {
            try {
                JSONObject jsonUserobject = new JSONObject();
                jsonUserobject.put("test_name", prescription.array_lab_test.get(i).test_name);
                labArray.put(jsonUserobject);
            } catch (Exception ignored) {

            }
        }

        for (int i = 0; i < prescription.array_medicine.size(); i++) {
            try {
                JSONObject jsonUserobject = new JSONObject();
                jsonUserobject.put("med_name", prescription.array_medicine.get(i).med_name);
                jsonUserobject.put("med_detail", prescription.array_medicine.get(i).med_detail);
                jsonUserobject.put("med_dos", prescription.array_medicine.get(i).med_dos);
                jsonUserobject.put("med_instruction", prescription.array_medicine.get(i).med_instruction);
                jsonUserobject.put("med_daytype", prescription.array_medicine.get(i).med_daytype);
                jsonUserobject.put("med_noofdays", prescription.array_medicine.get(i).med_noofdays);
                jsonUserobject.put("med_issyrup", prescription.array_medicine.get(i).med_issyrup);
                jsonUserobject.put("med_syrpvalue", prescription.array_medicine.get(i).med_syrpvalue);
                medicalArray.put(jsonUserobject);
            } catch (Exception ignored) {
            }
        }

        // Same "0" fallback as the add request when no serial number is present.
        String serialNo;
        if (reviewData.pat_serial_number == null) {
            serialNo = "0";
        } else {
            serialNo = reviewData.pat_serial_number;
        }

        // M_ID is non-null and non-empty here because the done button only calls this method when
        // that test passes.
        Call<ApiResponse> responseCall = RestClient.getService().editPerscreption(getUserAuth(), prescription.M_ID, userModal.getId(), serialNo,
                prescription.drugs_Type,
                prescription.drugs_description,
                prescription.str_diagnosis, prescription.str_description,
                medicalArray, labArray,
                prescription.str_special_instruction,
                prescription.str_follow_up);

        responseCall.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Both the add and edit requests treat a 2xx response as having a body whose
                // messages field is set.
                if (response.isSuccessful()) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    ApiResponse apiResponse = response.body();

                    Toast.makeText(ReviewActivity.this, "" + apiResponse.messages, Toast.LENGTH_SHORT).show();
                    if (apiResponse.messages.equalsIgnoreCase("success")) {
                        Intent intent = new Intent(getApplicationContext(), PrescriptionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The PDF, the static file names and the close flag are only produced in
                        // the chat flow; otherwise PrescriptionActivity gets just from_chat.
                        if (from_chat.equals("true")) {
                            FinalClass.is_close_prescription = true;
                            Bitmap bitmap = getBitmapFromView(li_image);
                            File pdfFile = createPdf(bitmap);
                            if (pdfFile != null) {
                                Utils.Log("TAG", "Drawing saved to the gallery!");
                            } else {
                                Utils.Log("TAG", "Oops! Image could not be saved.");
                            }

                            // The same three file keys are filled or cleared as in the add
                            // request, so the receiving screen sees one layout from either
                            // request.
                            if (pdfFile != null) {
                                intent.putExtra("filepath", pdfFile.getPath());
                                Utils.file_name = pdfFile.getPath();

                                intent.putExtra("filepath2", pdfFile.getPath());
                                FinalClass.file_name2 = pdfFile.getPath();

                            } else {
                                Utils.file_name = "";
                                intent.putExtra("filepath", "");
                                FinalClass.file_name1 = "";
                                intent.putExtra("filepath1", "");
                                FinalClass.file_name2 = "";
                                intent.putExtra("filepath2", "");
                            }
                        }
                        intent.putExtra("from_chat", from_chat);
                        startActivity(intent);
                    } else {
                        Toast.makeText(ReviewActivity.this, "" + apiResponse.messages, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showMessageDialog(ReviewActivity.this, "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // Cancellation is checked before reporting, so a call cancelled on purpose
                // produces no error.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(ReviewActivity.this, t);
                }
            }
        });
    }
}

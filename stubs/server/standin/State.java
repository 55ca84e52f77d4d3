// Stand-in for the app's API server, written from the app's callers: the state loaded from
// stubs/seed.json and what each call the app makes does to it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

import standin.Exchange.Req;
import standin.Exchange.Resp;
import standin.Exchange.Upload;

final class State {

    /** The per-visit tests of a household member, as ContactTestActivity sends and MemberModel reads them. */
    private static final String[] TESTS = {"chest_xray", "cytb", "igra", "tst", "lft", "kft", "blood_sugar", "cbc", "other_test"};
    /** The fields of UserModal; the profile screen needs every one non-null. */
    private static final String[] PROFILE = {"id", "name", "phone", "email", "gender", "city", "experience",
            "qualification", "designation", "hospitalDetails", "medicalRegistrationId", "specialityId",
            "profileImageUrl", "degreeUrl", "idProofUrl", "signatureUrl", "registrationCertificateUrl"};
    /** The fields of PrescriptionModal. */
    private static final String[] PRESCRIPTION = {"id", "diagnosis", "description", "specialInstruction", "followUp",
            "drugAllergies", "isDrugAllergies", "medicine", "labTest"};

    private final SecureRandom random = new SecureRandom();
    private final JsonObject version, options;
    private final JsonArray doctors, specialities, patients, appointments, members, visits, prescriptions,
            communication, mandatoryVisits, medicines;
    private final String ivrsToken;
    private final JsonArray calls = new JsonArray(), accessLog = new JsonArray(), whitelist = new JsonArray();
    /** app token -> doctor id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** temp_loginid -> {doctor id, current OTP}. */
    private final Map<String, String[]> logins = new HashMap<>();
    /** path (no leading slash) -> stored file, served on every host. */
    private final Map<String, Resp> files = new HashMap<>();

    State(Path seedFile) throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        version = seed.getAsJsonObject("version");
        options = seed.getAsJsonObject("options");
        doctors = seed.getAsJsonArray("doctors");
        specialities = seed.getAsJsonArray("specialities");
        patients = seed.getAsJsonArray("patients");
        appointments = seed.getAsJsonArray("appointments");
        members = seed.getAsJsonArray("members");
        visits = seed.getAsJsonArray("visits");
        prescriptions = seed.getAsJsonArray("prescriptions");
        communication = seed.getAsJsonArray("communication");
        mandatoryVisits = seed.getAsJsonArray("mandatory_visits");
        medicines = seed.getAsJsonArray("medicines");
        ivrsToken = s(seed, "ivrs_token");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet()) {
            files.put(e.getKey(), new Resp(200, "application/pdf", Exchange.pdf(e.getValue().getAsString())));
        }
    }

    // region sign-in (doctorapi.php)
    Resp checkVersion(Req r) {
        return Resp.json(version);
    }

    Resp login(Req r) {
        JsonObject d = null;
        for (JsonElement e : doctors) {
            if (s(e.getAsJsonObject(), "email").equalsIgnoreCase(r.p("loginid"))) d = e.getAsJsonObject();
        }
        String nonce = r.p("nonce");
        if (d == null || nonce.isEmpty() || !sha256(s(d, "password") + nonce).equals(r.p("Login_password"))) {
            return Resp.json(Resp.reply("0", "Invalid email or password"));
        }
        String temp = hex(8);
        logins.put(temp, new String[]{s(d, "id"), sendOtp(s(d, "email"))});
        d.addProperty("device_token", r.p("token"));
        JsonObject o = Resp.reply("1", "OTP sent to your registered mobile number");
        o.addProperty("temp_loginid", temp);
        o.addProperty("opid", s(d, "id"));
        o.addProperty("op_mobile", s(d, "phone"));
        return Resp.json(o);
    }

    Resp verifyOtp(Req r) {
        String[] l = logins.get(r.p("temp_loginid"));
        if (l == null || !l[0].equals(r.p("opid"))) return Resp.json(Resp.reply("0", "Login session expired, please log in again"));
        if (!l[1].equals(r.p("otp"))) return Resp.json(Resp.reply("0", "Invalid OTP"));
        logins.remove(r.p("temp_loginid"));
        JsonObject d = find(doctors, "id", l[0]);
        d.addProperty("verified", "true");
        String token = hex(24);
        tokens.put(token, l[0]);
        JsonObject o = Resp.reply("1", "Login successful");
        o.addProperty("user_id", l[0]);
        o.addProperty("user_name", s(d, "name"));
        o.addProperty("accept_reject", s(d, "accept_reject"));
        o.addProperty("app_token", token);
        return Resp.json(o);
    }

    Resp resendOtp(Req r) {
        String[] l = logins.get(r.p("temp_loginid"));
        if (l == null || !l[0].equals(r.p("opid"))) return Resp.json(Resp.reply("0", "Login session expired, please log in again"));
        l[1] = sendOtp(s(find(doctors, "id", l[0]), "email"));
        return Resp.json(Resp.reply("1", "OTP resent to your registered mobile number"));
    }

    Resp logout(Req r) {
        if (!r.p("loginid").equals(tokens.get(r.p("app_token")))) return Resp.json(Resp.reply("0", "Invalid session"));
        tokens.remove(r.p("app_token"));
        return Resp.json(Resp.reply("1", "Logged out successfully"));
    }

    Resp termsCondition(Req r) {
        JsonObject d = find(doctors, "id", r.p("opid"));
        String choice = r.p("accept_reject");
        if (d == null || !(choice.equals("accept") || choice.equals("reject"))) return Resp.json(Resp.reply("0", "Invalid request"));
        d.addProperty("accept_reject", choice);
        return Resp.json(Resp.reply("1", choice.equals("accept") ? "Consent accepted" : "Consent rejected"));
    }
    // endregion

    // region appointments and prescription lists (doctorapi.php)
    Resp pendingAppointments(Req r) {
        return list(r, a -> is(a, "pending"), null);
    }

    Resp approvedAppointments(Req r) {
        return list(r, a -> is(a, "approved"), null);
    }

    Resp completedAppointments(Req r) {
        return list(r, a -> is(a, "completed"), null);
    }

    Resp pendingPrescriptions(Req r) {
        return list(r, a -> (is(a, "approved") || is(a, "completed")) && !submitted(a), "Pending");
    }

    Resp completedPrescriptions(Req r) {
        return list(r, this::submitted, "Completed");
    }

    Resp prescriptionList(Req r) {
        return list(r, a -> is(a, "approved") || is(a, "completed"), null);
    }

    Resp approve(Req r) {
        return move(r, "pending", "approved", "Appointment approved");
    }

    Resp cancel(Req r) {
        return move(r, "pending", "cancelled", "Appointment cancelled");
    }

    Resp done(Req r) {
        return move(r, "approved", "completed", "Appointment marked as completed");
    }

    Resp availability(Req r) {
        JsonObject d = find(doctors, "id", r.p("opid"));
        if (d == null) return Resp.json(Resp.reply("0", "Doctor not found"));
        JsonObject o = Resp.reply("1", "Availability");
        o.addProperty("time_id", s(d, "slots"));
        return Resp.json(o);
    }

    Resp availabilitySelect(Req r) {
        JsonObject d = find(doctors, "id", r.p("opid"));
        if (d == null) return Resp.json(Resp.reply("0", "Doctor not found"));
        StringBuilder slots = new StringBuilder();
        for (String slot : r.p("timeid").split(",")) {
            if (slot.trim().isEmpty()) continue;
            if (!slot.trim().matches("[1-9]|10")) return Resp.json(Resp.reply("0", "Invalid time slot " + slot));
            slots.append(slots.length() > 0 ? "," : "").append(slot.trim());
        }
        d.addProperty("slots", slots.toString());
        return Resp.json(Resp.reply("1", "Availability saved"));
    }

    private Resp list(Req r, Predicate<JsonObject> keep, String statusLabel) {
        JsonArray out = new JsonArray();
        for (JsonElement e : appointments) {
            JsonObject a = e.getAsJsonObject();
            if (!s(a, "doctor_id").equals(r.p("user_id")) || !keep.test(a)) continue;
            JsonObject p = find(patients, "ref", s(a, "ref"));
            String status = s(a, "status");
            JsonObject o = new JsonObject();
            o.addProperty("Patient_ID", s(a, "ref"));
            o.addProperty("Patient_Name", s(p, "name"));
            o.addProperty("Mobile", s(p, "mobile"));
            o.addProperty("Appointment_Time", s(a, "time") + " Patient Age : " + s(p, "age") + " Gender : " + s(p, "gender"));
            o.addProperty("Appointment_ID", s(a, "id"));
            o.addProperty("visit_no", s(a, "visit_no"));
            o.addProperty("status", statusLabel != null ? statusLabel : status.substring(0, 1).toUpperCase() + status.substring(1));
            o.addProperty("report", s(a, "report"));
            o.addProperty("prescription", s(a, "prescription"));
            o.addProperty("medicine_name", s(p, "medicine_name"));
            o.addProperty("alarm_datetime", s(p, "alarm_datetime"));
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("appointment_list", out);
        return Resp.json(o);
    }

    /** {"messages":"success","data":{key:value}}, the reply shape the app's Retrofit models read. */
    private static Resp successData(String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        JsonObject o = new JsonObject();
        o.addProperty("messages", "success");
        o.add("data", data);
        return Resp.json(o);
    }

    private Resp move(Req r, String from, String to, String text) {
        JsonObject a = find(appointments, "id", r.p("appointment_id"));
        if (a == null) return Resp.json(Resp.reply("0", "Appointment not found"));
        if (!is(a, from)) return Resp.json(Resp.reply("0", "Appointment is already " + s(a, "status")));
        a.addProperty("status", to);
        if (to.equals("cancelled")) a.addProperty("cancel_reason", r.p("reason"));
        return Resp.json(Resp.reply("1", text));
    }

    private static boolean is(JsonObject a, String status) {
        return status.equals(s(a, "status"));
    }

    private boolean submitted(JsonObject a) {
        return a.has("submitted") && a.get("submitted").getAsBoolean();
    }
    // endregion

    // region calls (ivrs.php, ivrs.example) and communication resources
    Resp doctorAudioCall(Req r) {
        JsonObject a = find(appointments, "id", r.p("appointment_id"));
        if (a == null || !s(a, "doctor_id").equals(r.p("doctor_id")) || !s(a, "ref").equals(r.p("patient_id"))) {
            return Resp.json(Resp.reply("0", "Invalid appointment"));
        }
        String mobile = s(find(patients, "ref", s(a, "ref")), "mobile");
        call("audio", s(find(doctors, "id", s(a, "doctor_id")), "phone"), mobile, s(a, "id"));
        return Resp.json(Resp.reply("1", "Connecting your call to " + mobile));
    }

    Resp doctorCall(Req r) {
        JsonObject a = find(appointments, "id", r.p("appointment_id"));
        if (a == null) return Resp.json(Resp.reply("0", "Appointment not found"));
        call("video", s(find(doctors, "id", s(a, "doctor_id")), "phone"), s(find(patients, "ref", s(a, "ref")), "mobile"), s(a, "id"));
        return Resp.json(Resp.reply("1", "Call request sent to the patient"));
    }

    Resp addWhitelist(Req r) {
        String phone = r.p("phone");
        if (phone.isEmpty()) return Resp.json(400, Resp.reply("0", "Phone number is required"));
        for (JsonElement e : whitelist) {
            if (e.getAsString().equals(phone)) return Resp.json(Resp.reply("1", "Number already whitelisted"));
        }
        whitelist.add(phone);
        return Resp.json(Resp.reply("1", "Number whitelisted"));
    }

    Resp clickToCall(Req r) {
        JsonObject o = new JsonObject();
        if (!ivrsToken.equals(r.p("token"))) {
            o.addProperty("status", "error");
            o.addProperty("message", "Invalid token");
            return Resp.json(401, o);
        }
        if (!r.p("caller").matches("\\+?\\d{6,15}") || !r.p("agent").matches("\\+?\\d{6,15}")) {
            o.addProperty("status", "error");
            o.addProperty("message", "caller and agent must be phone numbers");
            return Resp.json(400, o);
        }
        o.addProperty("status", "success");
        o.addProperty("call_id", call("click_to_call", r.p("caller"), r.p("agent"), ""));
        return Resp.json(o);
    }

    private String call(String type, String caller, String agent, String appointmentId) {
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(calls.size() + 1));
        c.addProperty("type", type);
        c.addProperty("caller", caller);
        c.addProperty("agent", agent);
        c.addProperty("appointment_id", appointmentId);
        c.addProperty("time", now());
        calls.add(c);
        System.out.println("IVRS " + type + " call " + c.get("id").getAsString() + ": " + caller + " -> " + agent);
        return s(c, "id");
    }

    Resp communicationList(Req r) {
        if (!r.p("file_id").isEmpty()) {
            JsonObject log = new JsonObject();
            log.addProperty("user_id", r.p("user_id"));
            log.addProperty("file_id", r.p("file_id"));
            log.addProperty("time", now());
            accessLog.add(log);
            System.out.println("Access logged: file " + r.p("file_id") + " by user " + r.p("user_id"));
            return Resp.json(Resp.reply("1", "Access logged"));
        }
        JsonObject o = new JsonObject();
        o.add("communication_list", communication);
        return Resp.json(o);
    }
    // endregion

    // region web dashboard (WebViewFragment)
    /** The web dashboard page: each doctor's appointments counted by status. */
    Resp dashboard(Req r) {
        String[] statuses = {"pending", "approved", "completed", "cancelled"};
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Dashboard</title></head>"
                + "<body><h1>Dashboard</h1><table border=\"1\"><tr><th>Doctor</th>");
        for (String st : statuses) html.append("<th>").append(st.substring(0, 1).toUpperCase()).append(st.substring(1)).append("</th>");
        html.append("</tr>");
        for (JsonElement e : doctors) {
            JsonObject d = e.getAsJsonObject();
            html.append("<tr><td>").append(s(d, "name").replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            for (String st : statuses) {
                int n = 0;
                for (JsonElement a : appointments) {
                    if (s(a.getAsJsonObject(), "doctor_id").equals(s(d, "id")) && is(a.getAsJsonObject(), st)) n++;
                }
                html.append("<td>").append(n).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table></body></html>");
        return new Resp(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
    // endregion

    // region doctor account (Retrofit, api/v1)
    /**
     * A new doctor is stored unverified with an OTP login named by the auth token of the reply (the only id
     * the register reply gives the app's OTP screen). A phone already registered and verified, with its
     * password, signs in instead (statusCode "2").
     */
    Resp register(Req r) {
        String phone = r.p("phone"), country = r.p("country_code");
        for (JsonElement e : doctors) {
            JsonObject d = e.getAsJsonObject();
            boolean samePhone = (s(d, "country_code") + s(d, "phone")).equals(phone);
            if (samePhone && !s(d, "verified").equals("false") && s(d, "password").equals(r.p("password"))) {
                String token = hex(24);
                tokens.put(token, s(d, "id"));
                return user(d, token, "2", "You are already registered");
            }
            if (samePhone || s(d, "email").equalsIgnoreCase(r.p("email"))) {
                return Resp.messages(200, "0", "An account with this email or phone already exists");
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", nextId(doctors, "id"));
        for (String k : new String[]{"name", "email", "password", "country_code", "device_token"}) {
            d.addProperty(k, r.p(k));
        }
        d.addProperty("phone", phone.startsWith(country) ? phone.substring(country.length()) : phone);
        d.addProperty("verified", "false");
        doctors.add(d);
        String token = hex(24);
        tokens.put(token, s(d, "id"));
        logins.put(token, new String[]{s(d, "id"), sendOtp(s(d, "email"))});
        return user(d, token, "1", "OTP sent to your mobile number");
    }

    Resp resetPassword(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        if (r.p("password").isEmpty()) return Resp.messages(200, "0", "Enter a new password");
        for (Iterator<String[]> it = logins.values().iterator(); it.hasNext(); ) {
            String[] l = it.next();
            if (l[0].equals(id) && l[1].equals(r.p("otp"))) {
                it.remove();
                find(doctors, "id", id).addProperty("password", r.p("password"));
                return Resp.messages(200, "1", "Password changed");
            }
        }
        return Resp.messages(200, "0", "Invalid OTP");
    }

    Resp specialities(Req r) {
        if (doctorId(r) == null) return unauthorized();
        return successData("specialities", specialities);
    }

    Resp profile(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        JsonObject d = find(doctors, "id", id);
        d.addProperty("device_token", r.p("device_token"));
        return user(d, r.auth, "1", "success");
    }

    Resp completeProfile(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        JsonObject d = find(doctors, "id", id);
        String[][] fields = {{"email", "email"}, {"designation", "designation"}, {"name", "name"},
                {"experience", "experience"}, {"phone", "phone"}, {"qualification", "qualification"},
                {"hospital_details", "hospitalDetails"}, {"medical_reg_id", "medicalRegistrationId"},
                {"specialist_id", "specialityId"}, {"city", "city"}, {"gender", "gender"}};
        for (String[] f : fields) {
            if (r.body.containsKey(f[0])) d.addProperty(f[1], r.p(f[0]));
        }
        String[][] images = {{"profile_image", "profileImageUrl"}, {"degree_image", "degreeUrl"},
                {"id_proof_image", "idProofUrl"}, {"signature_image", "signatureUrl"},
                {"registration_certificate_image", "registrationCertificateUrl"}};
        for (String[] f : images) {
            Upload u = r.files.get(f[0]);
            if (u == null) continue;
            String path = "doctor_documents/" + id + "_" + f[0] + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(path, new Resp(200, u.type, u.bytes));
            d.addProperty(f[1], "https://api.service.example/" + path);
        }
        return user(d, r.auth, "1", "success");
    }

    private Resp user(JsonObject d, String token, String statusCode, String messages) {
        JsonObject doctor = new JsonObject();
        for (String k : PROFILE) doctor.addProperty(k, s(d, k));
        JsonArray chosen = new JsonArray();
        for (String sid : s(d, "specialityId").split(",")) {
            JsonObject sp = find(specialities, "id", sid.trim());
            if (sp != null) chosen.add(sp);
        }
        doctor.add("speciality", chosen);
        JsonObject data = new JsonObject();
        data.add("doctor", doctor);
        data.addProperty("authToken", token);
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", statusCode);
        o.addProperty("messages", messages);
        o.add("data", data);
        return Resp.json(o);
    }
    // endregion

    // region prescriptions (Retrofit, api/v1)
    Resp prescriptions(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        JsonArray out = new JsonArray();
        for (JsonElement e : prescriptions) {
            JsonObject p = e.getAsJsonObject();
            if (!s(p, "doctor_id").equals(id)) continue;
            JsonObject o = new JsonObject();
            for (String k : PRESCRIPTION) o.addProperty(k, s(p, k));
            out.add(o);
        }
        return successData("prescription", out);
    }

    Resp addPrescription(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        JsonObject p = new JsonObject();
        p.addProperty("id", nextId(prescriptions, "id"));
        p.addProperty("doctor_id", id);
        prescriptions.add(p);
        return fillPrescription(p, r);
    }

    Resp editPrescription(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        JsonObject p = find(prescriptions, "id", r.p("id"));
        if (p == null || !s(p, "doctor_id").equals(id)) return Resp.messages(200, "0", "Prescription not found");
        return fillPrescription(p, r);
    }

    /** The catalogue's medicines whose brand name contains the typed text, for the medicine-name suggestions. */
    Resp medicines(Req r) {
        if (doctorId(r) == null) return unauthorized();
        String q = r.p("search").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : medicines) {
            if (!q.isEmpty() && s(e.getAsJsonObject(), "medicine_name").toLowerCase().contains(q)) out.add(e);
        }
        return successData("medicines", out);
    }

    private Resp fillPrescription(JsonObject p, Req r) {
        String[][] fields = {{"pat_serial_number", "pat_serial_number"}, {"is_drug_allergies", "isDrugAllergies"},
                {"drug_allergies", "drugAllergies"}, {"diagnosis", "diagnosis"}, {"description", "description"},
                {"medicine", "medicine"}, {"lab_test", "labTest"}, {"special_instruction", "specialInstruction"},
                {"follow_up", "followUp"}};
        for (String[] f : fields) p.addProperty(f[1], r.p(f[0]));
        return Resp.messages(200, "1", "success");
    }
    // endregion

    // region household contacts and reports (Retrofit, api/v1)
    Resp options(Req r) {
        return doctorId(r) == null ? unauthorized() : Resp.json(options);
    }

    Resp mandatoryVisits(Req r) {
        JsonObject o = new JsonObject();
        o.add("mandatory_visits", mandatoryVisits);
        return Resp.json(o);
    }

    /** Every member of the index case with this appointment's tests on top and all visits as history. */
    Resp householdMembers(Req r) {
        if (doctorId(r) == null) return unauthorized();
        String ref = r.p("ref_nikshay_id"), time = r.p("appointment_time");
        JsonObject patient = find(patients, "ref", ref);
        JsonArray out = new JsonArray();
        if (patient == null) return Resp.json(out);
        for (JsonElement e : members) {
            JsonObject m = e.getAsJsonObject();
            if (!s(m, "ref").equals(ref)) continue;
            JsonObject o = member(m, patient);
            JsonArray history = new JsonArray();
            JsonObject current = null;
            for (JsonElement ve : visits) {
                JsonObject v = ve.getAsJsonObject();
                if (!s(v, "pid").equals(s(m, "pid"))) continue;
                history.add(v.deepCopy());
                if (s(v, "appointment_time").equals(time)) current = v;
            }
            if (current != null) {
                for (Map.Entry<String, JsonElement> f : current.entrySet()) o.add(f.getKey(), f.getValue().deepCopy());
            } else {
                for (JsonElement ae : appointments) {
                    JsonObject a = ae.getAsJsonObject();
                    if (s(a, "ref").equals(ref) && s(a, "time").equals(time)) o.addProperty("visit_no", s(a, "visit_no"));
                }
            }
            o.add("history", history);
            out.add(o);
        }
        if (out.size() == 0) {
            JsonObject o = new JsonObject();
            o.addProperty("index_full_info", indexInfo(patient));
            out.add(o);
        }
        return Resp.json(out);
    }

    /** Every member of the index case, in the same order, with only this appointment's tests. */
    Resp finalReview(Req r) {
        if (doctorId(r) == null) return unauthorized();
        String ref = r.p("ref_nikshay_id");
        JsonObject patient = find(patients, "ref", ref);
        JsonArray out = new JsonArray();
        if (patient == null) return Resp.json(out);
        for (JsonElement e : members) {
            JsonObject m = e.getAsJsonObject();
            if (!s(m, "ref").equals(ref)) continue;
            JsonObject o = member(m, patient);
            JsonObject v = visit(s(m, "pid"), r.p("appointment_id"), null);
            if (v != null) {
                for (Map.Entry<String, JsonElement> f : v.entrySet()) o.add(f.getKey(), f.getValue().deepCopy());
            }
            out.add(o);
        }
        return Resp.json(out);
    }

    Resp addMember(Req r) {
        if (doctorId(r) == null) return unauthorized();
        String ref = r.p("ref_nikshay_id"), pid = r.p("pid");
        if (find(patients, "ref", ref) == null) return Resp.messages(404, "0", "Index case not found");
        if (r.p("name").isEmpty()) return Resp.messages(400, "0", "Name is required");
        JsonObject m;
        if (pid.isEmpty()) {
            m = new JsonObject();
            m.addProperty("pid", nextId(members, "pid"));
            m.addProperty("ref", ref);
            m.addProperty("contact_added_date", now());
            members.add(m);
        } else {
            m = find(members, "pid", pid);
            if (m == null || !s(m, "ref").equals(ref)) return Resp.messages(404, "0", "Contact not found");
        }
        String symptoms = r.p("symptoms_codes");
        if (!symptoms.equals(s(m, "symptoms_codes"))) m.addProperty("symptoms_added_date", symptoms.isEmpty() ? "" : now());
        String[][] fields = {{"name", "PatientName"}, {"lname", "lname"}, {"age", "Age"}, {"gender", "Gender"},
                {"marital_status", "marital_status"}, {"risk_factor_codes", "risk_factor_codes"}, {"symptoms_codes", "symptoms_codes"}};
        for (String[] f : fields) m.addProperty(f[1], r.p(f[0]));
        return Resp.messages(200, "1", "success");
    }

    /** Stores the member's tests for this visit and the uploaded prescription, replacing earlier values. */
    Resp saveMemberTest(Req r) {
        String id = doctorId(r);
        if (id == null) return unauthorized();
        String pid = r.p("pid");
        JsonObject m = find(members, "pid", pid);
        if (m == null || !s(m, "ref").equals(r.p("ref_nikshay_id"))) return Resp.messages(404, "0", "Contact not found");
        JsonObject v = visit(pid, r.p("appointment_id"), r.p("appointment_time"));
        if (v == null) {
            v = new JsonObject();
            v.addProperty("pid", pid);
            v.addProperty("appointment_id", r.p("appointment_id"));
            v.addProperty("appointment_time", r.p("appointment_time"));
            visits.add(v);
        }
        if (!r.p("visit_no").isEmpty()) v.addProperty("visit_no", r.p("visit_no"));
        v.addProperty("doctor_id", id);
        for (String t : TESTS) {
            String before = s(v, t), now = r.p(t);
            v.addProperty(t, now);
            if (now.isEmpty()) v.addProperty(t + "_prescribed_date", "");
            else if (before.isEmpty()) v.addProperty(t + "_prescribed_date", now());
        }
        Upload f = r.files.get("prescription");
        if (f != null) {
            String path = "patient_prescription/" + f.filename.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(path, new Resp(200, f.type, f.bytes));
            v.addProperty("prescription_file", path);
            v.addProperty("prescription_upload_date", now());
        }
        JsonObject o = new JsonObject();
        o.addProperty("messages", "success");
        o.addProperty("url", s(v, "prescription_file"));
        return Resp.json(o);
    }

    Resp finalSubmit(Req r) {
        if (doctorId(r) == null) return unauthorized();
        String ref = r.p("ref_nikshay_id");
        JsonObject a = find(appointments, "id", r.p("appointment_id"));
        for (int i = 0; a == null && i < appointments.size(); i++) {
            JsonObject c = appointments.get(i).getAsJsonObject();
            if (s(c, "ref").equals(ref) && s(c, "time").equals(r.p("appointment_time"))) a = c;
        }
        if (a == null || !s(a, "ref").equals(ref)) return Resp.messages(404, "0", "Appointment not found");
        a.addProperty("submitted", true);
        for (JsonElement e : visits) {
            JsonObject v = e.getAsJsonObject();
            if (s(v, "appointment_id").equals(s(a, "id")) && !s(v, "prescription_file").isEmpty()) {
                a.addProperty("prescription", s(v, "prescription_file"));
                break;
            }
        }
        return Resp.messages(200, "1", "success");
    }

    private JsonObject member(JsonObject m, JsonObject patient) {
        JsonObject o = m.deepCopy();
        o.remove("ref");
        String g = s(m, "Gender");
        o.addProperty("gender_name", g.equals("1") ? "Male" : g.equals("2") ? "Female" : g);
        // No risk factor or symptom is sent as a missing field, which the app shows as "None".
        String risks = labels("risk_factors", s(m, "risk_factor_codes")), symptoms = labels("symptoms", s(m, "symptoms_codes"));
        if (!risks.isEmpty()) o.addProperty("risk_factor", risks);
        if (!symptoms.isEmpty()) o.addProperty("symptoms", symptoms);
        o.addProperty("index_full_info", indexInfo(patient));
        return o;
    }

    private String labels(String list, String codes) {
        StringBuilder out = new StringBuilder();
        for (String code : codes.split(",")) {
            JsonObject opt = find(options.getAsJsonArray(list), "value", code.trim());
            if (opt != null) out.append(out.length() > 0 ? ", " : "").append(s(opt, "option_name"));
        }
        return out.toString();
    }

    private static String indexInfo(JsonObject p) {
        return s(p, "name") + " (" + s(p, "age") + " Yrs / " + s(p, "gender") + ") [Nikshay ID: " + s(p, "ref") + "]";
    }

    /** The member's visit record of this appointment id, or of this time when no id is given. */
    private JsonObject visit(String pid, String appointmentId, String time) {
        for (JsonElement e : visits) {
            JsonObject v = e.getAsJsonObject();
            if (!s(v, "pid").equals(pid)) continue;
            if (!appointmentId.isEmpty() ? s(v, "appointment_id").equals(appointmentId) : s(v, "appointment_time").equals(time)) return v;
        }
        return null;
    }
    // endregion

    /** A stored file (seeded documents, uploads) by its path, on any host. */
    Resp file(Req r) {
        Resp f = files.get(r.path.replaceFirst("^/", ""));
        return f != null ? f : Resp.json(404, Resp.reply("0", "Not found: " + r.path));
    }

    private String doctorId(Req r) {
        return r.auth == null ? null : tokens.get(r.auth);
    }

    private static Resp unauthorized() {
        return Resp.messages(401, "0", "Invalid or expired token");
    }

    private String sendOtp(String email) {
        String otp = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("OTP for " + email + ": " + otp);
        return otp;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    static String sha256(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", x));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String nextId(JsonArray arr, String key) {
        long max = 0;
        for (JsonElement e : arr) {
            try {
                max = Math.max(max, Long.parseLong(s(e.getAsJsonObject(), key)));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject find(JsonArray arr, String key, String value) {
        for (JsonElement e : arr) {
            if (s(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

// Stand-in for the app's API server, written from the app's callers (API_Get, ApiService, the
// hard-coded URLs): an HTTPS server on this machine for every host the app names, with a key made
// at start by keytool, routing each call by path and action to the state in State.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.Exchange.Req;
import standin.Exchange.Resp;

public final class ApiStandIn {

    /** The host names the app's code calls; stubs/hosts points them at 127.0.0.1. */
    static final String[] HOSTS = {"api.service.example", "clinic.example", "reports.example", "app-server.example",
            "records.clinic-portal.example", "consent-portal.example", "ivrs.example", "audit.example"};
    static final String STORE_PASSWORD = "standin";

    private static HttpsServer server;

    /** Starts on the port of the first argument, else -Dstandin.port, else 443, and blocks. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 443));
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        start(Integer.getInteger("standin.port", 443));
    }

    /**
     * Loads -Dstandin.seed (default stubs/seed.json), makes the key and trust store in -Dstandin.dir
     * (default target/standin) if missing, and serves HTTPS on the port. The trust store is set as
     * this JVM's javax.net.ssl.trustStore unless one is set already.
     */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        State state = new State(Paths.get(System.getProperty("standin.seed", "stubs/seed.json")));
        Path dir = Paths.get(System.getProperty("standin.dir", "target/standin"));
        Path keyStore = makeStores(dir);
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.p12").toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Map<String, Function<Req, Resp>> routes = routes(state);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> handle(ex, routes, state));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("API stand-in: https on port " + server.getAddress().getPort());
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Path, or path + "?" + action for the calls that name an action in the query or the body. */
    private static Map<String, Function<Req, Resp>> routes(State s) {
        Map<String, Function<Req, Resp>> m = new HashMap<>();
        String d = "/api/doctorapi.php?";
        m.put(d + "check_version", s::checkVersion);
        m.put(d + "login", s::login);
        m.put(d + "verify_otp", s::verifyOtp);
        m.put(d + "resent_otp", s::resendOtp);
        m.put(d + "logout", s::logout);
        m.put(d + "terms_condition", s::termsCondition);
        m.put(d + "pending_appointment", s::pendingAppointments);
        m.put(d + "approve_appointment", s::approve);
        m.put(d + "cancel_appointment", s::cancel);
        m.put(d + "approved_appointment_list", s::approvedAppointments);
        m.put(d + "completed_appointment_list", s::completedAppointments);
        m.put(d + "appointment_done", s::done);
        m.put(d + "doctor_time_availability", s::availability);
        m.put(d + "doctor_time_availability_select", s::availabilitySelect);
        m.put(d + "prescription_list", s::prescriptionList);
        m.put(d + "pending_prescription_list", s::pendingPrescriptions);
        m.put(d + "completed_prescription_list", s::completedPrescriptions);
        m.put("/api/ivrs.php?doctor_call", s::doctorCall);
        m.put("/api/ivrs.php?doctor_audio_call", s::doctorAudioCall);
        m.put("/api/ivrs.php?add_whitelist", s::addWhitelist);
        m.put("/clickToCall.php", s::clickToCall);
        m.put("/api/communication_list.php", s::communicationList);
        m.put("/dashboard/", s::dashboard);
        String v = "/api/v1/";
        m.put(v + "register", s::register);
        m.put(v + "reset_password", s::resetPassword);
        m.put(v + "specialities", s::specialities);
        m.put(v + "profile", s::profile);
        m.put(v + "profile/complete", s::completeProfile);
        m.put(v + "prescriptions", s::prescriptions);
        m.put(v + "prescriptions/add", s::addPrescription);
        m.put(v + "prescriptions/edit", s::editPrescription);
        m.put(v + "medicines", s::medicines);
        m.put(v + "household/options", s::options);
        m.put(v + "household/members", s::householdMembers);
        m.put(v + "household/member", s::addMember);
        m.put(v + "household/member/test", s::saveMemberTest);
        m.put(v + "household/mandatory_visits", s::mandatoryVisits);
        m.put(v + "household/final_review", s::finalReview);
        m.put(v + "household/final_submit", s::finalSubmit);
        return m;
    }

    private static void handle(HttpExchange ex, Map<String, Function<Req, Resp>> routes, State state) {
        Resp out;
        String key = ex.getRequestURI().getPath();
        try {
            Req r = new Req(ex);
            String action = r.p("action");
            key = action.isEmpty() ? r.path : r.path + "?" + action;
            Function<Req, Resp> route = routes.getOrDefault(key, state::file);
            synchronized (state) {
                out = route.apply(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Resp.json(500, Resp.reply("0", "Server error: " + e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + key + " -> " + out.status);
        try (OutputStream body = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", out.type);
            ex.sendResponseHeaders(out.status, out.bytes.length == 0 ? -1 : out.bytes.length);
            body.write(out.bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Makes server.p12 (self-signed, a SAN for each host), server.crt and truststore.p12 in dir if missing. */
    private static Path makeStores(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path ks = dir.resolve("server.p12"), crt = dir.resolve("server.crt"), ts = dir.resolve("truststore.p12");
        if (!Files.exists(ks)) {
            Files.deleteIfExists(crt);
            Files.deleteIfExists(ts);
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost stand-in", "-ext", san.toString(), "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        if (!Files.exists(crt)) {
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-file", crt.toString());
        }
        if (!Files.exists(ts)) {
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        return ks;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", cmd));
    }

    private ApiStandIn() {
    }
}

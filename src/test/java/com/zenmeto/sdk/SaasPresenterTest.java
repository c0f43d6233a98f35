/*
 * Runs SaasPresenter against the BackendServer on port 443 and records, through Screen, which
 * callbacks reach the view. Timing is measured with SystemClock.uptimeMillis. setUp resets the
 * server and the Session singleton and sets the user, environment and bearer before each new
 * presenter is made. JavaPlugin.waitFor holds the test until the awaited events have been added.
 */
package com.zenmeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;

import com.zenmeto.dob.JavaPlugin;
import com.zenmeto.sdk.model.NewTransactionRequest;
import com.zenmeto.sdk.model.ResultsResponse;
import com.zenmeto.sdk.model.Session;
import com.zenmeto.sdk.mvp.SaasMVP;
import com.zenmeto.sdk.mvp.SaasPresenter;
import com.zenmeto.sdk.utils.EnvConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** SaasPresenter's retries against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaasPresenterTest {

    /** What the presenter tells its screen. */
    private static class Screen implements SaasMVP.View {
        /**
         * One entry per callback the tests look at, in order of arrival. The progress and message
         * callbacks add nothing, so the tests can assert exact counts, such as one event after
         * three tries.
         */
        final List<String> events = new ArrayList<>();

        @Override public void resetProgress() { }
        @Override public void onUploadError(int status, String errorMessage) { events.add("uploadError " + status); }
        @Override public void updateProgress(int progress) { }
        @Override public void onNewDeviceFinish() { events.add("device"); }
        @Override public void onNewDeviceError(String error) { events.add("deviceError"); }
        @Override public void onNewTransactionOk() { events.add("transaction"); }
        @Override public void onNewTransactionError(String error) { events.add("transactionError " + error); }
        @Override public void onUploadFinish() { events.add("uploaded"); }
        @Override public void onResults(ResultsResponse response) { events.add("results"); }
        @Override public void onResultsError(String type, int status) { events.add("resultsError"); }
        @Override public void setProgressMessage(String message) { }
    }

    private final Screen screen = new Screen();
    private SaasPresenter presenter;

    @Before
    public void setUp() {
        BackendServer server = BackendServer.start(443);
        server.reset();
        server.addTransaction("user-0001", "dob-token-0001");
        // Session is a process-wide singleton, so it is reset before this test's user id is set.
        Session.get().reset();
        Session.get().getSaasIdentification().setUserId("user-0001");
        EnvConfig.getInstance().setEnvironment(EnvConfig.PRE);
        EnvConfig.getInstance().setClient("");
        EnvConfig.getInstance().setBearer("test-bearer");
        presenter = new SaasPresenter(screen, RuntimeEnvironment.getApplication());
    }

    @Test
    public void aRefusedTransactionIsTriedThreeTimesBeforeTheScreenHears() {
        NewTransactionRequest request = new NewTransactionRequest();
        request.setDocID("12345678Z"); // no name: the backend refuses it
        long start = SystemClock.uptimeMillis();
        presenter.newTransaction(request);
        JavaPlugin.waitFor(() -> !screen.events.isEmpty());
        // two retries, 2 s apart, before the one error
        assertTrue(SystemClock.uptimeMillis() - start >= 4000);
        // Three tries with two waits of 2 s between them take at least 4000 ms, and there is still
        // exactly one event: the earlier failures never reach the screen.
        assertEquals(1, screen.events.size());
        assertEquals("transactionError Wrong input params", screen.events.get(0));
    }

    @Test
    public void aRefusedDocumentIsNotRetriedWhenUploadsAreChecked() {
        // A device is registered first. Its callback is event 0, which is why the upload's error
        // is looked for at index 1.
        presenter.newDevice("dob-token-0001", "user-0001");
        JavaPlugin.waitFor(() -> screen.events.contains("device"));
        Session.get().setUploadAndCheck(true);
        long start = SystemClock.uptimeMillis();
        // The Base64 of a plain sentence rather than an image, which comes back as status -12.
        presenter.uploadAndCheckFile("img_doc_front",
                Base64.encodeToString("not a picture".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        JavaPlugin.waitFor(() -> screen.events.size() == 2);
        assertEquals("uploadError -12", screen.events.get(1));
        // Under 2000 ms, less than one of the 2 s gaps the first test measures between transaction
        // tries, so the refusal arrived without a retry.
        assertTrue(SystemClock.uptimeMillis() - start < 2000);
    }
}

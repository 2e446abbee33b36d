package com.lantavia.epaassdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.accounts.AccountsRepository;
import app.events.EventBridge;
import com.lantavia.epaassdk.core.AccountPrivacyError;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.EvroVioResponseError;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scheduler.PeriodicCheckScheduler;
import start.StandInCloud;
import standin.server.AccountPrivacyCloud;

/**
 * Account privacy jobs behind the subscription check: each command is built as
 * antimalware2.AccountPrivacyClient builds it and handed to AccountPrivacyCommandsDispatcher; the
 * SDK's start broadcast reaches the privacy CommandsReceiver, which registers
 * app.accountprivacy.AccountPrivacyHandler, and the accounts go to the stand-in cloud.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class AccountPrivacyJobsTest {

    private static int users;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInCloud.start(app);
        StandInCloud.signIn(app, "ap-token-" + (++users), "AP-DEVICE");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Function1 into(AtomicReference box) {
        return r -> {
            box.set(r);
            return Unit.INSTANCE;
        };
    }

    @SuppressWarnings("rawtypes")
    private static EvroVioResponse<Unit, AccountPrivacyError> run(
            java.util.function.Function<Function1, ACCOUNT_PRIVACY<?>> command) throws InterruptedException {
        AtomicReference<EvroVioResponse<Unit, AccountPrivacyError>> box = new AtomicReference<>();
        AccountPrivacyCommandsDispatcher.INSTANCE.sendCommand(command.apply(into(box)));
        return StandInCloud.await(box);
    }

    private static ListResponse list() throws InterruptedException {
        AtomicReference<EvroVioResponse<ListResponse, AccountPrivacyError>> box = new AtomicReference<>();
        AccountPrivacyCommandsDispatcher.INSTANCE.sendCommand(new ACCOUNT_PRIVACY.CMD_LIST(into(box)));
        return ((EvroVioResponse.Success<ListResponse>) StandInCloud.await(box)).getResponse();
    }

    private static void addValidated(String email) throws InterruptedException {
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT(email, cb)) instanceof EvroVioResponse.Success);
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT(email,
                AccountPrivacyCloud.validationCode(email), cb)) instanceof EvroVioResponse.Success);
    }

    @Test
    public void addResendValidateAndListAnAccount() throws Exception {
        String email = "ana@example.com";
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT(email, cb)) instanceof EvroVioResponse.Success);
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION(email, cb)) instanceof EvroVioResponse.Success);
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT(email,
                AccountPrivacyCloud.validationCode(email), cb)) instanceof EvroVioResponse.Success);

        ListResponse listed = list();
        assertEquals(1, listed.getInventory().size());
        Account account = listed.getInventory().get(0);
        assertEquals(email, account.getEmail());
        assertTrue(account.getConfirmed());
        assertEquals(2, account.countUnsolvedLeaks());
        assertEquals(5, listed.getInventoryLimit());
        assertEquals(10, listed.getScanLimit());
    }

    @Test
    public void checkSolveAndUnsolveALeak() throws Exception {
        addValidated("ana@example.com");
        Leak leak = list().getInventory().get(0).getLeaks().get(0);

        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_CHECK(false, cb)) instanceof EvroVioResponse.Success);
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_SOLVE_LEAK(leak, cb)) instanceof EvroVioResponse.Success);
        assertEquals(1, list().getInventory().get(0).countUnsolvedLeaks());
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK(leak, cb)) instanceof EvroVioResponse.Success);
        assertEquals(2, list().getInventory().get(0).countUnsolvedLeaks());
    }

    @Test
    public void removeAnAccount() throws Exception {
        addValidated("dan@example.com");
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT("dan@example.com", cb)) instanceof EvroVioResponse.Success);
        assertTrue(list().getInventory().isEmpty());
    }

    @Test
    public void setAndGetThePeriodicCheck() throws Exception {
        assertTrue(run(cb -> new ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(true, 7, cb)) instanceof EvroVioResponse.Success);
        AtomicReference<EvroVioResponse<Pair<Boolean, Integer>, AccountPrivacyError>> box = new AtomicReference<>();
        AccountPrivacyCommandsDispatcher.INSTANCE.sendCommand(new ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK(into(box)));
        Pair<Boolean, Integer> check = ((EvroVioResponse.Success<Pair<Boolean, Integer>>) StandInCloud.await(box)).getResponse();
        assertEquals(true, check.getFirst());
        assertEquals(7, (int) check.getSecond());
    }

    // rules

    @Test
    public void periodicCheckIsScheduledWhenOnAndCancelledWhenOff() throws Exception {
        run(cb -> new ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(true, 3, cb));
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().get(0).getState());
        run(cb -> new ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK(false, 3, cb));
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().get(0).getState());
    }

    private List<WorkInfo> periodicWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(PeriodicCheckScheduler.PERIODIC_WORK_NAME).get();
    }

    @Test
    public void periodicCheckThatFindsChangedLeaksSendsScanCompleted() throws Exception {
        AtomicReference<Object> event = new AtomicReference<>();
        EventBridge.INSTANCE.registerDelegate(e -> {
            if (e instanceof ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED) {
                event.set(e);
            }
            return Unit.INSTANCE;
        });
        AccountPrivacyCommandsDispatcher.INSTANCE.setEnabledState(true);
        addValidated("ana@example.com");
        Leak leak = list().getInventory().get(0).getLeaks().get(0);
        run(cb -> new ACCOUNT_PRIVACY.CMD_SOLVE_LEAK(leak, cb));

        // what PeriodicCheckWorker runs
        AccountsRepository.getInstance().performCheck(false, null, true);
        assertTrue(((ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED) StandInCloud.await(event)).getNewLeaksFound());
    }

    /** Each refusal of the cloud is answered with the error AccountPrivacyHandler's table gives its code. */
    @Test
    public void refusalsAreAnsweredWithTheirErrors() throws Exception {
        assertSame(AccountPrivacyError.InvalidParameterEmail.INSTANCE, featureError(run(cb -> new ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("not-an-email", cb))));

        run(cb -> new ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("eve@example.com", cb));
        assertSame(AccountPrivacyError.DuplicateEmail.INSTANCE, featureError(run(cb -> new ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT("eve@example.com", cb))));
        assertSame(AccountPrivacyError.InvalidCode.INSTANCE,
                featureError(run(cb -> new ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT("eve@example.com", "000000", cb))));
        assertTrue(!list().getInventory().get(0).getConfirmed());
        assertSame(AccountPrivacyError.EmailNotFound.INSTANCE, featureError(run(cb -> new ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION("ida@example.com", cb))));
        // the remove table has no error of its own: an unknown address is the server's error
        assertTrue(((EvroVioResponse.Error<?>) run(cb -> new ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT("ida@example.com", cb))).getError()
                instanceof EvroVioResponseError.Server);
    }

    private static Object featureError(EvroVioResponse<?, ?> response) {
        return ((EvroVioResponseError.Feature<?>) ((EvroVioResponse.Error<?>) response).getError()).getError();
    }
}

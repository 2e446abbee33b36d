package com.lantavia.epaassdk.cloudcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lantavia.epaassdk.core.EvroVioResponseError;
import com.lantavia.epaassdk.core.ServerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login's result codes as the Dart side gets them: the cloud's known codes, and the client's own no-answer codes. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {
    @Test
    public void cloudCodesAreServerErrorsAndNoAnswerCodesHttpErrors() {
        assertSame(ServerError.WrongCredentials.INSTANCE,
                ((EvroVioResponseError.Server) LoginApi.INSTANCE.getLoginErrorByCode(-4002)).getError());
        assertSame(ServerError.NoSubscription.INSTANCE,
                ((EvroVioResponseError.Server) LoginApi.INSTANCE.getLoginErrorByCode(2002)).getError());
        // -150: no answer to the bootstrap, -152: none from connect/login, -165: none (or no device id) from connect_app
        for (int code : new int[]{-150, -152, -165}) {
            EvroVioResponseError<?> error = LoginApi.INSTANCE.getLoginErrorByCode(code);
            assertTrue(error instanceof EvroVioResponseError.Http);
            assertEquals(code, ((EvroVioResponseError.Http) error).getCode());
        }
    }
}

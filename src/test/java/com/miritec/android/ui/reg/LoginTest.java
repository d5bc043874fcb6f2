/*
 * Robolectric tests of signing in: by email and password, by family PIN plus personal PIN, by
 * picking one member among several, and refusing empty input and a wrong password. They also cover
 * asking for a password reset, including across a screen rotation and when the request cannot be
 * sent. family creates the account and its members and then logs out, and loginScreen reaches the
 * login form from the intro screen. From there the tests use type and clickThrough from
 * SignUpTest. ResetOffline replaces ForgotPassword.send in the one test that names it in Config.
 */
package com.miritec.android.ui.reg;

import static com.miritec.android.ui.reg.SignUpTest.clickThrough;
import static com.miritec.android.ui.reg.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.Host;
import com.miritec.android.communication.http.requests.ForgotPassword;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.signin.ForgotPasswordActivity;
import com.miritec.android.ui.signin.IntroActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Signs up an admin named "first Lee", adds the other members, and signs the service out. */
    static String family(Host host, String email, String first, String... others) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("name", first + " Lee");
        // The id sendCreate returns is the admin member's id, and the email login test compares it
        // with the active member after signing in.
        String id = host.binder.sendCreate(email, "secret", values);
        // Members are added after the admin in the order given, so the first extra name is at
        // position 1 in the member lists the tests read.
        for (String other : others) {
            host.binder.sendAddMember(other + " Lee", "", "");
        }
        // Logging out keeps the account on the server but leaves the app signed out, so the tests
        // start again from the intro screen.
        host.binder.logout();
        return id;
    }

    /**
     * Launches the intro screen, clicks its login button and returns the screen that click
     * started, which is the form that takes an email or PIN.
     */
    static Activity loginScreen(Host host) {
        Activity intro = host.launch(new Intent(host.app, IntroActivity.class));
        intro.findViewById(R.id.login_btn).performClick();
        return host.follow(intro);
    }

    @Test
    public void aMemberLogsInWithEmailAndPassword() throws Exception {
        Host host = new Host();
        String erin = family(host, "erin.login@example.com", "Erin");
        Activity login = loginScreen(host);
        type(login, R.id.edit_id, "erin.login@example.com");

        // Connect with a known email opens the password screen, whose title greets the member by
        // first name.
        Activity password = clickThrough(host, login, R.id.btn_connect);
        assertEquals("Hi Erin, enter your password to continue", ((TextView) password.findViewById(R.id.txt_title)).getText().toString());
        type(password, R.id.edit_password, "secret");
        Activity main = clickThrough(host, password, R.id.btn_login);

        assertEquals(MainActivity.class, main.getClass());
        // The password screen ends with RESULT_OK for its caller, and the active member becomes
        // the admin whose id family returned.
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        assertEquals(erin, host.binder.getActiveFamilyMemberID());
    }

    @Test
    public void anAdminOfSeveralPicksTheMemberSigningIn() throws Exception {
        Host host = new Host();
        family(host, "fay.login@example.com", "Fay", "Gus");
        Activity login = loginScreen(host);
        type(login, R.id.edit_id, "fay.login@example.com");
        Activity password = clickThrough(host, login, R.id.btn_connect);
        type(password, R.id.edit_password, "secret");

        // With more than one member, logging in opens a picker instead of the main screen. Item 1
        // is the member added after the admin.
        Activity pick = clickThrough(host, password, R.id.btn_login);
        ListView members = pick.findViewById(R.id.spinner_members);
        assertEquals("Gus Lee", members.getItemAtPosition(1));
        shadowOf(members).performItemClick(1);
        // Picking a member starts the main screen only after more work runs, hence the wait for a
        // started activity.
        host.runUntil(() -> shadowOf(pick).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gus", host.binder.getActiveFamilyMember().getFirstName());
    }

    @Test
    public void aFamilyPinAndPersonalPinLogIn() throws Exception {
        Host host = new Host();
        family(host, "hal.login@example.com", "Hal", "Ida");
        // Calls the server's checkLogin endpoint directly. The answer holds the family PIN under
        // FamilyPin and a Family list of members, each with a PersonalPin. Item 1 of that list is
        // the member added after the admin.
        Map<String, Object> pins = AppServer.call("/api/mobile/checkLogin", Map.of("login", "hal.login@example.com", "password", "secret"));
        Map<?, ?> ida = (Map<?, ?>) ((List<?>) pins.get("Family")).get(1);
        Activity login = loginScreen(host);
        // The family PIN goes in the email field and the personal PIN in the password field.
        // Together they select the member directly, without the picker.
        type(login, R.id.edit_id, (String) pins.get("FamilyPin"));

        Activity password = clickThrough(host, login, R.id.btn_connect);
        type(password, R.id.edit_password, (String) ida.get("PersonalPin"));
        Activity main = clickThrough(host, password, R.id.btn_login);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Ida", host.binder.getActiveFamilyMember().getFirstName());
    }

    @Test
    public void emptyInputAndAWrongPasswordAreRefusedAndAResetCanBeAsked() throws Exception {
        Host host = new Host();
        family(host, "joe.login@example.com", "Joe");
        Activity login = loginScreen(host);
        // Connect with the field empty only shows a toast and starts no screen.
        login.findViewById(R.id.btn_connect).performClick();
        assertEquals("Please enter an email or pin", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edit_id, "joe.login@example.com");
        Activity password = clickThrough(host, login, R.id.btn_connect);

        type(password, R.id.edit_password, "wrong");
        password.findViewById(R.id.btn_login).performClick();
        // Waits for a second toast, because the empty-input toast already counts as one.
        host.runUntil(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(password.isFinishing());
        assertFalse(host.binder.isAuthorized());

        // The forgot-password link carries the typed email into the reset form. Submitting it
        // finishes the form with a toast naming that address.
        password.findViewById(R.id.txt_forgotpasswd).performClick();
        Activity forgot = host.follow(password);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        assertEquals("joe.login@example.com", ((EditText) forgot.findViewById(R.id.email)).getText().toString());
        forgot.findViewById(R.id.submit).performClick();
        host.runUntil(forgot::isFinishing);
        assertEquals("Instructions to reset your password were sent to joe.login@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aResetAskedJustBeforeTheScreenTurnsIsAnsweredOnTheTurnedScreen() throws Exception {
        Host host = new Host();
        family(host, "kay.turn@example.com", "Kay");
        // Built with an ActivityController instead of host.launch, so the test can recreate the
        // activity, as a rotation does, right after submitting.
        ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(host.app, ForgotPasswordActivity.class).putExtra(ForgotPasswordActivity.EXTRA_EMAIL, "kay.turn@example.com")).setup();
        forgot.get().findViewById(R.id.submit).performClick();
        // recreate replaces the instance that sent the request. The answer must still reach the
        // new instance, which then finishes with the sent toast.
        forgot.recreate();
        Activity turned = forgot.get();
        host.runUntil(turned::isFinishing);
        assertEquals("Instructions to reset your password were sent to kay.turn@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(turned.isFinishing());
    }

    /** The reset request, failing with no answer as when the connection drops. */
    @Implements(ForgotPassword.class)
    public static class ResetOffline {
        /**
         * Returning false here makes every send report failure, with no request made.
         */
        @Implementation
        protected boolean send(String email) {
            return false;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to the app's request classes, which
     * it does not instrument by default.
     */
    @Test
    @Config(shadows = ResetOffline.class, instrumentedPackages = "com.miritec.android.communication.http.requests")
    public void aResetThatCouldNotBeSentIsNotReportedAsSent() throws Exception {
        // No account is created, because send never reaches the server.
        Host host = new Host();
        Activity forgot = host.launch(new Intent(host.app, ForgotPasswordActivity.class).putExtra(ForgotPasswordActivity.EXTRA_EMAIL, "lee.offline@example.com"));
        forgot.findViewById(R.id.submit).performClick();
        // Even a failed send finishes the form. The toast must be the server_fail string, not the
        // sent message.
        host.runUntil(forgot::isFinishing);
        assertEquals(host.app.getString(R.string.server_fail), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the app under Robolectric through its first screens and checks what each one hands over
 * to. The splash leads to the agreement screen, and accepting with read access granted leads to
 * the index, which later starts then reach directly. A denied permission keeps the agreement
 * screen with a toast. On the info screen, each section button toggles its section against the
 * picture.
 */
package ru.renrerel.playzay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 13: the splash, the agreement and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensAgreementFirstAndIndexOnceAgreed() {
        Activity splash = Host.launch();
        assertTrue(splash instanceof ScreenActivity);
        // No activity has been started after 2900, but one has after a further 100, so the
        // handover to the agreement screen falls in that window.
        Host.pass(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        Host.pass(100);
        Activity agreement = Host.follow(splash);
        assertTrue(agreement instanceof AgreementActivity);
        assertTrue(splash.isFinishing());

        Host.click(agreement, "Принимаю");
        Host.answer(agreement, true);
        Host.pass(5);
        assertTrue(Host.follow(agreement) instanceof IndexActivity);
        assertTrue(agreement.isFinishing());

        // After acceptance, a later start that goes past the splash lands on the index, unlike the
        // denied case below.
        assertTrue(Host.afterSplash() instanceof IndexActivity);
    }

    @Test
    public void agreeingAsksForReadAccessAndDenialKeepsTheScreen() {
        Activity agreement = Host.afterSplash();
        Host.click(agreement, "Принимаю");
        // The agreement screen asks with request code 1 and puts read-storage access first.
        // Host.answer then replies to that request.
        assertEquals(1, shadowOf(agreement).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(agreement).getLastRequestedPermission().requestedPermissions[0]);

        Host.answer(agreement, false);
        Host.pass(100);
        assertEquals("Необходимо предоставить разрешение!", ShadowToast.getTextOfLatestToast());
        // A denial must neither close the screen nor start another one, so the user can accept
        // again.
        assertFalse(agreement.isFinishing());
        assertNull(shadowOf(agreement).peekNextStartedActivity());

        assertTrue(Host.afterSplash() instanceof AgreementActivity);
    }

    @Test
    public void infoSectionButtonsToggleTheirSections() {
        IndexActivity index = Host.openIndex();
        Host.click(index, "Инфо");
        InfoActivity info = (InfoActivity) Host.follow(index);
        View license = info.findViewById(R.id.scrollLicense), authors = info.findViewById(R.id.scrollAuthors);
        View image = info.findViewById(R.id.imgInfo);

        // Each button toggles its section. License shows its text, hides the picture and sets the
        // title. Authors then replaces License, and a second press of Authors brings the picture
        // back.
        assertTrue(info.findViewById(R.id.btnLicense).performClick());
        assertEquals(View.VISIBLE, license.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(info.getString(R.string.sectionLicense), ((android.widget.TextView) info.findViewById(R.id.section)).getText().toString());

        assertTrue(info.findViewById(R.id.btnAuthors).performClick());
        assertEquals(View.INVISIBLE, license.getVisibility());
        assertEquals(View.VISIBLE, authors.getVisibility());

        assertTrue(info.findViewById(R.id.btnAuthors).performClick());
        assertEquals(View.INVISIBLE, authors.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
    }
}

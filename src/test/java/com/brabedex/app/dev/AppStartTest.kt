/*
 * Checks under Robolectric what the application class starts. With an unlocked user, Branch and
 * Sentry come up: Sentry has the DSN from resources and a beforeSend that drops debug events and
 * passes errors through unchanged. With a locked user neither starts. Sentry is closed after each
 * test so its global state does not carry into the next one.
 */
package com.brabedex.app.dev

import android.content.Context
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import io.branch.referral.Branch
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What CustomApplicationClass.onCreate starts, as Robolectric creates the application. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Robolectric creates the application and runs its onCreate before each test, so the first
     * test checks that start.
     */
    private val app = ApplicationProvider.getApplicationContext<CustomApplicationClass>()

    @After
    fun closeSentry() = Sentry.close()

    @Test
    fun unlockedUserStartsBranchAndSentryWithTheConfiguredDsn() {
        assertNotNull(Branch.getInstance())
        assertTrue(Sentry.isEnabled())
        val options = Sentry.getCurrentHub().options
        assertEquals(app.getString(R.string.sentry_dsn), options.dsn)
        val beforeSend = options.beforeSend!!
        assertNull(beforeSend.execute(SentryEvent().apply { level = SentryLevel.DEBUG }, Hint()))
        val error = SentryEvent().apply { level = SentryLevel.ERROR }
        assertSame(error, beforeSend.execute(error, Hint()))
    }

    @Test
    fun lockedUserStartsNeither() {
        // The instances from the automatic start are cleared first, so whatever getInstance and
        // isEnabled report afterwards comes only from the second onCreate.
        Sentry.close()
        // Clears Branch's static instance field by reflection.
        Branch::class.java.getDeclaredField("branchReferral_").apply { isAccessible = true }.set(null, null)
        // Makes UserManager report a locked user to the onCreate that follows.
        shadowOf(app.getSystemService(Context.USER_SERVICE) as UserManager).setUserUnlocked(false)
        app.onCreate()
        assertNull(Branch.getInstance())
        assertFalse(Sentry.isEnabled())
    }
}

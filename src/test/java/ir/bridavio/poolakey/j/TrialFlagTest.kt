/*
 * Checks under Robolectric that b.a with a.CHECK_TRIAL_SUBSCRIPTION is expected to give true for a
 * bundle holding INTENT_TRIAL_SUBSCRIPTION_SUPPORT set to true, and false for a bundle holding
 * only another key or for null.
 */
package ir.bridavio.poolakey.j

import androidx.core.os.bundleOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrialFlagTest {
    @Test
    fun tellsWhetherABundleMarksTrialSubscriptionSupport() {
        assertTrue(b.a(bundleOf("INTENT_TRIAL_SUBSCRIPTION_SUPPORT" to true), a.CHECK_TRIAL_SUBSCRIPTION))
        assertFalse(b.a(bundleOf("OTHER" to true), a.CHECK_TRIAL_SUBSCRIPTION))
        assertFalse(b.a(null, a.CHECK_TRIAL_SUBSCRIPTION))
    }
}

/*
 * Runs the whole app under Robolectric through MainActivity, driving it by test tags and visible
 * strings and asserting on the same NobatViewModel the activity owns. Waiting is done by polling:
 * each check idles the main looper so posted coroutine and flow work runs, then retests its
 * condition for up to ten seconds. Host-side actions are called directly on the view model on the
 * UI thread, while the client side is driven by clicks and text input. After each test the shared
 * DataStore and database are put back, so tests don't depend on run order.
 */
package com.example

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.NobatDatabase
import com.example.data.local.PreferencesRepository
import com.example.i18n.EnglishStrings
import com.example.i18n.PersianStrings
import com.example.model.AppLanguage
import com.example.model.DiscoveredProvider
import com.example.model.SkillLevel
import com.example.model.TicketStatus
import com.example.ui.state.NobatViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1, 2, 7 and 8 (UI side), driven through MainActivity. */
// Width stays at 320dp: under Robolectric a Compose dialog holding a text field never idles on a wider window.
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w320dp-h1600dp")
class AppUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use; it returns the activity's existing view model, so tests and screen
     * share one state.
     */
    private val vm: NobatViewModel get() = ViewModelProvider(rule.activity)[NobatViewModel::class.java]

    // The DataStore and the database are process-wide singletons: put back what these tests change.
    @After fun resetStores() = runBlocking(Dispatchers.IO) {
        // Languages, dark mode, service flag and guard settings go back to fixed values, and every
        // table is cleared.
        val app = ApplicationProvider.getApplicationContext<Application>()
        PreferencesRepository(app).apply {
            setLanguage(AppLanguage.FA); setDarkMode(false); setServiceCreated(false)
            saveConnectorAndGuardSettings(2, "", "", "")
        }
        NobatDatabase.getInstance(app).clearAllTables()
    }

    /**
     * With present set to false this waits for the node to disappear, which is how filters that
     * hide a card are checked.
     */
    private fun waitTag(tag: String, present: Boolean = true) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == present }

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Left edges tell the tab order: under right-to-left the first tab lies further right.
     */
    private fun left(tag: String) = rule.onNodeWithTag(tag).getUnclippedBoundsInRoot().left

    /** Starts this device's own host and returns its join code once the discover list shows its card. */
    private fun startOwnHost(): String {
        // The view model seeds a default config on its first start: host only after that, as a user would.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.providerConfig.value != null }
        // The later ticket test expects this host to show 10 minutes estimated with one person
        // ahead.
        rule.runOnUiThread { vm.saveAndStartHostServer("Dental Clinic", "Health", "Floor 2", SkillLevel.SENIOR, 10) }
        // Both conditions are needed: the host must be running and the config must already carry
        // the new service name before its join code is read.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.isHostRunning.value && vm.providerConfig.value?.serviceName == "Dental Clinic" }
        val code = vm.providerConfig.value!!.joinCode
        waitTag("provider_card_$code")
        return code
    }

    @Test
    fun job1_startShowsFourPersianTabsRightToLeftAndEachTabOpensItsScreen() {
        listOf(PersianStrings.navDiscover, PersianStrings.navWaitHub, PersianStrings.navProvider, PersianStrings.navSettings)
            .forEach { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty().let(::assertTrue) }
        // Right-to-left: the first tab sits at the right end of the bar.
        assertTrue(left("nav_discover") > left("nav_settings"))
        // The activity is expected to ask for notification permission at launch.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        waitTag("provider_search_input")
        rule.onNodeWithTag("nav_settings").performClick()
        waitTag("save_settings_btn")
        rule.onNodeWithTag("nav_waithub").performClick()
        waitTag("hub_articles")
        rule.onNodeWithTag("nav_provider").performClick()
        waitTag("service_name_input")
        rule.onNodeWithTag("nav_discover").performClick()
        waitTag("provider_search_input")
    }

    @Test
    fun job2_settingsSwitchLanguageDarkModeAndSavedValuesSurviveRestart() {
        rule.onNodeWithTag("nav_settings").performClick()
        // Switching to English also flips the layout to left-to-right, which the edge check below
        // confirms.
        rule.onNodeWithTag("lang_en_chip").performClick()
        waitText(EnglishStrings.settingsTitle)
        rule.onNodeWithText(EnglishStrings.navDiscover).assertExists()
        assertTrue(left("nav_discover") < left("nav_settings"))

        rule.onNodeWithTag("dark_mode_switch").performClick()
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); vm.settings.value.darkMode }
        rule.onNodeWithTag("dark_mode_switch").assertIsOn()

        val api = "http://127.0.0.1:9/api"
        // The slider is set through its semantics action, and the restart check expects 4 back as
        // turnGuardThreshold.
        rule.onNodeWithTag("turn_guard_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        rule.onNodeWithTag("external_api_url_input").performTextReplacement(api)
        rule.onNodeWithTag("external_webhook_url_input").performTextReplacement("http://127.0.0.1:9/hook")
        rule.onNodeWithTag("external_api_token_input").performTextReplacement("tok-1")
        rule.onNodeWithTag("save_settings_btn").performClick()
        waitText(EnglishStrings.settingsSavedText)

        // A fresh activity (and view model) reads the values back from the DataStore.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var fresh: NobatViewModel
            scenario.onActivity { fresh = ViewModelProvider(it)[NobatViewModel::class.java] }
            val deadline = System.currentTimeMillis() + 10_000
            // This scenario is outside the compose rule, so the loop idles the looper by hand and
            // sleeps until the URL loads or ten seconds pass; the assertions below then report any
            // value that did not come back.
            while (fresh.settings.value.externalApiBaseUrl != api && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            with(fresh.settings.value) {
                assertEquals(api, externalApiBaseUrl)
                assertEquals("http://127.0.0.1:9/hook", externalWebhookUrl)
                assertEquals("tok-1", externalApiToken)
                assertEquals(4, turnGuardThreshold)
                assertTrue(darkMode)
                assertEquals(AppLanguage.EN, language)
            }
        }
    }

    @Test
    fun job7_discoverListsOwnHostAndCloudProviderAndFiltersNarrowIt() {
        val code = startOwnHost()
        // The second argument becomes the card tag and the sixth the location chip, matching the
        // provider_card_654321 and location_chip_Mall tags used below.
        val other = DiscoveredProvider(
            "cloud-1", "654321", "ZZ", "Barber Shop", "Beauty", "Mall", SkillLevel.MASTER, 20, 3, true,
            hostIp = "", port = 0, isOnlineCloud = true
        )
        rule.runOnUiThread { vm.updateCloudProviders(listOf(other)) }
        waitTag("provider_card_654321")

        // Lowercase dental is expected to match the own host, so search must ignore case, while
        // the cloud provider drops out.
        rule.onNodeWithTag("provider_search_input").performTextReplacement("dental")
        waitTag("provider_card_654321", present = false)
        rule.onNodeWithTag("provider_card_$code").assertExists()
        rule.onNodeWithTag("provider_search_input").performTextReplacement("no-such-place")
        waitTag("no_providers_text")
        rule.onNodeWithTag("provider_search_input").performTextReplacement("")
        waitTag("provider_card_654321")

        // The card shows the tag as the provider tab does, with one '#'.
        rule.onNodeWithText("· ${vm.providerConfig.value!!.shortTag}", substring = true).assertExists()
        // The location chip toggles: the first tap keeps only Mall providers, hiding this host,
        // and the second tap clears the filter.
        rule.onNodeWithTag("location_chip_Mall").performClick()
        waitTag("provider_card_$code", present = false)
        rule.onNodeWithTag("location_chip_Mall").performClick()
        waitTag("provider_card_$code")
        // The skill filter keeps the SENIOR host and hides the MASTER cloud provider.
        rule.onNodeWithTag("skill_chip_SENIOR").performClick()
        waitTag("provider_card_654321", present = false)
        rule.onNodeWithTag("provider_card_$code").assertExists()
    }

    @Test
    fun job8_takeTicketFromCardShowsLivePassThatFollowsHostAndCancels_unknownCodeRefused() {
        val code = startOwnHost()
        // A walk-in taken first puts one person ahead, so the ticket taken through the card gets
        // number 2.
        rule.runOnUiThread { vm.addWalkInTicket("Ali", "") }
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.hostTickets.value.size == 1 }

        rule.onNodeWithTag("take_ticket_$code").performClick()
        rule.onNodeWithTag("ticket_name_input").performTextReplacement("Sara")
        rule.onNodeWithTag("confirm_take_ticket_btn").performClick()
        waitTag("live_pass_card")
        rule.onNodeWithTag("pass_ticket_number").assertTextEquals("${PersianStrings.ticketNumberLabel} 2")
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.peopleAhead.value == 1 }
        rule.onNodeWithText("1 ${PersianStrings.peopleAheadSuffix}").assertExists()
        rule.onNodeWithText("10 ${PersianStrings.minEstSuffix}").assertExists()

        // The host calls Ali: nobody is ahead any more.
        rule.runOnUiThread { vm.callNextTicket() }
        waitText("0 ${PersianStrings.peopleAheadSuffix}")

        rule.onNodeWithTag("cancel_ticket_btn").performClick()
        waitTag("live_pass_card", present = false)
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.hostTickets.value.any { it.clientName == "Sara" && it.status == TicketStatus.CANCELLED } }

        // An unknown 6-digit code is refused on screen and takes no ticket.
        rule.onNodeWithTag("join_code_btn").performClick()
        // Whichever of the two codes differs from the host's own is used, so the code is always
        // unknown.
        rule.onNodeWithTag("join_code_input").performTextReplacement(if (code == "111111") "222222" else "111111")
        rule.onNodeWithTag("confirm_join_code_btn").performClick()
        waitTag("join_code_error")
        assertTrue(vm.myActiveTicket.value == null)
    }
}

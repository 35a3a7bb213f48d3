/*
 * Plays the whole app under Robolectric through MainActivity, tapping real views and reading
 * texts, background drawables, the GameViewModel and the default SharedPreferences. launch builds
 * and sets up the activity, optionally taps Play, runs the body with the activity as receiver, and
 * closes the controller afterwards. The main looper is paused, so click drains it after each tap,
 * and card taps follow performClick with idle(500) so the delayed turn-down runs. Clock checks go
 * through waitFor because the ticks come from a real thread.
 */
package es.lorlavio

import android.app.AlertDialog
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import es.lorlavio.game.GameViewModel
import es.lorlavio.memorizeQCards.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Plays the app from MainActivity, as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * With play false the body starts on Home, which lets a test check Play itself or navigate
     * elsewhere first.
     */
    private fun launch(play: Boolean = true, test: MainActivity.() -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            if (play) it.get().click(R.id.btnPlay)
            it.get().test()
        }

    private fun MainActivity.host() = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
    /**
     * Reads the GameViewModel from the fragment the nav host is showing, so the deck it returns is
     * the same one behind the board.
     */
    private fun MainActivity.game() =
        ViewModelProvider(host().childFragmentManager.primaryNavigationFragment!!)[GameViewModel::class.java]
    /**
     * The cards are every child of card01's parent in layout order, and the tests index this list
     * alongside cardsGame, so position i on screen shows deck[i].
     */
    private fun MainActivity.cards() = (findViewById<View>(R.id.card01).parent as ViewGroup).children.toList()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shows(id: Int) = findViewById<View>(id) != null
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Yields the drawable id the view's background came from, which tells cardback apart from a
     * photo.
     */
    private fun face(card: View) = shadowOf(card.background).createdFromResId
    /**
     * Advances the paused main looper by millis and runs the tasks due in that span; with 0 it
     * runs only those already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The game's clock runs on a real thread, so this waits in real time for its ticks. */
    private fun waitFor(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        // Polls every 50 ms and idles the looper so UI updates posted by the clock land. It gives
        // up silently at the deadline, leaving the following assertion to fail.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50).also { idle() }
    }

    @Test
    fun playOpensGameWithAFullDeckAndARunningClock() = launch(play = false) {
        assertEquals("Play", text(R.id.btnPlay))
        click(R.id.btnPlay)
        assertEquals(List(16) { R.drawable.cardback }, cards().map(::face))
        // Counting cards per photo must give eight photos twice each, which accounts for all 16
        // cards.
        assertEquals(List(8) { 2 }, game().cardsGame.groupingBy { it.photoCard }.eachCount().values.toList())
        assertEquals(61000, findViewById<ProgressBar>(R.id.progressBarGame).max)
        assertEquals("0 point -", text(R.id.txtPoints))
        waitFor(3) { text(R.id.txtTime) == "Time: 59s" }
        assertEquals("Time: 59s", text(R.id.txtTime))
        // After the first tick, the text reads 59s and the progress reads 59000, so the bar holds
        // the remaining milliseconds.
        assertEquals(59000, findViewById<ProgressBar>(R.id.progressBarGame).progress)
    }

    @Test
    fun tapShowsTheFaceAndTapAgainTurnsItDownWithoutScoring() = launch {
        cards()[0].performClick()
        assertEquals(game().cardsGame[0].photoCard, face(cards()[0]))
        cards()[0].performClick()
        idle(500)
        assertEquals(R.drawable.cardback, face(cards()[0]))
        assertEquals("0 point -", text(R.id.txtPoints))
    }

    @Test
    fun twinKeepsThePairUpAndScoresTen() = launch {
        val deck = game().cardsGame
        // The search starts at 1, so card 0 is never taken as its own twin.
        val twin = (1 until 16).first { deck[it].photoCard == deck[0].photoCard }
        cards()[0].performClick()
        cards()[twin].performClick()
        idle(500)
        assertTrue(deck[0].isFound && deck[twin].isFound)
        assertEquals("10 points -", text(R.id.txtPoints))
        // A found card stays face up when tapped again.
        cards()[0].performClick()
        assertEquals(deck[0].photoCard, face(cards()[0]))
    }

    @Test
    fun otherFaceShowsThenBothTurnDownAfterHalfASecond() = launch {
        val deck = game().cardsGame
        val other = (1 until 16).first { deck[it].photoCard != deck[0].photoCard }
        cards()[0].performClick()
        cards()[other].performClick()
        assertEquals(deck[other].photoCard, face(cards()[other]))
        idle(500)
        assertEquals(listOf(R.drawable.cardback, R.drawable.cardback), listOf(face(cards()[0]), face(cards()[other])))
        assertEquals("0 point -", text(R.id.txtPoints))
        // With two mismatched cards turned down, tapping three cards in a row must still leave all
        // three face down after half a second.
        val third = (1 until 16).first { it != other }
        listOf(0, other, third).forEach { cards()[it].performClick() }
        idle(500)
        assertEquals(List(3) { R.drawable.cardback }, listOf(0, other, third).map { face(cards()[it]) })
    }

    @Test
    fun rotatingKeepsTheGameAndItsTurnedCards() = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        it.get().click(R.id.btnPlay)
        val deck = it.get().game().cardsGame.toList()
        it.get().cards()[0].performClick()
        // recreate rebuilds the activity the way a rotation does. The ViewModel outlives it, so
        // the deck and card 0's face must come back unchanged.
        it.recreate()
        it.get().run {
            assertEquals(deck, game().cardsGame)
            assertEquals(deck[0].photoCard, face(cards()[0]))
        }
    }

    @Test
    fun timeRunningOutShowsALossWithTheStoredPoints() = launch {
        val deck = game().cardsGame
        cards()[0].performClick()
        cards()[(1 until 16).first { deck[it].photoCard == deck[0].photoCard }].performClick()
        idle(500)
        // One pair gives 10 points. The test then waits in real time for the clock to run out, so
        // it takes over a minute.
        waitFor(4) { text(R.id.txtTime) == "Time: 58s" }
        assertEquals(58000, findViewById<ProgressBar>(R.id.progressBarGame).progress)
        waitFor(65) { shows(R.id.txtResult) }
        assertEquals("You lose", text(R.id.txtResult))
        assertEquals("Points: 10", text(R.id.txtPoints))
    }

    @Test
    fun findingAllPairsStoresAWinAndShowsIt() = launch {
        val deck = game().cardsGame
        for (photo in deck.map { it.photoCard }.distinct()) {
            // Both cards of each photo are tapped, then the looper is idled. Eight pairs at 10
            // points each gives the 80 checked below.
            deck.indices.filter { deck[it].photoCard == photo }.forEach { cards()[it].performClick() }
            idle(500)
        }
        waitFor(5) { shows(R.id.txtResult) }
        assertEquals("You win!", text(R.id.txtResult))
        assertEquals("Points: 80", text(R.id.txtPoints))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isWin", false))
    }

    @Test
    fun exitAsksThenNoKeepsPlayingAndYesGoesHome() = launch {
        click(R.id.btnExit)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to quit the game?", shadowOf(dialog).message)
        // Choosing No must leave the clock running, which shows as the time text changing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val shown = text(R.id.txtTime)
        waitFor(3) { text(R.id.txtTime) != shown }
        assertNotEquals(shown, text(R.id.txtTime))
        click(R.id.btnExit)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shows(R.id.btnPlay))
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        settings.edit { clear() }
        // After Yes and a cleared store, no points value may reappear within three seconds, so the
        // abandoned game writes no result.
        waitFor(3) { settings.contains("points") }
        assertFalse(settings.contains("points"))
    }

    @Test
    fun resultShowsTheStoredOutcomeAndCloseLeadsToANewGame() = launch(play = false) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored 3 shows as "Points: 30", so the result screen displays ten times the stored
        // value.
        settings.edit { putBoolean("isWin", true); putInt("points", 3) }
        NavHostFragment.findNavController(host()).navigate(R.id.resultFragment)
        idle()
        assertEquals("You win!", text(R.id.txtResult))
        assertEquals("Points: 30", text(R.id.txtPoints))
        click(R.id.btnClose)
        click(R.id.btnPlay)
        // The default here is true, so reading false proves a fresh game stored isWin as false.
        assertFalse(settings.getBoolean("isWin", true))
        assertEquals("0 point -", text(R.id.txtPoints))
        assertEquals(List(16) { R.drawable.cardback }, cards().map(::face))
    }
}

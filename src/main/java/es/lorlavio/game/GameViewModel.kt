/*
 * Runs a memory pairs game: it deals a deck holding each of eight card images twice, turns cards
 * face up or down on the given buttons, and scores one point per matched pair. startGameThread
 * must run before any flip; it resets the state, deals the deck and starts a background thread
 * that posts a tick to the handler once a second. flipCard remembers the first shown card in
 * currentFlipPosition and passes the second to checkCardFlips. The ticks count the 60-second clock
 * into barProgress and save the result to the default shared preferences.
 */
package es.lorlavio.game

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.widget.Button
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import es.lorlavio.data.Card
import es.lorlavio.packto21.R
import java.util.Random
import kotlin.concurrent.thread

class GameViewModel(val application: Application) : ViewModel() {

    //region settings
    private val settings: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(
            application
        )
    }
    //endregion

    //VAR
    private var millisUntilFinished: Int = 0
    /**
     * Milliseconds counted since the last isWin check; the tick resets it once it reaches 2000.
     */
    private var currentMillis: Int = 0
    /**
     * Created without a looper argument, so the posted ticks run on the looper of the thread that
     * built this view model.
     */
    private val handler = Handler()
    /**
     * Read by the background loop and by the posted ticks; once true, the loop exits after its
     * current sleep and pending ticks do nothing.
     */
    private var isGameFinished: Boolean = false
    /**
     * Copied into barProgress when a game starts; nothing in this class writes it, so it stays -1
     * unless set from outside.
     */
    var time: Int = -1
    /**
     * Index of the face-up card waiting for its pair, or -1 when none is waiting.
     */
    var currentFlipPosition: Int = -1

    //Points
    var points: MutableLiveData<Int> = MutableLiveData(0)
    /**
     * Turns true when the board is cleared, the clock runs out or the view model is cleared.
     */
    var isFinish: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Starts at 0 because millisUntilFinished is still 0 when this is created; startGameThread
     * sets it to time, so the bar starts full.
     */
    val barProgress = MutableLiveData<Int>(millisUntilFinished)

    //Cards
    var cardsGame: MutableList<Card> = mutableListOf()

    //List Cards
    private val originalPackCards = listOf(
        Card(R.drawable.card01),
        Card(R.drawable.card02),
        Card(R.drawable.card03),
        Card(R.drawable.card04),
        Card(R.drawable.card05),
        Card(R.drawable.card06),
        Card(R.drawable.card07),
        Card(R.drawable.card08)
    )

    //region cards
    private fun createCards() {
        // One pass per slot: 8 images times 2 gives 16 cards.
        for (i in 0 until originalPackCards.size * 2) {
            var doIt: Boolean

            // Draws again until the image is not already in the deck twice, so each image ends up
            // exactly twice; if card03 already fills two slots, a draw of card03 is rejected and
            // retried.
            do {
                val currCard = chooseCard()
                var repeat = 0

                //Check if the card has a repeat
                if (cardsGame.size >= 1) {
                    // Every index here is below i, because the deck holds i cards, so each
                    // existing copy of the image is counted.
                    for (index in cardsGame.indices) {
                        if (currCard.photoCard == cardsGame[index].photoCard && i != index) {
                            repeat += 1
                        }
                    }
                }

                if (repeat >= 2) {
                    doIt = false
                } else {
                    doIt = true
                    cardsGame.add(currCard)
                }

            } while (!doIt)
        }
    }

    /**
     * Returns a new Card on each draw, so each slot keeps its own flip and found flags.
     */
    private fun chooseCard(): Card {
        val num: Int = Random().nextInt(originalPackCards.size)
        return Card(originalPackCards[num].photoCard)
    }
    //endregion

    //region PUBLIC METHODS

    /**
     * Reverses the opening of the cards
     */
    fun flipCard(buttons: Array<Button>, position: Int) {
        // flip runs only when position is a valid deck index; any other position does nothing.
        for (i in cardsGame.indices) {
            if (i == position) {
                //Find card, play
                flip(buttons, position)
            }
        }
    }

    /**
     * Start Countdown
     */
    fun startGameThread() {
        // A kept game (its view recreated, as on rotation) goes on with its deck and clock.
        if (cardsGame.isNotEmpty()) return
        // After 60 one-second ticks this reaches 0, which ends the game.
        millisUntilFinished = 60000
        currentMillis = 0
        isGameFinished = false
        isFinish.value = false
        currentFlipPosition = -1
        points.value = 0
        barProgress.value = time

        //Reset isWin
        settings.edit {
            // Stored as false before play, so the key reads as not won until isWin finds every
            // card matched.
            putBoolean("isWin", false)
        }

        // The deck is dealt before the thread starts, so the early return above skips later calls
        // on this view model.
        createCards()
        thread(start = true) {
            try {
                while (!isGameFinished) {
                    Thread.sleep(1_000)
                    // The tick runs through the handler, so the state and LiveData values change
                    // on the handler's thread and not on this background one.
                    handler.post {
                        // Checked again because the game may end between posting the tick and
                        // running it.
                        if (!isGameFinished) {
                            // Starting from 0, this holds on ticks 3, 5, 7 and so on, so the win
                            // check runs every two seconds.
                            if (currentMillis >= 2000) {
                                currentMillis = 0
                                isWin()
                            }
                            currentMillis += 1000
                            millisUntilFinished -= 1000
                            onGameTimeTick(millisUntilFinished)

                            if (millisUntilFinished <= 0) {
                                onGameTimeFinish()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }
    //endregion

    //region PRIVATE METHODS
    private fun flip(buttons: Array<Button>, position: Int) {
        try {
            // A face-down card is shown. A face-up card that is not yet matched is turned back.
            // Matched cards ignore taps.
            if (!cardsGame[position].isFlip) {
                cardsGame[position].isFlip = true
                buttons[position].background = application.getDrawable(cardsGame[position].photoCard)

                // The first card of a pair is only remembered; the second card starts the match
                // check.
                if (currentFlipPosition == -1) {
                    currentFlipPosition = position
                } else if (currentFlipPosition != position) {
                    checkCardFlips(buttons, position)
                }
            } else if (!cardsGame[position].isFound) {
                cardsGame[position].isFlip = false
                buttons[position].background = application.getDrawable(R.drawable.cardback)
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            // On a bad button index, the shown cards are turned back and the pending position is
            // cleared.
            resetFlipCard(buttons, position)
        }
    }

    /**
     * Check is win
     */
    private fun isWin() {
        val cardsNotFound = cardsGame.filter { card -> !card.isFound }

        if (cardsNotFound.isEmpty()) {
            //FINISH isWin
            settings.edit {
                putBoolean("isWin", true)
                // The score is saved on every check, whether the game is won or not.
                points.value?.let { putInt("points", it) }
            }
            onGameTimeFinish() //Finish game
        } else {
            settings.edit {
                putBoolean("isWin", false)
                points.value?.let { putInt("points", it) }
            }
        }
    }

    /**
     * Check Cards Flips
     */
    private fun checkCardFlips(buttons: Array<Button>, position: Int) {
        // Waits half a second so the second card stays visible before the pair is kept or turned
        // back.
        Handler().postDelayed({
            try {
                // Two cards match when they have the same image resource.
                if (cardsGame[position].photoCard == cardsGame[currentFlipPosition].photoCard) {

                    //Set card find position selected
                    cardsGame[position].isFound = true
                    cardsGame[position].isFlip = true
                    buttons[position].background =
                        application.getDrawable(cardsGame[position].photoCard)

                    //Set card find at the previously flipped position
                    cardsGame[currentFlipPosition].isFound = true
                    cardsGame[currentFlipPosition].isFlip = true
                    buttons[currentFlipPosition].background =
                        application.getDrawable(cardsGame[currentFlipPosition].photoCard)

                    //Add one point
                    points.value = points.value?.plus(1)

                    currentFlipPosition = -1 //Reset flip position
                } else {
                    resetFlipCard(buttons, position)
                }
            } catch (e: IndexOutOfBoundsException) {
                // This is also reached when currentFlipPosition is already -1 by the time this
                // runs, because index -1 throws.
                resetFlipCard(buttons, position)
            }
        }, 500)
    }

    /**
     * Set card not found
     */
    private fun resetFlipCard(buttons: Array<Button>, position: Int) {
        try {
            cardsGame[position].isFlip = false
            buttons[position].background = application.getDrawable(R.drawable.cardback)
            // The pending card is turned back only if one is waiting.
            if (currentFlipPosition != -1) {
                cardsGame[currentFlipPosition].isFlip = false
                buttons[currentFlipPosition].background = application.getDrawable(R.drawable.cardback)
            }
            currentFlipPosition = -1
        } catch (e: ArrayIndexOutOfBoundsException) {
            resetFlipCard(buttons, position)
        }
    }

    /**
     * Finish game
     */
    private fun onGameTimeFinish() {
        // The background loop reads this after its next sleep and then exits.
        isGameFinished = true
        isFinish.value = true
    }

    /**
     * Call every second
     */
    private fun onGameTimeTick(millisUntilFinished: Int) {
        // handle time tick
        barProgress.value = millisUntilFinished
    }
    //endregion

    override fun onCleared() {
        super.onCleared()
        // Stops the timer thread when the view model is discarded and marks the game over for any
        // observer.
        isFinish.value = true
        isGameFinished = true
    }

}

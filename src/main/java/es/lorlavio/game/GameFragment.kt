/*
 * Drives a sixteen-card game screen whose state lives in GameViewModel. Once the activity is
 * created, setupViews wires the exit button, sets a 61000 ms timer on the progress bar, starts the
 * view model's game thread and then binds the cards and observers, so time is set before the
 * thread starts. Observers turn barProgress into a seconds label and bar position, points into a
 * score at ten per point, and a true isFinish into navigation to the result fragment. Each card
 * button hands its index and the whole button array to viewModel.flipCard on click.
 */
package es.lorlavio.game

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import es.lorlavio.memorizeQCards.R

class GameFragment : Fragment() {

    /**
     * The viewModels delegate scopes the view model to this fragment, so cardsGame and the timer
     * survive re-creation of the view.
     */
    private val viewModel : GameViewModel by viewModels { GameFragmentViewmodelFactory(requireActivity().application) }

    /**
     * Resolved on first use from the nav host fragment; the non-null assertion throws if that
     * fragment is not found.
     */
    private val navController by lazy {
        NavHostFragment.findNavController(
            fragmentManager?.findFragmentById(R.id.navHostFragment)!!
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(es.lorlavio.packto21.R.layout.game_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        setupButtons()
        setupTime()
        viewModel.startGameThread()
         setupCards()
    }

    private fun setupCards() {

        // Slot i holds the button with id card(i+1), matching viewModel.cardsGame[i].
        var arrayOfCards = arrayOfNulls<Button>(16)

        arrayOfCards[0] = requireView().findViewById(R.id.card01)
        arrayOfCards[1] = requireView().findViewById(R.id.card02)
        arrayOfCards[2] = requireView().findViewById(R.id.card03)
        arrayOfCards[3] = requireView().findViewById(R.id.card04)
        arrayOfCards[4] = requireView().findViewById(R.id.card05)
        arrayOfCards[5] = requireView().findViewById(R.id.card06)
        arrayOfCards[6] = requireView().findViewById(R.id.card07)
        arrayOfCards[7] = requireView().findViewById(R.id.card08)
        arrayOfCards[8] = requireView().findViewById(R.id.card09)
        arrayOfCards[9] = requireView().findViewById(R.id.card10)
        arrayOfCards[10] = requireView().findViewById(R.id.card11)
        arrayOfCards[11] = requireView().findViewById(R.id.card12)
        arrayOfCards[12] = requireView().findViewById(R.id.card13)
        arrayOfCards[13] = requireView().findViewById(R.id.card14)
        arrayOfCards[14] = requireView().findViewById(R.id.card15)
        arrayOfCards[15] = requireView().findViewById(R.id.card16)


        viewModel.barProgress.observe(viewLifecycleOwner ) {
            requireView().findViewById<TextView>(R.id.txtTime).text =
                String.format("Time: %ss", (it / 1000)) //it points to integer
            requireView().findViewById<ProgressBar>(R.id.progressBarGame).progress = it
        }

        viewModel.points.observe(viewLifecycleOwner) {
            // Shown score is ten times points, e.g. 3 gives "30 points -", while 0 gives the
            // singular "0 point -".
            if (it != 0) {
                requireView().findViewById<TextView>(R.id.txtPoints).text =
                    String.format("%s points -", (it * 10))
            } else {
                requireView().findViewById<TextView>(R.id.txtPoints).text =
                    String.format("%s point -", (it * 10))
            }
        }

        viewModel.isFinish.observe(viewLifecycleOwner) {

            // Navigation happens only on a true value, so a false emission leaves the screen in
            // place.
            if(it) {
                navController.navigate(es.lorlavio.packto21.R.id.resultFragment)
            }

        }




            for (index in arrayOfCards.indices) {
                // A kept game shows its turned cards again.
                if (viewModel.cardsGame[index].isFlip) arrayOfCards[index]?.background =
                    requireContext().getDrawable(viewModel.cardsGame[index].photoCard)
                arrayOfCards[index]?.setOnClickListener {
                    viewModel.flipCard(arrayOfCards as Array<Button>, index)
                }
            }

        }


    private fun setupTime() {
        // The bar's max and progress both take this value, so it starts full at 61 seconds.
        viewModel.time = 61000
        requireView().findViewById<ProgressBar>(R.id.progressBarGame).max = viewModel.time
        requireView().findViewById<ProgressBar>(R.id.progressBarGame).progress = viewModel.time

    }

    private fun setupButtons() {
        requireView().findViewById<Button>(R.id.btnExit).setOnClickListener {
            // Not cancelable, so the dialog closes only through YES, which navigates up, or NO,
            // which does nothing else.
            AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("Are you sure you want to quit the game?")
                .setCancelable(false)
                .setPositiveButton("YES") { _, _ ->
                    navController.navigateUp()
                }
                .setNegativeButton("NO") { _, _ ->

                }
                .show()
        }
    }
}

/*
 * Shows a finished game's outcome from the default shared preferences, reading the "isWin" and
 * "points" keys into the layout's text views once the activity is created, and wires a close
 * button that navigates back to the home destination.
 */
package es.lorlavio.result

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import es.lorlavio.packto21.R

class ResultFragment : Fragment(R.layout.result_fragment) {

    /**
     * Created on first use; context!! throws if the fragment is not attached by then.
     */
    private val settings: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context!!)
    }

    /**
     * Found through the fragment manager this fragment is attached to; the !! throws if it holds
     * no navHostFragment.
     */
    private val navController: NavController by lazy {
        NavHostFragment.findNavController(fragmentManager?.findFragmentById(es.lorlavio.memorizeQCards.R.id.navHostFragment)!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupViews()
    }

    private fun setupViews() {
        // Absent keys read as a loss with zero points.
        val isWin = settings.getBoolean("isWin", false)
        // Stored points are shown multiplied by ten
        val points = settings.getInt("points", 0) * 10

        if (isWin) {
            val txtresult = requireView().findViewById<TextView>(es.lorlavio.memorizeQCards.R.id.txtResult)
            txtresult.text = getString(R.string.youWin)
        } else {
            val txtresult = requireView().findViewById<TextView>(es.lorlavio.memorizeQCards.R.id.txtResult)
            txtresult.text = getString(R.string.youLose)
        }
        val txtpoints = requireView().findViewById<TextView>(es.lorlavio.memorizeQCards.R.id.txtPoints)
        // A stored value of 3 shows as "Points: 30".
        txtpoints.text = String.format("Points: %d", points)

        val btnback = requireView().findViewById<Button>(es.lorlavio.memorizeQCards.R.id.btnClose)
        btnback.setOnClickListener {
            navController.navigate(R.id.homeFragment)
        }
    }
}

/*
 * Shows the home screen and, when its play button is tapped, navigates to the game destination
 * through the navigation controller of the navHostFragment.
 */
package es.lorlavio.home

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import es.lorlavio.packto21.R

class HomeFragment : Fragment(R.layout.homefragment) {
    /**
     * Looked up on first tap; the !! throws if the manager has no fragment with that id.
     */
    private val navController: NavController by lazy {
        NavHostFragment.findNavController(fragmentManager?.findFragmentById(es.lorlavio.memorizeQCards.R.id.navHostFragment)!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val btnplay = requireView().findViewById<Button>(es.lorlavio.memorizeQCards.R.id.btnPlay)
        btnplay.setOnClickListener {
            navController.navigate(R.id.gameFragment)
        }
    }
}

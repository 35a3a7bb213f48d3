/*
 * Supplies ViewModelProvider with a GameViewModel built on the given Application; create ignores
 * modelClass and always returns that type, cast to T.
 */
package es.lorlavio.game

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates the GameFragment's GameViewModel with the application it reads settings and drawables from.
 */
class GameFragmentViewmodelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = GameViewModel(application) as T
}

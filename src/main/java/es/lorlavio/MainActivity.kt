package es.lorlavio

import androidx.fragment.app.FragmentActivity
import es.lorlavio.memorizeQCards.R

/**
 * The app's start: its layout holds the NavHostFragment that shows Home, Game and Result.
 */
class MainActivity : FragmentActivity(R.layout.main_activity)

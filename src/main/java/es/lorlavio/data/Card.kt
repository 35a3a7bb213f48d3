/*
 * Holds a card's drawable resource id with mutable isFlip and isFound flags.
 */
package es.lorlavio.data

class Card(
    val photoCard: Int,
) {
    var isFlip = false
    var isFound = false
}

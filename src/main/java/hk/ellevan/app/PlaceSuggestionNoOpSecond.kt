/*
 * Function object that does nothing when invoked, for use as a () -> Unit.
 */
package hk.ellevan.app

object PlaceSuggestionNoOpSecond : () -> Unit {
    override fun invoke() = Unit
}

/*
 * Function object whose invocation does nothing, for use wherever a () -> Unit is expected.
 */
package hk.ellevan.app

object PlaceSuggestionNoOpFirst : () -> Unit {
    override fun invoke() = Unit
}

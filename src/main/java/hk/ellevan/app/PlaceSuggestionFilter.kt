/*
 * Filter that produces empty results and publishes nothing, leaving the adapter's contents
 * untouched.
 */
package hk.ellevan.app

import android.widget.Filter

class PlaceSuggestionFilter : Filter() {
    override fun performFiltering(constraint: CharSequence?) = FilterResults()
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) = Unit
}

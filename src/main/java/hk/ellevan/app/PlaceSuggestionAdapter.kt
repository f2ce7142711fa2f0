/*
 * Dropdown adapter for place strings whose filter never alters its contents, so rows appear
 * exactly as they were added.
 */
package hk.ellevan.app

import android.widget.ArrayAdapter
import android.widget.Filter

class PlaceSuggestionAdapter(
    activity: MainActivity,
    items: List<String>,
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_dropdown_item_1line,
    items,
) {
    override fun getFilter(): Filter = PlaceSuggestionFilter()
}

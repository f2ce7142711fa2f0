/*
 * Binds a list of trips into RecyclerView rows, each showing date, title, endpoints, distance,
 * duration, average speed and a route preview. Each row's four buttons call back to the functions
 * passed to the constructor. submit swaps in a whole new list and redraws every row, while refresh
 * redraws only the row whose trip id matches. Rows read the current list by position whenever they
 * are bound.
 */
package hk.ellevan.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import hk.ellevan.app.databinding.ItemTripBinding

class TripAdapter(
    private val onRoute: (Trip) -> Unit,
    private val onExport: (Trip) -> Unit,
    private val onEdit: (Trip) -> Unit,
    private val onDelete: (Trip) -> Unit
) : RecyclerView.Adapter<TripAdapter.Holder>() {
    /**
     * Only submit reassigns this list, and onBindViewHolder indexes into it by adapter position.
     */
    private var trips: List<Trip> = emptyList()

    fun submit(items: List<Trip>) {
        trips = items
        notifyDataSetChanged()
    }

    fun refresh(id: Long) {
        // Takes the first trip with this id, so if ids repeat only that row is redrawn, and an
        // unknown id redraws nothing.
        val index = trips.indexOfFirst { it.id == id }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount(): Int = trips.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(ItemTripBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(trips[position])
    }

    inner class Holder(private val binding: ItemTripBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(trip: Trip) {
            val context = binding.root.context
            val text = TripText(context, trip)
            binding.tripDate.text = text.dateTime
            binding.tripName.text = text.title
            // A null place shows the pending placeholder, and the accessibility descriptions below
            // reuse whatever text ended up in the view.
            binding.startPlace.text = trip.displayStart ?: context.getString(R.string.place_pending)
            binding.endPlace.text = trip.displayEnd ?: context.getString(R.string.place_pending)
            binding.startPlace.contentDescription = context.getString(
                R.string.endpoint_line,
                context.getString(R.string.start_place),
                binding.startPlace.text
            )
            binding.endPlace.contentDescription = context.getString(
                R.string.endpoint_line,
                context.getString(R.string.end_place),
                binding.endPlace.text
            )
            binding.tripDistance.text = context.getString(R.string.trip_distance, trip.distanceMetres / 1000)
            binding.tripDuration.text = context.getString(R.string.trip_duration, formatDuration(trip.durationSeconds()))
            binding.tripSpeed.text = context.getString(R.string.trip_speed, trip.averageKph())
            binding.routePreview.show(trip.points)
            // The listeners capture this trip, so rebinding a recycled holder replaces them with
            // ones for its new trip.
            binding.routeButton.setOnClickListener { onRoute(trip) }
            binding.exportButton.setOnClickListener { onExport(trip) }
            binding.editButton.setOnClickListener { onEdit(trip) }
            binding.deleteButton.setOnClickListener { onDelete(trip) }
        }
    }

    /**
     * Hours appear only from 3600 seconds up, so 3725 gives "1:02:05" while 125 gives "02:05".
     */
    private fun formatDuration(seconds: Long): String {
        return if (seconds >= 3600) {
            "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
        } else {
            "%02d:%02d".format(seconds / 60, seconds % 60)
        }
    }
}

package recycler

/** The layout manager of the plain vertical lists. */
typealias ListLayoutManager = androidx.recyclerview.widget.LinearLayoutManager

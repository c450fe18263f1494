package app.adapter

/** What the order detail shows for a plan that is no longer valid. */
enum class ViewState(val value: String) {
    REFUNDING("REFUNDING"),
    REFUNDED("REFUNDED"),
    USAGE_FINISHED("USAGE_FINISHED"),
    TIME_FINISHED("TIME_FINISHED"),
    EXPIRED("EXPIRED")
}

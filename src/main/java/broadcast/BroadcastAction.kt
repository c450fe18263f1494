package broadcast

/** The in-app broadcasts; each action string is the constant's name (MainActivity listens for all of them). */
enum class BroadcastAction {
    LOGIN,
    LOGOUT,
    PLAN_PAYMENT_SUCCESS,
    UPDATE_ORDERS,
    UPDATE_TOKEN,
}

/*
 * Server environments with integer codes 0 to 3, in declaration order.
 */
package app.config

enum class ServerEnvironment(val code: Int) {
    DEV(0),
    QA(1),
    STAGING(2),
    PROD(3)
}

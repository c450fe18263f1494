/*
 * Three environments with integer codes 1 to 3, in declaration order.
 */
package app.environment

enum class Environment(val code: Int) {
    QA(1),
    STAGING(2),
    PROD(3)
}

/*
 * Runtime-visible marker for functions, carrying a tag flag that defaults to true.
 */
package app.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class MethodTag(val tag: Boolean = true)

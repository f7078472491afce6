package com.ralrofen.libs.extend

/**
 * The outcome of a Boolean test: [WithData] carries the value produced when the test was true,
 * [Otherwise] stands for false. Used as `cond.yes { a } otherwise { b }`.
 */
sealed class BooleanExt<out T>

/** The test was false. */
object Otherwise : BooleanExt<Nothing>()

/** The test was true and produced [data]. */
class WithData<out T>(val data: T) : BooleanExt<T>()

/** Runs [block] when this is true and wraps its result; gives [Otherwise] when false. */
inline fun <T> Boolean.yes(block: () -> T): BooleanExt<T> = if (this) WithData(block()) else Otherwise

/** Same as [yes]. */
inline fun <T> Boolean.withData(block: () -> T): BooleanExt<T> = yes(block)

/** The value of the true branch, or the result of [block] when the test was false. */
inline infix fun <T> BooleanExt<T>.otherwise(block: () -> T): T = when (this) {
    is Otherwise -> block()
    is WithData -> data
}

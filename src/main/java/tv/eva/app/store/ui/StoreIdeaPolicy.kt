/*
 * Counts and truncates idea text by Unicode code points, so a surrogate pair counts once and is
 * never split.
 */
package tv.eva.app.store.ui

internal object StoreIdeaPolicy {
    const val MAX_CODE_POINTS = 100

    fun count(text: String): Int = text.codePointCount(0, text.length)

    fun limit(text: String): String =
        if (count(text) <= MAX_CODE_POINTS) text
        else text.substring(0, text.offsetByCodePoints(0, MAX_CODE_POINTS))

    fun canSubmit(text: String): Boolean =
        text.isNotBlank() && count(text.trim()) <= MAX_CODE_POINTS
}

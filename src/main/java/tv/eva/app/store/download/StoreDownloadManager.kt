package tv.eva.app.store.download

internal fun validContentRange(header: String?, resumeFrom: Long, expected: Long): Boolean {
    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""").matchEntire(header.orEmpty())
        ?: return false
    val (startValue, endValue, totalValue) = match.destructured
    val start = startValue.toLongOrNull() ?: return false
    val end = endValue.toLongOrNull() ?: return false
    val total = totalValue.toLongOrNull() ?: return false
    // With resumeFrom 100 and expected 1000, "bytes 100-999/1000" passes, but "bytes 0-999/1000"
    // fails.
    return start == resumeFrom && end >= start && end < expected && total == expected
}

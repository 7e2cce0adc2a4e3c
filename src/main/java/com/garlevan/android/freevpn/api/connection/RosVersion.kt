package com.garlevan.android.freevpn.api.connection

/**
 * Router version such as "7.14", "6.49.10" or "7.17rc1". Numbers compare part by part, missing
 * parts count as 0, and alpha < beta < rc < release of the same number. Text that does not start
 * with a number reads as 0.
 */
class RosVersion(str: String) : Comparable<RosVersion> {
    private val numbers: List<Int>
    private val stage: Int
    private val preRelease: Int

    init {
        val m = VERSION_REGEX.find(str)
        numbers = m?.groupValues?.get(1)?.split(".")?.map { it.toIntOrNull() ?: 0 } ?: emptyList()
        stage = when (m?.groupValues?.get(2)) {
            "alpha" -> STAGE_ALPHA
            "beta" -> STAGE_BETA
            "rc" -> STAGE_RC
            else -> STAGE_RELEASE
        }
        preRelease = m?.groupValues?.get(3)?.toIntOrNull() ?: 0
    }

    override fun compareTo(other: RosVersion): Int {
        for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
            val c = numbers.getOrElse(i) { 0 }.compareTo(other.numbers.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        if (stage != other.stage) return stage.compareTo(other.stage)
        return preRelease.compareTo(other.preRelease)
    }

    /**
     * True when this version is newer than other, or the same when orEqual is set.
     */
    fun compare(other: RosVersion, orEqual: Boolean): Boolean {
        val c = compareTo(other)
        return if (orEqual) c >= 0 else c > 0
    }

    private companion object {
        val VERSION_REGEX = Regex("^\\s*(\\d+(?:\\.\\d+)*)(?:(alpha|beta|rc)(\\d*))?")
        const val STAGE_ALPHA = 0
        const val STAGE_BETA = 1
        const val STAGE_RC = 2
        const val STAGE_RELEASE = 3
    }
}

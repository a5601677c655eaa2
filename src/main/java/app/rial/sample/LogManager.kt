/*
 * Records app messages in a bounded in-memory list while also forwarding each one to Android's
 * Log, so they can be read back as entries or as formatted text. Each level method stores an entry
 * through addLog, which drops the oldest entry once the cap is passed. Every public method and
 * addLog is synchronized on this object, so entries from several threads keep a single order.
 */
package app.rial.sample

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Centralized log manager to capture and store all app logs
 */
object LogManager {
    enum class LogLevel { INFO, WARNING, ERROR, SUCCESS }

    data class LogEntry(
        val timestamp: Long,
        val level: LogLevel,
        val tag: String,
        val message: String,
    ) {
        fun format(): String {
            // Only the time of day is shown, for example 14:03:07.250.
            val time = dateFormat.format(Date(timestamp))
            val emoji = when (level) {
                LogLevel.INFO -> "ℹ️"
                LogLevel.WARNING -> "⚠️"
                LogLevel.ERROR -> "❌"
                LogLevel.SUCCESS -> "✅"
            }
            return "$time $emoji [$tag] $message"
        }
    }

    private val logs = mutableListOf<LogEntry>()
    private val maxLogs = 500 // Keep last 500 logs
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun i(tag: String, message: String) {
        addLog(LogLevel.INFO, tag, message)
        Log.i(tag, message)
    }

    @Synchronized
    fun w(tag: String, message: String) {
        addLog(LogLevel.WARNING, tag, message)
        Log.w(tag, message)
    }

    @Synchronized
    fun e(
        tag: String,
        message: String,
        throwable: Throwable? = null,
    ) {
        // The stack trace is appended to the stored message, while the platform log receives the
        // throwable separately.
        addLog(LogLevel.ERROR, tag, message + (if (throwable != null) "\n${throwable.stackTraceToString()}" else ""))
        Log.e(tag, message, throwable)
    }

    @Synchronized
    fun success(tag: String, message: String) {
        addLog(LogLevel.SUCCESS, tag, message)
        Log.i(tag, "✅ $message")
    }

    @Synchronized
    private fun addLog(level: LogLevel, tag: String, message: String) {
        logs.add(LogEntry(System.currentTimeMillis(), level, tag, message))
        // The size is checked after each add, so at most 500 entries are kept and the 501st add
        // removes the oldest.
        if (logs.size > maxLogs) {
            logs.removeAt(0)
        }
    }

    /**
     * Returns a copy, so callers can iterate over it while new logs arrive.
     */
    @Synchronized
    fun getLogs(): List<LogEntry> = logs.toList()

    @Synchronized
    fun clear() = logs.clear()

    @Synchronized
    fun getLogsAsText(): String = logs.joinToString("\n") { it.format() }
}

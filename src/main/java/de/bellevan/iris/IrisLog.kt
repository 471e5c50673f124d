/*
 * Appends timestamped lines to two files in the app's files directory, one for general events and
 * one for crash stack traces, and can read both back or empty them. log and logCrash are
 * synchronized on this object, so their appends and trims do not interleave; readAll and clear are
 * not synchronized. Write errors are swallowed.
 */
package de.bellevan.iris

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zwei getrennte Dateien im App-Internal-Storage:
 *
 *  - iris_log.txt (alle wichtigen Ereignisse)
 *  - iris_crashes.txt (uncaught exceptions, Fuer spaetere Diagnose)
 *
 * Alles defensiv: Schreibfehler werden still ignoriert.
 */
object IrisLog {

    private const val EVENT_FILE_NAME = "iris_log.txt"
    private const val CRASH_FILE_NAME = "iris_crashes.txt"
    /**
     * 262144 bytes, checked after each append.
     */
    private const val MAX_SIZE_BYTES = 256 * 1024

    /**
     * SimpleDateFormat is not thread-safe; timestamp() is only reached from the synchronized log
     * and logCrash.
     */
    private val timestampFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)

    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        val file = eventFile(context)
        appendLine(file, "[${timestamp()}] $tag: $message")
    }

    @Synchronized
    fun logCrash(context: Context, thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        // The stack trace, including any causes, becomes text so it can go into one entry.
        throwable.printStackTrace(PrintWriter(sw))
        val file = crashFile(context)
        appendLine(file, "[${timestamp()}] CRASH in Thread \"${thread.name}\":\n$sw")
        // Auch ins allgemeine Log, damit's nicht uebersehen wird.
        appendLine(eventFile(context), "[${timestamp()}] CRASH: ${throwable.javaClass.name}: ${throwable.message}")
    }

    fun readAll(context: Context): String {
        // A missing file reads as empty, so its section shows the placeholder.
        val crash = crashFile(context).takeIf { it.exists() }?.readText().orEmpty()
        val event = eventFile(context).takeIf { it.exists() }?.readText().orEmpty()
        return buildString {
            append("=== Crash-Logs ===\n")
            append(if (crash.isBlank()) "(keine Abstürze aufgezeichnet)\n" else crash)
            append("\n=== Ereignis-Log ===\n")
            append(if (event.isBlank()) "(leer)\n" else event)
        }
    }

    fun clear(context: Context) {
        try {
            eventFile(context).writeText("")
        } catch (_: Exception) {}
        try {
            crashFile(context).writeText("")
        } catch (_: Exception) {}
    }

    private fun eventFile(context: Context): File =
        File(context.filesDir, EVENT_FILE_NAME)

    private fun crashFile(context: Context): File =
        File(context.filesDir, CRASH_FILE_NAME)

    private fun timestamp(): String = timestampFormat.format(Date())

    private fun appendLine(file: File, text: String) {
        try {
            file.appendText(text + "\n")
            // The size is checked after appending, so a file can exceed the limit by one entry
            // before it is halved.
            if (file.length() > MAX_SIZE_BYTES) trim(file)
        } catch (_: Exception) {
            // Logging darf die App nicht zerstoeren.
        }
    }

    // Behaelt nur die juengere Haelfte der Zeilen.
    private fun trim(file: File) {
        try {
            val lines = file.readLines()
            // Integer division: 5 lines keep the last 2, and a single oversized line keeps none.
            val keep = lines.takeLast(lines.size / 2)
            // The trailing newline lets the next append start on a fresh line.
            file.writeText(keep.joinToString("\n") + "\n")
        } catch (_: Exception) {}
    }
}

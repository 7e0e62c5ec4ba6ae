/*
 * Turns a Recording into shareable files in an exports folder under the app cache, and returns a
 * content URI for each one from the com.pelvevio.soumari.file_provider authority, or null when
 * anything throws. WAV export hands the decoding to AudioConverter. Text and PDF both render the
 * plain-text log built by generateSessionLogContent. Markdown builds its own headed version of the
 * same sections, and the image export draws one passage of text onto a bitmap. Each export method
 * creates the folder itself, so the methods may be called in any order.
 */
package com.pelvevio.soumari.transcribe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.pelvevio.soumari.data.Recording
import com.pelvevio.soumari.ui.formatDuration
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExportUtility {

    /**
     * Returns null in two cases: when the source file is missing, and when decoding or the URI
     * lookup throws. The output name adds the recording id to the title, so two recordings with
     * the same title get separate WAV files.
     */
    fun exportToWav(context: Context, recording: Recording): Uri? {
        val flacFile = File(recording.filePath)
        if (!flacFile.exists()) return null

        val cacheDir = File(context.cacheDir, "exports")
        // mkdirs returns false when the folder already exists, and that result is ignored. A real
        // failure shows up later as an exception from the write or the URI lookup.
        cacheDir.mkdirs()

        // Convert to WAV
        val wavFile = File(cacheDir, "${recording.title.replace(" ", "_")}_${recording.id}.wav")

        try {
            // Any exception from decoding lands in the catch below and gives null.
            AudioConverter.decodeFlacToWav(flacFile, wavFile)

            // getUriForFile throws IllegalArgumentException when the provider's configured paths
            // do not cover this file, and that case also ends in null.
            return FileProvider.getUriForFile(
                context,
                "com.pelvevio.soumari.file_provider",
                wavFile
            )
        } catch (e: Exception) {
            return null
        }
    }

    fun exportToText(context: Context, recording: Recording, transcript: String?, summary: String?): Uri? {
        val cacheDir = File(context.cacheDir, "exports")
        cacheDir.mkdirs()

        // Spaces in the title become underscores, so "Team sync" writes Team_sync_session.txt. The
        // name has no id, so a later export of a recording with the same title replaces this file.
        val textFile = File(cacheDir, "${recording.title.replace(" ", "_")}_session.txt")
        val content = generateSessionLogContent(recording, transcript, summary)

        return try {
            // toByteArray encodes as UTF-8, and use closes the stream even if write throws.
            FileOutputStream(textFile).use { it.write(content.toByteArray()) }
            FileProvider.getUriForFile(context, "com.pelvevio.soumari.file_provider", textFile)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Draws the session log as a multi-page PDF and returns its content URI, or null if writing or
     * the URI lookup throws.
     */
    fun exportToPdf(context: Context, recording: Recording, transcript: String?, summary: String?): Uri? {
        val cacheDir = File(context.cacheDir, "exports")
        cacheDir.mkdirs()

        val pdfFile = File(cacheDir, "${recording.title.replace(" ", "_")}_session.pdf")
        val pdfDocument = PdfDocument()
        
        // Simple A4 size at 72 DPI
        val pageWidth = 595
        val pageHeight = 842
        val margin = 50f
        // Body text starts at x = 50, which leaves a usable width of 595 − 2 × 50 = 495 points.
        val lineHeight = 18f
        
        val titlePaint = Paint().apply {
            textSize = 18f
            isFakeBoldText = true
            isAntiAlias = true
        }
        
        val textPaint = Paint().apply {
            textSize = 12f
            isAntiAlias = true
        }

        val content = generateSessionLogContent(recording, transcript, summary)
        // The content ends with a newline, so split yields a trailing empty string. Every empty
        // paragraph becomes one empty line and keeps its vertical space.
        val lines = content.split("\n")
            // Each line is wrapped at spaces, as the quote image is, so that it fits between the
            // margins; a single word wider than that is still drawn whole on its own line.
            .flatMap { paragraph ->
                val wrapped = mutableListOf<String>()
                var currentLine = ""
                for (word in paragraph.split(" ")) {
                    val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                    // The isEmpty check lets a line's first word in whatever its width. A later
                    // word joins only while the measured line stays within 495 points; otherwise
                    // the current line is flushed and the word starts the next one.
                    if (currentLine.isEmpty() || textPaint.measureText(testLine) <= pageWidth - margin * 2) {
                        currentLine = testLine
                    } else {
                        wrapped.add(currentLine)
                        currentLine = word
                    }
                }
                // The last partial line is always kept, so an empty paragraph still yields one
                // entry.
                wrapped + currentLine
            }
        
        var pageNumber = 1
        // currentY is the text baseline, not the top of the line.
        var currentY = margin
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var currentCanvas = page.canvas

        // Title
        currentCanvas.drawText("Soumari Session Export", margin, currentY, titlePaint)
        // The title baseline is y = 50, and body text starts at y = 90.
        currentY += 40f

        for (line in lines) {
            // The check runs before each draw, so a line is drawn while its baseline is at most
            // 792. The first page holds 40 body lines (baselines 90 to 792), and each later page
            // holds 42 (50 to 788).
            if (currentY > pageHeight - margin) {
                // PdfDocument allows only one open page, so this page must be finished before
                // startPage is called again.
                pdfDocument.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = pdfDocument.startPage(pageInfo)
                currentCanvas = page.canvas
                currentY = margin
            }
            
            currentCanvas.drawText(line, margin, currentY, textPaint)
            currentY += lineHeight
        }

        // writeTo needs every started page to be finished, so the final page is closed here.
        pdfDocument.finishPage(page)

        return try {
            FileOutputStream(pdfFile).use { pdfDocument.writeTo(it) }
            // close runs on both paths, which releases the document whether or not the write
            // succeeds.
            pdfDocument.close()
            FileProvider.getUriForFile(context, "com.pelvevio.soumari.file_provider", pdfFile)
        } catch (e: Exception) {
            pdfDocument.close()
            null
        }
    }

    /**
     * Renders text as a 1080-pixel-wide PNG quote card with the recording title and date under it,
     * and returns its URI or null.
     */
    fun exportToImage(context: Context, recording: Recording, text: String): Uri? {
        val width = 1080
        val padding = 80

        // Paint Configs
        val quoteTextPaint = Paint().apply {
            color = Color.WHITE
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            isAntiAlias = true
        }

        val quoteMarkPaint = Paint().apply {
            color = 0xFF00E5FF.toInt()
            textSize = 120f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
            isAntiAlias = true
        }

        val brandPaint = Paint().apply {
            color = 0xFF00E5FF.toInt()
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }

        val footerPaint = Paint().apply {
            color = 0xFF888888.toInt()
            textSize = 32f
            isAntiAlias = true
        }

        // Let's do manual word wrapping for the canvas
        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = ""
        for (word in words) {
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            // Wraps with a strict < against 1080 − 2 × 80 = 920 pixels of measured width.
            if (quoteTextPaint.measureText(testLine) < width - (padding * 2)) {
                currentLine = testLine
            } else {
                lines.add(currentLine)
                currentLine = word
            }
        }
        // The final line is always added, so empty text still gives one line.
        lines.add(currentLine)

        // Image height grows with the number of wrapped lines
        val height = padding * 3 + quoteMarkPaint.textSize.toInt() + lines.size * 60 + 200

        // The height is 80 × 3 + 120 + 60 per line + 200. Three lines give 740 pixels, and empty
        // text gives 620.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fill background
        canvas.drawColor(0xFF0A1218.toInt())

        // With three lines, the baselines run as follows: quote mark 140, text 200, 260 and 320,
        // footer title 460, date 500. The brand text sits at x = 820, y = 660.
        var currentY = padding.toFloat() + 60f

        // Draw Quote Mark
        canvas.drawText("“", padding.toFloat() - 20f, currentY, quoteMarkPaint)
        currentY += 60f

        // Draw Quote Text
        for (line in lines) {
            canvas.drawText(line, padding.toFloat(), currentY, quoteTextPaint)
            currentY += 60f
        }

        // Draw Footer Info
        currentY += 80f
        canvas.drawText("- From ${recording.title}", padding.toFloat(), currentY, footerPaint)
        currentY += 40f
        // recording.timestamp is read as epoch milliseconds and shown in the default locale and
        // time zone.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        val dateStr = dateFormat.format(Date(recording.timestamp))
        canvas.drawText(dateStr, padding.toFloat(), currentY, footerPaint)

        // Draw Logo / Watermark
        canvas.drawText("SOUMARI", (width - padding - 180).toFloat(), height.toFloat() - padding, brandPaint)

        // Save Bitmap
        val cacheDir = File(context.cacheDir, "exports")
        cacheDir.mkdirs()
        // The millisecond timestamp in the name gives each call its own file instead of replacing
        // the last one.
        val imageFile = File(cacheDir, "quote_${System.currentTimeMillis()}.png")

        return try {
            // PNG is lossless, so the quality value 100 has no effect.
            FileOutputStream(imageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            FileProvider.getUriForFile(context, "com.pelvevio.soumari.file_provider", imageFile)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the plain text shared by the text and PDF exports. It writes a four-line header, then
     * the summary, markers, notes and transcript in that order. Each section is left out when its
     * source is null, blank or empty. Every section ends with a blank line except the transcript,
     * which ends with one newline.
     */
    private fun generateSessionLogContent(recording: Recording, transcript: String?, summary: String?): String {
        val sb = StringBuilder()
        sb.append("RECORDING: ${recording.title}\n")
        // This pattern uses a 24-hour clock, so an afternoon start prints as, say, 14:05.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        sb.append("DATE: ${dateFormat.format(Date(recording.timestamp))}\n")
        sb.append("DURATION: ${formatDuration(recording.durationMs)}\n")
        sb.append("CATEGORY: ${recording.category}\n\n")
        
        if (!summary.isNullOrBlank()) {
            sb.append("--- AI SUMMARY ---\n")
            sb.append(summary)
            sb.append("\n\n")
        }
        
        if (recording.typedMarkers.isNotEmpty()) {
            sb.append("--- MARKERS ---\n")
            recording.typedMarkers.forEach { marker ->
                sb.append("[${formatDuration(marker.timestampMs)}] ${marker.type}\n")
            }
            sb.append("\n")
        }
        
        if (recording.notes.isNotEmpty()) {
            sb.append("--- SESSION NOTES ---\n")
            recording.notes.forEach { note ->
                sb.append("[${formatDuration(note.timestampMs)}] ${note.text}\n")
            }
            sb.append("\n")
        }
        
        if (!transcript.isNullOrBlank()) {
            sb.append("--- TRANSCRIPT ---\n")
            sb.append(transcript)
            sb.append("\n")
        }
        
        return sb.toString()
    }

    /**
     * Writes the same fields, in the same section order as generateSessionLogContent, but as
     * Markdown. The title becomes a level-one heading and the header fields become bold list
     * items. Markers are list entries with the type in bold, and each note gets its own
     * level-three heading holding its formatted time.
     */
    fun exportToMarkdown(context: Context, recording: Recording, transcript: String?, summary: String?): Uri? {
        val cacheDir = File(context.cacheDir, "exports")
        cacheDir.mkdirs()

        val mdFile = File(cacheDir, "${recording.title.replace(" ", "_")}_session.md")
        
        val sb = StringBuilder()
        sb.append("# ${recording.title}\n\n")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        sb.append("- **Date**: ${dateFormat.format(Date(recording.timestamp))}\n")
        sb.append("- **Duration**: ${formatDuration(recording.durationMs)}\n")
        sb.append("- **Category**: ${recording.category}\n\n")
        
        if (!summary.isNullOrBlank()) {
            sb.append("## AI Summary\n\n")
            sb.append(summary)
            sb.append("\n\n")
        }
        
        if (recording.typedMarkers.isNotEmpty()) {
            sb.append("## Markers\n\n")
            recording.typedMarkers.forEach { marker ->
                sb.append("- [${formatDuration(marker.timestampMs)}] **${marker.type}**\n")
            }
            sb.append("\n")
        }
        
        if (recording.notes.isNotEmpty()) {
            sb.append("## Session Notes\n\n")
            recording.notes.forEach { note ->
                sb.append("### ${formatDuration(note.timestampMs)}\n")
                sb.append("${note.text}\n\n")
            }
        }
        
        if (!transcript.isNullOrBlank()) {
            sb.append("## Transcript\n\n")
            sb.append(transcript)
            sb.append("\n")
        }

        return try {
            // The file is UTF-8, and a failed write or URI lookup returns null as the other text
            // exports do.
            FileOutputStream(mdFile).use { it.write(sb.toString().toByteArray()) }
            FileProvider.getUriForFile(context, "com.pelvevio.soumari.file_provider", mdFile)
        } catch (e: Exception) {
            null
        }
    }
}

package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest

/**
 * In-app updates: offers a newer build announced by the remote config,
 * downloads the APK itself (resuming via HTTP Range, verified by size and
 * sha256) and hands it to the system installer. Every update offer also
 * carries a direct download link as a fallback.
 *
 * Only ever show a dialog we created ourselves; never touch application windows.
 */
object WaveUpdater {
    private const val TAG = "WaveUpdater"
    private const val PREFS = "wavestream_update"
    private const val KEY_SNOOZE_CODE = "snooze_code"
    private const val KEY_SNOOZE_UNTIL = "snooze_until"
    private const val KEY_PENDING_INSTALL = "pending_after_permission"
    /**
     * 12 h = 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val SNOOZE_MS = 12L * 60 * 60 * 1000

    /**
     * Written on the download thread and read on the UI thread in check(), so it must be volatile.
     */
    @Volatile
    private var downloading = false
    /**
     * The last dialog this object showed. check() dismisses it before building a new one, so only
     * one of ours is tracked at a time.
     */
    private var dialogRef: OwnedDialog? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun isDialogShowing(activity: Activity) = dialogRef?.isLiveFor(activity) == true

    private fun available(u: RemoteConfig.Update): Boolean {
        // An update is offered only with a URL and a versionCode above this build's. cleanupOldFiles
        // deletes files at or below the same code.
        return u.apkUrl != null && u.versionCode > BuildConfig.VERSION_CODE
    }

    /**
     * Forced offers cannot be cancelled, have no "Later" button, and skip the rollout and snooze
     * gates.
     */
    private fun isForced(ctx: Context, u: RemoteConfig.Update) =
        BuildConfig.VERSION_CODE < u.minVersionCode ||
        RemoteConfig.current(ctx).isThisVersionBlocked

    /**
     * [manual] true when the user explicitly asked — shows the up-to-date
     * answer and ignores rollout + snooze.
     * Returns whether an update was found at all (manual flows want to know).
     */
    fun check(activity: Activity, manual: Boolean = false): Boolean {
        if (activity.isFinishing) return false
        val ctx: Context = activity
        val u = RemoteConfig.current(ctx).update
        // Runs before the availability check, so stale files are removed even when nothing is
        // offered.
        cleanupOldFiles(ctx)
        if (!available(u)) {
            if (manual) Toast.makeText(ctx, R.string.no_update_found, Toast.LENGTH_SHORT).show()
            return false
        }
        // While a download runs or our dialog is still live for this activity, report "found"
        // without stacking a second dialog.
        if (downloading || isDialogShowing(activity)) return true
        dialogRef?.dismiss()
        val forced = isForced(ctx, u)
        // Staged rollout: most installs only learn about an update once its
        // config percentage reaches their bucket. Forced security floors
        // bypass this, like snooze. A manual check ignores the gate — the user
        // asked, so they should be the first to know.
        if (!forced && !manual &&
            RemoteConfig.rolloutBucket(ctx) >= u.rolloutPercent) return false
        val p = prefs(ctx)
        // Snooze covers only the exact versionCode that was snoozed. A newer code is offered at
        // once.
        if (!forced && !manual &&
            p.getInt(KEY_SNOOZE_CODE, -1) == u.versionCode &&
            System.currentTimeMillis() < p.getLong(KEY_SNOOZE_UNTIL, 0L)
        ) return false

        // The flag is set by startUpdate when the install permission was missing. Once it is
        // granted, go straight to the download. Clearing it first keeps a failed retry from
        // re-entering this branch.
        if (p.getBoolean(KEY_PENDING_INSTALL, false) && canInstall(ctx)) {
            p.edit().remove(KEY_PENDING_INSTALL).apply()
            startUpdate(activity, u)
            return true
        }

        val chunks = buildList {
            if (u.changelog.isNotBlank()) add(u.changelog.trim())
            // Decimal megabytes: 23,456,789 bytes shows as "Size: 23.5 MB".
            if (u.size > 0) add("Size: %.1f MB".format(u.size / 1e6))
        }
        val body = chunks.joinToString("\n\n")

        val dialog = AlertDialog.Builder(ctx, R.style.AlertDialogCustom)
            .setTitle(activity.getString(R.string.new_update_format).format(BuildConfig.VERSION_NAME, u.versionName))
            .setMessage(body.ifBlank { null })
            .setCancelable(!forced)
            .setPositiveButton(R.string.update, null)
            .setNeutralButton("Download link", null)
            .apply {
                // Stores the offered code and now + 12 h, which the snooze check above compares
                // against.
                if (!forced) setNegativeButton("Later") { _, _ ->
                    p.edit()
                        .putInt(KEY_SNOOZE_CODE, u.versionCode)
                        .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS)
                        .apply()
                }
            }
            .create()
        dialog.setOnShowListener {
            // Buttons are wired here so that tapping them doesn't auto-dismiss the dialog
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The listener replaces auto-dismiss, so dismiss explicitly. The neutral button
                // leaves the dialog open so Update can still be tapped.
                dialog.dismiss()
                startUpdate(activity, u)
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                openDirectLink(activity)
            }
        }
        dialog.show()
        dialogRef = OwnedDialog(dialog, activity)
        return true
    }

    private fun openDirectLink(ctx: Context) {
        // Throws when nothing handles ACTION_VIEW. That is only logged. NEW_TASK is needed because
        // install() passes an application context.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(DIRECT_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.exceptionOrNull()?.let { Log.w(TAG, "no browser for direct link", it) }
    }

    /**
     * canRequestPackageInstalls exists only from API 26. Below that, this always returns true.
     */
    private fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                ctx.packageManager.canRequestPackageInstalls()

    private fun startUpdate(activity: Activity, u: RemoteConfig.Update) {
        val ctx: Context = activity

        // API 26+ needs the "install unknown apps" permission before the
        // installer can be launched. Ask for it first; the pending flag makes
        // the next check() continue with the update once it is granted.
        if (!canInstall(ctx)) {
            // Set before the settings screen opens, so the flag survives the user leaving the app.
            prefs(ctx).edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
            val dialog = AlertDialog.Builder(ctx, R.style.AlertDialogCustom)
                .setTitle(R.string.update_install_permission_title)
                .setMessage(R.string.update_install_permission_msg)
                .setCancelable(!isForced(ctx, u))
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    runCatching {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    }
                }
                .setNeutralButton("Download link") { _, _ ->
                    openDirectLink(activity)
                }.create()
            dialog.show()
            dialogRef = OwnedDialog(dialog, activity)
            return
        }

        val file = apkFile(ctx, u.versionCode)
        val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            // 1000 steps give 0.1 % resolution. The label shows v / 10 as whole percent.
            max = 1000
            isIndeterminate = u.size <= 0 // no known total
        }
        val pct = TextView(ctx).apply {
            gravity = android.view.Gravity.END
            text = "0%"
        }
        // 20 dp in pixels, e.g. density 2.75 gives 55 px.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(bar)
            addView(pct)
        }
        val dialog = AlertDialog.Builder(ctx, R.style.AlertDialogCustom)
            .setTitle(R.string.update_notification_downloading)
            .setView(box)
            .setCancelable(false)
            .create()
        dialog.show()
        dialogRef = OwnedDialog(dialog, activity)

        downloading = true
        // Used for the Toast and the installer, which may run after the activity is gone.
        val appCtx = activity.applicationContext
        Thread {
            // Captures any throwable, including the SecurityException from a hash mismatch.
            val result = runCatching {
                // Reuse an earlier download only if both size and sha256 match.
                val cached = file.exists() && file.length() == u.size &&
                        sha256(file) == u.sha256
                if (!cached) {
                    download(u, file) { done ->
                        if (u.size > 0) {
                            activity.runOnUiThread {
                                // done = 5,000,000, size = 20,000,000 gives 250, shown as "25%".
                                val v = (done * 1000 / u.size).toInt().coerceIn(0, 1000)
                                bar.progress = v
                                pct.text = "${v / 10}%"
                            }
                        }
                    }
                }
            }
            // Reset before the UI callback so the retry check() isn't stopped by the downloading
            // guard.
            downloading = false
            activity.runOnUiThread {
                runCatching { dialog.dismiss() }
                if (result.isSuccess) install(appCtx, file) else {
                    Log.w(TAG, "update download failed", result.exceptionOrNull())
                    Toast.makeText(appCtx, R.string.download_failed, Toast.LENGTH_LONG).show()
                    // offer the update again so the user can retry
                    if (!activity.isFinishing) check(activity, manual = true)
                }
            }
        }.apply { name = "wave-update"; isDaemon = true }.start()
    }

    // downloaded APKs and their ".part" files live here
    private fun updatesDir(ctx: Context): File {
        val base = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            ctx.getExternalFilesDir(null) ?: ctx.cacheDir
        } else {
            ctx.cacheDir
        }
        return File(base, "updates").apply { mkdirs() }
    }

    private fun apkFile(ctx: Context, code: Int) = File(updatesDir(ctx), "wavestream-$code.apk")

    private fun cleanupOldFiles(ctx: Context) {
        // Deletes every name not matching the pattern, plus APKs and parts at or below this build.
        // listFiles returns null if the directory can't be listed.
        updatesDir(ctx).listFiles()?.forEach { file ->
            val code = Regex("""wavestream-(\d+)\.apk(\.part)?""").matchEntire(file.name)
                ?.groupValues?.get(1)?.toIntOrNull()
            if (code == null || code <= BuildConfig.VERSION_CODE) file.delete()
        }
    }

    private fun download(u: RemoteConfig.Update, target: File, onProgress: (Long) -> Unit) {
        // resume a partial download across retries (and across app restarts)
        val file = File(target.path + ".part")
        // A part longer than the expected size can't be resumed. With size ≤ 0, any non-empty part
        // is discarded.
        if (file.length() > u.size) file.delete()
        var attempt = 0
        // Three attempts in total: sleep 2 s, then 4 s, then rethrow. With unknown size, the first
        // successful attempt ends the loop.
        while (u.size <= 0 || file.length() < u.size) {
            try {
                downloadOnce(u.apkUrl!!, file, onProgress)
            } catch (e: IOException) {
                if (++attempt >= 3) throw e
                Thread.sleep(attempt * 2_000L) // keep .part file — Range resume next round
                continue
            }
            break
        }
        if (u.size > 0 && file.length() != u.size) {
            file.delete()
            throw IOException("size mismatch: ${file.length()} != ${u.size}")
        }
        // Hashed while still ".part", so the final name only ever holds verified content.
        if (sha256(file) != u.sha256) {
            file.delete()
            throw SecurityException("sha256 mismatch") // poisoned .part: never rename
        }
        // renameTo can fail when the target exists.
        if (target.exists()) target.delete()
        if (!file.renameTo(target)) throw IOException("rename failed")
        // pre-N installers open the file directly, so it must be world-readable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) target.setReadable(true, false)
    }

    /** One HTTP GET attempt (Range-resume if the file is partial). Throws on
     *  any non-2xx and on connection failure; caller retries. */
    private fun downloadOnce(url: String, f: File, onProgress: (Long) -> Unit) {
        var done = f.length()
        val conn = (URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed. A 3xx reply fails the status check below as "HTTP 3xx".
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "WaveStream/${BuildConfig.VERSION_NAME}")
            if (done > 0) setRequestProperty("Range", "bytes=$done-")
        }
        try {
            val code = conn.responseCode
            // Append only when a range was requested and 206 came back. A 200 rewrites the file
            // from byte 0.
            val append = code == java.net.HttpURLConnection.HTTP_PARTIAL && done > 0
            if (code != java.net.HttpURLConnection.HTTP_OK &&
                code != java.net.HttpURLConnection.HTTP_PARTIAL
            ) throw IOException("HTTP $code")
            if (!append) done = 0 // server ignored/refused the Range
            val buf = ByteArray(64 * 1024)
            var lastTick = 0L
            conn.inputStream.use { input ->
                java.io.FileOutputStream(f, append).use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // ~256 KiB: the progress UI doesn't need a callback
                        // for every 64 KiB read
                        if (done - lastTick > 256 * 1024) {
                            onProgress(done)
                            lastTick = done
                        }
                    }
                }
            }
            // Final call reports the total even when the last stretch was under 256 KiB.
            onProgress(done)
        } finally {
            conn.disconnect()
        }
    }

    /** Streamed, so large APKs are hashed without loading them into memory. */
    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // 64 lowercase hex chars. The comparison with u.sha256 is an exact String match, so case
        // matters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(ctx: Context, apk: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(ctx, "${BuildConfig.APPLICATION_ID}.provider", apk)
        } else {
            Uri.fromFile(apk)
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "could not launch installer", e)
            Toast.makeText(ctx, R.string.update_notification_failed, Toast.LENGTH_LONG).show()
            // When no installer can be launched, the direct link is the remaining way to update.
            openDirectLink(ctx)
        }
    }

    private const val DIRECT_URL = "https://api.downloads.example/download"
}

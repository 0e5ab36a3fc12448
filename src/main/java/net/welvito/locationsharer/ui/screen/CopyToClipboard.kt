/*
 * Replaces any clip already on the clipboard with one plain-text item; the toast text is fixed and
 * does not include the label.
 */
package net.welvito.locationsharer.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * Puts text on the clipboard under label and says so in a toast, like HomeScreen's Copy Link.
 */
internal fun Context.copyToClipboard(label: String, text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
}

/*
 * Asks whether to resume earlier playback and sends each choice to its own callback. Dismissing
 * the dialog, for example with back or an outside tap, goes to onCancel just as "İptal" does.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ResumePlaybackDialog(onResume: () -> Unit, onRestart: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Kaldığınız yerden devam edilsin mi?") },
        text = { Text("Bu içeriği daha önce izlemeye başladınız.") },
        confirmButton = {
            Row {
                // Restart and resume share the confirm slot in one Row, with restart placed first.
                TextButton(onClick = onRestart) { Text("Baştan Başla") }
                TextButton(onClick = onResume) { Text("Devam Et") }
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("İptal") } }
    )
}

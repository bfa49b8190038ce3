/*
 * Settings screen. It shows account details from SettingsViewModel.userInfo, lets the user edit
 * and save the adult password and the server address, and shows device identity from DeviceHelper.
 * The two text fields hold local drafts seeded from the view model, and nothing is written back
 * until the matching save button calls updateAdultPassword or updateBaseUrl. Logout is handed to
 * onLogoutClick.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.safirplayer.util.DeviceHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onLogoutClick: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    val userInfo by viewModel.userInfo.collectAsState()
    val adultPassword by viewModel.adultPassword.collectAsState()
    val baseUrl by viewModel.baseUrl.collectAsState()
    // remember has no key, so the draft is seeded from the value at first composition only. If
    // adultPassword changes later in the flow, the field keeps its earlier text.
    var newAdultPassword by remember { mutableStateOf(adultPassword.orEmpty()) }
    var newBaseUrl by remember { mutableStateOf(baseUrl.orEmpty()) }
    val context = LocalContext.current
    // The MAC is computed once for the screen's composition rather than on each recomposition. The
    // same value feeds the device key shown below.
    val mac = remember { DeviceHelper.getVirtualMac(context) }
    // The panel gives the expiry as Unix seconds; none means the account does not expire.
    val expiry = userInfo?.expDate?.toLongOrNull()?.let { SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it * 1000)) } ?: "Sınırsız"

    Surface(Modifier.fillMaxSize()) {
        // The column scrolls, so the lower fields and the sign-out button stay reachable on short
        // screens.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ScreenHeader("Ayarlar", onBackClick)
            Text("Hesap", style = MaterialTheme.typography.titleMedium)
            Text("Kullanıcı: ${userInfo?.username ?: "-"}")
            Text("Durum: ${userInfo?.status ?: "-"}")
            Text("Bitiş tarihi: $expiry")
            // Missing counts show as "0" active and "-" maximum. For example, it reads "Bağlantı:
            // 0 / 2" when the account allows two connections and none are active.
            Text("Bağlantı: ${userInfo?.activeConnections ?: "0"} / ${userInfo?.maxConnections ?: "-"}")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    newAdultPassword, { newAdultPassword = it }, Modifier.width(320.dp), label = { Text("Yetişkin şifresi") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                OutlinedButton(onClick = { viewModel.updateAdultPassword(newAdultPassword) }) { Text("Şifreyi Kaydet") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(newBaseUrl, { newBaseUrl = it }, Modifier.width(320.dp), label = { Text("Sunucu adresi") }, singleLine = true)
                OutlinedButton(onClick = { viewModel.updateBaseUrl(newBaseUrl.trim().trimEnd('/')) }) { Text("Adresi Kaydet") }
            }
            Text("Cihaz", style = MaterialTheme.typography.titleMedium)
            Text("MAC: $mac")
            // The device key is derived from the MAC shown above by DeviceHelper.getDeviceKey.
            Text("Cihaz anahtarı: ${DeviceHelper.getDeviceKey(mac)}")
            Button(onClick = onLogoutClick) { Text("Çıkış Yap") }
        }
    }
}

/*
 * Shows the login form and checks the account with the panel before anything is stored. The
 * address and username start from SessionManager, and the password always starts empty. On submit,
 * the address is saved and the Xtream client is rebuilt on it before the login call. Only when the
 * panel reports auth 1 are the username, password and user info saved and onLoginSuccess called.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.safirplayer.R
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // remember keeps the typed text across recompositions. The address comes from the saved
    // session, which logout leaves in place.
    var serverUrl by remember { mutableStateOf(SessionManager.baseUrl) }
    var username by remember { mutableStateOf(SessionManager.username) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
            OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.width(420.dp), label = { Text("Sunucu adresi") }, singleLine = true)
            OutlinedTextField(username, { username = it }, Modifier.width(420.dp), label = { Text("Kullanıcı adı") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.width(420.dp), label = { Text("Şifre") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                enabled = !isLoading,
                onClick = {
                    if (serverUrl.isBlank() || username.isBlank() || password.isEmpty()) {
                        // A blank address or username, or an empty password, is refused before any
                        // network call. The password is checked with isEmpty, so a password of
                        // spaces is accepted.
                        error = "Sunucu adresi, kullanıcı adı ve şifre gerekli"
                    } else {
                        isLoading = true
                        // Clears the last message so an old error is not shown during the new
                        // attempt.
                        error = null
                        // On the main thread whatever the composition's effect dispatcher: success navigates.
                        scope.launch(Dispatchers.Main) {
                            try {
                                // The client is built on the typed address; the account is stored only once the panel accepts it.
                                SessionManager.baseUrl = serverUrl.trim().trimEnd('/')
                                // Must come before xtreamInstance is read; otherwise the client
                                // cached for the previous address would be reused.
                                RetrofitClient.updateBaseUrl()
                                // The username is trimmed, and the same trimmed value is saved.
                                // The password is sent and saved exactly as typed.
                                val userInfo = RetrofitClient.xtreamInstance.login(username.trim(), password).userInfo
                                if (userInfo?.auth == 1) {
                                    SessionManager.username = username.trim()
                                    SessionManager.password = password
                                    SessionManager.userInfo = userInfo
                                    onLoginSuccess()
                                } else {
                                    error = "Kullanıcı adı veya şifre hatalı"
                                }
                            } catch (e: Exception) {
                                // Every failure ends here with the same message, whether Retrofit
                                // rejects a malformed address or the server cannot be reached.
                                error = "Sunucuya bağlanılamadı"
                            } finally {
                                // Runs on every outcome, so the button is enabled again.
                                isLoading = false
                            }
                        }
                    }
                }
            ) { Text(if (isLoading) "Giriş yapılıyor..." else "Giriş Yap") }
        }
    }
}

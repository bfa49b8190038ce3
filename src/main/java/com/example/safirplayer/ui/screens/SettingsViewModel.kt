/*
 * Mirrors the session's user info, adult password and base URL as state flows; each update writes
 * SessionManager first, then the matching flow.
 */
package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel

import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.UserInfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel : ViewModel() {
    /**
     * Seeded once at construction, so later SessionManager changes made elsewhere do not reach
     * these flows.
     */
    private val _userInfo = MutableStateFlow(SessionManager.userInfo)
    val userInfo: StateFlow<UserInfo?> = _userInfo


    private val _adultPassword = MutableStateFlow(SessionManager.adultPassword)
    val adultPassword: StateFlow<String?> = _adultPassword

    private val _baseUrl = MutableStateFlow(SessionManager.baseUrl)
    val baseUrl: StateFlow<String?> = _baseUrl


    fun updateAdultPassword(newPass: String) {
        SessionManager.adultPassword = newPass
        _adultPassword.value = newPass
    }

    fun updateBaseUrl(newUrl: String) {
        SessionManager.baseUrl = newUrl
        _baseUrl.value = newUrl
        // Runs only after the new URL is stored in SessionManager, since it is passed no URL
        // itself.
        RetrofitClient.updateBaseUrl()
    }
}

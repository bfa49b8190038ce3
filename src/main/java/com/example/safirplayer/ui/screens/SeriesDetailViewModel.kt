/*
 * Loads one series from the Xtream API into a StateFlow and builds a season list from the episode
 * keys when the server sends none. In a child coroutine it also looks up a TMDB backdrop and logo
 * by a cleaned title. The episodes flow is derived from the loaded info and the selected season,
 * so changing either one recomputes it. Episodes stays empty until fetchSeriesDetail has stored a
 * result.
 */
package com.example.safirplayer.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.data.model.SeriesEpisode
import com.example.safirplayer.data.model.SeriesInfoResponse
import com.example.safirplayer.data.model.SeriesSeason
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SeriesDetailViewModel : ViewModel() {

    private val _seriesInfo = MutableStateFlow<SeriesInfoResponse?>(null)
    val seriesInfo: StateFlow<SeriesInfoResponse?> = _seriesInfo

    private val _tmdbBackdrop = MutableStateFlow<String?>(null)
    val tmdbBackdrop: StateFlow<String?> = _tmdbBackdrop

    private val _tmdbLogo = MutableStateFlow<String?>(null)
    val tmdbLogo: StateFlow<String?> = _tmdbLogo

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _selectedSeason = MutableStateFlow<Int>(1)
    val selectedSeason: StateFlow<Int> = _selectedSeason

    /**
     * Episodes are keyed by the season number as a string, so season 2 reads key "2". A null info
     * or a missing key yields an empty list. The upstream stays active for 5 seconds after the
     * last collector leaves.
     */
    val episodes: StateFlow<List<SeriesEpisode>> = combine(_seriesInfo, _selectedSeason) { info, season ->
        info?.episodes?.get(season.toString()) ?: emptyList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun fetchSeriesDetail(seriesId: Int, seriesName: String? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = RetrofitClient.xtreamInstance.getSeriesInfo(
                    username = SessionManager.username,
                    password = SessionManager.password,
                    seriesId = seriesId
                )
                
                // Eğer "seasons" listesi yoksa ancak episodes varsa, manuel sezon listesi oluşturalım
                val finalizedResult = if (result.seasons.isNullOrEmpty() && !result.episodes.isNullOrEmpty()) {
                    // A key that does not parse becomes 0 and is dropped unless it is literally
                    // "0". For example, keys "2", "1" and "x" give seasons 1 and 2.
                    val fakeSeasons = result.episodes.keys.mapNotNull { key ->
                        val num = key.toIntOrNull() ?: 0
                        // Pozitif sezon numaraları ve "0" anahtarı listeye eklenir
                        if (num > 0 || key == "0") {
                            SeriesSeason(
                                id = "",
                                episodeCount = result.episodes[key]?.size ?: 0,
                                seasonNumber = num,
                                name = "Sezon $key",
                                overview = "",
                                airDate = null,
                                coverId = num
                            )
                        } else null
                    }.sortedBy { it.seasonNumber }
                    // The copy keeps the original episodes map and only replaces the seasons.
                    result.copy(seasons = fakeSeasons)
                } else {
                    result
                }

                _seriesInfo.value = finalizedResult
                
                // If the cleaned name comes out empty, the TMDB lookup is skipped.
                val cleanTitle = seriesName?.let { cleanSeriesName(it) } ?: ""

                if (cleanTitle.isNotEmpty()) {
                    // This runs as a child coroutine, so the outer finally clears isLoading
                    // without waiting for TMDB. An exception here leaves the backdrop and logo as
                    // they were.
                    launch {
                        try {
                            val tmdbSearch = RetrofitClient.tmdbInstance.searchTv(cleanTitle)
                            val show = tmdbSearch.results.firstOrNull()
                            if (show != null) {
                                _tmdbBackdrop.value = show.backdropPath
                                
                                val images = RetrofitClient.tmdbInstance.getTvImages(show.id)
                                // A Turkish logo is preferred, then English, then the first logo
                                // of any language. The result is null when there are no logos.
                                val logo = images.logos.firstOrNull { it.language == "tr" }?.filePath ?:
                                           (images.logos.firstOrNull { it.language == "en" } ?:
                                           images.logos.firstOrNull())?.filePath
                                _tmdbLogo.value = logo
                            }
                        } catch (e: Exception) { }
                    }
                }
                
                // Varsayılan olarak ilk sezonu seç
                finalizedResult.seasons?.firstOrNull()?.seasonNumber?.let {
                    // This runs only when the season list is non-empty. Until it runs, episodes is
                    // computed with the previously selected season.
                    _selectedSeason.value = it
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Loading is reset on success and on failure alike.
                _isLoading.value = false
            }
        }
    }

    /**
     * The number is not checked against the loaded seasons. A season with no matching key shows an
     * empty episode list.
     */
    fun selectSeason(seasonNumber: Int) {
        _selectedSeason.value = seasonNumber
    }

    /**
     * For example, "[TR] Dizi (2024) | HD" loses its brackets and then its parentheses, giving "
     * Dizi  | HD". It is then cut at the pipe and trimmed to "Dizi".
     */
    private fun cleanSeriesName(raw: String): String {
        var result = raw
        
        // 1. Köşeli parantez içlerini temizle: [TR], [4K], [HDR] vs.
        result = result.replace(Regex("""\[.*?\]"""), "")
        
        // 2. Normal parantez içlerini temizle: (Altyazılı), (2024) vs.
        result = result.replace(Regex("""\(.*?\)"""), "")
        
        // 3. Boru işareti sonrasını temizle
        result = result.split("|").first()
        
        return result.trim()
    }
}

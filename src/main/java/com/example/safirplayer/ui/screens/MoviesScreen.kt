/*
 * Movie browsing screen. It collects from MoviesViewModel the category list, the selected
 * category's movies, the selected id and the loading flag, and hands them to the shared
 * CategoryGrid. A tap on a poster becomes a details request.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun MoviesScreen(
    onBackClick: () -> Unit,
    onViewDetailsClick: (Int, String, String) -> Unit,
    viewModel: MoviesViewModel = viewModel()
) {
    val categories by viewModel.categories.collectAsState()
    val movies by viewModel.movies.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    CategoryGrid(
        "Filmler", onBackClick,
        categories, { "${it.categoryName} (${it.size})" }, { it.categoryId == selectedCategoryId }, { viewModel.selectCategory(it.categoryId) },
        isLoading, movies, { it.name ?: "" }, { it.streamIcon }
    ) { movie ->
        onViewDetailsClick(movie.streamId ?: 0, movie.containerExtension ?: "mp4", movie.name ?: "")
    }
}

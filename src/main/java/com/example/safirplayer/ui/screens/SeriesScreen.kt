/*
 * Series browsing screen, wired like the movies screen. SeriesViewModel's categories, series,
 * selected id and loading flag go into CategoryGrid. Labels use itemCount, posters come from
 * cover, and a tap reports the series id and name.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun SeriesScreen(
    onBackClick: () -> Unit,
    onSeriesClick: (Int, String) -> Unit,
    viewModel: SeriesViewModel = viewModel()
) {
    val categories by viewModel.categories.collectAsState()
    val series by viewModel.series.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    CategoryGrid(
        "Diziler", onBackClick,
        categories, { "${it.categoryName} (${it.itemCount})" }, { it.categoryId == selectedCategoryId }, { viewModel.selectCategory(it.categoryId) },
        isLoading, series, { it.name ?: "" }, { it.cover }
    ) { item ->
        onSeriesClick(item.seriesId ?: 0, item.name ?: "")
    }
}

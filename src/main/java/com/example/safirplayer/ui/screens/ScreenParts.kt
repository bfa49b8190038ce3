/*
 * Shared Compose building blocks for the browse and detail screens. CategoryGrid puts ScreenHeader
 * above a row that holds a fixed-width list of CategoryItem rows and an adaptive grid of
 * PosterCard cells. Its generic C and T parameters let each screen pass its own labels, selection
 * test and click handlers as lambdas. tmdbImageUrl reads RetrofitClient.tmdbImageBaseUrl on every
 * call, so a base changed later is picked up by later calls.
 */
package com.example.safirplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.safirplayer.data.api.RetrofitClient
import com.example.safirplayer.ui.theme.CardBackground

/** The full address of a TMDB image path at the given size, or null without a path. */
fun tmdbImageUrl(path: String?, size: String = "w780") = path?.let { RetrofitClient.tmdbImageBaseUrl + size + it }

/**
 * A back arrow and the title sit in one vertically centred row. The icon carries the accessible
 * label "Geri".
 */
@Composable
fun ScreenHeader(title: String, onBackClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri") }
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}

/** One row of a category list; the selected one is filled with the primary colour. */
@Composable
fun CategoryItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable records the selected state in semantics, which assertIsSelected can read.
    // background comes before padding, so the fill covers the 12 dp padded area as well as the
    // text.
    Text(
        label,
        modifier = Modifier.fillMaxWidth().selectable(selected, onClick = onClick)
            .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent).padding(12.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    )
}

/** The dimmed picture behind a detail screen. */
@Composable
fun Backdrop(imageUrl: String?) {
    // The image is cropped to fill the whole parent and drawn at 30% opacity, so text drawn over
    // it stays readable.
    AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.3f)
}

@Composable
fun PosterCard(title: String, imageUrl: String?, onClick: () -> Unit) {
    // The fixed 140 dp card width matches the 140 dp minimum column width of CategoryGrid's grid.
    Column(Modifier.width(140.dp).clickable(onClick = onClick).padding(8.dp)) {
        // The poster keeps a 2:3 portrait ratio. For example, 140 dp minus 8 dp padding on each
        // side leaves 124 dp of width, which gives 186 dp of height. CardBackground shows behind
        // the area wherever no image is drawn.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(CardBackground),
            contentScale = ContentScale.Crop
        )
        // Long titles are cut after two lines, which keeps card heights bounded.
        Text(title, maxLines = 2)
    }
}

/** The movies and series screens: categories on the left, the selected category's posters beside them. */
@Composable
fun <C, T> CategoryGrid(
    title: String,
    onBackClick: () -> Unit,
    categories: List<C>,
    categoryLabel: (C) -> String,
    isSelected: (C) -> Boolean,
    onCategoryClick: (C) -> Unit,
    isLoading: Boolean,
    items: List<T>,
    itemName: (T) -> String,
    itemImage: (T) -> String?,
    onItemClick: (T) -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        Column {
            ScreenHeader(title, onBackClick)
            Row {
                // The category list is fixed at 240 dp, and the poster column takes the rest of
                // the row.
                LazyColumn(Modifier.width(240.dp)) {
                    items(categories) { category -> CategoryItem(categoryLabel(category), isSelected(category)) { onCategoryClick(category) } }
                }
                Column(Modifier.padding(horizontal = 8.dp)) {
                    // The loading text sits above the grid instead of replacing it, so the grid is
                    // still composed with whatever items are passed while loading.
                    if (isLoading) Text("Yükleniyor...")
                    // Adaptive(140.dp) fits as many columns as the width allows, each at least 140
                    // dp wide.
                    LazyVerticalGrid(GridCells.Adaptive(140.dp)) {
                        items(items) { item -> PosterCard(itemName(item), itemImage(item)) { onItemClick(item) } }
                    }
                }
            }
        }
    }
}

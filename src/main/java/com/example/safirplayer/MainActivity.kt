/*
 * Hosts the app's single Compose navigation graph for a landscape, always-on video player.
 * onCreate prepares SessionManager, keeps the screen on, locks the orientation and picks the first
 * route from the stored credentials. It then maps each screen's callbacks to string routes, where
 * ids and Uri-encoded titles travel as path segments or query arguments. The live and movie-detail
 * routes use -1 and null defaults that are turned back into nulls before reaching their screens.
 * When the activity is destroyed, the whole process is killed.
 */
package com.example.safirplayer

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.safirplayer.data.SessionManager
import com.example.safirplayer.ui.screens.LoginScreen
import com.example.safirplayer.ui.theme.SafirPlayerTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // SessionManager must be initialised here, before the username and password are read below
        // to choose the start route.
        SessionManager.init(this)
        
        // Ekranı açık tut ve yatay moda kilitle
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Landscape is locked in code, so every screen in the graph is laid out only for the wide
        // orientation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        
        enableEdgeToEdge()
        
        // Both stored credentials must be non-empty to skip login; for example, a saved username
        // with an empty password still starts at "login". The value is computed once per onCreate,
        // outside composition.
        val startDestination = if (SessionManager.username.isNotEmpty() && SessionManager.password.isNotEmpty()) "dashboard" else "login"
        
        setContent {
            SafirPlayerTheme {
                val navController = rememberNavController()
                
                NavHost(navController = navController, startDestination = startDestination) {
                    composable("login") {
                        LoginScreen(
                            onLoginSuccess = {
                                navController.navigate("dashboard") {
                                    // Popping up to "login" inclusively removes the login entry,
                                    // so pressing back on the dashboard leaves the app instead of
                                    // returning to the login form.
                                    popUpTo("login") { inclusive = true }
                                }
                            }
                        )
                    }
                    
                    composable("dashboard") {
                        // For "view all", the movieDetail route always carries tmdbId and name,
                        // while streamId and extension are appended only when non-null. For
                        // example, tmdbId 550, query "Fight Club" and null stream values give
                        // "movieDetail?tmdbId=550&name=Fight%20Club", so the missing arguments
                        // fall back to their declared defaults.
                        com.example.safirplayer.ui.screens.DashboardScreen(
                            onMoviesClick = { navController.navigate("movies") },
                            onSeriesClick = { navController.navigate("series") },
                            onLiveClick = { navController.navigate("live") },
                            onSearchClick = { navController.navigate("search") },
                            onSettingsClick = { navController.navigate("settings") },
                            onViewAllCollectionClick = { tmdbId, query, streamId, extension ->
                                val route = "movieDetail?tmdbId=$tmdbId&name=${Uri.encode(query)}" + 
                                          (if (streamId != null) "&streamId=$streamId" else "") +
                                          (if (extension != null) "&extension=$extension" else "")
                                navController.navigate(route)
                            },
                            onPlayStream = { streamId, extension, title ->
                                navController.navigate("player/$streamId/$extension/${Uri.encode(title)}/movie")
                            },
                            onLiveChannelClick = { streamId, _ ->
                                navController.navigate("live?initialStreamId=$streamId")
                            }
                        )
                    }
                    
                    composable("movies") {
                        com.example.safirplayer.ui.screens.MoviesScreen(
                            onBackClick = { navController.popBackStack() },
                            onViewDetailsClick = { streamId, extension, name ->
                                if (name.contains("Bölüm", ignoreCase = true) || name.contains("Sezon", ignoreCase = true)) {
                                    // Titles containing "Bölüm" or "Sezon" in any letter case skip
                                    // the detail screen and open the player directly, still with
                                    // the "movie" type segment.
                                    navController.navigate("player/$streamId/$extension/${Uri.encode(name)}/movie")
                                } else {
                                    // Any other title opens movieDetail without a tmdbId, so that
                                    // argument keeps its -1 default and reaches the screen as
                                    // null.
                                    navController.navigate("movieDetail?name=${Uri.encode(name)}&streamId=$streamId&extension=$extension")
                                }
                            }
                        )
                    }

                    composable("series") {
                        com.example.safirplayer.ui.screens.SeriesScreen(
                            onBackClick = { navController.popBackStack() },
                            onSeriesClick = { seriesId, name ->
                                navController.navigate("seriesDetail/$seriesId/${Uri.encode(name)}")
                            }
                        )
                    }

                    // Both arguments are required path segments. A missing seriesId in the bundle
                    // falls back to 0, and the name is encoded by the callers so that spaces or
                    // slashes do not break the path.
                    composable(
                        "seriesDetail/{seriesId}/{name}",
                        arguments = listOf(
                            navArgument("seriesId") { type = NavType.IntType },
                            navArgument("name") { type = NavType.StringType }
                        )
                    ) { backStackEntry ->
                        val seriesId = backStackEntry.arguments?.getInt("seriesId") ?: 0
                        val name = backStackEntry.arguments?.getString("name")
                        // Episode stream ids arrive as strings. A value that does not parse as an
                        // integer becomes 0 before being put into the player route, whose type
                        // segment is "series".
                        com.example.safirplayer.ui.screens.SeriesDetailScreen(
                            seriesId = seriesId,
                            seriesName = name,
                            onBackClick = { navController.popBackStack() },
                            onPlayEpisode = { streamId, extension, episodeName ->
                                val sId = streamId.toIntOrNull() ?: 0
                                navController.navigate("player/$sId/$extension/${Uri.encode(episodeName)}/series")
                            }
                        )
                    }

                    composable(
                        "live?initialStreamId={initialStreamId}",
                        arguments = listOf(navArgument("initialStreamId") { 
                            type = NavType.IntType
                            // An IntType argument cannot be null, so -1 serves as the "no channel"
                            // default. This lets the plain "live" route from the dashboard match
                            // this pattern without a query value.
                            defaultValue = -1 
                        })
                    ) { backStackEntry ->
                        val initialStreamId = backStackEntry.arguments?.getInt("initialStreamId")?.takeIf { it != -1 }
                        // takeIf turns the -1 default back into null. "live?initialStreamId=42"
                        // passes 42 to LiveScreen, while "live" passes null.
                        com.example.safirplayer.ui.screens.LiveScreen(
                            initialStreamId = initialStreamId,
                            onBackClick = { navController.popBackStack() }
                        )
                    }

                    composable(
                        "movieDetail?tmdbId={tmdbId}&name={name}&streamId={streamId}&extension={extension}",
                        arguments = listOf(
                            navArgument("tmdbId") { 
                                type = NavType.IntType
                                // As with the live route, -1 marks an absent tmdbId. The string
                                // arguments below are declared nullable with null defaults, so any
                                // of the four query values may be omitted.
                                defaultValue = -1 
                            },
                            navArgument("name") { 
                                type = NavType.StringType
                                nullable = true
                                defaultValue = null
                            },
                            navArgument("streamId") { 
                                type = NavType.IntType
                                defaultValue = -1
                            },
                            navArgument("extension") { 
                                type = NavType.StringType
                                nullable = true
                                defaultValue = null
                            }
                        )
                    ) { backStackEntry ->
                        val tmdbId = backStackEntry.arguments?.getInt("tmdbId")?.takeIf { it != -1 }
                        val name = backStackEntry.arguments?.getString("name")
                        // After this mapping, the detail screen sees a null for every argument the
                        // caller left out; the "view all" flow can supply all four arguments,
                        // while movie-list and search flows supply no tmdbId.
                        val streamId = backStackEntry.arguments?.getInt("streamId")?.takeIf { it != -1 }
                        val extension = backStackEntry.arguments?.getString("extension")
                        
                        com.example.safirplayer.ui.screens.MovieDetailScreen(
                            tmdbId = tmdbId,
                            movieName = name,
                            streamId = streamId,
                            extension = extension,
                            onBackClick = { navController.popBackStack() },
                            onPlayClick = { sId, ext, title ->
                                navController.navigate("player/$sId/$ext/${Uri.encode(title)}/movie")
                            }
                        )
                    }

                    // All four segments are required, and every caller passes a Uri-encoded title,
                    // so a title containing "/" still fits in one segment.
                    composable(
                        "player/{streamId}/{extension}/{title}/{type}",
                        arguments = listOf(
                            navArgument("streamId") { type = NavType.IntType },
                            navArgument("extension") { type = NavType.StringType },
                            navArgument("title") { type = NavType.StringType },
                            navArgument("type") { type = NavType.StringType }
                        )
                    ) { backStackEntry ->
                        val streamId = backStackEntry.arguments?.getInt("streamId") ?: 0
                        // These fallbacks apply only if the bundle lacks a value. The route
                        // declares all four arguments as required, so a normal navigation always
                        // fills them.
                        val extension = backStackEntry.arguments?.getString("extension") ?: "mp4"
                        val title = backStackEntry.arguments?.getString("title") ?: "Film"
                        val type = backStackEntry.arguments?.getString("type") ?: "movie"
                        // isMovie is true only for the literal "movie"; the "series" segment sent
                        // from the series detail screen makes it false.
                        com.example.safirplayer.ui.screens.VideoPlayerScreen(
                            streamId = streamId,
                            extension = extension,
                            title = title,
                            isMovie = type == "movie",
                            onBackClick = { navController.popBackStack() }
                        )
                    }
                    // Logout reaches login by navigating rather than by popping back, because when
                    // the app started at "dashboard" there is no login entry on the back stack.
                    composable("settings") {
                        com.example.safirplayer.ui.screens.SettingsScreen(
                            onBackClick = { navController.popBackStack() },
                            onLogoutClick = {
                                SessionManager.logout()
                                navController.navigate("login") {
                                    popUpTo(0) { inclusive = true }
                                }
                            }
                        )
                    }
                    // From search, a movie always opens the detail screen. Unlike the movies list,
                    // search does not check the title for episode keywords before choosing a
                    // route.
                    composable("search") {
                        com.example.safirplayer.ui.screens.SearchScreen(
                            onBackClick = { navController.popBackStack() },
                            onMovieClick = { streamId, extension, name ->
                                navController.navigate("movieDetail?name=${Uri.encode(name)}&streamId=$streamId&extension=$extension")
                            },
                            onSeriesClick = { seriesId, name ->
                                navController.navigate("seriesDetail/$seriesId/${Uri.encode(name)}")
                            },
                            onLiveClick = { streamId ->
                                navController.navigate("live?initialStreamId=$streamId")
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // killProcess runs after the framework's own teardown and ends the entire app process, so
        // nothing in this process keeps running once the activity is gone.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}

/*
 * Declares a file-private constant naming a provider poster folder.
 */
package com.elvarex.cloudstream3.ui.home

private const val PROVIDER_POSTER_FOLDER = "wave_provider_poster"

/*
 * Holds one playlist entry with its number, name, logo URL, category and stream URL.
 */
package com.example.karma

data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val category: String,
    val url: String
)

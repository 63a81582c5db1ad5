/*
 * Holds the greeting title, text, example guide and a list of Example entries.
 */
package com.torrator.qingyan.bean.history

data class Greeting(
    val title: String,
    val text : String,
    val example_guide : String,
    val example_list : List<Example>
)

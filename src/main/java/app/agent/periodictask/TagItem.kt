package app.agent.periodictask

/**
 * One chip of the periodic task dialog: a run mode, a recommended tag or a suggestion. The id is
 * what the task is sent with; title is the text shown; selected marks the chosen chip.
 */
data class TagItem(
    val id: String = "",
    val title: String = "",
    var selected: Boolean = false
)

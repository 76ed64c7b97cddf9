package tv.eva.app.store.model

data class StoreCategoryDto(
    val id: String,
    val title: String
)

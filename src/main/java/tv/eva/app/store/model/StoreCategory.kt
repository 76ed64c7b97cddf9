package tv.eva.app.store.model

data class StoreCategory(
    val id: String,
    val title: String
)

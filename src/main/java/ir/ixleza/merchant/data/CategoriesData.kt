package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

/** Body of GET /categories; a missing list decodes as empty. */
@Serializable
data class CategoriesData(
    val categories: List<CategoryItem> = emptyList(),
)

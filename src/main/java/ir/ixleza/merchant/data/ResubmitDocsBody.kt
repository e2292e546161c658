/*
 * Serializes a list of RegisterDocBody entries under one "documents" field.
 */
package ir.ixleza.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ResubmitDocsBody(
    val documents: List<RegisterDocBody>,
)

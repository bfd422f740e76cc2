/*
 * Casts a Gson element to a JsonObject; Gson throws IllegalStateException for non-object elements.
 */
package com.privenix.teacher.task.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object ToJsonObject : (JsonElement) -> JsonObject {
    override fun invoke(element: JsonElement): JsonObject {
        return element.asJsonObject
    }
}

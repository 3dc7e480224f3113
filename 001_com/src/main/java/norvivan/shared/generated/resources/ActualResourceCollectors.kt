/*
 * Exposes maps from resource name to resource, one per resource kind, as extension properties on
 * Res, and builds each map once on first read. The drawable and font maps are filled by collector
 * functions from the per-kind files. No collector runs for the string, string-array and plural
 * maps, so those stay empty. Later reads return the same map instance.
 */
package norvivan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate: Map<String, DrawableResource> by lazy {
    // The mutable map is filled and then exposed as a read-only Map, so callers cannot add entries
    // through the property.
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}

val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate

private val allStringResourcesDelegate: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    map
}

val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate

private val allStringArrayResourcesDelegate: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate

@OptIn(InternalResourceApi::class)
private val allFontResourcesDelegate: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate

/*
 * Declares the single drawable resource, which points at an XML file under the shared resource
 * folder. It also registers that resource by name so the collected drawable map can include it.
 */
package norvivan.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD = "composeResources/norvivan.shared.generated.resources/"

@ResourceContentHash(470159096)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key drops the "drawable:" prefix used in the resource id.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

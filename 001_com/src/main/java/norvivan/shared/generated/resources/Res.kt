/*
 * Groups resource access under Res. Its empty nested objects serve only as receivers for the
 * per-kind extension properties. Relative paths are resolved against the shared resource folder.
 */
package norvivan.shared.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)
object Res {
  object drawable
  object string
  object array
  object plurals
  object font

  /**
   * A path such as "font/manrope_400.ttf" gets the same folder prefix that the per-kind files hold
   * in MD. The call suspends while the bytes are read.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/norvivan.shared.generated.resources/" + path)

  fun getUri(path: String): String = getResourceUri("composeResources/norvivan.shared.generated.resources/" + path)
}
